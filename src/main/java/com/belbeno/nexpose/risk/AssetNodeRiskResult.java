/*
 * Pairs an AssetNodeRisk with newly computed raw and adjusted scores, and keeps the record's
 * current score as the previous one. Asset and node IDs are read through the wrapped record.
 */
package com.belbeno.nexpose.risk;

import com.google.common.base.MoreObjects;
import com.belbeno.contracts.Contracts;
import com.belbeno.nex.nsc.asset.AssetID;
import com.belbeno.nex.nsc.asset.node.NodeID;

public class AssetNodeRiskResult {
	private AssetNodeRisk m_assetNodeRisk;
	private final float m_previousRiskScore;
	private final float m_newAdjustedRiskScore;
	private final float m_newRawRiskScore;

	public AssetNodeRiskResult(AssetNodeRisk assetNodeRisk, float newRawRiskScore, float newAdjustedRiskScore) {
		m_assetNodeRisk = (AssetNodeRisk) Contracts.nonNullValue(assetNodeRisk, "AssetNodeRisk");
		// Read once here; AssetNodeRisk has no setters, so this stays equal to
		// getAssetNodeRisk().getRiskScore().
		m_previousRiskScore = assetNodeRisk.getRiskScore();
		m_newAdjustedRiskScore = newAdjustedRiskScore;
		m_newRawRiskScore = newRawRiskScore;
	}

	public AssetNodeRisk getAssetNodeRisk() {
		return m_assetNodeRisk;
	}

	public AssetID getAssetID() {
		return m_assetNodeRisk.getAssetID();
	}

	public NodeID getNodeID() {
		return m_assetNodeRisk.getNodeID();
	}

	public float getPreviousRiskScore() {
		return m_previousRiskScore;
	}

	public float getNewAdjustedRiskScore() {
		return m_newAdjustedRiskScore;
	}

	public float getNewRawRiskScore() {
		return m_newRawRiskScore;
	}

	@Override
	public String toString() {
		return MoreObjects.toStringHelper(this)
				.add("Asset ID", m_assetNodeRisk.getAssetID())
				.add("Node ID", m_assetNodeRisk.getNodeID())
				.add("Previous Risk Score", m_previousRiskScore)
				.add("New Adjusted Risk Score", m_newAdjustedRiskScore)
				.add("New Raw Risk Score", m_newRawRiskScore)
				.toString();
	}
}
