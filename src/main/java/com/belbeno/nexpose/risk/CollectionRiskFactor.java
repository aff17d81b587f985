package com.belbeno.nexpose.risk;

/**
 * Base class of the risk factors of an asset collection (scan, site or asset group). The
 * calculation is delegated with the collection risk context of the update context.
 */
public abstract class CollectionRiskFactor extends RiskFactor
{
    @Override
    public float calculateRisk(RiskUpdateContext updateContext)
    {
        return calculateRisk(updateContext, updateContext.getCollectionRiskContext());
    }

    /**
     * Calculate the risk of the collection.
     *
     * @param updateContext The context used for risk calculation.
     * @param context The context of the collection being evaluated.
     * @return The calculated risk.
     */
    public abstract float calculateRisk(RiskUpdateContext updateContext, CollectionRiskContext context);
}
