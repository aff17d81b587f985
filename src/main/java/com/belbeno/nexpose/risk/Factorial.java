package com.belbeno.nexpose.risk;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * The factorial of the child risk value, as gamma(x + 1), so that fractional values have one too.
 */
@XmlRootElement(name="factorial")
public class Factorial extends RiskOperator
{
    public Factorial()
    {
    }

    public Factorial(RiskCriterion... riskCriteria)
    {
        super(riskCriteria);
    }

    @Override
    public float calculateRisk(RiskUpdateContext riskUpdateContext)
    {
        return (float) Gamma.gamma(getRiskCriterion(0).calculateRisk(riskUpdateContext) + 1);
    }
}
