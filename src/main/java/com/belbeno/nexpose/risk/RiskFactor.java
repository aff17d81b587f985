package com.belbeno.nexpose.risk;

/**
 * Defines an instance of a RiskFactor
 *
 * A RiskFactor is a single value or percentage which contributes to the overall
 * risk score given to an asset.
 */
public abstract class RiskFactor extends RiskCriterion
{
}
