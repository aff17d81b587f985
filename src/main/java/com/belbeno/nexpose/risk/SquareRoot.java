/*
 * Returns the square root of the first child criterion's value, computed in double and narrowed to
 * float, so 16 gives 4; a negative child value yields NaN.
 */
package com.belbeno.nexpose.risk;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name="squareRoot")
public class SquareRoot extends RiskOperator
{
    public SquareRoot()
    {
    }
    
    public SquareRoot(RiskCriterion riskCriterion)
    {
        super(riskCriterion);
    }
    
    @Override
    public float calculateRisk(RiskUpdateContext riskUpdateContext)
    {
        float temp = getRiskCriterion(0).calculateRisk( riskUpdateContext );
        
        return (float) Math.sqrt( temp );
    }
}
