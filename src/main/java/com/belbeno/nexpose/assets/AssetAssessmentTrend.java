/*
 * Adds to AssessmentSummaryTrend a label built from the asset ID and name. The label is created in
 * the constructor and can be replaced through setName.
 */
package com.belbeno.nexpose.assets;

import com.belbeno.nex.nsc.assessment.IdentifiableAssetCollection;
import com.belbeno.nex.nsc.asset.AssetID;
import com.belbeno.nexpose.assessments.AssessmentSummaryTrend;

public class AssetAssessmentTrend extends AssessmentSummaryTrend {

    private IdentifiableAssetCollection<AssetID> m_name;

    public AssetAssessmentTrend(AssetID id, String name) {
        this.m_name = new IdentifiableAssetCollection<>(id, name);
    }

    public IdentifiableAssetCollection<AssetID> getName() {
        return this.m_name;
    }

    public void setName(IdentifiableAssetCollection<AssetID> name) {
        this.m_name = name;
    }

}
