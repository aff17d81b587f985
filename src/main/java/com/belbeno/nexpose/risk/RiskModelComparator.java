/*
 * Sorts RiskModels by ascending getOrder, then by name ignoring case, e.g. order 1 before 3, and
 * with equal orders "alpha" before "Beta"; two nulls compare equal.
 */
package com.belbeno.nexpose.risk;

import java.util.Comparator;

public class RiskModelComparator implements Comparator<Object> 
{

    @Override
    public int compare(Object x, Object y) 
    {
    
        if(x == null && y == null)
        {
            return 0;
        }
        
        RiskModel r1 = (RiskModel)x;
        RiskModel r2 = (RiskModel)y;
        
        if(r1.getOrder() > r2.getOrder())
        {
            return 1;
        }
        else if(r1.getOrder() < r2.getOrder())
        {
            return -1;
        }
        else
        {
            return r1.getName().compareToIgnoreCase(r2.getName());
        }
    }

}
