/*
 * Rounds the value of its first child criterion to the nearest integer with Math.round, so halves
 * go up: 2.5 becomes 3 and -2.5 becomes -2.
 */
package com.belbeno.nexpose.risk;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name="round")
public class Round extends RiskOperator
{
    public Round()
    {
    }
    
    public Round(RiskCriterion riskCriterion)
    {
        super(riskCriterion);
    }
    
    @Override
    public float calculateRisk(RiskUpdateContext riskUpdateContext)
    {
        float score = getRiskCriterion(0).calculateRisk( riskUpdateContext );
        
        return Math.round( score );
    }

}
