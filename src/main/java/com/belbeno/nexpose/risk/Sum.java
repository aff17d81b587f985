/*
 * Adds up the single aggregate child's risk for each context that its aggregates call returns. No
 * contexts give 0, and values of 1.5, 2 and 3 give 6.5.
 */
package com.belbeno.nexpose.risk;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * Iterated sum of child risk values.
 */
@XmlRootElement(name="sum")
public class Sum extends RiskAggregator
{
    public Sum()
    {
    }
    
    public Sum(IAggregateRiskCriterion aggregateRiskCriterion)
    {
        super((RiskCriterion) aggregateRiskCriterion);
    }
    
    @Override
    public float calculateRisk(RiskUpdateContext riskUpdateContext)
    {
        float result = 0;
        // The child must implement IAggregateRiskCriterion, or this cast throws
        // ClassCastException.
        IAggregateRiskCriterion childCriterion = (IAggregateRiskCriterion) getRiskCriterion(0);
        for ( RiskContext childContext : childCriterion.aggregates( riskUpdateContext ) )
        {
            result += childCriterion.calculateRisk( riskUpdateContext, childContext );
        }
        return result;
    }
}
