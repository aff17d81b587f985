package com.belbeno.query;

/**
 * A query was asked for that does not exist or cannot be used.
 */
public class NoSuchQueryException extends RuntimeException
{
    private static final long serialVersionUID = 1L;

    public NoSuchQueryException(String message)
    {
        super(message);
    }
}
