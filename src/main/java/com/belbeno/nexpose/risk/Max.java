package com.belbeno.nexpose.risk;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * Greatest of the child risk values; 0 without aggregates.
 */
@XmlRootElement(name="max")
public class Max extends RiskAggregator
{
    public Max()
    {
    }

    public Max(IAggregateRiskCriterion aggregateRiskCriterion)
    {
        super((RiskCriterion) aggregateRiskCriterion);
    }

    @Override
    public float calculateRisk(RiskUpdateContext riskUpdateContext)
    {
        IAggregateRiskCriterion childCriterion = (IAggregateRiskCriterion) getRiskCriterion(0);
        float result = 0;
        boolean first = true;
        for (RiskContext childContext : childCriterion.aggregates(riskUpdateContext))
        {
            float risk = childCriterion.calculateRisk(riskUpdateContext, childContext);
            result = first ? risk : Math.max(result, risk);
            first = false;
        }
        return result;
    }
}
