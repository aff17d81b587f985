/*
 * Holds scan and vulnerability alert toggles plus a maximum alert count, and converts them to and
 * from an alert filter's integer type mask. Each toggle owns one bit, and the constructor and
 * getFilterMask use the same bit values, so a mask read in and written back keeps exactly these
 * eight bits and drops every other bit.
 */
package com.belbeno.nexpose.nsc.scan;

import com.belbeno.nexpose.alert.IAlertFilter;

/**
 * Defines scan-related alert filter fields.
 */
public class ScanFilter
{
    private boolean m_scanFailed;
    private boolean m_scanStart;
    private boolean m_scanStop;
    private boolean m_scanPause;
    private boolean m_scanResume;
    private boolean m_vulnExploit;
    private boolean m_vulnVersion;
    private boolean m_vulnPotential;
    private int m_maxAlerts;

    /**
     * All toggles start false and the maximum alert count starts at zero, so getFilterMask returns
     * 0 until a setter is called.
     */
    public ScanFilter()
    {
    }

    public ScanFilter(IAlertFilter filter)
    {
        // Only the eight known bits are tested; for example, a mask of 0x30000 sets only scan
        // start and scan stop, and an extra bit such as 0x80000 is ignored.
        int typeMask = filter.getTypeMask();

        m_scanStart     = (typeMask & 0x10000)   != 0;
        m_scanStop      = (typeMask & 0x20000)   != 0;
        m_scanFailed    = (typeMask & 0x40000)   != 0;
        m_scanPause     = (typeMask & 0x100000)  != 0;
        m_scanResume    = (typeMask & 0x200000)  != 0;
        m_vulnExploit   = (typeMask & 0x1000000) != 0;
        m_vulnVersion   = (typeMask & 0x2000000) != 0;
        m_vulnPotential = (typeMask & 0x4000000) != 0;
        // Copied as is, with no range check.
        m_maxAlerts     = filter.getMaxAlerts();
    }

    public boolean getScanFailed()
    {
        return m_scanFailed;
    }

    public void setScanFailed(boolean scanFailed)
    {
        m_scanFailed = scanFailed;
    }

    public boolean getScanStart()
    {
        return m_scanStart;
    }

    public void setScanStart(boolean scanStart)
    {
        m_scanStart = scanStart;
    }

    public boolean getScanStop()
    {
        return m_scanStop;
    }

    public void setScanStop(boolean scanStop)
    {
        m_scanStop = scanStop;
    }

    public boolean getScanPause()
    {
        return m_scanPause;
    }

    public void setScanPause(boolean scanPause)
    {
        m_scanPause = scanPause;
    }

    public boolean getScanResume()
    {
        return m_scanResume;
    }

    public void setScanResume(boolean scanResume)
    {
        m_scanResume = scanResume;
    }

    public boolean getVulnExploit()
    {
        return m_vulnExploit;
    }

    public void setVulnExploit(boolean vulnExploit)
    {
        m_vulnExploit = vulnExploit;
    }

    public boolean getVulnVersion()
    {
        return m_vulnVersion;
    }

    public void setVulnVersion(boolean vulnVersion)
    {
        m_vulnVersion = vulnVersion;
    }

    public boolean getVulnPotential()
    {
        return m_vulnPotential;
    }

    public void setVulnPotential(boolean vulnPotential)
    {
        m_vulnPotential = vulnPotential;
    }

    public int getMaxAlerts()
    {
        return m_maxAlerts;
    }

    public void setMaxAlerts(int maxAlerts)
    {
        m_maxAlerts = maxAlerts;
    }

    /**
     * Any bit value changed here must also change in the constructor, or a filter read in and
     * written back would lose or move that flag.
     */
    public int getFilterMask()
    {
        // For example, if only scan failed and vuln exploit are true, the result is 0x40000 |
        // 0x1000000 = 0x1040000.
        int mask = 0;
        mask |= m_scanStart     ? 0x10000   : 0;
        mask |= m_scanStop      ? 0x20000   : 0;
        mask |= m_scanFailed    ? 0x40000   : 0;
        mask |= m_scanPause     ? 0x100000  : 0;
        mask |= m_scanResume    ? 0x200000  : 0;
        mask |= m_vulnExploit   ? 0x1000000 : 0;
        mask |= m_vulnVersion   ? 0x2000000 : 0;
        mask |= m_vulnPotential ? 0x4000000 : 0;

        return mask;
    }
}
