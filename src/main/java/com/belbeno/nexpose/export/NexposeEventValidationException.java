package com.belbeno.nexpose.export;

/**
 * Thrown when an event to export fails validation, for example because it names an invalid ID.
 */
public class NexposeEventValidationException extends Exception
{
    public NexposeEventValidationException(String message)
    {
        super(message);
    }

    public NexposeEventValidationException(String message, Throwable cause)
    {
        super(message, cause);
    }

    public NexposeEventValidationException(Throwable cause)
    {
        super(cause);
    }
}
