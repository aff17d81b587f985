/*
 * Holds one row of risk input for an asset and an optional node: vulnerability counts by severity,
 * the stored risk score, and the criticality and device-class weights. All fields are set once in
 * the constructor and only read afterwards. equals and hashCode cover all eight fields, comparing
 * floats with Float.compare, so NaN equals NaN and 0.0f differs from -0.0f. This matches the boxed
 * Float hashing used by Objects.hash.
 */
package com.belbeno.nexpose.risk;

import com.google.common.base.MoreObjects;
import com.belbeno.nex.nsc.asset.AssetID;
import com.belbeno.nex.nsc.asset.node.NodeID;

import java.util.Objects;

/**
 * Result of {@link com.belbeno.nexpose.risk.AssetNodeRiskRowMapper#processRow(java.sql.ResultSet)}
 */
public class AssetNodeRisk {
	private AssetID m_assetID;
	private NodeID m_nodeID;
	private int m_moderateVulnerabilities;
	private int m_severeVulnerabilities;
	private int m_criticalVulnerabilities;
	private float m_riskscore;
	private float m_criticalityWeight;
	private float m_devClassRiskweight;

	public AssetNodeRisk(AssetID assetID, NodeID nodeID, int moderateVulnerabilities, int severeVulnerabilities, int criticalVulnerabilities,
			float riskscore, float criticalityWeight, float devClassRiskweight) {
		super();
		m_assetID = assetID;
		m_nodeID = nodeID;
		m_moderateVulnerabilities = moderateVulnerabilities;
		m_severeVulnerabilities = severeVulnerabilities;
		m_criticalVulnerabilities = criticalVulnerabilities;
		m_riskscore = riskscore;
		// When AssetNodeRiskRowMapper builds this object, a NULL weight column arrives here as
		// 1.0f and a NULL count as 0.
		m_criticalityWeight = criticalityWeight;
		m_devClassRiskweight = devClassRiskweight;
	}

	public AssetID getAssetID() {
		return m_assetID;
	}
	
	public long getAssetIDVal() {
		// Returns -1 for a null asset ID; otherwise the ID value is taken as a Long and unboxed.
		return m_assetID == null ? -1 : (Long) m_assetID.getID();
	}

	public long getNodeIDVal() {
		// The row mapper passes a null NodeID when node_id is NULL, so -1 is what callers get for
		// an asset row with no node.
		return m_nodeID == null ? -1 : (Long) m_nodeID.getID();
	}

	public NodeID getNodeID() {
		return m_nodeID;
	}

	public int getModerateVulnerabilities() {
		return m_moderateVulnerabilities;
	}

	public int getSevereVulnerabilities() {
		return m_severeVulnerabilities;
	}

	public int getCriticalVulnerabilities() {
		return m_criticalVulnerabilities;
	}

	public float getRiskScore() {
		return m_riskscore;
	}

	public float getAssetCriticality() {
		return m_criticalityWeight;
	}

	public float getDeviceClassRiskWeight() {
		return m_devClassRiskweight;
	}

	@Override
	public int hashCode() {
		return Objects.hash(
				m_assetID,
				m_nodeID,
				m_moderateVulnerabilities,
				m_severeVulnerabilities,
				m_criticalVulnerabilities,
				m_riskscore,
				m_criticalityWeight,
				m_devClassRiskweight);
	}

	@Override
	public boolean equals(Object o) {
		if (o == this)
			return true;
		if (o instanceof AssetNodeRisk) {
			AssetNodeRisk risk = (AssetNodeRisk) o;
			// Uses Objects.equals for the IDs, so two records that both have null node IDs can
			// still be equal.
			return Objects.equals(m_assetID, risk.m_assetID)
					&& Objects.equals(m_nodeID, risk.m_nodeID)
					&& m_moderateVulnerabilities == risk.m_moderateVulnerabilities
					&& m_severeVulnerabilities == risk.m_severeVulnerabilities
					&& m_criticalVulnerabilities == risk.m_criticalVulnerabilities
					&& Float.compare(m_riskscore, risk.m_riskscore) == 0
					&& Float.compare(m_criticalityWeight, risk.m_criticalityWeight) == 0
					&& Float.compare(m_devClassRiskweight, risk.m_devClassRiskweight) == 0;
		}
		return false;
	}

	@Override
	public String toString() {
		return MoreObjects.toStringHelper(this)
				.add("AssetID", m_assetID)
				.add("NodeID", m_nodeID)
				.add("Moderate", m_moderateVulnerabilities)
				.add("Severe", m_severeVulnerabilities)
				.add("Critical", m_criticalVulnerabilities)
				.add("Risk Score", m_riskscore)
				.add("Criticality Weight", m_criticalityWeight)
				.add("Device Class Weight", m_devClassRiskweight)
				.toString();
	}
}
