/*
 * Turns a query result of per-site daily summaries into a comparison of two snapshots. The first
 * row read becomes the current snapshot and the second the previous one, so the query's row order
 * decides which is which. Rows after the second are never read.
 */
package com.belbeno.nexpose.site;

import com.belbeno.nex.nsc.site.SiteID;
import com.belbeno.nexpose.assessments.AssessmentSnapshot;
import com.belbeno.nexpose.assessments.AssessmentSummaryComparison;
import com.belbeno.spring.jdbc.mapper.BaseRowMapper;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.ResultSetExtractor;

public class SiteAssessmentComparisonRowMapper implements ResultSetExtractor<AssessmentSummaryComparison>
{
  @Override
  public AssessmentSummaryComparison extractData(ResultSet rs)
      throws SQLException, DataAccessException
  {
    // Maps one row into a snapshot dated by the row's day, holding a SiteAssessment with the
    // counts, risk score and average risk score.
    BaseRowMapper<AssessmentSnapshot> rowMapper = new BaseRowMapper<AssessmentSnapshot>()
    {
      @Override
      protected AssessmentSnapshot processRow(ResultSet resultSet)
          throws SQLException
      {
        SiteAssessment assessment = new SiteAssessment(
            new SiteID(resultSet.getInt("site_id")),
            getString(resultSet, "name"));
        assessment.setVulnerabilities(getLong(resultSet, "vulnerabilities"));
        assessment.setCriticalVulnerabilities(getLong(resultSet, "critical_vulnerabilities"));
        assessment.setSevereVulnerabilities(getLong(resultSet, "severe_vulnerabilities"));
        assessment.setModerateVulnerabilities(getLong(resultSet, "moderate_vulnerabilities"));
        assessment.setAssets(getLong(resultSet, "assets"));
        assessment.setRiskScore(getDouble(resultSet, "risk_score"));
        assessment.setAverageRiskScore(getDouble(resultSet, "average_risk_score"));
        return new AssessmentSnapshot(resultSet.getDate("day"), assessment);
      }
    };
    AssessmentSnapshot current = null;
    AssessmentSnapshot previous = null;
    
    // With an empty result both snapshots stay null; with a single row only previous stays null.
    if (rs.next())
    {
      current = rowMapper.mapRow(rs, 0);
    }
    
    if (rs.next())
    {
      previous = rowMapper.mapRow(rs, 1);
    }
    // The constructor takes previous first, the reverse of the reading order above.
    return new AssessmentSummaryComparison(previous, current);
  }
}
