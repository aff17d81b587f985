/*
 * Maps each of the three CVSS severities used here to its NSX vulnerability-management tag string,
 * so a severity can be turned into a tag name and a tag name back into a constant. Both lookups
 * scan values() in declaration order and return null when nothing matches, so callers must handle
 * a missing mapping.
 */
package com.belbeno.nexpose.vmware.nsx;

import com.belbeno.model.vulnerability.CVSSSeverity;

import java.util.Objects;

public enum NSXVulnMgmtTag {
    VULN_MGMT_LOW("VULNERABILITY_MGMT.VulnerabilityFound.threat=low", CVSSSeverity.LOW),
    VULN_MGMT_MEDIUM("VULNERABILITY_MGMT.VulnerabilityFound.threat=medium", CVSSSeverity.MEDIUM),
    VULN_MGMT_HIGH("VULNERABILITY_MGMT.VulnerabilityFound.threat=high", CVSSSeverity.HIGH);

    private CVSSSeverity m_severity;
    private String m_tagName;

    NSXVulnMgmtTag(String tagName, CVSSSeverity severity){
        this.m_tagName = tagName;
        this.m_severity = severity;
    }

    public String getTagName(){
        return m_tagName;
    }

    public CVSSSeverity getCVSSSeverity(){
        return m_severity;
    }
    
    /**
     * A null severity throws NullPointerException, and a severity not bound to any constant yields
     * null.
     */
    public static NSXVulnMgmtTag getTag(CVSSSeverity severity){
        Objects.requireNonNull(severity, "The severity parameter cannot be null");
        for(NSXVulnMgmtTag t : values()){
            if(t.getCVSSSeverity().equals(severity)){
                return t;
            }
        }
        
        return null;
    }
    
    
    /**
     * The match is exact and case-sensitive, so a tag differing only in letter case returns null.
     */
    public static NSXVulnMgmtTag getTag(String tagName){
        Objects.requireNonNull(tagName, "The tagName parameter cannot be null");
        for(NSXVulnMgmtTag t : values()){
            if(t.getTagName().equals(tagName)){
                return t;
            }
        }
        
        return null;
    }
}
