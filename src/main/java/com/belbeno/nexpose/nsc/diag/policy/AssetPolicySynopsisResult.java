package com.belbeno.nexpose.nsc.diag.policy;

import com.belbeno.nex.nsc.asset.AssetID;
import com.belbeno.nexpose.diagnostics.DiagTestResult;
import com.belbeno.nexpose.diagnostics.IDiagTest;

import java.util.HashSet;
import java.util.Set;

/**
 * The result of the asset policy synopsis test.
 * <p>
 * The result contains a list of assets to fix and the information displayed to the user.
 */
public class AssetPolicySynopsisResult extends DiagTestResult {
    /**
     * Starts empty and grows only through addAsset, and duplicate IDs collapse. getAssets hands
     * out this same set, not a copy.
     */
    private Set<AssetID> m_assets = new HashSet<>();

    public AssetPolicySynopsisResult(IDiagTest<?> test) {
		super(test);
	}

	public void addAsset(AssetID assetId) {
        m_assets.add(assetId);
    }

    public Set<AssetID> getAssets() {
        return m_assets;
    }
}
