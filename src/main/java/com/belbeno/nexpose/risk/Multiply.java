package com.belbeno.nexpose.risk;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * Product of the child risk values; 1 without children.
 */
@XmlRootElement(name="multiply")
public class Multiply extends RiskOperator
{
    public Multiply()
    {
    }

    public Multiply(RiskCriterion... riskCriteria)
    {
        super(riskCriteria);
    }

    @Override
    public float calculateRisk(RiskUpdateContext riskUpdateContext)
    {
        float result = 1;
        for (RiskCriterion riskCriterion : riskCriteria())
            result *= riskCriterion.calculateRisk(riskUpdateContext);
        return result;
    }
}
