/*
 * Pulls agent asset documents from Exposure Analytics for a time window and imports them into the
 * console's agent site, creating that site on first use. A download pass posts a paged request to
 * get a page descriptor. It then unpacks the zip at that page's URL into a per-run folder under
 * the root download directory. Integration builds an importer over that folder and the agent site.
 * Both passes record progress on the shared m_progressTracker, which each run replaces. Each run's
 * folder is deleted when the run ends, so getIncompleteIntegrationPaths and
 * resumeDownloadAndIntegrateAssets only see folders left by a process that stopped mid-run.
 */
package com.belbeno.nexpose.nsc.exposure.analytics.asset.integration;

import static com.belbeno.log.LoggerConstants.DEFAULT_LOGGER;

import com.ibm.icu.text.SimpleDateFormat;
import com.belbeno.multitenant.silo.ISiloIDProvider;
import com.belbeno.multitenant.silo.SiloID;
import com.belbeno.multitenant.task.AdminSiloTask;
import com.belbeno.net.DNSName;
import com.belbeno.net.InvalidAddressException;
import com.belbeno.nex.nsc.engine.EngineID;
import com.belbeno.nex.nsc.site.SiteID;
import com.belbeno.nex.scan.ScanID;
import com.belbeno.nexpose.Constants;
import com.belbeno.nexpose.engine.ScanEngine;
import com.belbeno.nexpose.engine.ScanEngineService;
import com.belbeno.nexpose.engine.service.ScanEngineServiceException;
import com.belbeno.nexpose.license.NexposeLicenseManager;
import com.belbeno.nexpose.nsc.NSCConfig;
import com.belbeno.nexpose.nsc.exposure.analytics.ExposureAnalyticsUrlManager;
import com.belbeno.nexpose.nsc.scan.ScanResultsImportException;
import com.belbeno.nexpose.scan.ScanConfig;
import com.belbeno.nexpose.scan.ScanRepository;
import com.belbeno.nexpose.scan.ScanTemplateService;
import com.belbeno.nexpose.scan.SiloScanID;
import com.belbeno.nexpose.scan.UnlicensedScanTemplateException;
import com.belbeno.nexpose.site.Site;
import com.belbeno.nexpose.site.SiteService;
import com.belbeno.nexpose.site.service.SiteServiceException;
import com.belbeno.scan.config.BaseScanTemplate;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Files;
import java.text.ParseException;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

import org.apache.catalina.util.IOTools;
import org.apache.commons.io.FileUtils;
import org.springframework.context.MessageSource;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;
import org.springframework.web.client.HttpServerErrorException;
import org.springframework.web.client.RestTemplate;

/**
 * The class that provides download for agent assets, and integration of them into the configured Agent Site.
 */
@Service
public class AgentAssetIntegrationService
{
    /**
     * Name of the subfolder under the configured root that holds one folder per run.
     */
    public static final String DOWNLOAD_FOLDER_NAME = "download";

    private NSCConfig                     m_nscConfig;
    private NexposeLicenseManager         m_licenseManager;
    private ExposureAnalyticsUrlManager   m_exposureAnalyticsUrlManager;
    /**
     * Built here rather than injected; only getDownloadInfo uses it, for the page-descriptor POST.
     */
    private RestTemplate                  m_restTemplate = new RestTemplate();
    /**
     * Set only through setRootDirectory; makeNewDownloadDir creates it lazily and adds one
     * minute-stamped subfolder per run.
     */
    private File                          m_rootDowloadDir;
    /**
     * Replaced at the start of every run and every resumed folder. downloadDocuments records each
     * page request on it before sending, and integrateDocuments records the new scan ID on it.
     */
    private AgentAssetIntegrationProgressTracker m_progressTracker;
    private AgentAssetImporterFactory     m_agentAssetImporterFactory;
    private SiteService                   m_siteService;
    private ScanTemplateService           m_scanTemplateService;
    private ScanEngineService             m_scanEngineService;
    private MessageSource                 m_messageSource;
    private ISiloIDProvider               m_siloIDProvider;
    private ScanRepository                m_scanRepository;

    public void setMessageSource(MessageSource messageSource)
    {
        m_messageSource = messageSource;
    }

    public void setScanTemplateService(ScanTemplateService scanTemplateService)
    {
        m_scanTemplateService = scanTemplateService;
    }

    public void setScanEngineService(ScanEngineService scanEngineService)
    {
        m_scanEngineService = scanEngineService;
    }

    public void setSiteService(SiteService siteService)
    {
        m_siteService = siteService;
    }

    public void setAgentAssetImporterFactory(AgentAssetImporterFactory agentAssetImporterFactory)
    {
        m_agentAssetImporterFactory = agentAssetImporterFactory;
    }

    /**
     * Stores rootDir/download, not rootDir itself, so every run folder and every incomplete path
     * lives one level below that subfolder.
     */
    public void setRootDirectory(File rootDir)
    {
        m_rootDowloadDir = new File(rootDir, DOWNLOAD_FOLDER_NAME);
    }

    public void setNSCConfig(NSCConfig nscConfig)
    {
        m_nscConfig = nscConfig;
    }

    public void setLicenseManager(NexposeLicenseManager licenseManager)
    {
        m_licenseManager = licenseManager;
    }

    public void setExposureAnalyticsUrlManager(ExposureAnalyticsUrlManager exposureAnalyticsUrlManager)
    {
        m_exposureAnalyticsUrlManager = exposureAnalyticsUrlManager;
    }

    public void setSiloIDProvider(ISiloIDProvider siloIDProvider)
    {
        this.m_siloIDProvider = siloIDProvider;
    }

    public void setScanRepository(ScanRepository scanRepository)
    {
        this.m_scanRepository = scanRepository;
    }

    /**
     * Every subdirectory counts as incomplete, because finished runs delete their folder in a
     * finally block. The result is empty when the ignore flag is set, or when listFiles returns
     * null because the folder is missing or unreadable.
     */
    public List<File> getIncompleteIntegrationPaths()
    {
        if (Constants.EA_ASSET_IGNORE_INCOMPLETE_EA_ASSET_INTEGRATION)
            return Collections.emptyList();
        File[] dirs = m_rootDowloadDir.listFiles(f -> f.isDirectory());
        return dirs == null ? Collections.emptyList() : Arrays.asList(dirs);
    }

    /**
     * Handles each leftover folder by the state its tracker reports. A folder that was never
     * started is skipped. A folder still downloading re-pages from the recorded offset and window,
     * then integrates as a new scan. Any other folder is re-imported under the recorded scan ID.
     */
    public void resumeDownloadAndIntegrateAssets(List<File> incompleteIntegrationPaths) throws Exception
    {
        if (incompleteIntegrationPaths == null || incompleteIntegrationPaths.isEmpty())
            throw new IllegalArgumentException("incompleteIntegrationPaths cannot be empty.");

        DEFAULT_LOGGER.info("Resume downloading and integrate assets for {}", incompleteIntegrationPaths.toString());

        if (!m_nscConfig.isExposureAnalyticsEnabled())
        {
            DEFAULT_LOGGER.warn("Failed to restart ea asset integration. Exposure Analytics has been disabled.");
            return;
        }

        // An exception from one folder leaves the loop after that folder's finally. Folders not
        // yet reached stay on disk for a later call.
        for (File path : incompleteIntegrationPaths)
        {
            try
            {
                m_progressTracker = new AgentAssetIntegrationProgressTracker(path);
                if (!m_progressTracker.isStarted())
                {
                    continue;
                }

                if (m_progressTracker.isDownloading())
                {
                    Instant downloadToTime = Instant.ofEpochMilli(m_progressTracker.getDownloadToTime());
                    Instant downloadFromTime = Instant.ofEpochMilli(m_progressTracker.getDownloadFromTime());

                    // The count is the server's total for the window, taken from the last page
                    // response, not the number of pages fetched during this resume.
                    int DownloadCount = downloadDocuments(m_progressTracker.getDownloadOffset(), path, downloadToTime, downloadFromTime);
                    if (DownloadCount > 0)
                    {
                        // A null scan ID makes integrateDocuments create a fresh scan context and
                        // record it on the tracker.
                        integrateDocuments(null, path);
                    }
                    else
                    {
                        DEFAULT_LOGGER.info("No documents are available for downloaded from EA.");
                    }
                }
                else
                {
                    // Passing the recorded scan ID makes integrateDocuments reuse that scan
                    // instead of recording a new one.
                    integrateDocuments(m_progressTracker.getScanID(), path);
                }
            }
            finally
            {
                // This also runs for skipped folders, because continue passes through finally.
                // Each leftover folder is therefore tried at most once.
                FileUtils.deleteDirectory(path);
            }
        }
    }

    /**
     * Without a configured time, adds a random offset to now: 0 to interval-1 hours plus 0 to 59
     * minutes. For example, 10:15 plus 5 h and 40 m gives 15:55.
     */
    public Instant getScheduledIntegrationTime()
    {
        Calendar calendar = new GregorianCalendar();
        if (!Constants.EA_ASSET_DOWNLOAD_TIME_HOUR_MIN_STRING.isEmpty())
        {
            try
            {
                // The pattern expects text such as "02:30-UTC". The parsed hour and minute are
                // read in the default time zone, so the configured zone is converted to local
                // time. For example, "02:30-UTC" on a UTC+2 host yields 04:30 today.
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HH:mm-z");
                Calendar scheduledCalendar = Calendar.getInstance();
                scheduledCalendar.setTime(simpleDateFormat.parse(Constants.EA_ASSET_DOWNLOAD_TIME_HOUR_MIN_STRING));
                calendar.set(Calendar.HOUR_OF_DAY, scheduledCalendar.get(Calendar.HOUR_OF_DAY));
                calendar.set(Calendar.MINUTE, scheduledCalendar.get(Calendar.MINUTE));
            }
            catch (ParseException e)
            {
                // On a parse failure the calendar keeps the current time, so the returned instant
                // is the moment of the call.
                DEFAULT_LOGGER.warn("Failed to schedule EA asset download job with externalized time", e);
            }
        }
        else
        {
            Random rand = new Random(System.currentTimeMillis());
            calendar.add(Calendar.HOUR_OF_DAY, rand.nextInt(Constants.EA_ASSET_DOWNLOAD_INTERVAL_HOURS));
            calendar.add(Calendar.MINUTE, rand.nextInt(60));
        }
        return calendar.toInstant();
    }

    /**
     * Sets the window start from the last agent-site scan time, and the end to now. With no
     * previous scan, the window is one download interval long. If the last scan is older than the
     * maximum backfill span, the start is clamped. For example, a scan 10 days ago with a 7-day
     * limit gives a start of now minus 7 days.
     */
    public void backFillDownloadAndIntegrateAssets() throws Exception
    {
        Instant lastIntegrationTime = getLastIntegrationTime();
        Instant downloadToTime = Instant.now();
        if (lastIntegrationTime == null)
        {
            lastIntegrationTime = downloadToTime.minus(Constants.EA_ASSET_DOWNLOAD_INTERVAL_HOURS, ChronoUnit.HOURS);
        }
        else if (lastIntegrationTime.plus(Constants.EA_ASSET_DOWNLOAD_MAX_BACKFILL_INTERVAL_DAYS, ChronoUnit.DAYS).isBefore(downloadToTime))
        {
            lastIntegrationTime = downloadToTime.minus(Constants.EA_ASSET_DOWNLOAD_MAX_BACKFILL_INTERVAL_DAYS, ChronoUnit.DAYS);
        }
        DEFAULT_LOGGER.info("Backfilling agent assets from {} to {}.", lastIntegrationTime, downloadToTime);
        downloadAndIntegrateAssets(downloadToTime, lastIntegrationTime);
    }

    /**
     * Uses a fixed window of the last download interval ending now. The result message is
     * discarded.
     */
    public void downloadAndIntegrateAssets() throws Exception
    {
        Instant downloadToTime = Instant.now();
        Instant downloadFromTime = downloadToTime.minus(Constants.EA_ASSET_DOWNLOAD_INTERVAL_HOURS, ChronoUnit.HOURS);
        downloadAndIntegrateAssets(downloadToTime, downloadFromTime);
    }

    /**
     * Reports a disabled Exposure Analytics as a returned message instead of an exception. Only
     * downloadToTime is null-checked.
     */
    public String downloadAndIntegrateAssets(Instant downloadToTime, Instant downloadFromTime) throws Exception
    {
        Objects.requireNonNull(downloadToTime, "downloadToTime cannot be null");
        DEFAULT_LOGGER.info("Start downloading and integrate agent assets at {}, {}.", downloadFromTime, downloadToTime);

        if (!m_nscConfig.isExposureAnalyticsEnabled())
        {
            String errStr = "Failed to start ea asset integration. Exposure Analytics has been disabled.";
            DEFAULT_LOGGER.warn(errStr);
            return errStr;
        }

        File path = null;
        try
        {
            // The folder name has minute resolution, so a second run in the same minute fails
            // here. Because path is still null at that point, the finally block leaves the
            // existing folder alone.
            path = makeNewDownloadDir(downloadToTime);
            m_progressTracker = new AgentAssetIntegrationProgressTracker(path);
            int documentsDownloaded = downloadDocuments(0, path, downloadToTime, downloadFromTime);
            String resultStr = null;
            if (documentsDownloaded > 0)
            {
                integrateDocuments(null, path);
                resultStr = "Integrated " + documentsDownloaded + " asset documents from Exposure Analytics for the given period of time";
            }
            else
            {
                resultStr = "No documents are available for downloading from Exposure Analytics for the given period of time.";
            }
            DEFAULT_LOGGER.info(resultStr);
            return resultStr;
        }
        finally
        {
            if (path != null)
                FileUtils.deleteDirectory(path);
        }
    }

    /**
     * Runs the repository lookup as an admin task in the default silo. Any failure is logged and
     * becomes null, which backFillDownloadAndIntegrateAssets treats as no previous integration.
     */
    private Instant getLastIntegrationTime()
    {
        try
        {
            AdminSiloTask<Instant> adminTask = new AdminSiloTask<>("get-last-agent-site-integration-time", SiloID.DEFAULT_SILO_ID, () ->
            {
                Date date = m_scanRepository.getLastAgentSiteScanTime();
                return date == null ? null : date.toInstant();
            });
            return adminTask.runSynchronously();
        }
        catch (Throwable e)
        {
            DEFAULT_LOGGER.error("Can't get the last integration time for the agent site");
        }
        return null;
    }

    /**
     * A non-null scanID marks a resume. It is wrapped with the current silo ID, and the cast
     * requires its ID to be a Long.
     */
    private void integrateDocuments(ScanID scanID, File downloadFolder)
            throws UnlicensedScanTemplateException, InvalidAddressException,
            SiteServiceException, ScanResultsImportException,
            ScanEngineServiceException, IOException
    {
        DEFAULT_LOGGER.info("Start integrating asset on {}", downloadFolder.getCanonicalPath());
        SiloScanID siloScanID = null;
        boolean isIntegrating = scanID != null;
        SiloID siloID = m_siloIDProvider.getID();
        if (isIntegrating)
        {
            siloScanID = new SiloScanID(siloID, (Long) scanID.getID());
        }
        // The agent site's name comes from the message bundle in the default locale. It is used
        // only when the site has to be created.
        Site agentSite = getSite(m_messageSource.getMessage("ea.assets.integration.site", new Object[0], Locale.getDefault()));
        AgentAssetImporter assetImporter = m_agentAssetImporterFactory.createAgentAssetImporter(downloadFolder, agentSite);
        // Returns the scan ID actually used, which is a new one when siloScanID is null.
        scanID = assetImporter.createScanContext(siloScanID);
        if (!isIntegrating)
        {
            // The new scan ID is recorded before the import starts, so an interrupted import
            // resumes under the same scan instead of creating another.
            m_progressTracker.setIntegrating(scanID);
        }
        assetImporter.integrateEAAssets();
    }

    private Site getSite(String name) throws UnlicensedScanTemplateException, InvalidAddressException, SiteServiceException, ScanEngineServiceException
    {
        SiteID siteID = m_siteService.getAgentSiteID();
        // Reuses the configured agent site when one is registered; otherwise creates it and loads
        // it back by the returned ID.
        return siteID == null ? m_siteService.getSite(createNewSite(name)) : m_siteService.getSite(siteID);
    }

    private SiteID createNewSite(String name) throws UnlicensedScanTemplateException, InvalidAddressException, SiteServiceException, ScanEngineServiceException
    {
        String id = "full-audit-without-web-spider";
        BaseScanTemplate scanTemplate = m_scanTemplateService.getScanTemplate(id);
        // Prefers the engine named "Local scan engine". If no engine has that name, the first
        // engine in the service's list is used.
        EngineID engineID = m_scanEngineService.getScanEngineID("Local scan engine");
        ScanEngine scanEngine;
        if (engineID == null)
            scanEngine = m_scanEngineService.getScanEngines().get(0);
        else
            scanEngine = m_scanEngineService.getScanEngine(engineID);
        ScanConfig config = new ScanConfig();
        config.setEngine(scanEngine.getID());
        config.setScanTemplate(scanTemplate);
        Site site = new Site();
        site.setName(name);
        site.setRiskFactor(1.0f);
        site.addScanConfig(config);
        site.addScanTarget(new DNSName("imported-site"));
        site.setSiteType(Site.SiteType.AGENT);
        DEFAULT_LOGGER.info("Create agent site at {}", Instant.now());
        return m_siteService.createSite(site);
    }

    /**
     * Pages through the window until the offset reaches the server's total. For example, with a
     * page size of 100 and a total of 250, a fresh run starting at offset 0 requests offsets 0,
     * 100 and 200. A resume at offset 100 requests only 100 and 200.
     */
    private int downloadDocuments(final int lastDownloadOffset, File path, Instant downloadToTime,
                                   Instant downloadFromTime) throws IOException
    {
        DEFAULT_LOGGER.info("Start downloading agent assets {}, {}", downloadFromTime, downloadToTime);
        // The license file is read once and sent with every page request.
        byte[] licenseBytes = Files.readAllBytes(m_licenseManager.getLicenceAsFile().toPath());
        String downloadUrl = m_exposureAnalyticsUrlManager.getExposureAnalyticsAssetDownloadUrl();

        int downloadOffset = lastDownloadOffset;
        AgentAssetDownloadInfo info = null;
        // The do-while sends at least one request even when the server reports zero documents.
        do
        {
            AgentAssetDownloadRequest downloadRequest = getDownloadRequest(downloadToTime, downloadFromTime, licenseBytes, downloadOffset);
            // Each request is recorded before it is sent, so a stop during this page resumes at
            // this same offset.
            m_progressTracker.setDownloading(downloadRequest);

            info = getDownloadInfo(downloadRequest, downloadUrl);

            downloadDocumentPage(path, info.getDownloadUrl());

            downloadOffset += Constants.EA_ASSET_DOWNLOAD_PAGE_SIZE;
        } while (downloadOffset < info.getTotalDocuments());

        return info == null ? 0 : info.getTotalDocuments();
    }

    private void downloadDocumentPage(File path, String downloadUrl) throws MalformedURLException, IOException
    {
        // A null URL means the page has nothing to fetch, so nothing is written.
        if (downloadUrl == null)
            return;
        URL url = new URL(downloadUrl);
        URLConnection conn = url.openConnection();
        // The download's host is trusted for this connection only.
        if (conn instanceof HttpsURLConnection)
        {
            // This verifier is set on this connection only, wrapping the default verifier with
            // just this URL's host added. Other connections keep the default.
            DownloadHostnameVerifier verifier = new DownloadHostnameVerifier(HttpsURLConnection.getDefaultHostnameVerifier());
            verifier.addTrustedAwsHostname(url.getHost());
            ((HttpsURLConnection) conn).setHostnameVerifier(verifier);
        }
        // The trailing separator prevents a sibling folder with a longer name, such as run1x next
        // to run1, from passing the prefix test.
        String basePath = path.getCanonicalPath() + File.separator;
        try (ZipInputStream zipis = new ZipInputStream(conn.getInputStream()))
        {
            for (ZipEntry entry = zipis.getNextEntry(); entry != null; entry = zipis.getNextEntry())
            {
                File f = new File(path, entry.getName());
                // An entry such as "../x" resolves above the run folder. It aborts the whole page
                // with an IOException, and files written earlier stay in the folder.
                if (!f.getCanonicalPath().startsWith(basePath))
                    throw new IOException("Zip entry is outside of the download directory: " + entry.getName());
                // An entry whose name matches an existing file overwrites that file.
                try (FileOutputStream os = new FileOutputStream(f))
                {
                    IOTools.flow(zipis, os);
                }
            }
        }
    }

    /**
     * Posts the request as JSON and returns the parsed page descriptor.
     */
    private AgentAssetDownloadInfo getDownloadInfo(AgentAssetDownloadRequest downloadRequest, String downloadUrl)
    {
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        HttpEntity<AgentAssetDownloadRequest> request = new HttpEntity<AgentAssetDownloadRequest>(downloadRequest, headers);

        // Up to three attempts; only a 503 response is retried.
        int i = 3;
        // The post-decrement leaves i at 2, 1 and 0 inside the three passes. A 503 on the first or
        // second pass waits 10 seconds and retries. A 503 on the third pass, or any other 5xx, is
        // logged and rethrown.
        while (i-- > 0)
        {
            try
            {
                ResponseEntity<AgentAssetDownloadInfo> response = m_restTemplate.postForEntity(
                        downloadUrl, request, AgentAssetDownloadInfo.class);
                // A non-200 success status raises a RuntimeException. That exception is not an
                // HttpServerErrorException, so it is never retried.
                if (response.getStatusCode() != HttpStatus.OK)
                    throw new RuntimeException("Unable download ea asset at " + downloadUrl + ". " + response.getBody());
                AgentAssetDownloadInfo info = response.getBody();
                DEFAULT_LOGGER.info("Downloaded page {}", info.toString());
                return info;
            }
            catch (HttpServerErrorException e)
            {
                if (e.getStatusCode() == HttpStatus.SERVICE_UNAVAILABLE && i != 0)
                {
                    DEFAULT_LOGGER.warn("Unable to get download info from EA, will try {} more time", i, e);
                    try
                    {
                        TimeUnit.SECONDS.sleep(10);
                    }
                    catch (InterruptedException e1)
                    {
                        continue;
                    }
                    continue;
                }
                DEFAULT_LOGGER.error("Detected an issue while downloading ea assets", e);
                throw e;
            }
        }
        return null;
    }

    /**
     * Sends both times as epoch milliseconds. downloadAt is the document offset of the page, and
     * the page size is the shared constant that downloadDocuments also steps by.
     */
    private AgentAssetDownloadRequest getDownloadRequest(Instant downloadToTime, Instant downloadFromTime,
                                                  byte[] licenseBytes, int downloadAt)
    {
        String consoleUuid = m_nscConfig.getConsoleUuid();
        String consoleName = m_nscConfig.getConsoleName();

        return new AgentAssetDownloadRequest(downloadToTime.toEpochMilli(), downloadFromTime.toEpochMilli(), licenseBytes,
                consoleUuid, consoleName, downloadAt, Constants.EA_ASSET_DOWNLOAD_PAGE_SIZE);
    }

    private File makeNewDownloadDir(Instant downloadTimeTo) throws IOException
    {
        SimpleDateFormat sf = new SimpleDateFormat("yyyyMMdd_HHmm");
        // mkdir creates only the last level, so the configured root itself must already exist.
        if (!m_rootDowloadDir.exists() && !m_rootDowloadDir.mkdir())
            throw new RuntimeException("Failed to make directory " + m_rootDowloadDir.getCanonicalPath());
        // Names the folder by the window end in the default time zone, at minute resolution
        // (yyyyMMdd_HHmm).
        File path = new File(m_rootDowloadDir, sf.format(new Date(downloadTimeTo.toEpochMilli())));
        if (!path.mkdir())
            throw new RuntimeException("Failed to make directory " + path.getAbsolutePath());
        return path;
    }

    /**
     * Accepts hosts registered via {@link #addTrustedAwsHostname(String)} and delegates all others
     * to the original verifier.
     */
    private static class DownloadHostnameVerifier implements HostnameVerifier
    {
        private HostnameVerifier m_origHostnameVerifier;
        /**
         * Hostnames in this set make verify return true without consulting the wrapped verifier.
         * All other hostnames get the wrapped verifier's answer.
         */
        private Set<String> m_awsTrustedPresignedUrlHosts = new HashSet<>();

        public DownloadHostnameVerifier(HostnameVerifier hostnameVerifier)
        {
            m_origHostnameVerifier = hostnameVerifier;
            m_awsTrustedPresignedUrlHosts = new HashSet<>();
        }

        public void addTrustedAwsHostname(String host)
        {
            m_awsTrustedPresignedUrlHosts.add(host);
        }

        @Override
        public boolean verify(String hostname, SSLSession session)
        {
            if (m_awsTrustedPresignedUrlHosts.contains(hostname))
                return true;
            return m_origHostnameVerifier.verify(hostname, session);
        }
    }
}
