/*
 * Checked exception for scan repository failures, built from a message or a cause.
 */
package com.belbeno.nexpose.scan.repo;

public class ScanRepositoryException extends Exception
{   
    public ScanRepositoryException(String message)
    {
        super(message);
    }
    
    public ScanRepositoryException(Throwable cause)
    {
        super(cause);
    }
}
