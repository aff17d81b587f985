/*
 * Specializes the collection assessment to asset groups, building the collection label from a
 * group ID and name so row mappers can pass plain values.
 */
package com.belbeno.nexpose.assetgroups;

import com.belbeno.nex.nsc.assessment.IdentifiableAssetCollection;
import com.belbeno.nex.nsc.asset.group.AssetGroupID;
import com.belbeno.nexpose.assessments.AssetCollectionAssessment;

public class AssetGroupAssessment extends AssetCollectionAssessment<AssetGroupID> {
	public AssetGroupAssessment (AssetGroupID assetGroupID, String name) {
		super(new IdentifiableAssetCollection<AssetGroupID>(assetGroupID, name));
	}
}
