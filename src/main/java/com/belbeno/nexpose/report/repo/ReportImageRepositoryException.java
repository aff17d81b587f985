/*
 * Checked exception for report image repository failures, built from a message, a message plus the
 * id of the resource involved, or a wrapped cause.
 */
package com.belbeno.nexpose.report.repo;

public class ReportImageRepositoryException extends Exception
{
    /**
     * Set only by the two-argument constructor; otherwise getResourceID returns null.
     */
    private String m_resourceID;

    public ReportImageRepositoryException(String message)
    {
        super(message);
    }

    public ReportImageRepositoryException(String message, String resourceID)
    {
        super(message);
        m_resourceID = resourceID;
    }

    public ReportImageRepositoryException(Throwable cause)
    {
        super(cause);
    }

    public String getResourceID()
    {
        return m_resourceID;
    }
}
