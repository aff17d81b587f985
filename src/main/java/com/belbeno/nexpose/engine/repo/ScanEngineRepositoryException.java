package com.belbeno.nexpose.engine.repo;

/**
 * Thrown when scan engines cannot be read from or written to the repository.
 */
public class ScanEngineRepositoryException extends Exception
{
    public ScanEngineRepositoryException(String message)
    {
        super(message);
    }

    public ScanEngineRepositoryException(String message, Throwable cause)
    {
        super(message, cause);
    }

    public ScanEngineRepositoryException(Throwable cause)
    {
        super(cause);
    }
}
