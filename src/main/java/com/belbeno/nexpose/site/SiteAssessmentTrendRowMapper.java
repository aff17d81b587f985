/*
 * Groups rows of daily per-site summaries into one SiteAssessmentTrend per site. extractData walks
 * every row in order, and for each one the row mapper looks up or creates the trend for the row's
 * site id in a map local to the call. It then builds an AssessmentSummary from the row and adds it
 * to that trend under the row's day. The map's values are returned, so sites come back in HashMap
 * order rather than row order. getColumnName translates sort keys the same way
 * SiteAssessmentRowMapper does.
 */
package com.belbeno.nexpose.site;

import com.belbeno.nex.nsc.site.SiteID;
import com.belbeno.nexpose.assessments.AssessmentSummary;
import com.belbeno.spring.jdbc.mapper.BaseRowMapper;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.ResultSetExtractor;

public class SiteAssessmentTrendRowMapper implements ResultSetExtractor<Collection<SiteAssessmentTrend>>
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
   * Unknown or null keys fall back to the vulnerabilities column; "assets" gives "assets".
   */
  public String getColumnName(String sortKey)
  {
    if (ms_columnMappings.containsKey(sortKey))
    {
      return ms_columnMappings.get(sortKey);
    }
    return ms_columnMappings.get(DEFAULT_SORT_COLUMN);
  }

  @Override
  public Collection<SiteAssessmentTrend> extractData(ResultSet rs)
      throws SQLException, DataAccessException    
  {
    // Created on each call, so one extractor instance can serve several queries without mixing
    // their results.
    final Map<SiteID, SiteAssessmentTrend> trends = new HashMap<SiteID, SiteAssessmentTrend>();
    BaseRowMapper<Object> rowMapper = new BaseRowMapper<Object>()
    {
      @Override
      protected Object processRow(ResultSet resultSet)
          throws SQLException
      {
        SiteAssessmentTrend trend = null;
        SiteID id = new SiteID(resultSet.getInt("site_id"));
        // The name comes from the first row seen for a site; later rows for that site only add
        // summaries.
        if (trends.containsKey(id))
        {
          trend = trends.get(id);
        }
        else
        {
          trend = new SiteAssessmentTrend(new SiteID(resultSet.getInt("site_id")), getString(resultSet, "name"));
          trends.put(id, trend);
        }
        AssessmentSummary assessment = new AssessmentSummary();
        assessment.setVulnerabilities(getLong(resultSet, "vulnerabilities"));
        assessment.setCriticalVulnerabilities(getLong(resultSet, "critical_vulnerabilities"));
        assessment.setSevereVulnerabilities(getLong(resultSet, "severe_vulnerabilities"));
        assessment.setModerateVulnerabilities(getLong(resultSet, "moderate_vulnerabilities"));
        assessment.setAssets(getLong(resultSet, "assets"));
        assessment.setRiskScore(getDouble(resultSet, "risk_score"));
        assessment.setAverageRiskScore(getDouble(resultSet, "average_risk_score"));
        trend.addAssessment(resultSet.getDate("day"), assessment);
        // Returns null because results are collected in the trends map, not through the mapper's
        // return value.
        return null;
      }
    };
    int i = 0;

    while (rs.next())
    {
      rowMapper.mapRow(rs, i++);
    }
    return trends.values();
  }
}
