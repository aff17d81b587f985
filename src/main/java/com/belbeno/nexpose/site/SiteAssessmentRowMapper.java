/*
 * Maps result-set rows to SiteAssessment objects and translates sort keys into the column names
 * those rows use. The column map is static, filled once when the class loads, and only read after
 * that.
 */
package com.belbeno.nexpose.site;

import com.belbeno.nex.nsc.site.SiteID;
import com.belbeno.spring.jdbc.mapper.BaseRowMapper;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

public class SiteAssessmentRowMapper extends BaseRowMapper<SiteAssessment>
{
  public static final String DEFAULT_SORT_COLUMN = "vulnerabilities";
  private static Map<String, String> ms_columnMappings = new HashMap<String, String>();
  static
  {
    ms_columnMappings.put("siteID", "site_id");
    ms_columnMappings.put("name", "name");
    ms_columnMappings.put("vulnerabilities", "vulnerabilities");
    ms_columnMappings.put("criticalVulnerabilities", "critical_vulnerabilities");
    ms_columnMappings.put("severeVulnerabilities", "severe_vulnerabilities");
    ms_columnMappings.put("moderateVulnerabilities", "moderate_vulnerabilities");
    ms_columnMappings.put("assets", "assets");
    ms_columnMappings.put("riskScore", "risk_score");
  }
 
  /**
   * Looks up the column for a sort key, falling back to the vulnerabilities column for an unknown
   * or null key: "riskScore" gives "risk_score", while "foo" gives "vulnerabilities".
   */
  public String getColumnName(String sortKey)
  {
    if (ms_columnMappings.containsKey(sortKey))
    {
      return ms_columnMappings.get(sortKey);
    }
    return ms_columnMappings.get(DEFAULT_SORT_COLUMN);
  }
  
  /**
   * Reads the site id and name plus the counts and risk score; unlike the comparison and trend
   * mappers it does not read average_risk_score.
   */
  @Override
  protected SiteAssessment processRow(ResultSet resultSet)
      throws SQLException
  {
    SiteAssessment assessment = new SiteAssessment(new SiteID(resultSet.getInt("site_id")),
        getString(resultSet, "name"));
    assessment.setVulnerabilities(getLong(resultSet, "vulnerabilities"));
    assessment.setCriticalVulnerabilities(getLong(resultSet, "critical_vulnerabilities"));
    assessment.setSevereVulnerabilities(getLong(resultSet, "severe_vulnerabilities"));
    assessment.setModerateVulnerabilities(getLong(resultSet, "moderate_vulnerabilities"));
    assessment.setAssets(getLong(resultSet, "assets"));
    assessment.setRiskScore(getDouble(resultSet, "risk_score"));
    return assessment;
  }
}
