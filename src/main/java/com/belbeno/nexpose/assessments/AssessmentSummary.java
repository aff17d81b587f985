/*
 * Mutable holder for the vulnerability and risk figures of a set of assets, filled by row mappers
 * through its setters and read back through matching getters. Every field is a boxed type, so a
 * figure stays null until its setter is called.
 */
package com.belbeno.nexpose.assessments;

public class AssessmentSummary {
	private Long m_assets;
	private Double m_riskScore;
	/**
	 * Only the comparison and trend mappers set this; the plain group assessment mapper never
	 * does, so it stays null there.
	 */
	private Double m_averageRiskScore;
	private Long m_vulnerabilities;
	private Long m_criticalVulnerabilities;
	private Long m_severeVulnerabilities;
	private Long m_moderateVulnerabilities;
	
	public Long getAssets () { return m_assets; }
	public void setAssets (Long assets) { m_assets = assets; }
	
	public Double getRiskScore () { return m_riskScore; }
	public void setRiskScore (Double riskScore) { m_riskScore = riskScore; }
	
	public Double getAverageRiskScore () { return m_averageRiskScore; }
	public void setAverageRiskScore (Double averageRiskScore) { m_averageRiskScore = averageRiskScore; }
	
	public Long getVulnerabilities () { return m_vulnerabilities; }
	public void setVulnerabilities (Long vulnerabilities) { m_vulnerabilities = vulnerabilities; }
	
	public Long getCriticalVulnerabilities () { return m_criticalVulnerabilities; }
	public void setCriticalVulnerabilities (Long criticalVulnerabilities) { m_criticalVulnerabilities = criticalVulnerabilities; }
	
	public Long getSevereVulnerabilities () { return m_severeVulnerabilities; }
	public void setSevereVulnerabilities (Long severeVulnerabilities) { m_severeVulnerabilities = severeVulnerabilities; }
	
	public Long getModerateVulnerabilities () { return m_moderateVulnerabilities; }
	public void setModerateVulnerabilities (Long moderateVulnerabilities) { m_moderateVulnerabilities = moderateVulnerabilities; }
}
