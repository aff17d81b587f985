package com.belbeno.nexpose.risk;

import com.belbeno.lang.Pair;
import com.belbeno.nex.nsc.asset.AssetID;
import com.belbeno.nex.nsc.asset.node.NodeID;
import com.belbeno.nexpose.plugin.Vulnerability;

import java.util.List;

/**
 * Provides the vulnerabilities of a node or an asset, each with its risk, for an asset risk
 * calculation.
 */
public interface IVulnRiskProvider
{
    List<Pair<Vulnerability, VulnRisk>> getVulnRisk(NodeID nodeID);

    List<Pair<Vulnerability, VulnRisk>> getVulnRisk(AssetID assetID);
}
