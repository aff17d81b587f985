/*
 * Receives asset events from a Guava event bus and turns each into an asset document for export.
 * Validation requires a silo ID and an asset ID, each holding a non-null value. Transformation
 * starts a document from the event's IDs, action status and timestamp, and a deleted asset stops
 * there. Any other action loads the assessment with vulnerability exceptions applied, maps it,
 * adds the creation time and attaches a synopsis. The repository and synopsis service arrive
 * through setters and must be set before a non-delete event is transformed.
 */
package com.belbeno.nexpose.export.eventhandlers;

import com.google.common.eventbus.Subscribe;
import com.belbeno.document.asset.Address;
import com.belbeno.document.asset.AssetDocument;
import com.belbeno.document.asset.Synopsis;
import com.belbeno.ingestor.DataOrigin;
import com.belbeno.model.asset.assessment.AssetAssessment;
import com.belbeno.multitenant.silo.SiloID;
import com.belbeno.nex.domain.asset.AssetRepository;
import com.belbeno.nex.domain.asset.AssetSynopsisService;
import com.belbeno.nex.nsc.aggregation.asset.AssetSynopsis;
import com.belbeno.nex.nsc.asset.AssetID;
import com.belbeno.nexpose.events.domain.AssetEvent;
import com.belbeno.nexpose.events.domain.NexposeDomainSiloEventAction;
import com.belbeno.nexpose.export.EventType;
import com.belbeno.nexpose.export.NexposeEventTransformationException;
import com.belbeno.nexpose.export.NexposeEventValidationException;

import java.util.Date;

public class AssetEventHandler extends DocumentEventHandler<AssetEvent, AssetDocument, AssetID> {
    /**
     * Supplies vulnerability counts, risk scores, primary address and scan times for the synopsis.
     */
    private AssetSynopsisService m_synopsisService;
    /**
     * Supplies the assessment with exceptions applied and the asset creation time.
     */
    private AssetRepository m_assetRepository;

    public void setAssetSynopsisService(final AssetSynopsisService synopsisService) {
        m_synopsisService = synopsisService;
    }

    public void setAssetRepository(final AssetRepository assetRepository) {
        m_assetRepository = assetRepository;
    }

    /**
     * Registered with a Guava EventBus through the Subscribe annotation; every AssetEvent posted
     * there is passed to the inherited handleEvent.
     */
    @Subscribe
    public void onAssetIntegrated(final AssetEvent event) {
        handleEvent(event);
    }

    /**
     * Rejects an event when its silo ID or asset ID, or the value inside either, is null;
     * transformEvent casts and uses those values and depends on them being present.
     */
    @Override
    public void validateEvent(final AssetEvent assetEvent) throws NexposeEventValidationException {
        final SiloID siloID = assetEvent.getSiloID();
        final AssetID assetID = assetEvent.getUniqueID();

        if (siloID == null || siloID.getID() == null) {
            throw new NexposeEventValidationException("AssetIntegrationEvent validation failed: invalid SiloID=[" + siloID + "]");
        }

        if (assetID == null || assetID.getID() == null) {
            throw new NexposeEventValidationException("AssetIntegrationEvent validation failed: invalid AssetID=[" + assetID + "]");
        }

    }

    @Override
    public AssetDocument transformEvent(final AssetEvent assetEvent) throws NexposeEventTransformationException {
        // The silo ID value must be a String and the asset ID value a Long. These casts sit before
        // the try, so a mismatch surfaces as ClassCastException rather than as a transformation
        // exception.
        final String siloIdStringValue = (String) assetEvent.getSiloID().getID();
        final Long assetIdValue = (Long) assetEvent.getUniqueID().getID();

        // A new mapper is built per event because the silo used for exception keys can differ
        // between events.
        final AssetAssessmentDocumentMapper mapper = new AssetAssessmentDocumentMapper(m_consoleUUID, (String) assetEvent.getSiloID().getID());

        final AssetDocument assetDocument =
                initializeDocument(assetIdValue, siloIdStringValue,
                                   ACTION_TO_STATUS_MAP.get(assetEvent.getEventAction()),
                                   assetEvent.getEventTimestamp(),
                                   new AssetDocument());

        // If this is a "delete" event, we don't need to perform queries of the asset model. Just rollout the doc now.
        if (assetEvent.getEventAction() == NexposeDomainSiloEventAction.DELETED) {
            // The delete document carries only IDs, status and timestamp, with no asset,
            // assessments or synopsis.
            return assetDocument;
        }

        // detail this asset and add it to the document
        try {
            // Any failure while loading, mapping or building the synopsis is wrapped in
            // NexposeEventTransformationException, with the original exception kept as the cause.
            final AssetAssessment assetAssessmentWithAppliedVulnerabilityExceptions = m_assetRepository
                    .getAssetAssessmentWithAppliedVulnerabilityExceptions(assetEvent.getUniqueID());

            assetDocument
                    .withAsset(mapper.mapAsset(assetAssessmentWithAppliedVulnerabilityExceptions))
                    .withAssessments(mapper.mapAssessments(assetAssessmentWithAppliedVulnerabilityExceptions));

            final Date creationTime = m_assetRepository.getAssetCreationTime(assetEvent.getUniqueID());
            // Creation time is stored as epoch milliseconds and stays null when the repository has
            // none.
            assetDocument.getAsset().setCreationTime(creationTime == null ? null : creationTime.getTime());

            buildSynopsis(assetEvent.getUniqueID(), assetDocument, assetEvent.getOrigin());

        } catch (Exception ex) {
            throw new NexposeEventTransformationException("Unable to transform AssetIntegrationEvent", ex);
        }

        return assetDocument;
    }

    @Override
    protected EventType getHandledDocumentType() {
        return EventType.ASSET;
    }

    private void buildSynopsis(final AssetID assetID, final AssetDocument assetDocument, final DataOrigin origin) {
        // Counts are boxed into Long. The last vulnerability assessment time is in epoch
        // milliseconds, or -1 when the asset has no vulnerability assessment. The event timestamp
        // is copied from the document.
        final AssetSynopsis synopsis = m_synopsisService.getAssetSynopsis(assetID);
        assetDocument
                .withSynopsis(new Synopsis()
                                      .withCriticalVulnerabilityCount(new Long(synopsis.getCriticalVulnerabilities()))
                                      .withModerateVulnerabilityCount(new Long(synopsis.getModerateVulnerabilities()))
                                      .withSevereVulnerabilityCount(new Long(synopsis.getSevereVulnerabilities()))
                                      .withExploitCount(new Long(synopsis.getExploitCount()))
                                      .withMalwareCount(new Long(synopsis.getMalwareCount()))
                                      .withRawRiskScore(synopsis.getRawRiskscore())
                                      .withRiskScore(synopsis.getRiskscore())
                                      .withPrimaryAddress(
                                              new Address()
                                                      .withIp(synopsis.getPrimaryIPAddress() != null
                                                                      ? synopsis.getPrimaryIPAddress().toString()
                                                                      : null)
                                                      .withMac(synopsis.getPrimaryMACAddress() != null
                                                                       ? synopsis.getPrimaryMACAddress().plainNotation()
                                                                       : null))
                                      .withPrimaryHostname(synopsis.getPrimaryHostName())
                                      .withVulnerabilityAssessment(synopsis.hasVulnerabilityAssessment())
                                      .withLastAssessedForVulnerabilities(
                                              synopsis.hasVulnerabilityAssessment()
                                                      ? synopsis
                                                              .getAssessedForVulnerabilities()
                                                              .toEpochMilli()
                                                      : -1L)
                                      .withPolicyAssessment(synopsis.hasPolicyAssessment())
                                      .withEventTimestamp(assetDocument.getTimestamp()));

        // With no origin, the synopsis gets no origin fields. A SCAN origin gets a generated scan
        // key from the console UUID, silo ID and event ID, plus the asset's scan start and end
        // times in epoch milliseconds. Any other origin type keeps its raw event ID as text.
        if (origin != null) {
            if (origin.getType().equals("SCAN")) {
                assetDocument
                        .getSynopsis()
                        .withOrigin(origin.getType())
                        .withOriginId(EventType.SCAN.generateUUID(m_consoleUUID, assetDocument.getSiloId(), origin.getEventID()))
                        .withScanStartTime(m_synopsisService.getAssetScanStartTime(assetID, origin).getTime())
                        .withScanEndTime(m_synopsisService.getAssetScanEndTime(assetID, origin).getTime());
            } else {
                assetDocument.getSynopsis().withOrigin(origin.getType()).withOriginId(String.valueOf(origin.getEventID()));
            }
        }
    }
}
