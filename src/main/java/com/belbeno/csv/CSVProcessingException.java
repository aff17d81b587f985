package com.belbeno.csv;

/**
 * Objects could not be written as CSV.
 */
public class CSVProcessingException extends Exception
{
    private static final long serialVersionUID = 1L;

    public CSVProcessingException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
