/*
 * Exports every asset to Exposure Analytics in one of two modes. Without backfill, it posts a
 * CREATED AssetEvent per asset that carries the origin of the asset's latest version. With
 * backfill, it builds AssetDocuments directly from the asset's version history over the past six
 * months, thinned to one version per week. Each document gets the mapped asset, its assessments,
 * its creation time and a synopsis, then goes to the document exporter. The synopsis combines the
 * repository summary as of the version date with malware and exploit counts. The silo provider,
 * console UUID and event bus come from the base class, and the other services must be set before
 * export.
 */
package com.belbeno.nexpose.nsc.tasks;

import com.google.common.collect.Sets;
import com.belbeno.document.asset.Address;
import com.belbeno.document.asset.AssetDocument;
import com.belbeno.document.asset.Synopsis;
import com.belbeno.document.common.BaseDocument;
import com.belbeno.document.export.NexposeDomainIOException;
import com.belbeno.ingestor.DataOrigin;
import com.belbeno.log.LoggerConstants;
import com.belbeno.model.asset.assessment.AssetAssessment;
import com.belbeno.model.asset.assessment.vulnerability.VulnerabilityFinding;
import com.belbeno.multitenant.silo.SiloID;
import com.belbeno.nex.domain.asset.AssetRepository;
import com.belbeno.nex.nsc.aggregation.asset.AssetSynopsis;
import com.belbeno.nex.nsc.asset.AssetID;
import com.belbeno.nex.nsc.asset.AssetVersion;
import com.belbeno.nexpose.assets.Asset;
import com.belbeno.nexpose.assets.AssetService;
import com.belbeno.nexpose.events.domain.AssetEvent;
import com.belbeno.nexpose.events.domain.NexposeDomainSiloEventAction;
import com.belbeno.nexpose.export.EventType;
import com.belbeno.nexpose.export.NexposeDocumentExporter;
import com.belbeno.nexpose.export.eventhandlers.AssetAssessmentDocumentMapper;
import com.belbeno.nexpose.log.LogUtils;
import com.belbeno.nexpose.vuln.VulnerabilityService;

import java.time.DayOfWeek;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class AssetDomainDocumentExporter extends BaseDomainDocumentExporter {

    private AssetRepository  m_assetRepository;
    private VulnerabilityService m_vulnerabilityService;
    private AssetService m_assetService;
    private NexposeDocumentExporter m_documentExporter;

    public void setDocumentExporter(NexposeDocumentExporter documentExporter) {
        m_documentExporter = documentExporter;
    }

    public void setAssetRepository(AssetRepository assetRepository) {
        m_assetRepository = assetRepository;
    }

    public void setVulnerabilityService(VulnerabilityService vulnerabilityService) {
        m_vulnerabilityService = vulnerabilityService;
    }

    public void setAssetService(AssetService assetService) {
        m_assetService = assetService;
    }

    @Override
    public void exportDomainDocuments(boolean backfill) throws Exception{
        // The full asset list is loaded up front; its size drives the progress messages.
        List<Asset> assets = m_assetService.getAssets();
        LoggerConstants.DEFAULT_LOGGER.info("Exporting {} assets to Exposure Analytics.", assets.size());
        long currentAssetCount = 0;
        for (Asset asset : assets) {
            // "Now" is taken separately for each asset, so each asset's six-month window ends when
            // its own export starts.
            LocalDateTime localDateTime = LocalDateTime.now();
            if (backfill) {
                createAssetHistoryDocuments(m_siloIDProvider.getID(), asset.getID(), localDateTime);
                // Pauses between assets for the number of milliseconds in this system property,
                // 250 by default. A non-numeric value throws NumberFormatException and aborts the
                // whole export.
                Thread.sleep(Integer.parseInt(System.getProperty("com.belbeno.nexpose.asset.backfill.sleep", "250")));
            } else {
                // Only create asset with the latest version
                AssetVersion latestVersion = m_assetRepository.getLatestVersionForAsset(asset.getID());
                // An asset with no version still gets an event, with a null origin.
                m_eventBus.post(new AssetEvent(m_siloIDProvider.getID(), latestVersion == null ? null : latestVersion.getOrigin(), asset.getID(), NexposeDomainSiloEventAction.CREATED));
            }
            currentAssetCount++;
            // Progress is logged at each multiple of 1000 assets, such as 1000 and 2000. The final
            // total is logged after the loop regardless.
            if(currentAssetCount%1000 == 0){
                LoggerConstants.DEFAULT_LOGGER.info("Completed exporting {} of {} assets to Exposure Analytics.", currentAssetCount, assets.size());
            }
        }
        LoggerConstants.DEFAULT_LOGGER.info("Completed exporting {} assets to Exposure Analytics.", assets.size());
    }
    
    @Override
    public String getDocumentType(){
        return "asset";
    }

    private void createAssetHistoryDocuments(SiloID siloID, AssetID assetID, LocalDateTime dateTime) throws NexposeDomainIOException {
        // One mapper and one document are reused for all versions of the asset. Each export
        // overwrites the asset, assessments and synopsis, so the same UUID is exported once per
        // selected version.
        AssetAssessmentDocumentMapper assetAssessmentDocumentMapper = new AssetAssessmentDocumentMapper(m_consoleUUID, siloID.getID());
        AssetDocument assetDocument = new AssetDocument();
        // The UUID is derived from the console, silo and asset IDs, so re-exporting the same asset
        // yields the same UUID.
        assetDocument.setUuid(EventType.ASSET.generateUUID(m_consoleUUID, siloID.getID(), assetID.getID()));
        assetDocument.setId(assetID.getID());
        assetDocument.setSiloId(siloID.getID());
        assetDocument.setStatus(BaseDocument.Status.CREATED);
        assetDocument.setTimestamp(System.currentTimeMillis());

        LocalDateTime backFillStart = dateTime.minusMonths(6);
        Set<AssetVersion> assetVersions = filterVersionsForBackfill(assetID, m_assetRepository.getVersionsForAsset(assetID, backFillStart), backFillStart.toLocalDate(), dateTime.toLocalDate());
        //If this asset has no versions within the backfill window
        if(assetVersions.isEmpty()){
            AssetVersion latestVesrion = m_assetRepository.getLatestVersionForAsset(assetID);
            exportAsset(assetID, latestVesrion, assetDocument, assetAssessmentDocumentMapper);
        } else {
            for (AssetVersion assetVersion : assetVersions) {
                exportAsset(assetID, assetVersion, assetDocument, assetAssessmentDocumentMapper);
            }
        }
    }

    private void exportAsset(AssetID assetID, AssetVersion assetVersion, AssetDocument assetDocument, AssetAssessmentDocumentMapper assetAssessmentDocumentMapper) throws NexposeDomainIOException {
        if (assetVersion == null) {
            LoggerConstants.DEFAULT_LOGGER.warn(LogUtils.format(LogUtils.forAsset(assetID), "Asset does not a valid version. Skipping."));
            return;
        }
        AssetAssessment assetAssessment = m_assetRepository.getAssetAssessment(assetID, assetVersion.getVersion());
        assetDocument.withAsset(assetAssessmentDocumentMapper.mapAsset(assetAssessment))
                .withAssessments(assetAssessmentDocumentMapper.mapAssessments(assetAssessment));

        Date creationTime = m_assetRepository.getAssetCreationTime(assetID);
        // The creation time is stored as epoch milliseconds, or null when the repository has none.
        assetDocument.getAsset().setCreationTime(creationTime == null ? null : creationTime.getTime());
        buildSynopsis(assetAssessment, assetID, assetDocument, assetVersion);
        m_documentExporter.exportDocument(assetDocument, EventType.ASSET);
    }

    private void buildSynopsis(AssetAssessment assetAssessment, AssetID assetID, AssetDocument assetDocument, AssetVersion assetVersion) {
        //Add the synopsis if we have something.
        Date nextDay = new Date(assetVersion.getDate().getTime() + (86400 * 1000));

        boolean latest = false;
        AssetSynopsis synopsis = m_assetRepository.getAssetSynopsis(assetID, nextDay);
        if (synopsis == null) {
            //Fall back to the current synopsis when this is the latest version.
            AssetVersion latestVersion = m_assetRepository.getLatestVersionForAsset(assetID);
            // Only the latest version may fall back to the current summary. Older versions with no
            // dated summary get the placeholder below.
            if (assetVersion.getVersion().equals(latestVersion.getVersion())) {
                synopsis = m_assetRepository.getAssetSynopsis(assetID);
                latest = true;
            }
            //Something has gone terrible wrong.
            if (synopsis == null) {
                // Placeholder summary for the asset. Its counts and score come from AssetSynopsis
                // defaults.
                synopsis = new AssetSynopsis(assetID, null, false);
            }
        }
        Set<VulnerabilityFinding> vulnerabilityFindings = assetAssessment.getVulnerabilityAssessment().getFindings();
        List<String> pluginIDs = new ArrayList<>();
        for (VulnerabilityFinding vulnerabilityFinding : vulnerabilityFindings) {
            // The finding IDs are collected as strings. The malware and exploit counts looked up
            // from them replace whatever the summary held.
            pluginIDs.add(vulnerabilityFinding.getID().toString());
        }

        synopsis.setMalwareCount(m_vulnerabilityService.getMalwareCountForVulns(pluginIDs));
        synopsis.setExploitCount(m_vulnerabilityService.getExploitCountForVulns(pluginIDs));

        com.belbeno.model.asset.Asset asset = assetAssessment.getAsset();
        // The raw and adjusted risk scores both take the same value. The primary hostname is the
        // first name the host-name collection yields, and the IP or MAC is null when absent. The
        // event timestamp is the version date.
        Synopsis domainSynopsis = new Synopsis().withCriticalVulnerabilityCount(new Long(synopsis.getCriticalVulnerabilities()))
                .withModerateVulnerabilityCount(new Long(synopsis.getModerateVulnerabilities()))
                .withSevereVulnerabilityCount(new Long(synopsis.getSevereVulnerabilities()))
                .withExploitCount(new Long(synopsis.getExploitCount()))
                .withMalwareCount(new Long(synopsis.getMalwareCount()))
                .withRawRiskScore(synopsis.getRiskscore())
                .withRiskScore(synopsis.getRiskscore())
                .withPrimaryAddress(new Address().withIp(asset.getIP() != null ? asset.getIP().toString() : null)
                        .withMac(asset.getMAC() != null ? asset.getMAC().plainNotation() : null))
                .withPrimaryHostname(asset.getHostNames().isEmpty() ? null : asset.getHostNames().iterator().next().getName())
                .withEventTimestamp(assetVersion.getDate().getTime());
        // Assessment flags are set only when the current summary was used. Historical documents
        // leave them unset, and the last-assessed time is -1 when there was no vulnerability
        // assessment.
        if (latest) {
            domainSynopsis.withVulnerabilityAssessment(synopsis.hasVulnerabilityAssessment())
                        .withLastAssessedForVulnerabilities(synopsis.hasVulnerabilityAssessment() ? synopsis.getAssessedForVulnerabilities().toEpochMilli() : -1)
                        .withPolicyAssessment(synopsis.hasPolicyAssessment());
        }
        assetDocument.withSynopsis(domainSynopsis);

        DataOrigin dataOrigin = assetVersion.getOrigin();
        // Scan origins get a derived scan UUID plus start and end times, with 0 when a time is
        // missing. Any other origin uses its raw event ID as text.
        if (dataOrigin.getType().equals("SCAN")) {
            Date scanStartTime = m_assetRepository.getAssetScanStartTime(assetID, dataOrigin);
            Date scanEndTime = m_assetRepository.getAssetScanEndTime(assetID, dataOrigin);
            assetDocument.getSynopsis().withOrigin(dataOrigin.getType())
                    .withOriginId(EventType.SCAN.generateUUID(m_consoleUUID, assetDocument.getSiloId(), dataOrigin.getEventID()))
                    .withScanStartTime(scanStartTime == null ? 0 : scanStartTime.getTime())
                    .withScanEndTime(scanEndTime == null ? 0 : scanEndTime.getTime());
        } else {
            assetDocument.getSynopsis().withOrigin(dataOrigin.getType()).withOriginId(String.valueOf(dataOrigin.getEventID()));
        }
    }

    Set<AssetVersion> filterVersionsForBackfill(AssetID assetID, Collection<AssetVersion> assetVersions, LocalDate backstart, LocalDate backend) {
        // Buckets start on the Monday of the start date's week, at midnight.
        LocalDateTime startDateForFiltering = backstart.with(DayOfWeek.MONDAY).atStartOfDay();
        Map<LocalDateTime, AssetVersion> datesToAssetVersions = new HashMap<>();
        for (AssetVersion assetVersion : assetVersions) {
            // Converted to local time in the system default zone, so bucket boundaries follow that
            // zone.
            LocalDateTime dateAssetVersion = Instant.ofEpochMilli(assetVersion.getDate().getTime()).atZone(ZoneId.systemDefault()).toLocalDateTime();
            // The comparisons are strict: a version exactly on a bucket boundary stays in the
            // current bucket. A later version in the same bucket replaces an earlier one, so each
            // bucket keeps the last version seen in iteration order.
            if (dateAssetVersion.isAfter(startDateForFiltering) && dateAssetVersion.isBefore(startDateForFiltering.plusWeeks(1))) {
                datesToAssetVersions.put(startDateForFiltering, assetVersion);
            } else {
                // Buckets only move forward. For a version on Tuesday of week 3, the start
                // advances to week 2, then to week 3, and stops there. Versions that come before
                // the current bucket are filed under it.
                while (dateAssetVersion.isAfter(startDateForFiltering.plusWeeks(1))) {
                    startDateForFiltering = startDateForFiltering.plusWeeks(1);
                }
                datesToAssetVersions.put(startDateForFiltering, assetVersion);
            }
        }
        // The result is a HashSet, so versions are not exported in date order.
        return Sets.newHashSet(datesToAssetVersions.values());
    }
}
