package com.belbeno.doc;

/**
 * A document could not be written or read.
 */
public class DocumentExportException extends Exception
{
    private static final long serialVersionUID = 1L;

    public DocumentExportException(String message)
    {
        super(message);
    }

    public DocumentExportException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
