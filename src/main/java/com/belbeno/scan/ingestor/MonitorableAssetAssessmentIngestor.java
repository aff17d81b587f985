package com.belbeno.scan.ingestor;

import com.belbeno.ingestor.IDataOriginFactory;
import com.belbeno.ingestor.IngestorException;
import com.belbeno.ingestor.asset.assessment.AssetAssessmentIngestor;
import com.belbeno.ingestor.asset.assessment.IResumableAssetAssessmentListener;
import com.belbeno.model.asset.assessment.AssetAssessment;
import com.belbeno.scan.ingestor.normalizer.AssetIngestedSummary;

import java.util.Collection;

/**
 * Ingests the asset assessments of a scan into a listener, stamped with their origin, and lets
 * others watch the assets it is ingesting. It is closed once the ingestion ends.
 */
public abstract class MonitorableAssetAssessmentIngestor extends AssetAssessmentIngestor implements AutoCloseable
{
   protected MonitorableAssetAssessmentIngestor(IDataOriginFactory dataOriginFactory, IResumableAssetAssessmentListener listener)
   {
      super(dataOriginFactory, listener);
   }

   /**
    * @return the assessment being ingested of the asset, or null.
    */
   public abstract AssetAssessment getIngestingAssetAssesment(String assetUniqueId, String assessmentId);

   /**
    * @return the assets being ingested.
    */
   public abstract Collection<AssetIngestedSummary> getIngestingAssets();

   /**
    * Ends the ingestion and releases what it holds.
    */
   @Override
   public abstract void close() throws IngestorException;
}
