package com.belbeno.ingestor.asset.assessment;

import com.belbeno.ingestor.IIngestorListener;
import com.belbeno.model.asset.assessment.AssetAssessment;

import java.io.Closeable;
import java.io.IOException;

/**
 * Receives asset assessments until it is closed, which completes what it received.
 */
public interface IResumableAssetAssessmentListener extends IIngestorListener<AssetAssessment>, Closeable
{
   @Override
   void close() throws IOException;
}
