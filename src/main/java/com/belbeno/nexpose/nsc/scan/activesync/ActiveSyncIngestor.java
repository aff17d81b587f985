/*
 * Turns ActiveSync mailbox data into mobile-device asset assessments and hands each one to the
 * listener. ingest either discovers mailboxes or, on resume, reuses those persisted in
 * ActiveSyncScanData. It then removes them in batches of the collector's batch size and merges the
 * devices each batch yields into the persisted device map by device ID. A stop between batches
 * leaves the remaining mailboxes stored and sets the awaiting-restart flag, so a later resumed run
 * continues from there. Once the pool is drained, each device is looked up in the mobile catalog,
 * built into an Asset with attributes and CVE-based vulnerability results, and reported. The
 * counters, m_status and m_currentIngestingAsset are written during ingest and read back by
 * getScanStatistics, getStatus and getIngestingAssets.
 */
package com.belbeno.nexpose.nsc.scan.activesync;

import com.belbeno.contracts.Contracts;
import com.belbeno.ingestor.IngestorException;
import com.belbeno.ingestor.asset.assessment.IResumableAssetAssessmentListener;
import com.belbeno.log.LogSink;
import com.belbeno.mobilisafe.catalog.Catalog;
import com.belbeno.mobilisafe.catalog.Device;
import com.belbeno.mobilisafe.catalog.PlatformType;
import com.belbeno.model.asset.Asset;
import com.belbeno.model.asset.Fingerprint;
import com.belbeno.model.asset.assessment.AssetAssessment;
import com.belbeno.model.asset.assessment.type.AssessmentResultStatus;
import com.belbeno.model.asset.assessment.type.AssetAssessmentStatus;
import com.belbeno.model.asset.assessment.vulnerability.VulnerabilityAssessment;
import com.belbeno.model.asset.assessment.vulnerability.VulnerabilityCheckResult;
import com.belbeno.model.asset.assessment.vulnerability.VulnerabilityNaturalID;
import com.belbeno.model.asset.types.Attribute;
import com.belbeno.model.asset.types.HostName;
import com.belbeno.model.asset.types.HostNameSource;
import com.belbeno.model.asset.types.HostType;
import com.belbeno.model.asset.types.IPAddress;
import com.belbeno.model.asset.types.UniqueID;
import com.belbeno.nexpose.discovery.activesync.ActiveSyncConstants;
import com.belbeno.nexpose.mobile.AbstractActiveSyncCollector;
import com.belbeno.nexpose.mobile.ActiveSyncCollectorException;
import com.belbeno.nexpose.mobile.ActiveSyncDeviceInfo;
import com.belbeno.nexpose.mobile.MobileDeviceUtil;
import com.belbeno.nexpose.mobile.callback.MobileMailboxDto;
import com.belbeno.nexpose.nsc.scan.IConsoleScanImporterStatistics;
import com.belbeno.nexpose.plugin.VulnerabilityManager;
import com.belbeno.nexpose.scan.ScanStatistics;
import com.belbeno.scan.ingestor.MonitorableAssetAssessmentIngestor;
import com.belbeno.scan.ingestor.normalizer.AssetIngestedSummary;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Ingestion of Active Sync assets.
 *
 */
public class ActiveSyncIngestor extends MonitorableAssetAssessmentIngestor implements IConsoleScanImporterStatistics {
    private enum LogLevel {INFO, WARN, ERROR}

    private static final Logger LOGGER = LoggerFactory.getLogger(ActiveSyncIngestor.class);
    private static final String ACTIVE_SYNC_SOURCE = "ActiveSync";

    private Catalog m_catalog;
    private AbstractActiveSyncCollector m_activeSyncCollector;
    private List<ActiveSyncDeviceInfo> m_devices;
    private boolean m_isStopped;
    private boolean m_canStop = true; //the ingestor can be stopped until the last chunk is taken
    private long m_start;
    private long m_finish;
    /**
     * Holds 1 from construction until ingest ends, then 2 on completion, 3 when stopped with
     * mailboxes left, or 4 on failure; getScanStatistics treats 1 as running.
     */
    private byte m_status;
    private LogSink m_logSink;
    private VulnerabilityManager m_vulnerabilityManager;
    /**
     * Set by buildAsset for each device and cleared after that device is done, so
     * getIngestingAssets sees at most the one device in progress.
     */
    private AssetAssessment m_currentIngestingAsset = null;
    private int m_assetsError = 0;
    private int m_completedAssets = 0;
    private int m_vulnCount = 0;
    private ActiveSyncScanData m_scanData;
    private boolean m_isResume;

    /**
     * Ingestor constructor
     *
     * @param dataOriginFactory data origin factory
     * @param collector active sync collector
     * @param listener How to handle the ingestion of asset assessments
     * @param logSink additional log sink, may be null
     * @param vulnerabilityManager vulnerability manager
     * @param scanData scan data
     * @param isResume whether a stopped scan is resumed
     */
    public ActiveSyncIngestor(ActiveSyncDataOriginFactory dataOriginFactory,
                              AbstractActiveSyncCollector collector,
                              IResumableAssetAssessmentListener listener,
                              LogSink logSink,
                              VulnerabilityManager vulnerabilityManager,
                              ActiveSyncScanData scanData,
                              boolean isResume) {
        super(dataOriginFactory, listener);
        m_activeSyncCollector = Contracts.nonNullValue(collector, "ActiceSync collector");
        m_logSink = logSink;
        m_start = System.currentTimeMillis();
        m_status = 1;
        m_vulnerabilityManager = vulnerabilityManager;
        m_scanData = scanData;
        m_isResume = isResume;

        // The catalog is required by every buildAsset call, so a missing catalog fails
        // construction instead of failing later inside ingest.
        m_catalog = MobileDeviceUtil.getCatalog();

        if (m_catalog == null) {
            throw new IllegalStateException("The catalog cannot be retrieved");
        }

        log("Mobile catalog retrieved.  version date: " + m_catalog.getVersionDate());
    }

    /*
     * The process is following:
     * 1. Discover the mailboxes, unless a stopped scan is resumed.
     * 2. Collect the devices of the mailboxes chunk by chunk until no mailboxes are left or the ingestor is stopped.
     * 3. Build and assess an asset for each collected device.
     */
    public void ingest() throws IngestorException {
        try {
            // Both maps come from the scan data file, so mailboxes removed and devices added below
            // are the state a resumed run starts from.
            Map<String, MobileMailboxDto> mailboxes = m_scanData.getDiscoveredMailboxes();
            Map<String, ActiveSyncDeviceInfo> devices = m_scanData.getMobileDevices();

            if (m_isResume) {
                LOGGER.info("Resuming mobile scan. {} mobile devices saved, {} mailboxes remaining", devices.size(), mailboxes.size());

                // A resume is accepted only if an earlier run set this flag when it stopped; the
                // flag is cleared and committed straight away and is set again only by another
                // stop below.
                if (!m_scanData.getAwaitingRestartValue()) {
                    throw new IllegalStateException("This scan is not resumable");
                }

                m_scanData.setAwaitingRestartValue(false);
            } else {
                // Mailboxes are keyed by alias, so two discovered mailboxes with the same alias
                // collapse to the later one.
                List<MobileMailboxDto> mobileMailboxes = m_activeSyncCollector.discoverMailboxes();

                for (MobileMailboxDto mailbox : mobileMailboxes) {
                    mailboxes.put(mailbox.getAlias(), mailbox);
                }
            }

            int batch = 0;
            int batchSize = m_activeSyncCollector.getBatchSize();

            m_devices = new ArrayList<ActiveSyncDeviceInfo>();
            List<ActiveSyncDeviceInfo> chunk;

            // The stop flag is checked only between batches, so a batch whose collection has
            // started always finishes and is merged.
            while (!mailboxes.isEmpty() && !m_isStopped) {
                List<MobileMailboxDto> mailboxChunk = popChunk(mailboxes, batchSize);
                // For example, 25 mailboxes with a batch size of 10 give chunks of 10, 10 and 5,
                // with m_canStop true, true, then false.
                m_canStop = !mailboxes.isEmpty(); // ingestion can be stopped unless it's the last chunk!

                LOGGER.info("Retrieving mobile devices for batch #{}", ++batch);
                chunk = m_activeSyncCollector.collectActiveSyncAssetsChunk(mailboxChunk);

                // A device ID already stored, whether from an earlier batch or a run before a
                // resume, is replaced by whatever chooseDuplicateDevice returns for the new and
                // stored entries.
                for (ActiveSyncDeviceInfo device : chunk) {
                    if (devices.containsKey(device.getDeviceId())) {
                        devices.put(device.getDeviceId(), m_activeSyncCollector.chooseDuplicateDevice(device, devices.get(device.getDeviceId())));
                    } else {
                        devices.put(device.getDeviceId(), device);
                    }
                }
            }

            // Only a stop with mailboxes still pending aborts; the early return skips cleanUp, so
            // the data file survives for the resume that the flag now permits.
            if (m_isStopped && !mailboxes.isEmpty()) {
                m_status = 3;
                m_scanData.setAwaitingRestartValue(true);
                LOGGER.info("Ingestion stopped");
                return;
            }

            // m_devices is filled only after collection, so getScanStatistics reports zero devices
            // while batches are still being collected.
            m_devices.addAll(devices.values());

            for (ActiveSyncDeviceInfo device : devices.values()) {
                // buildAsset returns null for devices rejected by the collector's match, and those
                // devices are added to neither the completed nor the failed count.
                if (buildAsset(device) != null) {
                    assessAsset(m_currentIngestingAsset);
                }
                // Cleared whether or not the device was assessed, so getIngestingAssets does not
                // keep reporting a rejected device.
                m_currentIngestingAsset = null;
            }

            m_status = 2;
            log("Ingestion complete with " + m_completedAssets + " completed assets and " + m_assetsError + " failed assets.");

            // The data directory is deleted only after a full run; stopped and failed runs leave
            // it in place.
            m_scanData.cleanUp();
        } catch (ActiveSyncCollectorException e) {
            m_status = 4;
            throw new IngestorException("Mobile data collection failed.", e);
        } catch (Exception e) {
            m_status = 4;
            throw new IngestorException("Mobile ingestion failed.", e);
        } finally {
            // After cleanUp has already closed the database this is a no-op, because close checks
            // isClosed first.
            m_scanData.close();
        }
    }

    /**
     * Creates the assessment and stores it in m_currentIngestingAsset, and adds catalog OS and
     * vulnerability data before the collector's match check; a rejected device yields null, while
     * a match gets host names, IDs, attributes and update status.
     */
    private Asset buildAsset(ActiveSyncDeviceInfo dev) {

        Device device = m_catalog.getMostSpecificDeviceFromExchangeData(dev.getUserAgent(), dev.getType(), dev.getModel(), dev.getOs());

        // Keeps the reported OS string because dev.setOs below may overwrite it with the catalog
        // description; the DEVICE_OS attribute records this original value.
        String inputOS = dev.getOs();
        Asset asset = new Asset();
        com.belbeno.model.asset.assessment.vulnerability.VulnerabilityAssessment vulnerabilityAssessment = new com.belbeno.model.asset.assessment.vulnerability.VulnerabilityAssessment();
        m_currentIngestingAsset = new AssetAssessment(asset, vulnerabilityAssessment);
        if (device != null) {
            // An OS fingerprint is added only for a known platform; otherwise dev keeps its
            // reported OS.
            if (device.getPlatform().getType() != PlatformType.unknown) {
                asset.addOperatingSystem(MobileDeviceUtil.generateOperatingSystemFP(device));
                dev.setOs(asset.getOperatingSystem().getDescription());
            }

            if (!device.isCompletelyIdentified()) {
                log("Mobile catalog failed to identify device " + dev);
            } else {
                log("Identified: " + device.getDisplayName() + ", " + dev);
            }
            if (device.getVulnCVEs() != null) {
                addVulns(device, vulnerabilityAssessment);
            }
        } else {
            log("Mobile catalog returned null for: " + dev);
        }
        //if the asset does not match the whitelist
        if (!m_activeSyncCollector.matches(dev)) {
            return null;
        }
        // The device gets a generated name under the DNS source and its device ID under the EPSEC
        // source; the ID is also its unique ID under the ActiveSync source.
        asset.addHostName(new HostName(HostNameSource.DNS.toString(), MobileDeviceUtil.generateName(dev, device)));
        asset.addHostName(new HostName(HostNameSource.EPSEC.toString(), dev.getDeviceId()));

        asset.addUniqueID(new UniqueID(ACTIVE_SYNC_SOURCE, dev.getDeviceId()));
        // These assets have no real address, so the minimum IPv4 address constant is used as the
        // IP.
        asset.setIP(new IPAddress(com.belbeno.net.IPAddress.MIN_IP4_ADDR.toString()));

        asset.addAttribute(new Attribute(ActiveSyncConstants.ActiveSyncAttribute.DEVICE_ID_ATTR.toString(), dev.getDeviceId()));
        asset.addAttribute(new Attribute(ActiveSyncConstants.ActiveSyncAttribute.DEVICE_USER_AGENT_ATTR.toString(), dev.getUserAgent()));
        asset.addAttribute(new Attribute(ActiveSyncConstants.ActiveSyncAttribute.DEVICE_USER_DISPLAY_NAME_ATTR.toString(), dev.getUserDisplayName()));
        asset.addAttribute(new Attribute(ActiveSyncConstants.ActiveSyncAttribute.DEVICE_MODEL_ATTR.toString(), dev.getModel()));
        asset.addAttribute(new Attribute(ActiveSyncConstants.ActiveSyncAttribute.DEVICE_OS.toString(), inputOS));
        // Optional attributes are added only when present; the last sync time is stored as epoch
        // milliseconds in text form.
        if (dev.getLastSyncTime() != null) {
            asset.addAttribute(new Attribute(ActiveSyncConstants.ActiveSyncAttribute.DEVICE_LAST_SYNC_TIME.toString(), Long.toString(dev.getLastSyncTime().getTime())));
        }
        if (dev.getOwnerEmail() != null) {
            asset.addAttribute(new Attribute(ActiveSyncConstants.ActiveSyncAttribute.DEVICE_OWNER_EMAIL.toString(), dev.getOwnerEmail()));
        }

        asset.setHostType(new Fingerprint(1.0F, HostType.MOBILE, ACTIVE_SYNC_SOURCE));

        // True only when the catalog returned a device and that device is completely identified.
        asset.addAttribute(new Attribute(ActiveSyncConstants.ActiveSyncAttribute.DEVICE_IDENTIFIED.toString(), Boolean.toString(device != null && device.isCompletelyIdentified())));
        asset.addAttribute(new Attribute(ActiveSyncConstants.ActiveSyncAttribute.DEVICE_UPDATE_STATUS.toString(), getUpdateStatus(device).name()));

        return asset;
    }

    /**
     * Take a chunk of mailboxes out of the pool.
     *
     * @param mailboxes pool of mailboxes to create chunks from; taken mailboxes are removed from it
     * @param batchSize maximum number of mailboxes in a chunk
     * @return a chunk of mailboxes
     */
    private List<MobileMailboxDto> popChunk(Map<String, MobileMailboxDto> mailboxes, int batchSize) {
        // Takes entries in the map's iteration order and removes each through the iterator, so the
        // pool shrinks as it goes; for example, 3 mailboxes with batch size 2 return 2 and leave
        // 1.
        Iterator<Map.Entry<String, MobileMailboxDto>> iterator = mailboxes.entrySet().iterator();
        List<MobileMailboxDto> chunk = new ArrayList<MobileMailboxDto>(batchSize);

        while (iterator.hasNext() && chunk.size() < batchSize) {
            chunk.add(iterator.next().getValue());
            iterator.remove();
        }

        return chunk;
    }

    /**
     * No catalog match gives UNKNOWN; an available update is checked before up-to-date, so a
     * device reporting both gets UPDATE_AVAILABLE.
     */
    private ActiveSyncConstants.UpdateStatus getUpdateStatus(Device device) {
        if (device == null) {
            return com.belbeno.nexpose.discovery.activesync.ActiveSyncConstants.UpdateStatus.UNKNOWN;
        }

        if (device.isUpdateAvailable()) {
            return com.belbeno.nexpose.discovery.activesync.ActiveSyncConstants.UpdateStatus.UPDATE_AVAILABLE;
        } else if (device.isUpToDate()) {
            return com.belbeno.nexpose.discovery.activesync.ActiveSyncConstants.UpdateStatus.UP_TO_DATE;
        }

        return com.belbeno.nexpose.discovery.activesync.ActiveSyncConstants.UpdateStatus.UNKNOWN;
    }

    public void close() throws IngestorException {
    }

    @Override
    public AssetAssessment getIngestingAssetAssesment(String assetUniqueId, String assessmentId) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Collection<AssetIngestedSummary> getIngestingAssets() {
        // At most one summary is returned: the device currently being built or assessed.
        List<AssetIngestedSummary> summaries = new ArrayList<AssetIngestedSummary>(1);

        if (m_currentIngestingAsset != null) {
            summaries.add(new AssetIngestedSummary(null, m_currentIngestingAsset));
        }

        return summaries;
    }

    @Override
    public ScanStatistics getScanStatistics() {
        // m_devices is null until ingest reaches the collection loop.
        int devices = m_devices == null ? 0 : m_devices.size();

        // The derived values are the device count, the processed count (completed plus failed) and
        // the remainder; for example, 12 devices with 9 completed and 1 failed give 10 processed
        // and 2 remaining.
        return new ScanStatistics(true, m_status == 1, false,
                m_status, m_start, m_finish, null, 1, 1, m_status == 1 ? 0 : 1,
                devices, 0, m_assetsError, 0, 0, devices, m_completedAssets + m_assetsError, devices - (m_completedAssets + m_assetsError),
                new int[] {0}, new int[] {m_vulnCount}, new int[] {0}, 0, 0, 0, 0, 0, 0);
    }

    /**
     * Only raises the flag; ingest acts on it at its next check between batches.
     */
    public void stop() {
        m_isStopped = true;
    }

    public boolean canStop() {
        return m_canStop;
    }

    public byte getStatus() {
        return m_status;
    }

    /**
     * Record the Asset assessment and alert the listener for that asset.
     * @param assetAssessment the assessment of the built asset
     */
    private void assessAsset(AssetAssessment assetAssessment) {
        assetAssessment.setStatus(AssetAssessmentStatus.COMPLETE);
        // m_finish is moved forward with each asset, so it ends at the last assessment time, while
        // every assessment shares m_start as its start time.
        m_finish = System.currentTimeMillis();
        assetAssessment.setAssetAssessmentStartTime(m_start).setAssetAssessmentEndTime(m_finish);

        try {
            ((IResumableAssetAssessmentListener) m_listener).ingested(assetAssessment, m_dataOriginFactory.newInstance(new Date()));
            m_completedAssets++;
        } catch (Exception e) {
            m_assetsError++;

            log(LogLevel.WARN, "The listener was unable to process the asset", e);
        }

        // Progress is logged each time the processed count reaches a multiple of ten, for example
        // after the 10th and 20th asset.
        if ((m_completedAssets + m_assetsError) % 10 == 0) {
            log("Ingestion in progress with " + m_completedAssets + " completed assets and " + m_assetsError + " failed assets.");
        }
    }

    private void log(String message) {
        log(LogLevel.INFO, message, null);
    }


    /**
     * Writes to the class logger at the given level, then always also to the log sink when one was
     * supplied, passing along the exception even if it is null.
     */
    private void log(LogLevel level, String message, Exception exception) {
        switch (level) {
            case INFO:
                LOGGER.info(message);
                break;

            case WARN:
                if (exception == null) {
                    LOGGER.warn(message);
                } else {
                    LOGGER.warn(message, exception);
                }

                break;

            case ERROR:
                LOGGER.error(message, exception);
                break;
        }

        if (m_logSink != null) {
            m_logSink.log(message, exception);
        }
    }

    private void addVulns(Device device, VulnerabilityAssessment vulnerabilityAssessment) {
        // The raw CVE list is cast to strings.
        for (String cveId : (List<String>) device.getVulnCVEs()) {
            VulnerabilityNaturalID nexVulnId = getNexVulnId(device, cveId);

            // CVEs on platforms other than iOS and Android have no ID mapping and are skipped.
            if (nexVulnId == null) {
                continue;
            }

            // Only IDs the vulnerability manager knows are recorded as vulnerable by version and
            // counted in m_vulnCount.
            if (m_vulnerabilityManager.getVulnerability(nexVulnId) != null) {
                vulnerabilityAssessment.addAssetResult(new VulnerabilityCheckResult(null, nexVulnId,
                        AssessmentResultStatus.VULNERABLE_VERS, null, null));
                m_vulnCount++;
            } else {
                LOGGER.warn("Unable to find vulnerability for {}", nexVulnId);
            }
        }
    }

    private VulnerabilityNaturalID getNexVulnId(Device device, String cveId) {
        // Prefixes the CVE with the platform name, for example CVE-2015-1234 on iOS becomes
        // apple-ios-CVE-2015-1234; any other platform yields null.
        switch (device.getPlatform().getType()) {
            case ios:
                return new VulnerabilityNaturalID("apple-ios-" + cveId);
            case android:
                return new VulnerabilityNaturalID("google-android-" + cveId);
        }

        return null;
    }
}
