package com.belbeno.nexpose.assets;

import com.belbeno.contracts.Contracts;
import com.belbeno.nexpose.assessments.AssessmentSummary;
import com.belbeno.nexpose.assessments.AssetCollectionAssessmentTrend;
import com.belbeno.spring.jdbc.mapper.BaseRowMapper;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * {@link BaseRowMapper} used to map the results of a database
 * operation that quaries for an assessment trend for an asset
 * collection. This implementation should be constructed and
 * subsequently invoked once for the entire result set. The
 * "rs.next()" call should be performed outside this class.
 */
public class AssetCollectionAssessmentTrendRowMapper extends BaseRowMapper<Void> {

    /**
     * Non-null from construction on; every row's summary is added to it.
     */
    private AssetCollectionAssessmentTrend<?> m_assetCollectionAssessmentTrend;

    /**
     * Constructor.
     *
     * @param trend
     *            the trend to add the assessment summaries to.
     */
    public AssetCollectionAssessmentTrendRowMapper(AssetCollectionAssessmentTrend<?> trend) {
        super();
        this.m_assetCollectionAssessmentTrend = Contracts.nonNullValue(trend, "trend");
    }

    @Override
    protected Void processRow(ResultSet rs) throws SQLException {
        final AssessmentSummary newSummary = new AssessmentSummary();
        newSummary.setVulnerabilities(getLong(rs, "vulnerabilities"));
        newSummary.setCriticalVulnerabilities(getLong(rs, "critical_vulnerabilities"));
        newSummary.setSevereVulnerabilities(getLong(rs, "severe_vulnerabilities"));
        newSummary.setModerateVulnerabilities(getLong(rs, "moderate_vulnerabilities"));
        newSummary.setAssets(getLong(rs, "assets"));
        newSummary.setRiskScore(getDouble(rs, "risk_score"));

        this.m_assetCollectionAssessmentTrend.addAssessment(rs.getDate("day"), newSummary);

        return null;
    }

}
