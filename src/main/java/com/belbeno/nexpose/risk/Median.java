package com.belbeno.nexpose.risk;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * Median of the child risk values: the middle one, or the mean of the two middle ones; 0 without aggregates.
 */
@XmlRootElement(name="median")
public class Median extends RiskAggregator
{
    public Median()
    {
    }

    public Median(IAggregateRiskCriterion aggregateRiskCriterion)
    {
        super((RiskCriterion) aggregateRiskCriterion);
    }

    @Override
    public float calculateRisk(RiskUpdateContext riskUpdateContext)
    {
        IAggregateRiskCriterion childCriterion = (IAggregateRiskCriterion) getRiskCriterion(0);
        List<Float> risks = new ArrayList<>();
        for (RiskContext childContext : childCriterion.aggregates(riskUpdateContext))
            risks.add(childCriterion.calculateRisk(riskUpdateContext, childContext));
        if (risks.isEmpty())
            return 0;
        Collections.sort(risks);
        int middle = risks.size() / 2;
        return (risks.size() % 2 == 1) ? risks.get(middle) : (risks.get(middle - 1) + risks.get(middle)) / 2;
    }
}
