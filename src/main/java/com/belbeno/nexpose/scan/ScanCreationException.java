/*
 * Checked exception for failed scan creation that carries an ExceptionCode. Only the
 * message-and-code constructor sets a code; the others leave it UNDEFINED.
 */
package com.belbeno.nexpose.scan;

import java.util.Objects;

public class ScanCreationException extends Exception
{

    public enum ExceptionCode {
        SCAN_ALREADY_STARTED,
        SCAN_ENGINE_OOR,
        MISSING_CONTENT,
        UNDEFINED
    }

    /**
     * Stays UNDEFINED unless a code is given, and requireNonNull keeps it from ever becoming null.
     */
    private ExceptionCode exceptionCode = ExceptionCode.UNDEFINED;

    public ScanCreationException(String message)
    {
        super(message);
    }

    public ScanCreationException(String message, ExceptionCode exception)
    {
        super(message);
        exceptionCode = Objects.requireNonNull(exception);
    }

    public ScanCreationException(Throwable cause)
    {
        super(cause);
    }

    public ScanCreationException(String message, Throwable cause)
    {
        super(message, cause);
    }

    public ExceptionCode getExceptionCode() {
        return exceptionCode;
    }

}
