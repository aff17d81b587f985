package com.belbeno.nexpose.engine.service;

/**
 * Thrown when the scan engine service cannot carry out an operation on a scan engine or pool.
 */
public class ScanEngineServiceException extends Exception
{
    public ScanEngineServiceException(String message)
    {
        super(message);
    }

    public ScanEngineServiceException(String message, Throwable cause)
    {
        super(message, cause);
    }

    public ScanEngineServiceException(Throwable cause)
    {
        super(cause);
    }
}
