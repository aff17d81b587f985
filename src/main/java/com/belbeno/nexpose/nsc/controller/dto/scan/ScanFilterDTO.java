/*
 * Translates between an alert filter's integer type mask and eight boolean flags, plus a maximum
 * alert count kept beside them. The constructor that takes an IAlertFilter tests one mask bit per
 * flag, setters let a client change flags one at a time, and getFilterMask rebuilds a mask from
 * the flags with the same bit values. Decoding a mask and encoding it again therefore keeps those
 * eight bits and drops any others. SiteAlertConverter uses the decoding constructor when building
 * a DTO and getFilterMask when building a filter back.
 */
package com.belbeno.nexpose.nsc.controller.dto.scan;

import com.belbeno.nexpose.alert.IAlertFilter;

public class ScanFilterDTO {
    private boolean m_scanFailed;
    private boolean m_scanStart;
    private boolean m_scanStop;
    private boolean m_scanPause;
    private boolean m_scanResume;
    private boolean m_vulnExploit;
    private boolean m_vulnVersion;
    private boolean m_vulnPotential;
    /**
     * Carried beside the flags and never folded into the mask that getFilterMask builds.
     */
    private int m_maxAlerts;

    /**
     * Leaves all eight flags false and the maximum at 0, which getFilterMask encodes as a mask of
     * 0.
     */
    public ScanFilterDTO() {
    }

    // Each flag corresponds to one bit of the alert filter's type mask.
    public ScanFilterDTO(IAlertFilter alertFilter) {
        // For a mask of 0x30001 the start and stop flags become true and the rest false; bit 0x1
        // has no flag here and is lost.
        int typeMask = alertFilter.getTypeMask();
        m_scanStart = ((typeMask & 0x10000) == 0x10000);
        m_scanStop = ((typeMask & 0x20000) == 0x20000);
        m_scanFailed = ((typeMask & 0x40000) == 0x40000);
        m_scanPause = ((typeMask & 0x100000) == 0x100000);
        m_scanResume = ((typeMask & 0x200000) == 0x200000);
        m_vulnExploit = ((typeMask & 0x1000000) == 0x1000000);
        m_vulnVersion = ((typeMask & 0x2000000) == 0x2000000);
        m_vulnPotential = ((typeMask & 0x4000000) == 0x4000000);
        // Copied as is from the filter, separately from the mask bits.
        m_maxAlerts = alertFilter.getMaxAlerts();

    }


    public boolean getScanFailed() {
        return m_scanFailed;
    }

    public void setScanFailed(boolean scanFailed) {
        this.m_scanFailed = scanFailed;
    }

    public boolean getScanStart() {
        return m_scanStart;
    }

    public void setScanStart(boolean scanStart) {
        this.m_scanStart = scanStart;
    }

    public boolean getScanStop() {
        return m_scanStop;
    }

    public void setScanStop(boolean scanStop) {
        this.m_scanStop = scanStop;
    }

    public boolean getScanPause() {
        return m_scanPause;
    }

    public void setScanPause(boolean scanPause) {
        this.m_scanPause = scanPause;
    }

    public boolean getScanResume() {
        return m_scanResume;
    }

    public void setScanResume(boolean scanResume) {
        this.m_scanResume = scanResume;
    }

    public boolean getVulnExploit() {
        return m_vulnExploit;
    }

    public void setVulnExploit(boolean vulnExploit) {
        this.m_vulnExploit = vulnExploit;
    }

    public boolean getVulnVersion() {
        return m_vulnVersion;
    }

    public void setVulnVersion(boolean vulnVersion) {
        this.m_vulnVersion = vulnVersion;
    }

    public boolean getVulnPotential() {
        return m_vulnPotential;
    }

    public void setVulnPotential(boolean vulnPotential) {
        this.m_vulnPotential = vulnPotential;
    }

    public int getMaxAlerts() {
        return m_maxAlerts;
    }

    public void setMaxAlerts(int maxAlerts) {
        m_maxAlerts = maxAlerts;
    }

    /**
     * ORs in one bit per true flag; with scanFailed and vulnExploit set and the rest false, the
     * result is 0x40000 | 0x1000000 = 0x1040000.
     */
    public int getFilterMask() {
        int filterMask = 0;
        if (m_scanStart) {
            filterMask = filterMask | 0x10000;
        }
        if (m_scanStop) {
            filterMask = filterMask | 0x20000;
        }
        if (m_scanFailed) {
            filterMask = filterMask | 0x40000;
        }
        if (m_scanPause) {
            filterMask = filterMask | 0x100000;
        }
        if (m_scanResume) {
            filterMask = filterMask | 0x200000;
        }
        if (m_vulnExploit) {
            filterMask = filterMask | 0x1000000;
        }
        if (m_vulnVersion) {
            filterMask = filterMask | 0x2000000;
        }
        if (m_vulnPotential) {
            filterMask = filterMask | 0x4000000;
        }
        return filterMask;
    }
}
