package com.belbeno.nexpose.export;

/**
 * Thrown when an event cannot be transformed into the document that is exported.
 */
public class NexposeEventTransformationException extends Exception
{
    public NexposeEventTransformationException(String message)
    {
        super(message);
    }

    public NexposeEventTransformationException(String message, Throwable cause)
    {
        super(message, cause);
    }

    public NexposeEventTransformationException(Throwable cause)
    {
        super(cause);
    }
}
