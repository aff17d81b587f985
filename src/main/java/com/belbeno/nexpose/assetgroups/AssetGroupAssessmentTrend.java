/*
 * Specializes the collection trend to asset groups, building its label from a group ID and name so
 * the trend extractor can create one trend per group.
 */
package com.belbeno.nexpose.assetgroups;

import com.belbeno.nex.nsc.assessment.IdentifiableAssetCollection;
import com.belbeno.nex.nsc.asset.group.AssetGroupID;
import com.belbeno.nexpose.assessments.AssetCollectionAssessmentTrend;

public class AssetGroupAssessmentTrend extends AssetCollectionAssessmentTrend<AssetGroupID> {

	public AssetGroupAssessmentTrend (AssetGroupID assetGroupID, String name) {
		super(new IdentifiableAssetCollection<>(assetGroupID, name));
	}
}
