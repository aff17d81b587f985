package com.belbeno.nexpose.risk;

/**
 * A risk criterion that scores each of a set of child contexts, such as the assets of a collection
 * or the vulnerabilities of an asset, so that an aggregator (sum, average, ...) can combine them.
 */
public interface IAggregateRiskCriterion
{
    /**
     * @return the contexts to score, taken from the update context.
     */
    Iterable<RiskContext> aggregates(RiskUpdateContext updateContext);

    /**
     * @return the risk of one of the contexts that {@link #aggregates(RiskUpdateContext)} returns.
     */
    float calculateRisk(RiskUpdateContext updateContext, RiskContext context);
}
