/*
 * Links the console to an NSX manager for each silo. It stores the single NSX configuration
 * through NSXRepository and keeps one NSXConnectionManager per silo in an in-memory map. After
 * scans it uses that connection to add or remove severity tags on virtual machines. Creating,
 * updating or removing a configuration first writes through the repositories and then builds,
 * replaces or uninstalls the cached connection; when a connection step throws NSXServiceException,
 * the transaction rolls back. Removing an agent or a configuration moves the affected scan
 * configurations to the local scan engine, marks their sites as detached and waits for commit
 * before tearing down engine sockets. getNSXConnectionManager and applyNSXTags need connectToNSX,
 * createNSXConfig or a connection-changing updateNSXConfig to have registered a connection for the
 * current silo first.
 */
package com.belbeno.nexpose.vmware.nsx;

import com.belbeno.auth.UserCredentials;
import com.belbeno.ingestor.DataOrigin;
import com.belbeno.model.asset.Asset;
import com.belbeno.model.asset.types.HostName;
import com.belbeno.model.asset.types.HostNameSource;
import com.belbeno.model.vulnerability.CVSSSeverity;
import com.belbeno.multitenant.silo.ISiloIDProvider;
import com.belbeno.multitenant.silo.SiloID;
import com.belbeno.nex.domain.asset.AssetRepository;
import com.belbeno.nex.nsc.asset.AssetID;
import com.belbeno.nex.nsc.asset.AssetVersion;
import com.belbeno.nex.nsc.asset.VersionID;
import com.belbeno.nex.nsc.engine.EngineID;
import com.belbeno.nex.nsc.scan.ScanConfigID;
import com.belbeno.nex.nsc.site.SiteID;
import com.belbeno.nex.system.rbac.privilege.Privilege;
import com.belbeno.nex.system.rbac.privilege.aop.RequiresPrivilege;
import com.belbeno.nex.system.silo.MultiTenancyScope;
import com.belbeno.nexpose.editions.FeatureSet;
import com.belbeno.nexpose.engine.IEngineManagerProvider;
import com.belbeno.nexpose.engine.ScanEngineRepository;
import com.belbeno.nexpose.scan.ScanConfig;
import com.belbeno.nexpose.scan.ScanConfigRepository;
import com.belbeno.nexpose.site.Site;
import com.belbeno.nexpose.site.SiteRepository;

import java.io.IOException;
import java.net.UnknownHostException;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.support.TransactionSynchronizationAdapter;
import org.springframework.transaction.support.TransactionSynchronizationManager;
import org.springframework.web.client.ResourceAccessException;

import static com.belbeno.log.LoggerConstants.DEFAULT_LOGGER;
import static java.util.Objects.requireNonNull;

/**
 * Provides functionality into the NSX service
 */
@Service
public class NSXService
{
    private IEngineManagerProvider m_engineManagerProvider;
    private SiteRepository m_siteRepository;
    private ScanConfigRepository m_scanConfigRepository;
    private ISiloIDProvider m_siloIDProvider;
    /**
     * Used both to fetch the OVF in downloadOvf and to check in requireOvfDownload whether a fetch
     * is needed.
     */
    private String m_ovfUrl;
    private NSXRepository m_nsxRepository;
    /**
     * Live NSX connections keyed by the silo ID from m_siloIDProvider. The map is not persisted,
     * so a new instance starts empty until connectToNSX or createNSXConfig fills it.
     */
    private Map<SiloID, NSXConnectionManager> m_nsxManagers = new ConcurrentHashMap<>();
    private AssetRepository m_assetRepository;
    private ScanEngineRepository m_scanEngineRepository;
    /**
     * Only the first web certificate is kept. Every NSXConnectionManager built here receives it
     * together with the server certificate and port.
     */
    private X509Certificate m_webCertifiate;
    private X509Certificate m_serverCertificate;
    private int m_serverPort;
    private OvfDownloader m_ovfDownloader;

    public NSXService()
    {
    }

    public void setOvfDownloader(OvfDownloader ovfDownloader)
    {
        m_ovfDownloader = ovfDownloader;
    }

    public void setOvfUrl(String ovfUrl)
    {
        m_ovfUrl = ovfUrl;
    }

    public void setNsxRepository(NSXRepository nsxRepository)
    {
        m_nsxRepository = nsxRepository;
    }

    public void setSiloIDProvider(ISiloIDProvider siloIDProvider)
    {
        m_siloIDProvider = siloIDProvider;
    }

    public void setAssetRepository(AssetRepository repo)
    {
        m_assetRepository = repo;
    }

    public void setScanEngineRepository(ScanEngineRepository engineRepository)
    {
        m_scanEngineRepository = engineRepository;
    }

    public void setWebCertificates(X509Certificate[] webCertificates)
    {
        // Keeps only element 0. An empty array throws ArrayIndexOutOfBoundsException and a null
        // array throws NullPointerException.
        m_webCertifiate = webCertificates[0];
    }

    public void setServerCertificate(X509Certificate serverCertificate)
    {
        m_serverCertificate = serverCertificate;
    }

    public void setServerPort(int serverPort)
    {
        m_serverPort = serverPort;
    }

    public void setSiteRepository(SiteRepository siteRepository)
    {
        m_siteRepository = siteRepository;
    }

    public void setScanConfigRepository(ScanConfigRepository scanConfigRepository)
    {
        m_scanConfigRepository = scanConfigRepository;
    }

    public void setEngineManagerProvider(IEngineManagerProvider provider)
    {
        // A null provider is rejected here with NullPointerException. The after-commit callbacks
        // in removeNSXConfig and removeNSXAgent call this provider without checking it for null.
        m_engineManagerProvider = Objects.requireNonNull(provider, "The engineManagerProvider cannot be null");
    }

    public Path getOvfDestPath()
    {
        // The destination is whatever the downloader reports; it does not depend on whether a
        // download has run.
        return m_ovfDownloader.getOvfDestPath();
    }

    @RequiresPrivilege(Privilege.GLOBAL_ALL_PRIVILEGE)
    public void addNSXAgent(NSXConfigID configID, String agentID, EngineID engineID)
    {
        // Licensing gate used by most public methods here. Without virtual scanning support the
        // call fails with UnsupportedOperationException before any repository is touched.
        if(!FeatureSet.getFeatureSet().isVirtualScanningSupported())
        {
            throw new UnsupportedOperationException("You do not have an active license.");
        }

        // Records which engine serves this agent under the given config. removeNSXAgent later
        // reads the mapping back through getEngineID.
        m_nsxRepository.addNSXServerAgent(configID, agentID, engineID);
    }

    @RequiresPrivilege(Privilege.GLOBAL_ALL_PRIVILEGE)
    public void downloadOvf()
            throws NSXServiceException
    {
        if(!FeatureSet.getFeatureSet().isVirtualScanningSupported())
        {
            throw new UnsupportedOperationException("You do not have an active license.");
        }

        // Fetches from the URL injected through setOvfUrl. Progress can be polled with
        // downloadOvfStatus.
        m_ovfDownloader.downloadOvf(m_ovfUrl);
    }

    @RequiresPrivilege(Privilege.GLOBAL_ALL_PRIVILEGE)
    public int downloadOvfStatus()
            throws NSXServiceException
    {
        // The license check sits inside the try, but UnsupportedOperationException is not an
        // IOException, so it propagates unwrapped. Only I/O failures from the downloader become
        // NSXServiceException.
        try
        {
            if(!FeatureSet.getFeatureSet().isVirtualScanningSupported())
            {
                throw new UnsupportedOperationException("You do not have an active license.");
            }

            // Returns the downloader's status value unchanged.
            return m_ovfDownloader.getDownloadStatus();
        }
        catch(IOException e)
        {
            throw new NSXServiceException(e);
        }
    }

    @RequiresPrivilege(Privilege.GLOBAL_ALL_PRIVILEGE)
    public boolean requireOvfDownload()
            throws NSXServiceException
    {
        try
        {
            if(!FeatureSet.getFeatureSet().isVirtualScanningSupported())
            {
                throw new UnsupportedOperationException("You do not have an active license.");
            }

            // Asks the downloader whether the OVF at the configured URL must be fetched. An I/O
            // error during the check is wrapped below.
            return m_ovfDownloader.needToDownload(m_ovfUrl);
        }
        catch(IOException e)
        {
            throw new NSXServiceException(e);
        }
    }

    /**
     * Runs through the vm's asset to determine the latest and previous severities to compare if any
     * change to tags need to take place.
     *
     * @param assetID    The asset to process vulnerability tags and NSX tags for.
     * @param origin     The engine origin to base the findings on.
     * @throws NSXServiceException
     */
    @RequiresPrivilege(Privilege.GLOBAL_ALL_PRIVILEGE)
    public void applyNSXTags(AssetID assetID, DataOrigin origin)
        throws NSXServiceException
    {
        if(!FeatureSet.getFeatureSet().isVirtualScanningSupported())
        {
            throw new UnsupportedOperationException("You do not have an active virtualization license.");
        }

        // The origin is checked only after the license gate. It selects which recorded asset
        // version counts as the latest.
        requireNonNull(origin, "The dataOrigin parameter cannot be null");

        Asset asset = m_assetRepository.getAsset(assetID);

        String moref = null;

        // The raw cast re-types the host name set so its elements can be read as HostName. The
        // first name whose source is EPSEC is taken as the VM reference, and any later EPSEC names
        // are ignored.
        for(HostName hostName: (Set<HostName>) (Set) asset.getHostNames())
        {
            if(HostNameSource.EPSEC.toString().equals(hostName.getSource()))
            {
                moref = hostName.getName();
                break;
            }
        }

        // Assets without an EPSEC host name are skipped with a debug message, not treated as
        // errors.
        if(moref == null)
        {
            DEFAULT_LOGGER.debug("No vmoid found for asset {}. NSX tags will not be applied/unapplied", assetID);
            return;
        }

        // Returns null only when no config or no address is stored. A stored config with no cached
        // connection makes this call throw IllegalStateException instead.
        NSXConnectionManager nsxMgr = getNSXConnectionManager();

        if(nsxMgr == null)
        {
            DEFAULT_LOGGER.debug("Unable to obtain NSX connection manager instance for data origin {}",
                    origin.getType());

            // The config is read again only to put its address, or "unknown" when none is stored,
            // into the CONNECTION error arguments.
            NSXConfig config = m_nsxRepository.getNSXConfig();

            String address;

            if(config != null)
            {
                address = config.getAddress();
            }
            else
            {
                address = "unknown";
            }

            throw new NSXServiceException(NSXServiceException.ErrorCode.CONNECTION, address);
        }

        // The asset version recorded for this data origin is taken as the current state, and its
        // highest CVSS severity as the latest severity.
        AssetVersion assetVersion = m_assetRepository.getAssetVersionForOrigin(assetID, origin);
        VersionID assetVersionID = assetVersion.getVersion();

        CVSSSeverity latestSeverity = m_assetRepository.getHighestCVSSSeverity(assetID, assetVersionID);
        CVSSSeverity previousSeverity = null;
        VersionID previousVersionID = null;

        // The previous state is the version numbered one lower. For example, version 5 is compared
        // with version 4. Version 1 has no predecessor, so previousSeverity stays null and any
        // latest severity counts as new.
        if((Integer) assetVersion.getVersion().getID() > 1)
        {
            previousVersionID = new VersionID((Integer) assetVersion.getVersion().getID() - 1);
            previousSeverity = m_assetRepository.getHighestCVSSSeverity(assetID, previousVersionID);
        }

        DEFAULT_LOGGER.debug("Evaluating nsx tags on asset {} from version {} to {}", assetID,
                previousVersionID, assetVersionID);

        // With no severity in either version there is no tag to add or remove.
        if(previousSeverity == null && latestSeverity == null)
        {
            DEFAULT_LOGGER.debug("Asset {} has no severities from before to now. Skipping NSX tag application",
                    assetID);
            return;
        }

        NSXVulnMgmtTag tag;

        // There are four outcomes. None to X applies X's tag, X to none removes X's tag, X to Y
        // removes X's tag and then applies Y's, and equal severities change nothing. Tag IDs are
        // resolved by tag name through the connection manager on each call.
        if(previousSeverity == null && latestSeverity != null)
        {
            // new vulnerabilities discovered.
            DEFAULT_LOGGER.debug("Asset {} has new high severity of {}. Adding new NSX tags.", assetID, latestSeverity);

            // Maps the severity to its vulnerability-management tag; only the tag's name is passed
            // on to the connection.
            tag = NSXVulnMgmtTag.getTag(latestSeverity);

            nsxMgr.applyTagToVM(nsxMgr.getTagID(tag.getTagName()), moref);
        }
        else if(previousSeverity != null && latestSeverity == null)
        {
            DEFAULT_LOGGER.debug("Asset {} had a previous high severity of {} but is clear of serverities. Removing " +
                    "NSX tags.", assetID, previousSeverity);

            // removed vulnerabilities
            tag = NSXVulnMgmtTag.getTag(previousSeverity);

            nsxMgr.removeTagFromVM(nsxMgr.getTagID(tag.getTagName()), moref);
        }
        else if(!previousSeverity.equals(latestSeverity))
        {
            DEFAULT_LOGGER.debug("Asset {} had a previous high severity of {} but is now {}. Updating NSX tags.",
                    assetID, previousSeverity, latestSeverity);

            // changes to the vulnerability severity
            nsxMgr.removeTagFromVM(nsxMgr.getTagID(NSXVulnMgmtTag.getTag(previousSeverity).getTagName()), moref);
            // Runs only after removal of the old tag has returned, so a failed removal leaves the
            // new tag unapplied.
            nsxMgr.applyTagToVM(nsxMgr.getTagID(NSXVulnMgmtTag.getTag(latestSeverity).getTagName()), moref);
        }
        else
        {
            // Reached only when both severities are non-null and equal.
            DEFAULT_LOGGER.debug("Asset {} has no change in serverites ({}). Skipping NSX tag application.", assetID,
                    previousSeverity);
        }
    }

    /**
     * Attempts to establish a connection to the NSX system.
     *
     * @throws NSXServiceException
     */
    @RequiresPrivilege(Privilege.GLOBAL_ALL_PRIVILEGE)
    public void connectToNSX()
            throws NSXServiceException
    {
        if(!FeatureSet.getFeatureSet().isVirtualScanningSupported())
        {
            throw new UnsupportedOperationException("You do not have an active license.");
        }

        // With no stored config there is nothing to connect to, and the call returns without
        // error.
        NSXConfig config = m_nsxRepository.getNSXConfig();

        if(config == null)
        {
            return;
        }

        try
        {
            // An existing cached connection for the silo is kept as it is, even if the stored
            // config has changed since. updateNSXConfig is the method that replaces it.
            if(!m_nsxManagers.containsKey(m_siloIDProvider.getID()))
            {
                // Building the connection can throw UnknownHostException, which is wrapped below;
                // in that case the map is left unchanged.
                m_nsxManagers.put(
                        m_siloIDProvider.getID(),
                        new NSXConnectionManager(config, m_webCertifiate, m_serverCertificate, m_serverPort)
                );
            }
            else
            {
                DEFAULT_LOGGER.info("Silo {} already has a NSX connection established.", m_siloIDProvider.getID());
            }
        }
        catch(UnknownHostException e)
        {
            throw new NSXServiceException(e);
        }
    }

    /**
     * Creates a new nsx configuration for the allotted silo (1 nsx configuration per silo).
     *
     * @param config The nsx manager configuration.
     * @throws NSXServiceException
     */
    @Transactional(rollbackFor = NSXServiceException.class)
    @RequiresPrivilege(Privilege.GLOBAL_ALL_PRIVILEGE)
    public void createNSXConfig(NSXConfig config)
            throws NSXServiceException
    {
        if(!FeatureSet.getFeatureSet().isVirtualScanningSupported())
        {
            throw new UnsupportedOperationException("You do not have an active license.");
        }

        requireNonNull(config, "NSX config parameter cannot be null");

        try
        {
            // The config is saved first. Then the connection is built and the NSX identifiers it
            // reports are stored under the new config ID. A GeneralSecurityException or
            // UnknownHostException in either step becomes NSXServiceException, and rollbackFor
            // then undoes both writes.
            m_nsxRepository.createNSXConfig(config);
            NSXConnectionManager nsxConnectionManager = new NSXConnectionManager(config, m_webCertifiate,
                    m_serverCertificate, m_serverPort);
            m_nsxRepository.createNSXIdentifiers(config.getConfigID(), nsxConnectionManager.getNSXIdentifiers());
            // The cache is updated last, so a failed create leaves any earlier connection for the
            // silo in place.
            m_nsxManagers.put(m_siloIDProvider.getID(), nsxConnectionManager);
        }
        catch(GeneralSecurityException | UnknownHostException e)
        {
            throw new NSXServiceException(e);
        }
    }

    @RequiresPrivilege(Privilege.GLOBAL_ALL_PRIVILEGE)
    public NSXConfig getNSXConfigForCallbackUser(UserCredentials callbackCredentials)
            throws NSXServiceException
    {
        requireNonNull(callbackCredentials, "The callback credentials cannot be null");

        // The expected config ID is derived by NSXConfig from the callback user's ID and must
        // equal the stored config's ID.
        NSXConfigID configID = NSXConfig.getNSXConfigIDForCallbackUser(callbackCredentials.getUserId());
        NSXConfig existingNSXConfig = m_nsxRepository.getNSXConfig();

        // When no config is stored, the result is null rather than an error.
        if(existingNSXConfig == null)
        {
            return null;
        }

        // An ID mismatch is treated as inconsistent state and throws IllegalStateException. A
        // matching ID with different credentials is reported as CALLBACK_INVALID, with the config
        // name as its argument.
        if(!existingNSXConfig.getConfigID().equals(configID))
        {
            throw new IllegalStateException("The current nsx manager and nsx configuration do not share the same ID");
        }

        if(!existingNSXConfig.getCallbackCredentials().equals(callbackCredentials))
        {
            throw new NSXServiceException(NSXServiceException.ErrorCode.CALLBACK_INVALID,
                    existingNSXConfig.getName());
        }

        // Unlike getNSXConfig, this returns the config without clearing its credentials.
        return existingNSXConfig;
    }

    /**
     * Updates the existing nsx configuration within the allotted silo (1 nsx configuration per silo).
     *
     * @param updatedConfig The updated nsx manager configuration.  The config ID must match the existing ID.
     * @throws NSXServiceException
     */
    @Transactional(rollbackFor = NSXServiceException.class)
    @RequiresPrivilege(Privilege.GLOBAL_ALL_PRIVILEGE)
    public void updateNSXConfig(NSXConfig updatedConfig)
            throws NSXServiceException
    {
        requireNonNull(updatedConfig, "The configuration parameter cannot be null");

        // A stored config must already exist. Its ID must match the updated one, so this method
        // cannot switch to a different config.
        NSXConfig existingConfig = m_nsxRepository.getNSXConfig();

        if(!existingConfig.getConfigID().equals(updatedConfig.getConfigID()))
        {
            throw new IllegalArgumentException("The configuration ID to be updated does not match the configuration " +
                    "ID stored.");
        }

        // Three checks decide whether the cached connection must be rebuilt. The password check
        // uses Objects.equals, so two null passwords count as equal. The address check includes
        // the port, so the same host moving from port 443 to 8443 counts as changed.
        boolean usernameChanged = !existingConfig.getUserName().equals(updatedConfig.getUserName());
        boolean passwordChanged =
                !Objects.equals(updatedConfig.getCredentials().getPassword(), existingConfig.getCredentials().getPassword());
        boolean addressChanged = !existingConfig.getAddress().equals(updatedConfig.getAddress()) ||
                existingConfig.getPort() != updatedConfig.getPort();

        try
        {
            // The stored config is updated before reconnecting. If building the connection then
            // fails, the error becomes NSXServiceException and rollbackFor undoes this update.
            m_nsxRepository.updateNSXConfig(updatedConfig);

            // When only fields unrelated to the connection change, the cached connection and the
            // caller's credentials are left untouched.
            if(usernameChanged || passwordChanged || addressChanged)
            {
                if(!passwordChanged)
                {
                    // Rebuilds the credentials from the new user name and the stored password
                    // before the connection manager is built from this object.
                    updatedConfig.setCredentials(updatedConfig.getUserName(), existingConfig.getCredentials().getPassword());
                }
                else
                {
                    DEFAULT_LOGGER.info("Detected a password has changed for NSX config {}.",
                            updatedConfig.getConfigID());
                }

                if(usernameChanged)
                {
                    DEFAULT_LOGGER.info(
                            "The username has changed from {} to {} for NSX config {}",
                            existingConfig.getUserName(),
                            updatedConfig.getUserName(),
                            existingConfig.getConfigID()
                    );
                }
                if(addressChanged)
                {
                    DEFAULT_LOGGER.info(
                            "Detected the address has changed from {} to {} for NSX config {}",
                            existingConfig.getAddress() + ":" + existingConfig.getPort(),
                            updatedConfig.getAddress() + ":" + updatedConfig.getPort(),
                            existingConfig.getConfigID()
                    );
                }

                // The new connection replaces the silo's cached one only after it has been built.
                // A failure while building leaves the old connection cached.
                NSXConnectionManager nsxConnectionManager = new NSXConnectionManager(updatedConfig,
                        m_webCertifiate, m_serverCertificate, m_serverPort);

                m_nsxManagers.put(m_siloIDProvider.getID(), nsxConnectionManager);

                // Credentials are cleared from the caller's object only after the connection
                // manager has been built from it.
                updatedConfig.clearCredentials();
            }
        }
        catch(GeneralSecurityException e)
        {
            throw new NSXServiceException(e);
        }
        catch(ResourceAccessException | UnknownHostException e)
        {
            // Spring's client access failure and an unresolved host are both reported as
            // CONNECTION errors, with the new address as the argument.
            DEFAULT_LOGGER.error("Unable to connect to targeted host.", e);
            throw new NSXServiceException(e, NSXServiceException.ErrorCode.CONNECTION, updatedConfig.getAddress());
        }
    }

    @RequiresPrivilege(Privilege.GLOBAL_ALL_PRIVILEGE)
    public NSXConfig getNSXConfig()
    {
        if(!FeatureSet.getFeatureSet().isVirtualScanningSupported())
        {
            throw new UnsupportedOperationException("You do not have an active license.");
        }

        NSXConfig config = m_nsxRepository.getNSXConfig();

        if(config == null)
        {
            return null;
        }

        // Credentials are stripped from the config before it is handed to callers.
        config.clearCredentials();
        return config;
    }

    /**
     * Removes an existing nsx configuration from the allotted silo.
     *
     * @param configID The configuration ID to remove.
     * @throws NSXServiceException
     */
    @Transactional(rollbackFor = NSXServiceException.class)
    @RequiresPrivilege(Privilege.GLOBAL_ALL_PRIVILEGE)
    public void removeNSXConfig(final NSXConfigID configID)
            throws NSXServiceException
    {
        requireNonNull(configID, "The config ID parameter cannot be null");

        // The stored config, not configID, supplies the scan config list. configID is used only
        // for the repository delete.
        NSXConfig config = m_nsxRepository.getNSXConfig();

        // The after-commit callback below captures this list, so the engine manager is told only
        // about engines whose removal committed.
        final List<EngineID> removedScanEngineIDs = new ArrayList<>();

        if(config != null)
        {
            m_nsxRepository.removeNSXConfig(configID);

            // The local engine is found by the literal name "Local scan engine". Each NSX scan
            // config that still exists is moved onto it.
            EngineID localScanEngineID = m_scanEngineRepository.getScanEngineID("Local scan engine");

            for(ScanConfigID nsxScanConfigID: config.getScanConfigIDs())
            {
                ScanConfig scanConfig = m_scanConfigRepository.getScanConfig(nsxScanConfigID);

                if(scanConfig != null)
                {
                    // The old engine is read before it is overwritten, so it can be compared and
                    // removed.
                    int engineID = scanConfig.getEngine();

                    scanConfig.setEngine((Integer) localScanEngineID.getID());
                    m_scanConfigRepository.updateScanConfig(scanConfig);

                    // Rebuilds a silo-scoped engine ID from the integer the scan config held.
                    EngineID detachedEngineID = new EngineID(MultiTenancyScope.SILO, engineID);

                    // A scan config already on the local engine is simply saved again. Otherwise
                    // its old engine is deleted and its site, fetched by the scan config's ID, is
                    // renamed; for example, site "Lab" with ID 7 becomes "Lab_DETACHED_7".
                    if(engineID != (Integer) localScanEngineID.getID())
                    {
                        m_scanEngineRepository.removeScanEngine(detachedEngineID);
                        removedScanEngineIDs.add(detachedEngineID);
                        Site nsxSite = m_siteRepository.getSite(scanConfig.getID());
                        m_siteRepository.updateSiteName(new SiteID((Integer) nsxSite.getID().getID()),
                                nsxSite.getName() + "_DETACHED_" + nsxSite.getID().getID());
                    }
                }
            }
        }

        SiloID siloID = m_siloIDProvider.getID();
        NSXConnectionManager nsxConnectionManager = m_nsxManagers.get(siloID);

        // Uninstall runs inside the transaction. An interruption becomes NSXServiceException,
        // which rolls back the deletions above and leaves the connection cached.
        if(nsxConnectionManager != null)
        {
            try
            {
                nsxConnectionManager.uninstall();
            }
            catch(InterruptedException e)
            {
                throw new NSXServiceException(e);
            }

            // The connection is dropped from the cache only after uninstall has returned.
            m_nsxManagers.remove(m_siloIDProvider.getID());
        }

        // registerSynchronization needs active transaction synchronization, which @Transactional
        // provides. afterCommit runs only when the transaction commits, so engine sockets are
        // never closed for a removal that rolled back.
        TransactionSynchronizationManager.registerSynchronization(
            new TransactionSynchronizationAdapter()
            {
                @Override
                public void afterCommit()
                {
                    if(m_engineManagerProvider.getEngineManager() != null)
                    {
                        for(EngineID engineID: removedScanEngineIDs)
                        {
                            try
                            {
                                DEFAULT_LOGGER.info("Tearing down socket connection on engine {}", engineID);
                                m_engineManagerProvider.getEngineManager().removeScanEngine(engineID);
                                DEFAULT_LOGGER.info("Tore down socket connection on engine {}", engineID);
                            }
                            catch(IOException e)
                            {
                                // An IOException for one engine is logged, and the loop continues
                                // with the remaining engines.
                                DEFAULT_LOGGER.warn("Unable to remove engine {} from the engine manager. The console" +
                                        " may still try to contact engine until restart.", engineID, e);
                            }
                        }
                    }
                }
            }
        );
    }

    /**
     * Retrieves the NSX connection manager.
     * @return The NSX connection manager; null if no NSX configuration with an address exists.
     * @throws NSXServiceException
     */
    @RequiresPrivilege(Privilege.GLOBAL_ALL_PRIVILEGE)
    public NSXConnectionManager getNSXConnectionManager()
            throws NSXServiceException
    {
        SiloID siloID = m_siloIDProvider.getID();
        NSXConfig config = m_nsxRepository.getNSXConfig();

        // No config, or a config without an address, means NSX is not set up, and this is reported
        // as null.
        if(config == null || config.getAddress() == null)
        {
            return null;
        }

        NSXConnectionManager connectionManager = m_nsxManagers.get(siloID);

        if(connectionManager != null)
        {
            return connectionManager;
        }

        // A config with no cached connection means no connection has been registered for this silo
        // in this service instance.
        throw new IllegalStateException("A NSX configuration was detected but no nsx connection was ever " +
                "established within silo " + siloID);
    }

    /**
     * Removes a registered agent by ID from the given configuration.  The engine the agent is registered
     * to will also be dereferenced from all scan configurations and the engine removed
     * if the engine is not the local engine.
     * @param config The configuration to manipulate agent with <em>agentID</em>
     * @param agentID The agent to unregister
     */
    @Transactional
    @RequiresPrivilege(Privilege.GLOBAL_ALL_PRIVILEGE)
    public void removeNSXAgent(NSXConfig config, final String agentID)
    {
        EngineID localEngineID = m_scanEngineRepository.getScanEngineID("Local scan engine");
        // The agent's engine comes from the mapping recorded by addNSXAgent. If there is no
        // mapping, nothing is changed.
        EngineID engineID = m_nsxRepository.getEngineID(config.getConfigID(), agentID);

        if(engineID == null)
        {
            DEFAULT_LOGGER.error(
                    "No engine is associated with agent {}. Skipping removal of the agent.", agentID
            );

            return;
        }

        // When the agent ran on the local engine, its scan configs and the engine stay in place
        // and only the agent record is deleted.
        final boolean isLocal = localEngineID.equals(engineID);

        // Each scan config under this config that uses the agent's engine is moved to the local
        // engine, and its site is renamed with the _DETACHED_ suffix and site ID.
        for(ScanConfig scanConfig: m_nsxRepository.getScanConfigs(config.getConfigID(), engineID))
        {
            if(!isLocal)
            {
                DEFAULT_LOGGER.info("Engine to be removed due to agent {} undeploy is {}", agentID, engineID);
                scanConfig.setEngine((Integer) localEngineID.getID());
                m_scanConfigRepository.updateScanConfig(scanConfig);
                Site nsxSite = m_siteRepository.getSite(scanConfig.getID());
                m_siteRepository.updateSiteName(new SiteID((Integer) nsxSite.getID().getID()),
                        nsxSite.getName() + "_DETACHED_" + nsxSite.getID().getID());
            }
        }

        m_nsxRepository.removeNSXServerAgent(config.getConfigID(), agentID);

        if(!isLocal)
        {
            // The engine is deleted only after no scan config here references it any more.
            m_scanEngineRepository.removeScanEngine(engineID);
        }

        // Socket teardown waits for commit; the callback captures isLocal and engineID. Plain
        // @Transactional rolls back only on unchecked exceptions.
        TransactionSynchronizationManager.registerSynchronization(
            new TransactionSynchronizationAdapter()
            {
                @Override
                public void afterCommit()
                {
                    try
                    {
                        if(m_engineManagerProvider.getEngineManager() != null && !isLocal)
                        {
                            DEFAULT_LOGGER.info("Tearing down socket connection on engine {}", engineID);
                            m_engineManagerProvider.getEngineManager().removeScanEngine(engineID);
                            DEFAULT_LOGGER.info("Tore down socket connection on engine {}", engineID);
                        }
                    }
                    catch(IOException e)
                    {
                        DEFAULT_LOGGER.warn("Unable to remove engine {} from the engine manager. The console may " +
                                "still try to contact engine until restart.", engineID, e);
                    }
                }
            }
        );
    }
}
