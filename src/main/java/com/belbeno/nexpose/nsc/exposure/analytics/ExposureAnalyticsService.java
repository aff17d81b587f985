/*
 * Links this console to the remote analytics service and removes that link. Registration checks
 * the agent key and posts a JSON payload of license bytes, IdP metadata, agent key, console id and
 * console name. It then imports the remote SAML service-provider metadata into the local IdP,
 * records enablement, region and the tour flag in NSCConfig, and saves conf/nsc.xml before
 * resuming export tasks and starting integration jobs. Deregistration posts the same payload to
 * the deregister URL, drops the first registered service provider, clears the flags, marks every
 * exporter incomplete and removes the agent site. Both entry points require the global all
 * privilege.
 */
package com.belbeno.nexpose.nsc.exposure.analytics;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.belbeno.nex.nsc.site.SiteID;
import com.belbeno.nex.system.rbac.privilege.Privilege;
import com.belbeno.nex.system.rbac.privilege.aop.RequiresPrivilege;
import com.belbeno.nexpose.license.NexposeLicenseManager;
import com.belbeno.nexpose.nsc.NSC;
import com.belbeno.nexpose.nsc.NSCConfig;
import com.belbeno.nexpose.nsc.legacy.NSCAvoidUsingMeBeanProvider;
import com.belbeno.nexpose.nsc.tasks.BaseDomainDocumentExporter;
import com.belbeno.nexpose.nse.EmbeddedCollectorUtils;
import com.belbeno.nexpose.site.SiteService;
import com.belbeno.nexpose.task.IResumableTask;
import com.belbeno.saml.IdpService;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.ExecutorService;

import org.opensaml.saml2.metadata.provider.MetadataProviderException;
import org.opensaml.xml.security.SecurityException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;
import org.springframework.web.client.RestTemplate;

public class ExposureAnalyticsService {

    private static final Logger LOGGER = LoggerFactory.getLogger(ExposureAnalyticsService.class);
    private RestTemplate m_restTemplate;
    private NSCConfig m_nscConfig;
    private NexposeLicenseManager m_licenseManager;
    private IdpService m_idpService;
    private File m_rootDirectory;

    private ExposureAnalyticsUrlManager m_exposureAnalyticsUrlManager;

    private ExecutorService m_taskExecutor;

    private SiteService m_siteService;

    /**
     * Static, so the list from the latest setter call is shared by every instance; deregistration
     * iterates it, so the setter must have run first.
     */
    private static List<BaseDomainDocumentExporter> m_domainDocumentExporters;

    public ExposureAnalyticsService() {
        // 900000 ms is 15 minutes, applied to the pool connection-request wait and to the socket
        // read; the connect timeout stays at the factory default. The template is built here and
        // has no setter.
        int connectTimeout = 900000;
        HttpComponentsClientHttpRequestFactory httpRequestFactory = new HttpComponentsClientHttpRequestFactory();
        httpRequestFactory.setConnectionRequestTimeout(connectTimeout);
        httpRequestFactory.setReadTimeout(connectTimeout);
        m_restTemplate = new RestTemplate(httpRequestFactory);
    }

    public void setIdpService(IdpService idpService) {
        m_idpService = idpService;
    }

    public void setRootDirectory(File rootDirectory) {
        m_rootDirectory = rootDirectory;
    }

    public void setNSCConfig(NSCConfig config) {
        m_nscConfig = config;
    }

    public void setLicenseManager(NexposeLicenseManager licenseManager) {
        m_licenseManager = licenseManager;
    }

    public void setExposureAnalyticsUrlManager(ExposureAnalyticsUrlManager exposureAnalyticsUrlManager) {
        m_exposureAnalyticsUrlManager = exposureAnalyticsUrlManager;
    }

    public void setTaskExecutor(ExecutorService taskExecutor) {
        m_taskExecutor = taskExecutor;
    }

    public void setSiteService(SiteService siteService) {
        m_siteService = siteService;
    }

    public void setNexposeDomainDocumentExporters(List<BaseDomainDocumentExporter> domainDocumentExporters) {
        // Copied, so later changes to the caller's list are not seen here.
        m_domainDocumentExporters = new ArrayList<>(domainDocumentExporters);
    }

    @RequiresPrivilege(Privilege.GLOBAL_ALL_PRIVILEGE)
    public void refreshIdpMetadata() throws SecurityException, IOException {
        // The no-argument URL reads the region from NSCConfig, so this throws NullPointerException
        // before any request when no region has been stored.
        String url = m_exposureAnalyticsUrlManager.getExposureAnalyticsRefreshUrl();

        LOGGER.info("Refreshing the idp metadata for the nexpose console with exposure analytics at {}", url);

        sendIdpMetadata(url);
    }

    @RequiresPrivilege(Privilege.GLOBAL_ALL_PRIVILEGE)
    public void registerWithExposureAnalytics(ExposureAnalyticsRegion region, String consoleName)
        throws SecurityException, IOException, MetadataProviderException {

        // Checked first, so a missing agent key fails before the console name or any remote state
        // changes.
        NSC.verifyAgentKeyExists();

        // The region is passed explicitly because it is written to NSCConfig only after both
        // remote steps succeed.
        String url = m_exposureAnalyticsUrlManager.getExposureAnalyticsRegistrationUrl(region);

        // Set before sendIdpMetadata because that method reads the console name back from
        // NSCConfig into the payload; this in-memory change stays even if a later step throws.
        m_nscConfig.setConsoleName(consoleName);

        LOGGER.info("Registering nexpose console with exposure analytics at {}", url);

        sendIdpMetadata(url);

        url = m_exposureAnalyticsUrlManager.getExposureAnalyticsSpMetadataUrl(region);

        LOGGER.info("send ServiceProvider metadata from {}", url);

        // The IdP loads the remote service-provider metadata from this URL and returns its entity
        // id; deregistration later removes whichever entity id is listed first.
        String spEntityId = m_idpService.registerServiceProvider("exposure-analytics", url);

        LOGGER.info("Registered the ServiceProvider metadata from {}. The entity id is {}.", url, spEntityId);

        // Reached only if both remote calls succeeded; any exception above propagates and leaves
        // the feature disabled and the file unsaved.
        m_nscConfig.setExposureAnalyticsEnabled(true);
        m_nscConfig.setDashboardTourViewed(true);
        m_nscConfig.setExposureAnalyticsRegion(region);

        File nscConfigFile = new File(new File(m_rootDirectory, "conf"), "nsc.xml");
        NSC.saveConfig(m_nscConfig, nscConfigFile);
        NSC.refreshPlatform(true);
        try {
            // Only tasks that are BaseDomainDocumentExporter instances and report canResume are
            // resumed. Any exception is logged and swallowed, so a failed first export does not
            // undo a completed registration.
            Collection<IResumableTask> tasks = NSCAvoidUsingMeBeanProvider.getResumableTaskBeans();
            for (IResumableTask task : tasks) {
                if (task instanceof BaseDomainDocumentExporter) {
                    if (task.canResume()) {
                        task.resumeTask();
                    }
                }
            }
        } catch (Exception ex) {
            LOGGER.warn("Unable to complete first time document export after registering", ex);
        }
        NSC.initEAAssetIntegrationJobs();
    }

    @RequiresPrivilege(Privilege.GLOBAL_ALL_PRIVILEGE)
    public void deregisterWithExposureAnalytics()
        throws SecurityException, IOException, MetadataProviderException {

        // Uses the region stored at registration, which deregistration leaves in place.
        String url = m_exposureAnalyticsUrlManager.getExposureAnalyticsDeregistrationUrl(m_nscConfig.getExposureAnalyticsRegion());

        LOGGER.info("Deregistering nexpose console with exposure analytics at {}", url);

        // Runs before any local change, so if the remote call throws, the IdP registration and
        // config stay as they were.
        deRegister(url);

        String spEntityId = m_idpService.getFirstRegisteredSpEntityId();
        // Only the first registered entity id is removed; null or empty means there is none, and
        // the log below then prints that value.
        if (spEntityId != null && !spEntityId.isEmpty()) {
            m_idpService.unRegisterServiceProvider(spEntityId);
        }

        LOGGER.info("Deregistered the ServiceProvider metadata. The entity id was {}.", spEntityId);

        // The region is not cleared, so the no-argument URL methods still resolve after
        // deregistration.
        m_nscConfig.setExposureAnalyticsEnabled(false);
        m_nscConfig.setDashboardTourViewed(false);
        File nscConfigFile = new File(new File(m_rootDirectory, "conf"), "nsc.xml");
        NSC.saveConfig(m_nscConfig, nscConfigFile);

        // if we are no longer registered with EA then all the exporters
        // aren't done exporting
        for (BaseDomainDocumentExporter m_domainDocumentExporter : m_domainDocumentExporters)
        {
            m_domainDocumentExporter.setTaskIncomplete();
        }

        try
        {
            // Errors while finding or removing the agent site are only logged, so deregistration
            // still completes with the config already saved.
            SiteID agentSiteId = m_siteService.getAgentSiteID();
            if(agentSiteId != null)
            {
                m_siteService.removeSite(agentSiteId);
            }
        }
        catch (Exception e)
        {
            LOGGER.error("Failed to remove agent site after deregistering.", e);
        }
    }

    public boolean isLicenseExpired() {
        // The comparison is strictly less-than, so an expiration time equal to the current
        // millisecond still counts as valid.
        return m_licenseManager.getExpirationTime() < System.currentTimeMillis();
    }

    /**
     * Builds the registration payload from live IdP metadata, the license file and NSCConfig,
     * posts it as JSON, and requires exactly 200 OK; another 2xx such as 201 Created is treated as
     * a failure.
     */
    private void sendIdpMetadata(String url) throws SecurityException, IOException {

        String idpMetadata = m_idpService.getIdpMetadata().getMetadata();
        File licenseFile = m_licenseManager.getLicenceAsFile();
        final String consoleUuid = m_nscConfig.getConsoleUuid();
        final String consoleName = m_nscConfig.getConsoleName();

        final Path agentKeyPath = EmbeddedCollectorUtils.resolveAgentKeyPath(m_rootDirectory.toPath());
        String agentKey = EmbeddedCollectorUtils.getAgentKey(agentKeyPath);
        // Thrown before the license file is read or any HTTP call is made.
        if (agentKey == null) {
            throw new IllegalStateException("The agent key could not be found. Registration will be aborted.");
        }

        LOGGER.info("Registering Console UUID {}", consoleUuid);

        // The whole license file is read into memory, and Jackson writes the byte array as a
        // base64 string.
        EARegistrationRequest registrationRequest =
            new EARegistrationRequest(Files.readAllBytes(licenseFile.toPath()), idpMetadata, agentKey, consoleUuid,
                                      consoleName);

        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        HttpEntity<EARegistrationRequest> request = new HttpEntity<>(registrationRequest, headers);

        try {
        ResponseEntity<String> response = m_restTemplate.postForEntity(url, request, String.class);

        if (response.getStatusCode() != HttpStatus.OK) {
            throw new RuntimeException("Unable to confirm registrion of idp with sp at " + url + ". " + response.getBody());
        } else {
            LOGGER.info("Registered idp {}", m_idpService.getIdpMetadata().getIdpEntityId());
        }
        } catch (Exception e) {
            // Catches both request errors and the non-200 RuntimeException above, logs them, and
            // rethrows the same exception unchanged.
            LOGGER.error("Detected an issue registering nexpose with EA", e);
            throw e;
        }
    }

    /**
     * Posts the same payload as sendIdpMetadata to the deregistration URL with the same 200-only
     * success rule, but aborts with a deregistration message when the agent key is missing.
     */
    private void deRegister(String url) throws SecurityException, IOException {
        String idpMetadata = m_idpService.getIdpMetadata().getMetadata();
        File licenseFile = m_licenseManager.getLicenceAsFile();
        final String consoleUuid = m_nscConfig.getConsoleUuid();
        final String consoleName = m_nscConfig.getConsoleName();

        final Path agentKeyPath = EmbeddedCollectorUtils.resolveAgentKeyPath(m_rootDirectory.toPath());
        String agentKey = EmbeddedCollectorUtils.getAgentKey(agentKeyPath);
        if (agentKey == null) {
            throw new IllegalStateException("The agent key could not be found. Deregistration will be aborted.");
        }

        EARegistrationRequest registrationRequest =
            new EARegistrationRequest(Files.readAllBytes(licenseFile.toPath()), idpMetadata, agentKey, consoleUuid,
                                      consoleName);

        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        HttpEntity<EARegistrationRequest> request = new HttpEntity<>(registrationRequest, headers);

        try {
            ResponseEntity<String> response = m_restTemplate.postForEntity(url, request, String.class);

            if (response.getStatusCode() != HttpStatus.OK) {
                throw new RuntimeException("Unable to confirm deregistration with sp at " + url + ". " + response.getBody());
            } else {
                LOGGER.info("Deregistered successfully.");
            }
        } catch (Exception e) {
            LOGGER.error("Detected an issue deregistering nexpose with EA", e);
            throw e;
        }
    }

    /**
     * JSON body for both register and deregister. Property names come from the getters and from
     * the constructor's JsonProperty names, which match: licenseJarFile, metadata, agentKey,
     * consoleId and consoleName. ignoreUnknown matters only when reading such JSON.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    private static class EARegistrationRequest {

        private byte[] m_licenseJarFile;
        private String m_metadata;
        private String m_agentKey;

        private String m_consoleId;
        private String m_consoleName;

        @JsonCreator
        public EARegistrationRequest(@JsonProperty("licenseJarFile") byte[] licenseJarFile,
                                     @JsonProperty("metadata") String metadata,
                                     @JsonProperty("agentKey") String agentKey,
                                     @JsonProperty("consoleId") String consoleId,
                                     @JsonProperty("consoleName") String consoleName) {
            m_licenseJarFile = licenseJarFile;
            m_metadata = metadata;
            m_agentKey = agentKey;
            m_consoleId = consoleId;
            m_consoleName = consoleName;
        }

        public String getConsoleId() {
            return m_consoleId;
        }

        public void setConsoleId(String consoleId) {
            m_consoleId = consoleId;
        }

        public byte[] getLicenseJarFile() {
            return m_licenseJarFile;
        }

        public void setLicenseJarFile(byte[] licenseJarFile) {
            m_licenseJarFile = licenseJarFile;
        }

        public String getMetadata() {
            return m_metadata;
        }

        public void setMetadata(String metadata) {
            m_metadata = metadata;
        }

        public String getAgentKey() {
            return m_agentKey;
        }

        public void setAgentKey(String agentKey) {
            m_agentKey = agentKey;
        }

        public String getConsoleName()
        {
            return m_consoleName;
        }

        public void setConsoleName(String consoleName)
        {
            m_consoleName = consoleName;
        }
    }
}
