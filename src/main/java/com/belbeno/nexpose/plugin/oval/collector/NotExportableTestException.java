package com.belbeno.nexpose.plugin.oval.collector;

/**
 * Thrown when an OVAL test cannot be exported.
 */
public class NotExportableTestException extends Exception
{
    public NotExportableTestException(String message)
    {
        super(message);
    }

    public NotExportableTestException(String message, Throwable cause)
    {
        super(message, cause);
    }

    public NotExportableTestException(Throwable cause)
    {
        super(cause);
    }
}
