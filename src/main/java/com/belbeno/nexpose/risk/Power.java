/*
 * Raises the first child criterion's risk to the power of the second with Math.pow, narrowing to
 * float; both children must exist.
 */
package com.belbeno.nexpose.risk;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name="power")
public class Power extends RiskOperator
{
    public Power()
    {
    }

    public Power(RiskCriterion b, RiskCriterion e)
    {
        super(b, e);
    }

    @Override
    public float calculateRisk(RiskUpdateContext context)
    {
        return (float)Math.pow(getRiskCriterion(0).calculateRisk(context), getRiskCriterion(1).calculateRisk(context));
    }
}
