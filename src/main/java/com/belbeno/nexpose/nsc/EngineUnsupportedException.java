package com.belbeno.nexpose.nsc;

import com.belbeno.nexpose.scan.ScanCreationException;

/**
 * Exception that occurs that an operation is not supported by an engine
 */
public class EngineUnsupportedException
    extends ScanCreationException
{
    /**
     * As a ScanCreationException, it is caught by any handler for that type.
     */
    public EngineUnsupportedException(String msg)
    {
        super(msg);
    }

    public EngineUnsupportedException(String reason, Throwable cause)
    {
        super(reason, cause);
    }
}
