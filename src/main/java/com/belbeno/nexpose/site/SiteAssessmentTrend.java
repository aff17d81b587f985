package com.belbeno.nexpose.site;

import com.belbeno.nex.nsc.assessment.IdentifiableAssetCollection;
import com.belbeno.nex.nsc.site.SiteID;
import com.belbeno.nexpose.assessments.AssetCollectionAssessmentTrend;

/**
 * SiteAssessmentTrend provides the trend of daily summaries of a single site.
 */
public class SiteAssessmentTrend extends AssetCollectionAssessmentTrend<SiteID>
{
  /**
   * Starts an empty trend for the site; daily summaries are added afterwards.
   */
  public SiteAssessmentTrend(SiteID id, String name)
  {
    super(new IdentifiableAssetCollection<SiteID>(id, name));
  }
}
