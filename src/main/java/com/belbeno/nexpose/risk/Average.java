package com.belbeno.nexpose.risk;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * Mean of the child risk values; 0 without aggregates.
 */
@XmlRootElement(name="average")
public class Average extends RiskAggregator
{
    public Average()
    {
    }

    public Average(IAggregateRiskCriterion aggregateRiskCriterion)
    {
        super((RiskCriterion) aggregateRiskCriterion);
    }

    @Override
    public float calculateRisk(RiskUpdateContext riskUpdateContext)
    {
        IAggregateRiskCriterion childCriterion = (IAggregateRiskCriterion) getRiskCriterion(0);
        float sum = 0;
        int count = 0;
        for (RiskContext childContext : childCriterion.aggregates(riskUpdateContext))
        {
            sum += childCriterion.calculateRisk(riskUpdateContext, childContext);
            count++;
        }
        return (count == 0) ? 0 : sum / count;
    }
}
