package com.belbeno.nexpose.risk;

/**
 * Provides context to specific risk criterion.
 */
public abstract class RiskContext
{
}
