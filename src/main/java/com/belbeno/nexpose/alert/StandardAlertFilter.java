package com.belbeno.nexpose.alert;

/**
 * The alert filter of site alerts: a severity threshold for vulnerabilities, and a type mask of
 * the scan status changes and vulnerability statuses that are accepted.
 */
public class StandardAlertFilter implements IScanAlertFilter, IVulnerabilityAlertFilter
{
    private final int m_severityThreshold;
    private final int m_typeMask;
    private final int m_maxAlerts;

    public StandardAlertFilter(int severityThreshold, int typeMask, int maxAlerts)
    {
        m_severityThreshold = severityThreshold;
        m_typeMask = typeMask;
        m_maxAlerts = maxAlerts;
    }

    @Override
    public int getSeverityThreshold()
    {
        return m_severityThreshold;
    }

    @Override
    public int getTypeMask()
    {
        return m_typeMask;
    }

    @Override
    public int getMaxAlerts()
    {
        return m_maxAlerts;
    }

    @Override
    public boolean acceptScanStart()
    {
        return (m_typeMask & SCAN_START) != 0;
    }

    @Override
    public boolean acceptScanStop()
    {
        return (m_typeMask & SCAN_STOP) != 0;
    }

    @Override
    public boolean acceptScanFail()
    {
        return (m_typeMask & SCAN_FAIL) != 0;
    }

    @Override
    public boolean acceptScanResume()
    {
        return (m_typeMask & SCAN_RESUME) != 0;
    }

    @Override
    public boolean acceptScanPause()
    {
        return (m_typeMask & SCAN_PAUSE) != 0;
    }
}
