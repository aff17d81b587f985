/*
 * Checked exception for report repository failures, built from either a message or a cause.
 */
package com.belbeno.nexpose.report.repo;

public class ReportRepositoryException extends Exception
{
    public ReportRepositoryException(String message)
    {
        super(message);
    }

    public ReportRepositoryException(Throwable cause)
    {
        super(cause);
    }
}
