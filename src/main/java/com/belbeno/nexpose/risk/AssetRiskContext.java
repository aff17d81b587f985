/*
 * Mutable holder for one asset at a time. setAsset loads the IDs, score and weights and empties
 * both entry lists, so one instance can be reused for asset after asset. addVulnerability and
 * addService wrap each entry in its own context object and append it in call order. For that
 * reason setAsset has to come before an asset's entries, because it clears them.
 */
package com.belbeno.nexpose.risk;

import com.belbeno.nex.nsc.vulnerability.VulnerabilityID;
import com.belbeno.nexpose.plugin.Vulnerability;

import java.util.ArrayList;
import java.util.List;

/**
 * Used to collect the risk context information needed to evaluate asset risk.
 * <br>
 * <em>
 * This context holds transient data that is used for calculation. It is not intended
 * for storage.
 * </em>
 */
public class AssetRiskContext extends RiskContext {
	private long m_assetID;
	private long m_nodeID;
	private float m_riskscore;
	private float m_devClassRiskweight;
	private float m_criticalityWeight;
	/**
	 * Typed as the RiskContext base class, so the getters can return Iterable of RiskContext
	 * without copying.
	 */
	private List<RiskContext> m_services = new ArrayList<RiskContext>();
	private List<RiskContext> m_vulns = new ArrayList<RiskContext>();
	
	public void setAsset(long assetID, long nodeID, float riskscore, float criticalityWeight, float devClassRiskWeight) {
		m_assetID = assetID;
		m_nodeID = nodeID;
		m_riskscore = riskscore;
		m_criticalityWeight = criticalityWeight;
		m_devClassRiskweight = devClassRiskWeight;
		// Without these clears, entries from the previously loaded asset would still be listed for
		// the new one.
		m_services.clear();
		m_vulns.clear();
	}

	public long getID() {
		return m_assetID;
	}

	public long getNodeID() {
		return m_nodeID;
	}
	
	public float getRiskScore() {
		return m_riskscore;
	}

	public float getAssetCriticality() {
		return m_criticalityWeight;
	}

	public float getDeviceClassRiskWeight() { return m_devClassRiskweight; }

	public void addVulnerability(VulnerabilityID vid, Vulnerability vulnerability, float riskScore, 
		                         int instances, String instanceDetails) {
		AssetVulnRiskContext context = new AssetVulnRiskContext();
		// Each vulnerability gets its own new context object, so no entry in the list shares state
		// with another.
		context.setVulnerability(vid, vulnerability, riskScore, instances, instanceDetails);
		m_vulns.add(context);
	}
	
	public Iterable<RiskContext> getVulnerabilities() {
		// Returns the list itself, not a copy, so later adds and the clear in setAsset are visible
		// through it.
		return m_vulns;
	}
	
	public void addService(int port, String protocol, float riskScore, short flags, int instances) {
		AssetServiceRiskContext context = new AssetServiceRiskContext();
		// Only the port, protocol and score are stored in the service context.
		context.setService(port, protocol, riskScore);
		m_services.add(context);
	}
	
	public Iterable<RiskContext> getServices() {
		return m_services;
	}
}
