package com.belbeno.ingestor.asset.assessment;

import com.belbeno.ingestor.IDataOriginFactory;
import com.belbeno.ingestor.IIngestorListener;
import com.belbeno.ingestor.IngestorException;
import com.belbeno.model.asset.assessment.AssetAssessment;

/**
 * Ingests asset assessments from a source into a listener, stamped with their origin.
 */
public abstract class AssetAssessmentIngestor
{
   /** Makes the origin of the assessments ingested. */
   protected final IDataOriginFactory m_dataOriginFactory;

   /** Receives the assessments ingested. */
   protected final IIngestorListener<AssetAssessment> m_listener;

   protected AssetAssessmentIngestor(IDataOriginFactory dataOriginFactory, IIngestorListener<AssetAssessment> listener)
   {
      m_dataOriginFactory = dataOriginFactory;
      m_listener = listener;
   }

   /**
    * Ingests all there is to ingest.
    */
   public abstract void ingest() throws IngestorException;
}
