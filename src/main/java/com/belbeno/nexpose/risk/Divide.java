package com.belbeno.nexpose.risk;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * Child 0 divided by child 1; a zero divisor gives an infinite or NaN result, as float division does.
 */
@XmlRootElement(name="divide")
public class Divide extends RiskOperator
{
    public Divide()
    {
    }

    public Divide(RiskCriterion... riskCriteria)
    {
        super(riskCriteria);
    }

    @Override
    public float calculateRisk(RiskUpdateContext riskUpdateContext)
    {
        return getRiskCriterion(0).calculateRisk(riskUpdateContext) / getRiskCriterion(1).calculateRisk(riskUpdateContext);
    }
}
