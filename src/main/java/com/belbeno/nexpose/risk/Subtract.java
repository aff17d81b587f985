/*
 * Evaluates the children in order and subtracts each later value from the first, so children 10, 3
 * and 2 give 5.
 */
package com.belbeno.nexpose.risk;

import java.util.Iterator;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * Subtracts the risk of all following criteria from the first one.
 */
@XmlRootElement(name="subtract")
public class Subtract extends RiskOperator
{
    public Subtract()
    {
    }
    
    public Subtract(RiskCriterion... riskCriteria)
    {
        super(riskCriteria);
    }
    
    @Override
    public float calculateRisk(RiskUpdateContext riskUpdateContext)
    {
        Iterator<RiskCriterion> iter = riskCriteria().iterator();

        // At least one child is required; with none, iter.next() throws NoSuchElementException.
        float result = iter.next().calculateRisk( riskUpdateContext );
        
        while ( iter.hasNext() )
        {
            result -= iter.next().calculateRisk( riskUpdateContext );
        }
        return result;
    }

}
