package com.belbeno.lang;

/**
 * Exception helpers.
 */
public final class Exceptions
{
    /**
     * Returns the root cause of the exception: the last one of its cause chain (the exception
     * itself when it has no cause).
     */
    public static Throwable getCause(Throwable throwable)
    {
        Throwable cause = throwable;
        while (cause != null && cause.getCause() != null && cause.getCause() != cause)
            cause = cause.getCause();

        return cause;
    }

    private Exceptions()
    {
    }
}
