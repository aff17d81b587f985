package com.belbeno.nexpose.risk.service;

/**
 * Thrown when risk scores cannot be calculated, for example when no risk model is defined.
 */
public class RiskServiceException extends Exception
{
    public RiskServiceException(String message)
    {
        super(message);
    }

    public RiskServiceException(String message, Throwable cause)
    {
        super(message, cause);
    }

    public RiskServiceException(Throwable cause)
    {
        super(cause);
    }
}
