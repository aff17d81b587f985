package com.belbeno.nexpose.nsc;

/**
 * A scan engine whose version cannot carry out an operation that the console asks of it.
 */
public class NSEVersionMismatchException extends Exception
{
    public NSEVersionMismatchException(String message)
    {
        super(message);
    }
}
