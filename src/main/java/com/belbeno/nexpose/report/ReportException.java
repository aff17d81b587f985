/*
 * Checked exception for report failures, carrying a message and optionally a cause.
 */
package com.belbeno.nexpose.report;

public class ReportException extends Exception
{
    public
    ReportException(String message)
    {
        super(message);
    }

    public
    ReportException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
