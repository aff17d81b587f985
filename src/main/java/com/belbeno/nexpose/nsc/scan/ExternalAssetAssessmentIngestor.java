/*
 * Forwards each ingested asset assessment to a resumable integrator, using the data origin given
 * at construction when the caller passes none. A failure does not stop ingestion: it is logged and
 * kept per assessment, where callers can read it. close closes the integrator.
 */
package com.belbeno.nexpose.nsc.scan;

import com.belbeno.contracts.Contracts;
import com.belbeno.ingestor.DataOrigin;
import com.belbeno.ingestor.IIngestorListener;
import com.belbeno.log.LoggerConstants;
import com.belbeno.model.asset.assessment.AssetAssessment;
import com.belbeno.nex.nsc.integrator.assessment.IResumableAssetAssessmentIntegrator;

import java.util.HashMap;
import java.util.Map;

public class ExternalAssetAssessmentIngestor implements IIngestorListener<AssetAssessment>
{
    /**
     * Keyed by assessment, so a second failure for an equal assessment replaces the first.
     * getErrors returns this map itself, so callers see later additions.
     */
    private Map<AssetAssessment, ExternalAssetImportError> m_errors = new HashMap<>();
    private DataOrigin m_dataOrigin;
    private IResumableAssetAssessmentIntegrator m_integrator;

    public ExternalAssetAssessmentIngestor(DataOrigin dataOrigin, IResumableAssetAssessmentIntegrator integrator)
    {
        m_dataOrigin = Contracts.nonNullValue(dataOrigin, "data origin");
        m_integrator = Contracts.nonNullValue(integrator, "integrator");
    }

    public ExternalAssetImportError getError(AssetAssessment assetAssessment)
    {
        return m_errors.get(assetAssessment);
    }

    public Map<AssetAssessment, ExternalAssetImportError> getErrors()
    {
        return m_errors;
    }

    @Override
    public void ingested(AssetAssessment assetAssessment, DataOrigin dataOrigin)
    {
        try
        {
            if (dataOrigin == null)
            {
                // A null origin from the caller falls back to the one given at construction.
                dataOrigin = m_dataOrigin;
            }

            m_integrator.ingested(assetAssessment, dataOrigin);
        }
        catch (Exception e)
        {
            // Any exception, checked or not, is caught so one bad assessment does not stop the
            // rest; getError then returns the stored error for it, and null when it succeeded.
            LoggerConstants.DEFAULT_LOGGER.error("An exception occurred while ingesting an external asset.", e);
            ExternalAssetImportError error = new ExternalAssetImportError(e);
            m_errors.put(assetAssessment, error);
        }
    }

    public void close()
    {
        m_integrator.close();
    }
}
