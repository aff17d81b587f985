package com.belbeno.nexpose.site;

/**
 * Plain holder of site totals, distinct from com.belbeno.nexpose.domain.SiteSummary that
 * SiteSummaryRepository returns; the two share a simple name. Until set, every count and the risk
 * score are 0 and pciStatus is null, so an unset value cannot be told from a real zero.
 */
public class SiteSummary {
  private int m_exploitsCount;
  private int m_metasploitExploitsCount;
  private int m_malwareKitsCount;
  private double m_riskScore;
  /**
   * pciStatus is free text; no value is checked.
   */
  private String m_pciStatus;
  private int m_vulnInstanceCount;
  private int m_vulnerabilitiesWithMalwareKitsCount;
  /**
   * No setter validates its input, so negative counts are stored as given.
   */
  private int m_vulnerabilitiesWithExploitsCount;
  
  /**
   * Constructs a new instance with uninitialized values.
   */
  public SiteSummary() {}

  /**
   * @param exploitsCount
   *          the exploitsCount to set
   */
  public void setExploitsCount(int exploitsCount) {
    m_exploitsCount = exploitsCount;
  }

  /**
   * @return the exploitsCount
   */
  public int getExploitsCount() {
    return m_exploitsCount;
  }

  /**
   * @return the metasploitExploitsCount
   */
  public int getMetasploitExploitsCount() {
    return m_metasploitExploitsCount;
  }

  /**
   * @param metasploitExploitsCount
   *          the metasploitExploitsCount to set
   */
  public void setMetasploitExploitsCount(int metasploitExploitsCount) {
    m_metasploitExploitsCount = metasploitExploitsCount;
  }

  /**
   * @return the malwareKitsCount
   */
  public int getMalwareKitsCount() {
    return m_malwareKitsCount;
  }

  /**
   * @param malwareKitsCount
   *          the malwareKitsCount to set
   */
  public void setMalwareKitsCount(int malwareKitsCount) {
    m_malwareKitsCount = malwareKitsCount;
  }

  /**
   * @param riskScore
   *          the riskScore to set
   */
  public void setRiskScore(double riskScore) {
    m_riskScore = riskScore;
  }

  /**
   * @return the riskScore
   */
  public double getRiskScore() {
    return m_riskScore;
  }

  /**
   * @return the pciStatus
   */
  public String getPciStatus() {
    return m_pciStatus;
  }

  /**
   * @param pciStatus
   *          the pciStatus to set
   */
  public void setPciStatus(String pciStatus) {
    m_pciStatus = pciStatus;
  }

  /**
   * @return the vulnInstanceCount
   */
  public int getVulnInstanceCount() {
    return m_vulnInstanceCount;
  }

  /**
   * @param vulnInstanceCount
   *          the vulnInstanceCount to set
   */
  public void setVulnInstanceCount(int vulnInstanceCount) {
    m_vulnInstanceCount = vulnInstanceCount;
  }

  /**
   * @return the vulnerabilitiesWithMalwareKitsCount
   */
  public int getVulnerabilitiesWithMalwareKitsCount() {
    return m_vulnerabilitiesWithMalwareKitsCount;
  }

  /**
   * @param vulnerabilitiesWithMalwareKitsCount
   *          the vulnerabilitiesWithMalwareKitsCount to set
   */
  public void setVulnerabilitiesWithMalwareKitsCount(
      int vulnerabilitiesWithMalwareKitsCount) {
    m_vulnerabilitiesWithMalwareKitsCount = vulnerabilitiesWithMalwareKitsCount;
  }

  /**
   * @return the vulnerabilitiesWithExploitsCount
   */
  public int getVulnerabilitiesWithExploitsCount() {
    return m_vulnerabilitiesWithExploitsCount;
  }

  /**
   * @param vulnerabilitiesWithExploitsCount
   *          the vulnerabilitiesWithExploitsCount to set
   */
  public void setVulnerabilitiesWithExploitsCount(
      int vulnerabilitiesWithExploitsCount) {
    m_vulnerabilitiesWithExploitsCount = vulnerabilitiesWithExploitsCount;
  }

}
