package com.belbeno.document.export;

import java.io.IOException;

/**
 * A domain document could not be written or read.
 */
public class NexposeDomainIOException extends IOException
{
    private static final long serialVersionUID = 1L;

    public NexposeDomainIOException(String message, IOException cause)
    {
        super(message, cause);
    }
}
