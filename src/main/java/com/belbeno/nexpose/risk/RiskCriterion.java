package com.belbeno.nexpose.risk;

/**
 * Provides the contract that all risk criterion must implement. Risk criterion can be built up to form risk algorithms.
 * Risk criterion may be a simply input value or be a complex distribution algorithm.
 */
public abstract class RiskCriterion
{
    /**
     * Indicates if the criterion is temporal, that is if the result of the calculation can change based on the what part
     * of the day it is.
     * @return True if the criterion is temporal otherwise false.
     */
    public boolean isTemporal()
    {
        // Leaf criteria are non-temporal unless they override this; RiskCriteria overrides it to
        // ask its children.
        return false;
    }

    /**
     * Calculate the non-normalized risk of the criterion taking into account the contextual data provided as well as
     * any state the criterion itself may maintain.
     * @param riskUpdateContext Provides access to the contextual data of the risk update.
     * @return The non-normalized risk score of the criterion.
     */
    public abstract float calculateRisk(RiskUpdateContext riskUpdateContext);
}
