/*
 * Enumerates how a report run is triggered; each kind carries a one-letter stored ID and a display
 * label, and fromID maps a stored letter back to its constant.
 */
package com.belbeno.nexpose.report;

public enum ReportFrequency
{
    SCHEDULE("S", "Scheduled"),
    EVERY_SCAN("E", "Scan triggered"),
    THIS_TIME_ONLY("A", "Manual");

    final String m_id;
    final String m_prettyName;

    private ReportFrequency(String id, String prettyName)
    {
        m_id = id;
        m_prettyName = prettyName;
    }

    /**
     * @return ID.
     */
    public String getID()
    {
        return m_id;
    }

    public String getPrettyName()
    {
        return m_prettyName;
    }

    /**
     * @param id
     * @return matching Report Frequency, or throws an <code>IllegalArgumentException</code>
     */
    public static ReportFrequency fromID(String id)
    {
        // Matching is exact and case-sensitive, so "s" or null throws IllegalArgumentException
        // rather than yielding SCHEDULE.
        for (ReportFrequency rf : ReportFrequency.values())
        {
            if (rf.m_id.equals(id))
            {
                return rf;
            }
        }

        throw new IllegalArgumentException("Invalid report frequency: " + id);
    }
}
