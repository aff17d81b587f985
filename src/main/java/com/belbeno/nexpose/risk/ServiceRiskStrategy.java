package com.belbeno.nexpose.risk;

/**
 * This strategy encompasses the risk evaluation and data management
 * to calculate the risk scores for all services in the inventory of
 * network constructs.
 */
public class ServiceRiskStrategy extends RiskStrategy
{
    public ServiceRiskStrategy()
    {
        super();
    }
    
    public ServiceRiskStrategy(RiskCriterion riskCriterion)
    {
        super(riskCriterion);
    }

    /**
     * Service specific evaluation pass. Returns the number of updated services.
     */
    public int updateServiceRisk( RiskUpdateContext riskUpdateContext )
    {
        int dirtyContexts   = 0;
        RiskRepository riskRepository = riskUpdateContext.getRiskRepository();
        ServiceRiskContext svcCtx     = riskUpdateContext.getServiceRiskContext();
        
        for ( ServiceRisk svcRisk : riskRepository.getServiceRiskScores() )
        {
            // Must precede the calculation: service criteria read this shared context.
            svcCtx.setService( svcRisk.getID(), svcRisk.getType(), svcRisk.getRiskWeight() );
            // Widened to long for the repository update.
            Long svcID = (long) svcRisk.getID();
            float oldScore = svcRisk.getRiskWeight();
            float newScore = m_riskCriterion.calculateRisk( riskUpdateContext );

            // Unchanged scores are not written. Float.compare treats NaN as equal to NaN but 0.0
            // and -0.0 as different.
            if ( Float.compare( newScore, oldScore ) == 0 ) {
                continue;
            }
        
            // conditional update of the risk score in the repository
            // for the mapped service in the repository.
            riskRepository.updateServiceRiskScore( newScore, svcID );
            ++dirtyContexts;
        }
        // Counts only services whose score was written.
        return dirtyContexts;
    }
}
