/*
 * Builds an assessment of one site by wrapping its id and name in an IdentifiableAssetCollection
 * and passing that to the parent assessment.
 */
package com.belbeno.nexpose.site;

import com.belbeno.nex.nsc.assessment.IdentifiableAssetCollection;
import com.belbeno.nex.nsc.site.SiteID;
import com.belbeno.nexpose.assessments.AssetCollectionAssessment;

/**
 * SiteAssessment is an assessment of a single Site.
 */
public class SiteAssessment extends AssetCollectionAssessment<SiteID>
{
  public SiteAssessment(SiteID id, String name)
  {
    super(new IdentifiableAssetCollection<SiteID>(id, name));
  }
}
