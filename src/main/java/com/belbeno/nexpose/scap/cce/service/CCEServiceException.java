package com.belbeno.nexpose.scap.cce.service;

/**
 * Exception thrown by the CCE Service
 *
 */
public class CCEServiceException extends Exception
{
    /**
     * Checked, so methods name it in rollbackFor to roll back.
     */
    public CCEServiceException(String message)
    {
        super(message);
    }

    public CCEServiceException(Throwable cause)
    {
        super(cause);
    }
}
