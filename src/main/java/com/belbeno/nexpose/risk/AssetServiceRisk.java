package com.belbeno.nexpose.risk;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * Represents the risk of each service found on the asset.
 */
@XmlRootElement(name = "assetServiceRisk")
public class AssetServiceRisk extends AssetRiskFactor implements IAggregateRiskCriterion
{
    @Override
    protected float calculateRisk(RiskUpdateContext updateContext, AssetRiskContext assetContext)
    {
        // Only the aggregated path is supported, as for AssetRisk.
        throw new RuntimeException("Unsupported use of asset service risk");
    }

    @Override
    public float calculateRisk(RiskUpdateContext updateContext, RiskContext context)
    {
        return ((AssetServiceRiskContext) context).getRiskScore();
    }

    @Override
    public Iterable<RiskContext> aggregates(RiskUpdateContext updateContext)
    {
        return updateContext.getAssetRiskContext().getServices();
    }
}
