package com.belbeno.nexpose.risk;

import com.belbeno.lang.Pair;
import com.belbeno.nex.nsc.asset.AssetID;
import com.belbeno.nex.nsc.asset.node.NodeID;
import com.belbeno.nexpose.plugin.Vulnerability;
import com.belbeno.nexpose.plugin.VulnerabilityManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Scores assets and nodes: the criterion is evaluated with the asset risk context of the update
 * context set to each asset (or node) in turn, with its vulnerabilities and services. The raw score
 * is the criterion's result; the adjusted score applies the asset's criticality when the risk
 * configuration includes the risk modifier.
 */
public class AssetRiskStrategy extends RiskStrategy
{
    public AssetRiskStrategy()
    {
        super();
    }

    public AssetRiskStrategy(RiskCriterion riskCriterion)
    {
        super(riskCriterion);
    }

    /**
     * Scores the node of every asset that has one.
     *
     * @return the new scores of the nodes.
     */
    public List<AssetNodeRiskResult> updateNodeRisk(RiskUpdateContext riskUpdateContext, VulnerabilityManager vulnerabilityManager)
    {
        return update(riskUpdateContext, vulnerabilityManager, false);
    }

    /**
     * Scores every asset.
     *
     * @return the new scores of the assets.
     */
    public List<AssetNodeRiskResult> updateAssetRisk(RiskUpdateContext riskUpdateContext, VulnerabilityManager vulnerabilityManager)
    {
        return update(riskUpdateContext, vulnerabilityManager, true);
    }

    private List<AssetNodeRiskResult> update(RiskUpdateContext riskUpdateContext, VulnerabilityManager vulnerabilityManager,
            boolean forAssets)
    {
        RiskRepository riskRepository = riskUpdateContext.getRiskRepository();
        List<AssetNodeRisk> assets = riskRepository.getAssetRiskScores();
        // The vulnerabilities of all assets (or nodes) are read at once, keyed by asset (or node) ID.
        Map<Long, Collection<VulnRisk>> vulnRisks = riskRepository.getVulnRiskScores(assets, forAssets);

        List<AssetNodeRiskResult> results = new ArrayList<>();
        for (AssetNodeRisk asset : assets)
        {
            // An asset that no scan assessed (added through the API) has no node to score.
            if (!forAssets && asset.getNodeID() == null)
                continue;
            Collection<VulnRisk> assetVulnRisks = vulnRisks.get(forAssets ? asset.getAssetIDVal() : asset.getNodeIDVal());
            List<ServiceRisk> services = forAssets ? riskRepository.getServiceRiskScores(asset.getAssetID())
                : riskRepository.getServiceRiskScores(asset.getNodeID());
            Pair<Float, Float> risk = calculate(riskUpdateContext, asset,
                withVulnerabilities(vulnerabilityManager, assetVulnRisks), services);
            results.add(new AssetNodeRiskResult(asset, risk.getA(), risk.getB()));
        }
        return results;
    }

    /**
     * Scores one asset (or its node) with the vulnerabilities stored for it.
     *
     * @param forAsset true to score the asset, false to score its node.
     * @return the raw and the adjusted score.
     */
    public Pair<Float, Float> calculateRisk(RiskUpdateContext riskUpdateContext, AssetNodeRisk asset,
            final VulnerabilityManager vulnerabilityManager, boolean forAsset)
    {
        final RiskRepository riskRepository = riskUpdateContext.getRiskRepository();
        return calculateRisk(riskUpdateContext, asset, new IVulnRiskProvider()
        {
            @Override
            public List<Pair<Vulnerability, VulnRisk>> getVulnRisk(NodeID nodeID)
            {
                return withVulnerabilities(vulnerabilityManager, riskRepository.getVulnRiskScores(nodeID));
            }

            @Override
            public List<Pair<Vulnerability, VulnRisk>> getVulnRisk(AssetID assetID)
            {
                return withVulnerabilities(vulnerabilityManager, riskRepository.getVulnRiskScores(assetID));
            }
        }, forAsset);
    }

    /**
     * Scores one asset (or its node) with the vulnerabilities that the provider gives.
     *
     * @param forAsset true to score the asset, false to score its node.
     * @return the raw and the adjusted score.
     */
    public Pair<Float, Float> calculateRisk(RiskUpdateContext riskUpdateContext, AssetNodeRisk asset,
            IVulnRiskProvider vulnRiskProvider, boolean forAsset)
    {
        RiskRepository riskRepository = riskUpdateContext.getRiskRepository();
        if (forAsset)
            return calculate(riskUpdateContext, asset, vulnRiskProvider.getVulnRisk(asset.getAssetID()),
                riskRepository.getServiceRiskScores(asset.getAssetID()));
        return calculate(riskUpdateContext, asset, vulnRiskProvider.getVulnRisk(asset.getNodeID()),
            riskRepository.getServiceRiskScores(asset.getNodeID()));
    }

    private Pair<Float, Float> calculate(RiskUpdateContext riskUpdateContext, AssetNodeRisk asset,
            List<Pair<Vulnerability, VulnRisk>> vulnerabilities, List<ServiceRisk> services)
    {
        AssetRiskContext assetContext = riskUpdateContext.getAssetRiskContext();
        assetContext.setAsset(asset.getAssetIDVal(), asset.getNodeIDVal(), asset.getRiskScore(), asset.getAssetCriticality(),
            asset.getDeviceClassRiskWeight());
        for (Pair<Vulnerability, VulnRisk> vulnerability : vulnerabilities)
        {
            VulnRisk vulnRisk = vulnerability.getB();
            assetContext.addVulnerability(vulnRisk.getID(), vulnerability.getA(),
                (vulnRisk.getRiskScore() == null) ? 0 : vulnRisk.getRiskScore(), vulnRisk.getInstances(), vulnRisk.getStatus());
        }
        for (ServiceRisk service : services)
            assetContext.addService(service.getPort(), String.valueOf(service.getProtocol()), service.getRiskWeight(), (short) 0, 1);

        float raw = m_riskCriterion.calculateRisk(riskUpdateContext);
        float adjusted = riskUpdateContext.isIncludeRiskModifier() ? raw * asset.getAssetCriticality() : raw;
        return new Pair<>(raw, adjusted);
    }

    /**
     * Pairs each stored vulnerability risk with its vulnerability; risks of vulnerabilities the
     * content does not know are left out.
     */
    private static List<Pair<Vulnerability, VulnRisk>> withVulnerabilities(VulnerabilityManager vulnerabilityManager,
            Collection<VulnRisk> vulnRisks)
    {
        if (vulnRisks == null)
            return Collections.emptyList();
        List<Pair<Vulnerability, VulnRisk>> result = new ArrayList<>();
        for (VulnRisk vulnRisk : vulnRisks)
        {
            Vulnerability vulnerability = vulnerabilityManager.getVulnerability(vulnRisk.getVulnerability());
            if (vulnerability != null)
                result.add(new Pair<>(vulnerability, vulnRisk));
        }
        return result;
    }
}
