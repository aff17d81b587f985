/*
 * Serves scan endpoints over HTTP: pausing, resuming and stopping scans, zipping scan logs for
 * download, exporting and importing scan archives, paged and CSV listings of scans and scan
 * engines, filling request attributes for the scan and scan-node pages, and sending a scan's logs
 * as an encrypted support package. Each handler turns path or request parameters into ScanID,
 * SiteID or SiloScanID values and hands the work to the injected services. The silo usually comes
 * from the silo provider, so each call is scoped to the current tenant. All the setters must run
 * before any handler, since the handlers read the fields without null checks.
 */
package com.belbeno.nexpose.nsc.controller;

import static com.belbeno.lang.Collections.listOf;
import static com.belbeno.log.LoggerConstants.DEFAULT_LOGGER;
import static org.springframework.web.bind.annotation.RequestMethod.DELETE;
import static org.springframework.web.bind.annotation.RequestMethod.GET;
import static org.springframework.web.bind.annotation.RequestMethod.HEAD;
import static org.springframework.web.bind.annotation.RequestMethod.POST;

import com.belbeno.contracts.Contracts;
import com.belbeno.csv.CSVBuilder;
import com.belbeno.csv.CSVProcessingException;
import com.belbeno.csv.ICSVColumnNameMapper;
import com.belbeno.fingerprint.HostType;
import com.belbeno.io.BufferedFormattedWriter;
import com.belbeno.io.IOTools;
import com.belbeno.io.files.Files;
import com.belbeno.model.asset.Asset;
import com.belbeno.model.asset.OperatingSystem;
import com.belbeno.model.asset.assessment.AssetAssessment;
import com.belbeno.model.asset.types.HostName;
import com.belbeno.model.asset.types.IPAddress;
import com.belbeno.multitenant.silo.ISiloIDProvider;
import com.belbeno.multitenant.silo.SiloID;
import com.belbeno.net.ParsedURL;
import com.belbeno.nex.domain.privilege.UserPrivilegeRepository;
import com.belbeno.nex.nsc.asset.dao.HostTypeTranslator;
import com.belbeno.nex.nsc.asset.node.NodeID;
import com.belbeno.nex.nsc.site.SiteID;
import com.belbeno.nex.nsc.vulnerability.VulnerabilityService;
import com.belbeno.nex.scan.ScanID;
import com.belbeno.nex.system.paging.Page;
import com.belbeno.nex.system.paging.PageCriteria;
import com.belbeno.nex.system.rbac.privilege.Privilege;
import com.belbeno.nex.system.rbac.privilege.PrivilegeException;
import com.belbeno.nex.system.rbac.privilege.PrivilegeScope;
import com.belbeno.nex.system.rbac.privilege.aop.RequiresPrivilege;
import com.belbeno.nex.system.user.RequestUserIDProvider;
import com.belbeno.nexpose.assets.AssetService;
import com.belbeno.nexpose.console.SendSupportCommand;
import com.belbeno.nexpose.engine.ScanEngineScanSummary;
import com.belbeno.nexpose.legacy.NexsharedAvoidUsingMeBeanProvider;
import com.belbeno.nexpose.nsc.NSC;
import com.belbeno.nexpose.nsc.NSCConfig;
import com.belbeno.nexpose.nsc.NSCSupport;
import com.belbeno.nexpose.nsc.controller.converter.ScanNodeConverter;
import com.belbeno.nexpose.nsc.http.dyntable.ScanStatisticsExporter;
import com.belbeno.nexpose.nsc.scan.ScanService;
import com.belbeno.nexpose.nsc.scan.ScanServiceException;
import com.belbeno.nexpose.oem.OEMConfig;
import com.belbeno.nexpose.report.exporters.scan.ScanExporter;
import com.belbeno.nexpose.scan.BaseScan;
import com.belbeno.nexpose.scan.INexposeScanContext;
import com.belbeno.nexpose.scan.IScanDataService;
import com.belbeno.nexpose.scan.IScanDataServiceProvider;
import com.belbeno.nexpose.scan.IScanLifecycleService;
import com.belbeno.nexpose.scan.ScanJobDTO;
import com.belbeno.nexpose.scan.ScanStatistics;
import com.belbeno.nexpose.scan.ScanStatus;
import com.belbeno.nexpose.scan.ScanType;
import com.belbeno.nexpose.scan.SiloScanID;
import com.belbeno.nexpose.scan.log.ScanDirectoryService;
import com.belbeno.nexpose.scan.service.ScanTemplateServiceException;
import com.belbeno.nexpose.site.Site;
import com.belbeno.nexpose.site.SiteService;
import com.belbeno.nexpose.site.service.SiteServiceException;
import com.belbeno.scan.log.id.ScanNodeIDType;
import com.belbeno.spring.mvc.mapping.OverrideTypeRequestMapping;
import com.belbeno.support.HTTPTransport;
import com.belbeno.support.ISupportPackage;
import com.belbeno.support.ISupportTransportListener;
import com.belbeno.support.Support;
import com.belbeno.util.StringUtils;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.bouncycastle.openpgp.PGPException;
import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.multipart.MultipartFile;

/**
 * Spring MVC controller whose handlers share the injected services held in the fields below.
 * Paging, CSV response setup and the message source come from BaseTableController.
 */
@PrivateAPI
public class ScanController extends BaseTableController {
    /**
     * Gives the silo of the current request. It is combined with a numeric scan id to form the
     * SiloScanID that the scan manager, data services and directory service expect.
     */
    private ISiloIDProvider m_siloIDProvider;
    /**
     * Used both in access checks on scans and sites and in the per-site privilege flags set for
     * the scan page.
     */
    private RequestUserIDProvider m_userIDProvider;
    private UserPrivilegeRepository m_userPrivilegeRepository;
    private VulnerabilityService m_vulnerabilityService;
    private IScanDataServiceProvider m_scanDataServiceProvider;
    private AssetService m_assetService;
    private ScanService m_scanService;
    private ScanDirectoryService m_scanDirectoryService;
    private SiteService m_siteService;
    /**
     * Upper bound on the characters of the site name kept in the scan log download file name. Only
     * the name is cut; the time stamp and suffix are added after the cut.
     */
    private static final int MAX_LENGTH = 64;
    /**
     * Message-key prefix for the scan CSV column headers. A column named "status" is looked up as
     * "scans.csv.status" in the request locale.
     */
    private static final String SCANS_CSV_PREFIX_ = "scans.csv.";
    private static final String SCAN_ENGINES_SCAN_STATUS_CSV_PREFIX_ = "scan.engines.scan.status.tables.csv.";
    /**
     * Selects the scan log files to zip. With find(), "scan.log", "scan.3.log" and "scan.3.log.gz"
     * match, while "scan.log.gz" does not, because the gzip branch needs a number before
     * ".log.gz". The trailing $ rejects names such as "scan.log.bak".
     */
    private static final Pattern SCAN_LOG_FILE_PATTERN = Pattern.compile("scan\\.(([0-9]+\\.)?log|[0-9]+\\.log\\.gz)$");

    public void setSiloIDProvider(final ISiloIDProvider provider) {
        // Every setter except the vulnerability one rejects null right away, so a missing
        // dependency fails during wiring and not on the first request.
        m_siloIDProvider = Objects.requireNonNull(provider, "The siloID provider parameter cannot be null");
    }

    public void setVulnerabilityService(final VulnerabilityService vulnerabilityService) {
        // No null check here. forwardScanNode hands this value to ScanNodeConverter unchanged.
        m_vulnerabilityService = vulnerabilityService;
    }

    public void setUserIDProvider(final RequestUserIDProvider provider) {
        m_userIDProvider = Objects.requireNonNull(provider, "The request user id provider cannot be null");
    }

    public void setScanDataServiceProvider(final IScanDataServiceProvider provider) {
        m_scanDataServiceProvider = (IScanDataServiceProvider) Contracts.nonNullValue(provider, "The scan data4 service parameter cannot be null");
    }

    public void setSiteService(final SiteService service) {
        m_siteService = Objects.requireNonNull(service, "The site service parameter cannot be null");
    }

    public void setScanService(final ScanService service) {
        m_scanService = Objects.requireNonNull(service, "The scan service cannot be null");
    }

    public void setScanDirectoryService(final ScanDirectoryService service) {
        m_scanDirectoryService = Objects.requireNonNull(service, "The scan service cannot be null");
    }

    public void setUserPrivilegeRepository(final UserPrivilegeRepository repository) {
        m_userPrivilegeRepository = Objects.requireNonNull(repository, "The user privilege repository cannot null");
    }

    public void setAssetService(final AssetService service) {
        m_assetService = Objects.requireNonNull(service, "The asset service cannot be null");
    }


    /**
     * Controls a running scan through the "action" field of the posted job: "pause", "resume" or
     * "stop". Each success returns a one-element XML-style string with success="1" and the site
     * id. Resume also echoes the requested scan id.
     */
    @RequestMapping(value = "/scans/{scanID}/jobs", method = POST)
    @ResponseBody
    public String createScanJob(final HttpServletResponse response, @PathVariable("scanID") final long scanId, @RequestBody final ScanJobDTO dto,
                                final Locale locale) {

        String action = dto.getAction();

        // A missing action and an unknown action get the same 400 response and localized message.
        // The switch below would throw on a null string, so null has to be handled first.
        if (action == null) {
            response.setStatus(HttpStatus.BAD_REQUEST.value());
            return m_messageSource.getMessage("scan.exception.job.invalid", null, locale);
        }

        try {
            switch (action) {
                case "pause":
                    SiloScanID pauseID = new SiloScanID(m_siloIDProvider.getID(), scanId);
                    // pauseScan returns the site of the paused scan. For site 7 the reply is
                    // <PauseScan success="1" siteid="7"/>.
                    SiteID pauseSiteID = m_scanService.pauseScan(pauseID);

                    String resultPause = "";
                    resultPause += "<PauseScan success=\"1\" siteid=\"";
                    resultPause += Integer.toString(pauseSiteID.getID());
                    resultPause += "\"/>";

                    return resultPause;
                case "resume":
                    INexposeScanContext context = m_scanService.resumeScan(ScanType.SCAN_TYPE_ADHOC, new SiloScanID(m_siloIDProvider.getID(), scanId));
                    // The site is looked up by the scan id held in the returned context. The reply
                    // still echoes the scan id from the request path.
                    SiteID resumeSiteID = m_scanService.getSiteID(context.getScanID());

                    String resultResume = "";
                    resultResume += "<ResumeScan success=\"1\" siteid=\"";
                    resultResume += resumeSiteID.getID();
                    resultResume += "\" scanid=\"";
                    resultResume += Long.toString(scanId);
                    resultResume += "\"/>";

                    return resultResume;
                case "stop":
                    SiloScanID stopID = new SiloScanID(m_siloIDProvider.getID(), scanId);
                    // For a stop on site 7 the reply is <StopScan success="1" siteid="7"/>.
                    SiteID stopSiteID = m_scanService.stopScan(stopID);

                    String resultStop = "";
                    resultStop += "<StopScan success=\"1\" siteid=\"";
                    resultStop += Integer.toString(stopSiteID.getID());
                    resultStop += "\"/>";

                    return resultStop;
                default:
                    response.setStatus(HttpStatus.BAD_REQUEST.value());
                    return m_messageSource.getMessage("scan.exception.job.invalid", null, locale);
            }
        } catch (final ScanServiceException e) {
            // Service failures map to 500 and argument errors to 400. In both cases the exception
            // message becomes the response body in place of the XML reply.
            response.setStatus(HttpStatus.INTERNAL_SERVER_ERROR.value());
            return e.getMessage();
        } catch (final IllegalArgumentException e) {
            response.setStatus(HttpStatus.BAD_REQUEST.value());
            return e.getMessage();
        }
    }

    /**
     * Streams the scan's log files as one zip attachment. The file name is the site name made
     * usable as a file name, cut to MAX_LENGTH, then '-', the scan start time as yyyyMMdd-HHmm,
     * and ".log.zip".
     */
    @RequestMapping(value = "/scan/log", method = {GET, HEAD})
    public void getScanLog(final HttpServletRequest request, final HttpServletResponse response,
                           @RequestParam(value = "scan-id") final long scanID) throws IOException, SiteServiceException {
        SiloID siloID = m_siloIDProvider.getID();
        SiloScanID siloScanID = new SiloScanID(siloID, scanID);

        // The start time comes from the scan manager's statistics for this silo and scan, and only
        // feeds the time stamp in the download name.
        long startTime = NSC.getScanManager().getScanStatistics(siloScanID).startTime();
        Date date = new Date(startTime);
        String time = new SimpleDateFormat("yyyyMMdd-HHmm").format(date);
        String filename = m_siteService.getSite(siloScanID).getName();
        filename = Files.getSafeFileName(filename);
        // Example: a site name of 80 characters keeps its first 64 after sanitizing, and the time
        // stamp and ".log.zip" are appended after that.
        if (filename.length() > MAX_LENGTH) {
            filename = filename.substring(0, MAX_LENGTH);
        }
        filename += '-' + time + ".log.zip";
        // Response headers are set before the folder is listed, so they must be in place before
        // anything is written to the output stream.
        setResponseAsZipFile(filename, response);
        final File[] fileList =
            m_scanDirectoryService.getScanLogFolder(siloScanID).listFiles(new FileFilter() {
                @Override
                public boolean accept(final File pathname) {
                    Matcher m = SCAN_LOG_FILE_PATTERN.matcher(pathname.getName());
                    // Only regular, non-empty files whose names match SCAN_LOG_FILE_PATTERN are
                    // kept. Empty logs and subdirectories are skipped.
                    return pathname.isFile() && pathname.length() > 0 && m.find();
                }
        });

        // listFiles returns null when the log folder path is not a readable directory, so both
        // null and an empty array lead to the warning branch and nothing is written.
        if (fileList != null && fileList.length > 0) {
            try (ServletOutputStream outputStream = response.getOutputStream()) {
                zipFilesToStream(fileList, outputStream);
            } catch (IOException e) {
                // Write errors are logged and not rethrown, because the response may already be
                // partly sent.
                DEFAULT_LOGGER.error("Failed to download scan log:", e);
            }
        } else {
            DEFAULT_LOGGER.warn("There's not scan log file for downloading.");
        }
    }

    /**
     * Writes each listed log into one zip on the servlet stream. Gzipped logs are decompressed
     * into an entry named without ".gz", and plain logs are copied as they are. Failures are
     * logged per file, so one unreadable log does not stop the others.
     */
    private void zipFilesToStream(final File[] fileList, final ServletOutputStream outputStream) throws IOException {
        try (
                ZipOutputStream zos = new ZipOutputStream(outputStream)
        ) {
            // The names collected up front let the missing-file recovery below skip gzip files
            // that are already in the listing and will be zipped in their own turn.
            final List<String> fileNames = new ArrayList<>();
            for (File file : fileList) {
                fileNames.add(file.getName());
            }
            for (File file : fileList) {
                try (FileInputStream is = new FileInputStream(file)) {
                    if (file.getName().endsWith(".gz")) {
                        // Drops the 3-character ".gz" suffix, so "scan.2.log.gz" becomes the entry
                        // "scan.2.log" holding the decompressed text.
                        String entryName = file.getName().substring(0, file.getName().length() - 3);
                        zos.putNextEntry(new ZipEntry(entryName));
                        try (GZIPInputStream iis = new GZIPInputStream(is)) {
                            IOTools.pipeStream(iis, zos);
                        } catch (IOException e) {
                            DEFAULT_LOGGER.error("Failed to read from and/or transmit the scan log data.", e);
                        }

                    } else {
                        zos.putNextEntry(new ZipEntry(file.getName()));
                        IOTools.pipeStream(is, zos);
                    }
                } catch (FileNotFoundException e) {
                    DEFAULT_LOGGER.error("Failed to read from the scan log: {}.", file.getAbsolutePath(), e);
                    if (file.getName().endsWith(".gz")) {
                        continue;
                    }
                    for (int idx = 0; idx < Integer.MAX_VALUE; ++idx) {
                        // Swaps the trailing "log" for the index plus ".log.gz": "/d/scan.log"
                        // with idx 0 becomes "/d/scan.0.log.gz", then "/d/scan.1.log.gz", and so
                        // on.
                        File gzFile = new File(file.getAbsolutePath().replaceFirst("log$", idx + ".log.gz"));
                        String gzFileName = gzFile.getName();
                        // The search ends at the first index with no such file, so the numbering
                        // is expected to have no gaps.
                        if (!gzFile.isFile()) {
                            break;
                        }
                        // Candidates already in the listing are skipped, so the loop streams the
                        // first numbered gzip that is not zipped elsewhere and then stops.
                        if (fileNames.contains(gzFileName)) {
                            continue;
                        }
                        DEFAULT_LOGGER.debug("Trying to read from and transmit: {}.", gzFileName);
                        zos.putNextEntry(new ZipEntry(gzFileName.substring(0, gzFileName.length() - 3)));
                        try (
                                FileInputStream iis = new FileInputStream(gzFile);
                                GZIPInputStream iiis = new GZIPInputStream(iis)
                        ) {
                            IOTools.pipeStream(iiis, zos);
                        }
                        break;
                    }
                } catch (IOException e) {
                    DEFAULT_LOGGER.error("Failed to read from and/or transmit the scan log data.", e);
                }
            }
        } catch (IOException e) {
            // Catches failures from opening or closing the ZipOutputStream itself. Closing it also
            // closes the servlet stream it wraps.
            DEFAULT_LOGGER.error("Failed to read from and/or transmit the scan log data.", e);
        }

    }

    /**
     * Writes the statistics of one scan as XML for a dynamic table. The optional tableId and the
     * locale are passed to ScanStatisticsExporter together with the silo-scoped statistics.
     */
    @RequestMapping(value = "/scan/statistics/dyntable", method = { GET, HEAD })
    public void dynTableScanStatistics(final HttpServletRequest request, final HttpServletResponse response, Locale locale,
            @RequestParam("scanid") Long scanId,
            @RequestParam(value = "tableID", required = false) String tableId) throws IOException {
        response.setContentType("text/xml");

        ScanStatisticsExporter exporter = new ScanStatisticsExporter();
        SiloScanID siloScanID = new SiloScanID(m_siloIDProvider.getID(), scanId);

        exporter.export(new BufferedFormattedWriter(response.getWriter()), locale, tableId, m_scanDataServiceProvider.getScanDataService().getScanStatistics(siloScanID), new ScanID(scanId));
    }

    /**
     * Streams a finished scan as a zip archive made by ScanExporter. The caller needs access to
     * the scan.
     */
    @RequestMapping(value = "/scan/{scan_id}/export", method = {GET, HEAD})
    public void getScanZip(final HttpServletRequest request, final HttpServletResponse response, @PathVariable("scan_id") final long scanId) throws IOException {
        final ScanID scanID = new ScanID(scanId);
        // Here the silo is read from the "nexpose.silo.id" session attribute, not from the silo
        // provider used by the other handlers.
        final SiloID siloID = (SiloID) request.getSession().getAttribute("nexpose.silo.id");

        if (!m_userPrivilegeRepository.hasScanAccess(m_userIDProvider.getID(), Collections.singleton(scanID))) {
            throw new PrivilegeException("Not authorized for scan " + scanID);
        }

        final ScanStatus status = m_scanService.getScanStatus(scanID);
        // Running, integrating and paused scans are refused, so only scans in a settled state are
        // exported.
        if (status.isRunning() || status.isIntegrating() || status == ScanStatus.STATUS_PAUSED) {
            throw new IllegalArgumentException("Can not export a scan that is not finished.");
        }

        response.setContentType("application/zip");
        ScanExporter.exportScan(scanID, siloID, response.getOutputStream());
    }

    /**
     * Imports a scan archive uploaded as "scan" into the given site. The caller needs the scan
     * privilege on that site, and the scan must not end before the site's latest scan. The new
     * ScanID is returned; an empty upload returns null.
     */
    @RequestMapping(value = "/scan/import", method = POST)
    @ResponseBody
    public ScanID importScan(@RequestParam("siteid") final int siteIdInt, @RequestParam("scan") final MultipartFile scan) throws IOException {
        SiteID siteID = new SiteID(siteIdInt);
        if (!m_userPrivilegeRepository.hasSitePrivileges(m_userIDProvider.getID(), new Privilege[] {Privilege.SITE_SCAN }, Collections.singleton(siteID))) {
            throw new PrivilegeException("Not authorized to scan site ID " + siteIdInt);
        }

        if (scan.isEmpty()) {
            return null;
        }
        DEFAULT_LOGGER.info("Importing scan into site {}", siteIdInt);

        // Unzip the scan zip
        File tempDir = com.google.common.io.Files.createTempDir();
        tempDir.deleteOnExit();
        if (!tempDir.exists()) {
            tempDir.mkdirs();
        }

        File tempZipFile = new File(tempDir, "scan.zip");
        tempZipFile.deleteOnExit();
        // The whole upload is copied to disk first, because the unzip helper reads from a file.
        IOTools.pipeStream(scan.getInputStream(), tempZipFile);

        List<String> subdirs = new ArrayList<>();
        subdirs.add("results");
        // Extracts the archive into the temporary directory, passing "results" as its subdirectory
        // list. The copied zip is deleted afterwards, since only the extracted files are needed.
        IOTools.safeUnzip(tempZipFile, tempDir, subdirs);
        IOTools.deleteFile(tempZipFile);

        File file = new File(tempDir, "scan.properties");
        Properties properties = new Properties();
        // The archive must contain scan.properties at its root. If it is missing, a
        // FileNotFoundException ends the import.
        try (final FileInputStream fis = new FileInputStream(file)){
            properties.load(fis);
        }
        file.delete();

        //Check the time, don't allow anything older than latest scan
        long endTime = Long.parseLong(properties.getProperty("scan.end.time"));
        // With no earlier scan on the site the bound stays 0, so any non-negative end time passes.
        long latestEndTime = 0;
        final BaseScan latestScan = m_scanService.getLatestScan(siteID);
        if(latestScan != null) {
            latestEndTime = latestScan.getEndTime();
        }
        // A scan that ends at exactly the same time as the latest one is allowed; only a strictly
        // older end time is refused.
        if (latestEndTime > endTime){
            throw new IllegalArgumentException("Cannot import a scan with an end time older than the end time of the last scan for the site.");
        }

        // The properties and the extracted directory are handed over together. The service reads
        // the unpacked results from tempDir.
        return m_scanService.importScan(siteID, properties, tempDir);
    }

    @ResponseStatus(HttpStatus.OK)
    @RequestMapping(value = "/scan/{scan_id}", method = DELETE)
    public void removeScan(@PathVariable("scan_id") final long scanId) {
        // Deletes the scan by its plain ScanID without a silo or privilege check in this handler.
        m_scanService.removeScan(new ScanID(scanId));
    }

    /**
     * Lists a site's scans. A status of "active", in any case, returns the site's running scans
     * with live host and vulnerability counts filled in; any other value returns a service-paged
     * list of completed scans.
     */
    @RequestMapping(value = "/scan/site/{site_id}", method = POST)
    @ResponseBody
    public Page<BaseScan> getSiteScans(@PathVariable("site_id") final int siteId,
                                       @RequestParam(value = "status", required = false, defaultValue = "completed") final String status,
                                       @RequestParam(value = "dir", required = false, defaultValue = "-1") final String dir,
                                       @RequestParam(value = "results", required = false, defaultValue = "-1") final int results,
                                       @RequestParam(value = "startIndex", required = false, defaultValue = "-1") final int startIndex,
                                       @RequestParam(value = "sort", required = false, defaultValue = "endTime") final String sort) {
        SiteID siteID = new SiteID(siteId);
        if (status.equalsIgnoreCase("active")) {
            // The paging criteria are built for the active table too, but they are only attached
            // to the returned Page. The list itself is neither cut nor sorted here.
            PageCriteria criteria = buildPageCriteria(dir, results, startIndex, sort, "endTime:DESC", "site-active-scans");
            // Active scans are grouped by the raw int site id, and a site with none has no entry,
            // hence the null check below.
            List<BaseScan> activeScans = m_scanService.getActiveScans().get(siteId);
            //If no active scans list activeScans to empty list
            if (activeScans == null) {
                activeScans = new ArrayList<>();
            }
            final IScanDataService scanDataService = NSC.getScanDataService();
            final SiloID siloID = m_siloIDProvider.getID();

            activeScans.stream().forEach(scan -> {
                ScanStatistics ss = null;
                Long scanId = (Long) scan.getScanID().getID();
                try {
                    ss = scanDataService.getScanStatistics(new SiloScanID(siloID, scanId));
                } catch (final Exception e) {
                    // Statistics failures for one scan do not fail the listing. That scan falls
                    // back to the default statistics for its live host and vulnerability counts.
                    DEFAULT_LOGGER.warn("Unable to retrieve scan statistics for scan {}. Using default/unknown scan statistics.", scanId, e);
                    ss = ScanStatistics.defaultScanStatistics(false);
                }
                scan.setLiveHosts(ss.getLiveNodeCount());
                scan.setVulnerabilityCount(ss.getVulnerabilityCount());
            });

            // The total count is the size of the full active list, which is returned whole.
            return new Page<>(activeScans.size(), activeScans, criteria);
        }
        else {
            PageCriteria criteria = buildPageCriteria(dir, results, startIndex, sort, "endTime:DESC", "site-completed-scans");
            return m_scanService.getCompletedScans(siteID, criteria);
        }
    }

    @RequestMapping(value = "/scan/site/{site_id}", method = {GET, HEAD})
    @ResponseBody
    public Page<BaseScan> getScansForSiteID(@PathVariable("site_id") final int siteId,
                                            @RequestParam(value = "status", required = false, defaultValue = "completed") final String status,
                                            @RequestParam(value = "dir", required = false, defaultValue = "-1") final String dir,
                                            @RequestParam(value = "results", required = false, defaultValue = "-1") final int results,
                                            @RequestParam(value = "startIndex", required = false, defaultValue = "-1") final int startIndex,
                                            @RequestParam(value = "sort", required = false, defaultValue = "endTime") final String sort) {
        // Unlike the POST listing, this check is case-sensitive. Only the exact string "completed"
        // is accepted, and anything else becomes an IllegalArgumentException.
        if (!status.equals("completed")) {
            throw new IllegalArgumentException("Scan status must be 'completed'");
        }

        // Same defaults as the other listings, but with its own table id, so its saved paging
        // settings stay separate.
        PageCriteria criteria = buildPageCriteria(dir, results, startIndex, sort, "endTime:DESC", "site-all-completed-scans");
        return m_scanService.getScansForSiteID(new SiteID(siteId), criteria);
    }

    /**
     * Writes the completed scans of a site as CSV, using the paging criteria stored for the given
     * table id. The response file name is the table id plus ".csv".
     */
    @RequestMapping(value = "/scan/site/{site_id}/csv", method = {GET, HEAD})
    public void getSiteCompletedScansCSV(final HttpServletResponse response, final Locale locale, @PathVariable("site_id") int siteId,
                                         @RequestParam(value="table-id", required = false) String tableId) throws IOException, CSVProcessingException {
        final String scanEngineLocaleText = m_messageSource.getMessage("Scan.Engines", null, locale);
        final PageCriteria criteria = getCSVCriteriaForTable(tableId);
        final Page<BaseScan> scansPage = m_scanService.getCompletedScans(new SiteID(siteId), criteria);

        // Only scans run on more than one engine get the localized "Scan.Engines" text.
        // Single-engine scans keep whatever engine text they already carry.
        for (final BaseScan scan : scansPage.getRecords()) {
            // Set display strings based on locale.
            if(scan.getTotalEngines() > 1) {
                scan.setScanEngineLocaleText(scanEngineLocaleText);
            }
        }

        prepareResponseForCSV(response, locale, tableId+".csv");

        // Columns come from BaseScan. Each column name is replaced by the message for "scans.csv."
        // plus that name in the request locale.
        new CSVBuilder().buildCSV(BaseScan.class, scansPage.getRecords(), response.getWriter(), new ICSVColumnNameMapper() {

            @Override
            public String mapColumnName(String column) {
                return m_messageSource.getMessage(SCANS_CSV_PREFIX_ + column, null, locale);
            }

        });
    }

    /**
     * Forwards to the global scan history page with active scans only and the site name shown. The
     * OverrideTypeRequestMapping annotation lets the ".jsp" path resolve to this handler.
     */
    @OverrideTypeRequestMapping
    @RequiresPrivilege(Privilege.GLOBAL_ALL_PRIVILEGE)
    @RequestMapping(value = "/scan/global/scan-history.jsp", method = {GET, HEAD})
    public String forwardGlobalScanHistory(final HttpServletRequest request) {
        request.setAttribute("activeOnly", true);
        request.setAttribute("hideSiteName", "false");

        return "scan/global/scan-history";
    }

    /**
     * Requires the global-all privilege.
     *
     * @return page of scans. only complete scans
     */
    @RequiresPrivilege(Privilege.GLOBAL_ALL_PRIVILEGE)
    @RequestMapping(value = "/scan/global/scan-history", method = POST)
    @ResponseBody
    public Page<BaseScan> getCompletedScans(@RequestParam(value = "dir", required = false, defaultValue = "-1") final String dir,
                                            @RequestParam(value = "results", required = false, defaultValue = "-1") final int results,
                                            @RequestParam(value = "startIndex", required = false, defaultValue = "-1") final int startIndex,
                                            @RequestParam(value = "sort", required = false, defaultValue = "endTime") final String sort) {
        // Defaults are descending end time and the "global-completed-scans" table id, which keeps
        // these paging settings apart from the per-site ones.
        PageCriteria criteria = buildPageCriteria(dir, results, startIndex, sort, "endTime:DESC", "global-completed-scans");
        // No site is passed here. The global-all privilege required above is what guards access to
        // scans from every site.
        return m_scanService.getCompletedScans(null, criteria);
    }

    /**
     * Requires the global-all privilege.
     *
     * @return CSV of table
     */
    @RequiresPrivilege(Privilege.GLOBAL_ALL_PRIVILEGE)
    @RequestMapping(value = "/scan/global/scan-history/csv", method = {GET, HEAD})
    public void getCompletedScansCSV(final HttpServletResponse response, final Locale locale,
                                     @RequestParam(value="table-id", required = false) String tableId) throws IOException, CSVProcessingException {
        // Mirrors the per-site CSV export, but reads the completed scans with no site.
        final String scanEngineLocaleText = m_messageSource.getMessage("Scan.Engines", null, locale);
        final PageCriteria criteria = getCSVCriteriaForTable(tableId);
        final Page<BaseScan> scansPage = m_scanService.getCompletedScans(null, criteria);

        for (final BaseScan scan : scansPage.getRecords()) {
            // Set display strings based on locale.
            if(scan.getTotalEngines() > 1) {
                scan.setScanEngineLocaleText(scanEngineLocaleText);
            }
        }

        prepareResponseForCSV(response, locale, tableId+".csv");

        new CSVBuilder().buildCSV(BaseScan.class, scansPage.getRecords(), response.getWriter(), new ICSVColumnNameMapper() {

            @Override
            public String mapColumnName(String column) {
                return m_messageSource.getMessage(SCANS_CSV_PREFIX_ + column, null, locale);
            }
        });
    }

    /**
     * Lists the engines that took part in one scan. By default it sorts by address, descending,
     * under the "scan-engines-scan-status" table id.
     */
    @RequestMapping(value = "/scan/{scanID}/engines", method = {GET, HEAD})
    @ResponseBody
    public Page<ScanEngineScanSummary> getScanEngineSummaryForScan(final HttpServletRequest request,
                                                                   @RequestParam(value = "dir", required = false, defaultValue = "-1") final String dir,
                                                                   @RequestParam(value = "results", required = false, defaultValue = "-1") final int results,
                                                                   @RequestParam(value = "startIndex", required = false, defaultValue = "-1") final int startIndex,
                                                                   @RequestParam(value = "sort", required = false, defaultValue = "address") final String sort,
                                                                   @PathVariable("scanID") final long scanId) throws ScanServiceException {
        PageCriteria criteria = buildPageCriteria(dir, results, startIndex, sort, "address:DESC", "scan-engines-scan-status");
        return m_scanService.getScanEngineSummaryForScan(new ScanID(scanId), criteria);
    }

    @RequestMapping(value = "/scan/{scanID}/engines/csv", method = {GET, HEAD})
    public void getScanEnginesCSV(final HttpServletResponse response,
                                   final Locale locale, final @PathVariable("scanID") long scanId) throws IOException, CSVProcessingException, ScanServiceException {
        // The CSV always uses the "scan-engines-scan-status" criteria, so it follows the paging
        // and sort last saved for that table.
        final PageCriteria criteria = getCSVCriteriaForTable("scan-engines-scan-status");
        final Page<ScanEngineScanSummary> records = m_scanService.getScanEngineSummaryForScan(new ScanID(scanId), criteria);

        prepareResponseForCSV(response, locale, "scan-engines-scan-status.csv");
        new CSVBuilder().buildCSV(ScanEngineScanSummary.class, records.getRecords(), response.getWriter(), new ICSVColumnNameMapper() {
            @Override
            public String mapColumnName(final String s) {
                // Headers come from the "scan.engines.scan.status.tables.csv." message keys plus
                // the ScanEngineScanSummary column name.
                return m_messageSource.getMessage(SCAN_ENGINES_SCAN_STATUS_CSV_PREFIX_ + s, null, locale);
            }
        });
    }

    /**
     * Fills the request attributes the scan page reads: name, sub-scan state, incremental and
     * distributed flags, run state, refresh interval, site details and the caller's privilege
     * flags on the site.
     */
    @OverrideTypeRequestMapping
    @RequestMapping(value = "/scan.jsp", method = {GET, HEAD})
    public String forwardScanPage(final HttpServletRequest request, @RequestParam("scanid") final long scanId,
                                  @RequestParam(value="refreshInterval", required=false) Integer refreshInterval) throws ScanTemplateServiceException, IOException {
        ScanID scanID = new ScanID(scanId);
        SiloScanID siloScanID = new SiloScanID(m_siloIDProvider.getID(), scanId);

        // Uses the scan's own name, or the template name when the scan has none.
        request.setAttribute("templateName", getScanName(scanID));
        IScanLifecycleService scanLifecycleService = NSC.getScanLifecycleService();
        boolean atLeastOneSubScanCompleted = false;
        // The lifecycle service may be absent. In that case the page is told that no sub-scan has
        // completed.
        if (scanLifecycleService != null) {
            atLeastOneSubScanCompleted = scanLifecycleService.isAnySubScanCompleted(siloScanID);
        }
        request.setAttribute("isAnySubScanCompleted", atLeastOneSubScanCompleted);

        ScanStatistics statistics = m_scanDataServiceProvider.getScanDataService().getScanStatistics(siloScanID);
        // With no statistics the page assumes a non-incremental, distributed scan, and the status
        // below falls back to 0.
        if(statistics != null) {
            request.setAttribute("isIncremental", statistics.getSupportIncremental());
            request.setAttribute("distributedScan", statistics.isDistributed());
        } else {
            request.setAttribute("isIncremental", false);
            request.setAttribute("distributedScan", true);
        }


        // status code 5 means paused
        byte status = statistics != null ? statistics.status() : (byte) 0;
        boolean running = ScanStatus.isRunning(status);
        boolean integrating = ScanStatus.isIntegrating(status);
        boolean pausing = status == 5;

        request.setAttribute("scanRunning", running);
        request.setAttribute("scanIntegrating", integrating);
        request.setAttribute("scanPaused", pausing);

        // Pass refresh interval parameter if either scanning is in progress.
        if (running || integrating) {
            if (refreshInterval != null) {
                request.setAttribute("refreshInterval", refreshInterval < 5 ? 0 : refreshInterval);
            } else {
                request.setAttribute("refreshInterval", 30);
            }
        }

        // The site is looked up from the plain ScanID, not the silo-scoped id used above.
        SiteID siteID = m_siteService.getSiteID(scanID);
        Site site = m_siteService.getSite(siteID);

        // pass scanID and other variables we will need in the JSP
        request.setAttribute("scanID", scanID.getID());
        request.setAttribute("siteName", site.getName());
        request.setAttribute("siteID", siteID.getID());
        request.setAttribute("isAgentSite", Site.SiteType.AGENT.equals(site.getSiteType()));

        // Privilege flags for the site of this scan.
        request.setAttribute("startAdHocScans", m_userPrivilegeRepository.hasPrivilege(m_userIDProvider.getID().getID(), Privilege.SITE_SCAN, PrivilegeScope.SITE, siteID.getID()));
        request.setAttribute("canViewAssets", m_userPrivilegeRepository.hasPrivilege(m_userIDProvider.getID().getID(), Privilege.SITE_VIEW, PrivilegeScope.SITE, siteID.getID()));

        return "/scan/scan";
    }

    /**
     * Returns the scan's own name when it has one and falls back to the template name for null or
     * "". The fallback may itself be null.
     */
    private String getScanName(final ScanID scanID) {
        String name = m_scanService.getScanName(scanID);
        if (name == null || name.equals("")) {
            name = m_scanService.getScanTemplateName(scanID);
        }

        return name;
    }

    /**
     * Shows one node of a scan. If the asset service has an assessment for the node, the scan-node
     * view attributes are filled in. Otherwise the node id is resolved to an asset node and the
     * browser is redirected to the node page, or a 404 is sent.
     */
    @OverrideTypeRequestMapping
    @RequestMapping(value = "/scan/{scanID}/scan-node.jsp", method = { GET, HEAD })
    public String forwardScanNode(final HttpServletRequest request, final HttpServletResponse response, @PathVariable("scanID") final long scanId,
                                  @RequestParam("nodeIDType") final String nodeIDType, @RequestParam("nodeID") final String nodeID,
                                  final Locale locale) throws IOException {

        ScanNodeConverter nodeConverter = new ScanNodeConverter();
        nodeConverter.setVulnerabilityService(m_vulnerabilityService);
        ScanID scanID = new ScanID(scanId);

        AssetAssessment ingestingNode = m_assetService.getIngestingNode(scanID, nodeID, nodeIDType);
        if (ingestingNode != null) {
            request.setAttribute("scanNodeDTO", nodeConverter.convert(ingestingNode));

            Set<ScanID> sid = new HashSet<>();
            sid.add(scanID);
            // A single-scan set is passed, so the map holds at most the site of this scan.
            Map<SiteID, Set<ScanID>> siteScanIDs =  m_scanService.getSiteIDScanMap(sid);

            Asset nodeObj = ingestingNode.getAsset();
            if (nodeObj != null) {
                Map<String, Object> node = new HashMap<>();
                node.put("scanID", scanId);
                node.put("nodeID", nodeID);
                node.put("nodeIDType", nodeIDType);
                SiteID siteID = null;
                // containsValue compares whole sets, so this matches only an entry whose set is
                // exactly {scanID}. Its key is then the only key in the map.
                if(siteScanIDs.containsValue(sid) ) {
                    siteID = siteScanIDs.keySet().iterator().next();
                }
                if (siteID != null) {
                    node.put("siteID", siteID.getID());
                    request.setAttribute("siteName", m_siteService.getSiteName(siteID));
                }

                // The asset id is always set to an empty string on this page.
                request.setAttribute("assetID", "");

                request.setAttribute("node", node);
                request.setAttribute("nodeIP", (nodeObj.getIP() != null ? nodeObj.getIP().toString() : ""));
                request.setAttribute("nodeMAC",
                        (nodeObj.getMAC() != null ? nodeObj.getMAC().colonNotation()
                                : m_messageSource.getMessage("Unknown", null, locale)));
                request.setAttribute("scanName", m_scanService.getScanTemplateName(scanID));

                Map<String, Object> nodeDetails = new HashMap<>();
                List<String> ips = new ArrayList<>();
                // The primary IP comes first, or an empty string when there is none, followed by
                // the alternate IPs, all joined with ", ".
                ips.add((nodeObj.getIP() == null ? "" : nodeObj.getIP().toString()));
                for (final IPAddress rawIP : nodeObj.getAlternateIPs()) {
                    ips.add(rawIP.toString());
                }
                nodeDetails.put("addresses", StringUtils.join(ips.toArray(), ", "));

                OperatingSystem operatingSystem = nodeObj.getOperatingSystem();
                nodeDetails.put("osType",
                        (operatingSystem != null ? operatingSystem.getDescription()
                                : m_messageSource.getMessage("Unknown", null, locale)));
                // Turns the OS family into an image key by lowercasing it and replacing spaces and
                // slashes with underscores: "Foo Bar/Baz" becomes "foo_bar_baz". Without a family
                // the key is null.
                nodeDetails.put("osImg", operatingSystem != null && operatingSystem.getFamily() != null ? operatingSystem
                        .getFamily().toLowerCase().replace(" ", "_").replace("/", "_") : null);

                List<HostType> types = new ArrayList<>();
                if (nodeObj.getHostType() != null) {
                    // The asset's host type is turned into a numeric code and then into the
                    // fingerprint HostType. A node with no host type is shown as UNKNOWN.
                    int code = HostTypeTranslator.getCodeFromType(nodeObj.getHostType());
                    types.add(HostType.fromId(code));
                } else {
                    types.add(HostType.UNKNOWN);
                }
                request.setAttribute("hostTypes", types);

                List<String> aliases = new ArrayList<>();
                for (final HostName hostName : nodeObj.getHostNames()) {
                    aliases.add(hostName.getName());
                }

                nodeDetails.put("aliases", StringUtils.join(aliases.toArray(), ", "));

                request.setAttribute("nodeDetails", nodeDetails);
            }

            return "/scan/scan-node";
        } else { // attempt to redirect to the node page
            // valueOf throws IllegalArgumentException when nodeIDType is not a ScanNodeIDType
            // constant name.
            NodeID newNodeID = m_assetService.getNodeIDForScanNode(scanID, ScanNodeIDType.valueOf(nodeIDType), nodeID);
            if (newNodeID != null) {
                return "redirect:/node.jsp?nodeid=" + Long.toString((Long) newNodeID.getID());
            }
            DEFAULT_LOGGER.error("Failed to find node for node address {}.", nodeID);
            // Returning null after sendError tells Spring that the response is already handled, so
            // no view is rendered.
            response.sendError(HttpServletResponse.SC_NOT_FOUND);
            return null;
        }
    }

    @RequestMapping(value = "/scan/{scanID}/asset-count", method = {GET, HEAD})
    @ResponseBody
    public int getAssetCountForScan(final @PathVariable("scanID") long scanId) {
        return m_scanService.getAssetCountForScan(new ScanID(scanId));
    }

    /**
     * Packs the scan's logs with the posted comment and the request parameters as environment,
     * encrypts the package and sends it over HTTP to the support log URL. It returns 200 as the
     * body on success.
     */
    @RequestMapping(value = "/scan/{scanID}/sendLog", method = RequestMethod.POST)
    @ResponseBody
    public int sendScanLogs(@PathVariable("scanID") final long scanId,
                            @RequestParam Map<String,String> env,
                            @RequestBody String comment) throws IOException {

        ScanID scanID = new ScanID(scanId);
        // The caller needs access to this scan before any package is built.
        if (!m_userPrivilegeRepository.hasScanAccess(m_userIDProvider.getID(), listOf(scanID))) {
            throw new PrivilegeException("User is not authorized to access scan.");
        }

        SiloID siloID = m_siloIDProvider.getID();
        SiloScanID siloScanID = new SiloScanID(siloID, scanId);
        NSCSupport nscSupport = new NSCSupport(siloID);

        // Only logs transport progress. onFinish logs the error text whatever the success flag is.
        ISupportTransportListener supportTransportListener = new ISupportTransportListener() {
            @Override
            public void onStart() {
                DEFAULT_LOGGER.info("Started sending support package.");
            }

            @Override
            public void sendProgress(final int pct) {
                DEFAULT_LOGGER.info("Sending support message: {}% finished.", pct);
            }

            @Override
            public void onFinish(final boolean success, final String error) {
                DEFAULT_LOGGER.info(error);
            }

            @Override
            public void log(final String message) {
                DEFAULT_LOGGER.info(message);
            }
        };

        ISupportPackage supportPackage = null, supportPackagePGP = null;
        try {
            OEMConfig oemConfig = NSC.getOEMConfig();
            NSCConfig nscConfig = NSC.getConfig();
            // Order matters: the plain package is built first, then encrypted, and only the
            // encrypted package is sent. Cleanup of both runs only after a successful send.
            supportPackage = nscSupport.createScanLogPackage(siloScanID, comment, env);
            supportPackagePGP = SendSupportCommand.encryptSupportPackage(supportPackage, oemConfig);
            HTTPTransport httpTransport = new HTTPTransport(nscConfig.getSupportConfig(),
                    new ParsedURL(oemConfig.getSupportLogURL().hostAndPath()),
                    NexsharedAvoidUsingMeBeanProvider.getSecretDecryptor());
            httpTransport.send(supportPackagePGP, supportTransportListener);
            Support.cleanUpSupportPackageFiles(supportPackage, supportPackagePGP);
        } catch (PGPException | GeneralSecurityException | IOException e) {
            DEFAULT_LOGGER.error("Error sending scan log package.", e);
            // Either package may still be null here, depending on which step failed. The files are
            // restored and the failure is rethrown as an IOException, so the client never receives
            // the 200 result.
            Support.restoreToLegacySupportPackageFiles(supportPackage, supportPackagePGP);
            throw new IOException("Failed to send logs.", e);
        }

        return 200;
    }

}
