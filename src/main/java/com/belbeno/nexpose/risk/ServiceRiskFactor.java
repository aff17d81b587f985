package com.belbeno.nexpose.risk;

/**
 * Adapter class for all service risk factors. The calculation is delegated
 * with the service risk context of the update context.
 */
public abstract class ServiceRiskFactor extends RiskFactor
{
    @Override
    public float calculateRisk( RiskUpdateContext riskUpdateContext )
    {
        // Reads the shared service context, so the result is only meaningful after
        // ServiceRiskStrategy has called setService for the current service.
        return calculateRisk( riskUpdateContext, riskUpdateContext.getServiceRiskContext() );
    }
    
    /**
     * Override this method to define a risk function based on
     * the update context and the current service context.
     * 
     * @param riskUpdateContext The risk update context.
     * @param svcCtx The context of the service being evaluated.
     * @return The calculated risk.
     */
    protected abstract float calculateRisk(RiskUpdateContext riskUpdateContext, ServiceRiskContext svcCtx);
}
