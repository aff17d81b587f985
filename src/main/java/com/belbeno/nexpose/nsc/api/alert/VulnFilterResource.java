/*
 * Holds which vulnerability kinds trigger an alert, plus a severity threshold. getFilterType maps
 * JSON unconfirmed, confirmed and potential to mask bits 0x1000000, 0x2000000 and 0x4000000.
 */
package com.belbeno.nexpose.nsc.api.alert;

import com.fasterxml.jackson.annotation.JsonProperty;

public class VulnFilterResource {


    private boolean m_vulnExploit;
    private boolean m_vulnVersion;
    private boolean m_vulnPotential;
    /**
     * Goes unchanged into StandardAlertFilter as its first argument and defaults to 0 when the
     * request omits severity.
     */
    private int m_severity;

    @JsonProperty("unconfirmed")
    public boolean isVulnExploit() {
        return m_vulnExploit;
    }

    public void setVulnExploit(boolean vulnExploit) {
        m_vulnExploit = vulnExploit;
    }

    @JsonProperty("confirmed")
    public boolean isVulnVersion() {
        return m_vulnVersion;
    }

    public void setVulnVersion(boolean vulnVersion) {
        m_vulnVersion = vulnVersion;
    }

    @JsonProperty("potential")
    public boolean isVulnPotential() {
        return m_vulnPotential;
    }

    public void setVulnPotential(boolean vulnPotential) {
        m_vulnPotential = vulnPotential;
    }

    @JsonProperty("severity")
    public int getSeverityThreshold() {
        return m_severity;
    }

    public void setSeverityThreshold(int severityThreshold) {
        this.m_severity = severityThreshold;
    }

}
