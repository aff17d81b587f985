/*
 * Extends the shared assessment summary with the asset's IP address and an
 * IdentifiableAssetCollection built from its ID and name. Both values are fixed in the constructor
 * and have no setters.
 */
package com.belbeno.nexpose.assets;

import com.belbeno.nex.nsc.assessment.IdentifiableAssetCollection;
import com.belbeno.nex.nsc.asset.AssetID;
import com.belbeno.nexpose.assessments.AssessmentSummary;

public class AssetAssessment extends AssessmentSummary {

    private IdentifiableAssetCollection<AssetID> m_name;
    private String m_ipAddress;

    public AssetAssessment(AssetID id, String name, String ipAddress) {
        this.m_name = new IdentifiableAssetCollection<>(id, name);
        this.m_ipAddress = ipAddress;
    }

    public String getIPAddress() {
        return this.m_ipAddress;
    }

    public IdentifiableAssetCollection<AssetID> getName() {
        return this.m_name;
    }
}
