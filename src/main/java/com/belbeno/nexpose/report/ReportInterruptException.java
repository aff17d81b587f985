/*
 * A report exception subtype that adds no state, so callers can catch the interrupt case apart
 * from other report failures.
 */
package com.belbeno.nexpose.report;

public class ReportInterruptException extends ReportException
{
    public ReportInterruptException(String message)
    {
        super(message);
    }

    public ReportInterruptException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
