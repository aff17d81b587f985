package com.belbeno.nexpose.risk;

/**
 * <p>Represents a scoring node in a risk model for asset collections. A risk criteria object represents a node in the risk criteria tree that defines
 * which operation to perform on the risk scores of an asset collection scoring entities.</p>
 */
public abstract class RiskOperator extends RiskCriteria
{
    protected RiskOperator()
    {
        super();
    }

    /**
     * Adds each given criterion in argument order through add; with no arguments the operator
     * starts with none.
     */
    protected RiskOperator(RiskCriterion... criterion)
    {
        this();
        for (RiskCriterion criteria : criterion)
            add(criteria);
    }
}
