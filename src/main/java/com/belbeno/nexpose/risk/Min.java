package com.belbeno.nexpose.risk;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * Least of the child risk values; 0 without aggregates.
 */
@XmlRootElement(name="min")
public class Min extends RiskAggregator
{
    public Min()
    {
    }

    public Min(IAggregateRiskCriterion aggregateRiskCriterion)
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
            result = first ? risk : Math.min(result, risk);
            first = false;
        }
        return result;
    }
}
