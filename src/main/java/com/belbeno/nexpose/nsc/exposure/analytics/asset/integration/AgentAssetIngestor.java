package com.belbeno.nexpose.nsc.exposure.analytics.asset.integration;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.belbeno.document.asset.AssetDocument;
import com.belbeno.document.export.NexposeDomainObjectMapper;
import com.belbeno.ingestor.DataOrigin;
import com.belbeno.ingestor.IIngestorListener;
import com.belbeno.ingestor.IngestorException;
import com.belbeno.log.LoggerConstants;
import com.belbeno.nex.nsc.integrator.assessment.IResumableAssetAssessmentIntegrator;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Set;
import java.util.zip.GZIPInputStream;

/**
 * The ingestor wraps the IResumableAssetAssessmentIntegrator object.
 * Each ingested gzipped json file gets deserialized to an AssetDocument object, mapped to an assessment and then handed off to
 * the resumable integrator.
 */
public class AgentAssetIngestor implements IIngestorListener<File> {
    private NexposeDomainObjectMapper m_nexposeDomainObjectMapper;
    private AssetDocumentToAssessmentMapper m_assetDocumentToAssessmentMapper;
    private IResumableAssetAssessmentIntegrator m_integrator;

    /**
     * @param integrator this integrator is resumable.
     */
    public AgentAssetIngestor(IResumableAssetAssessmentIntegrator integrator) {
        m_integrator = integrator;
        m_nexposeDomainObjectMapper = new NexposeDomainObjectMapper();
        // Unknown JSON properties are ignored instead of failing, so documents carrying extra
        // fields still deserialize.
        m_nexposeDomainObjectMapper.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
        m_assetDocumentToAssessmentMapper = new AssetDocumentToAssessmentMapper();
    }

    /**
     * Deserializes the given file and hands the resulting assessment to the integrator.
     * @param data The File of download.
     * @param origin The origin data to be passed on to the integrator.
     */
    @Override
    public void ingested(File data, DataOrigin origin) {
        // The file must be gzip-compressed; a bad header throws IOException, which is handled
        // below. Both streams close on exit.
        try (InputStream inputStream = new GZIPInputStream(new FileInputStream(data))) {
            final AssetDocument assetDocument = m_nexposeDomainObjectMapper.readValue(inputStream, AssetDocument.class);
            // getAsset() is expected to be non-null; a NullPointerException is not caught here and
            // reaches the caller.
            final Set alternateAddresses = assetDocument.getAsset().getAlternateAddresses();
            // an empty alternate address set is replaced by one that went through a serialization round trip
            if (alternateAddresses != null && alternateAddresses.isEmpty()) {
                assetDocument.getAsset().setAlternateAddresses(
                        m_nexposeDomainObjectMapper.readValue(
                                m_nexposeDomainObjectMapper.writeValueAsBytes(alternateAddresses), Set.class));
            }
            m_integrator.ingested(m_assetDocumentToAssessmentMapper.map(assetDocument), origin);
            LoggerConstants.DEFAULT_LOGGER.info("Integrated agent asset {}", assetDocument.getUuid());
        } catch (IOException | IngestorException e) {
            LoggerConstants.DEFAULT_LOGGER.error("Fail to map the AssetDocument object.", e);
        }
    }

    /**
     * Close the integrator
     */
    public void close() {
        // Closes the wrapped integrator; this ingestor should not receive files afterwards.
        m_integrator.close();
    }
}
