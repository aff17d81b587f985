package com.belbeno.query.impl.parser;

/**
 * A file of queries could not be read.
 */
public class QueryParseException extends Exception
{
    private static final long serialVersionUID = 1L;

    public QueryParseException(String message)
    {
        super(message);
    }

    public QueryParseException(Throwable cause)
    {
        super(cause);
    }
}
