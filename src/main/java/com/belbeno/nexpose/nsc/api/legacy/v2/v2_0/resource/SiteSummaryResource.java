/*
 * Holds per-site summary counts and a risk score for JSON output, each under a snake_case key.
 * Most setters simply store their value. The critical, severe and moderate setters also add their
 * argument to the total vulnerabilities count, so that total depends on which setters run and in
 * what order.
 */
package com.belbeno.nexpose.nsc.api.legacy.v2.v2_0.resource;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.belbeno.nexpose.nsc.api.legacy.v2.Resource;

public class SiteSummaryResource extends Resource {
	private int m_assetCount;
	private int m_exploitsCount;
	private int m_metasploitExploitsCount;
	private int m_malwareKitsCount;
	private double m_riskScore;
	private String m_pciStatus;
	private int m_vulnerabilitiesCount;
	/**
	 * The three severity counts start at zero and reach the vulnerabilities total only through
	 * their setters.
	 */
	private int m_criticalVulns = 0;
	private int m_severeVulns = 0;
	private int m_moderateVulns = 0;
	private int m_vulnInstanceCount;
	private int m_vulnerabilitiesWithMalwareKitsCount;
	private int m_vulnerabilitiesWithExploitsCount;
	
    public void setAssetCount(int assetCount){
        m_assetCount = assetCount;
    }
    
    @JsonProperty("assets_count")
    public int getAssetCount(){
        return m_assetCount;
    }
    
    public void setExploitsCount(int exploitsCount){
        m_exploitsCount = exploitsCount;
    }
    
    @JsonProperty("exploits_count")
    public int getExploitsCount(){
        return m_exploitsCount;
    }
    
    @JsonProperty("metasploit_exploits_count")
    public int getMetasploitExploitsCount(){
        return m_metasploitExploitsCount;
    }
    
    public void setMetasploitExploitsCount(int count){
        m_metasploitExploitsCount = count;
    }
    
    @JsonProperty("malware_kits_count")
    public int getMalwareKitsCount(){
        return m_malwareKitsCount;
    }
    
    public void setMalwareKitsCount(int malwareCount){
        m_malwareKitsCount = malwareCount;
    }
    
    public void setRiskScore(double riskScore){
        m_riskScore = riskScore;
    }
    
    /**
     * This key is "riskscore" with no underscore, unlike the other keys.
     */
    @JsonProperty("riskscore")
    public double getRiskScore(){
        return m_riskScore;
    }
    
    @JsonProperty("pci_status")
    public String getPciStatus(){
        return m_pciStatus;
    }
    
    public void setPciStatus(String pciStatus){
        m_pciStatus = pciStatus;
    }

    @JsonProperty("vulnerabilities_count")
    public int getVulnerabilitiesCount(){
        return m_vulnerabilitiesCount;
    }
    
    /**
     * Sets the total outright and discards whatever the severity setters have added so far;
     * calling it after them loses their sum.
     */
    public void setVulnerabilitiesCount(int count){
        m_vulnerabilitiesCount = count;
    }
    
    /**
     * The argument is added to the running total rather than replacing an earlier contribution.
     * From a total of 0, setCriticalVulns(3), setSevereVulns(5) and setModerateVulns(2) give 10,
     * and calling setCriticalVulns(3) again gives 13 while the critical count stays 3.
     */
    public void setCriticalVulns(int criticalVulns) {
    	m_criticalVulns = criticalVulns;
    	m_vulnerabilitiesCount += m_criticalVulns;
    }
    
    @JsonProperty("critical_vulnerabilities_count")
    public int getCriticalVulns() {
    	return m_criticalVulns;
    }

    public void setModerateVulns(int moderateVulns) {
    	m_moderateVulns = moderateVulns;
    	m_vulnerabilitiesCount += m_moderateVulns;
    }
    
    @JsonProperty("moderate_vulnerabilities_count")
    public int getModerateVulns() {
    	return m_moderateVulns;
    }
    
    public void setSevereVulns(int severeVulns) {
    	m_severeVulns = severeVulns;
    	m_vulnerabilitiesCount += m_severeVulns;
    }
    
    @JsonProperty("severe_vulnerabilities_count")
    public int getSevereVulns() {
        return m_severeVulns;
    }
    
    @JsonProperty("vulnerabilities_instances_count")
    public int getVulnInstanceCount() {
        return m_vulnInstanceCount;
    }
    
    public void setVulnInstanceCount(int count) {
        m_vulnInstanceCount = count;
    }
    
    @JsonProperty("vulnerabilities_with_malware_kits_count")
    public int getVulnerabilitiesWithMalwareKitsCount(){
        return m_vulnerabilitiesWithMalwareKitsCount;
    }
    
    public void setVulnerabilitiesWithMalwareKitsCount(int count){
        m_vulnerabilitiesWithMalwareKitsCount = count;
    }
    
    @JsonProperty("vulnerabilities_with_exploits_count")
    public int getVulnerabilitiesWithExploitsCount(){
        return m_vulnerabilitiesWithExploitsCount;
    }
    
    public void setVulnerabilitiesWithExploitsCount(int count){
        m_vulnerabilitiesWithExploitsCount = count;
    }
}
