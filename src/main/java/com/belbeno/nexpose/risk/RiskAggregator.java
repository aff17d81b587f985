/*
 * Base for criteria built from any number of children; the varargs constructor appends each
 * argument in order.
 */
package com.belbeno.nexpose.risk;

public abstract class RiskAggregator extends RiskCriteria
{
    protected RiskAggregator()
    {
        super();
    }

    public RiskAggregator(RiskCriterion... params)
    {
        this();

        for (RiskCriterion param : params)
        {
            add(param);
        }
    }
}
