/*
 * Carries the IDs of assets found without synopsis data from test() to fix().
 */
package com.belbeno.nexpose.nsc.diag;

import com.belbeno.nex.nsc.asset.AssetID;
import com.belbeno.nexpose.diagnostics.DiagTestResult;
import com.belbeno.nexpose.diagnostics.IDiagTest;

import java.util.HashSet;
import java.util.Set;

public class AssetSynopsisResult extends DiagTestResult
{
    /**
     * Being a HashSet, duplicate IDs are stored once, and getAssetIDs returns this live set rather
     * than a copy.
     */
    protected Set<AssetID> m_assetID = new HashSet<>();

    public AssetSynopsisResult(IDiagTest<?> test) {
        super(test);
    }

    public void addAsset(AssetID assetID) {
        m_assetID.add(assetID);
    }

    public Set<AssetID> getAssetIDs() {
        return m_assetID;
    }
}
