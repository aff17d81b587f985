package com.belbeno.nexpose.alert;

/**
 * An alert about the console itself (startup, shutdown, required restart, updates), as alerters
 * send it.
 */
public class AdminAlert
{
    private final long m_timestamp;
    private final String m_name;
    private final int m_severity;
    private final String m_description;
    private final String m_details;

    /**
     * @param timestamp The time of the alert, in milliseconds since the epoch.
     * @param severity The severity of the alert; 0 for information.
     * @param details Further details of the alert, or null.
     */
    public AdminAlert(long timestamp, String name, int severity, String description, String details)
    {
        m_timestamp = timestamp;
        m_name = name;
        m_severity = severity;
        m_description = description;
        m_details = details;
    }

    public long getTimestamp()
    {
        return m_timestamp;
    }

    public String getName()
    {
        return m_name;
    }

    public int getSeverity()
    {
        return m_severity;
    }

    public String getDescription()
    {
        return m_description;
    }

    public String getDetails()
    {
        return m_details;
    }
}
