package com.belbeno.nex.nsc.integrator.assessment;

import com.belbeno.ingestor.asset.assessment.IResumableAssetAssessmentListener;

/**
 * Integrates the asset assessments of one scan of a site into the console's store as it receives them;
 * closing it completes the scan's integration, and throws no checked exception.
 */
public interface IResumableAssetAssessmentIntegrator extends IResumableAssetAssessmentListener
{
	@Override
	void close();
}
