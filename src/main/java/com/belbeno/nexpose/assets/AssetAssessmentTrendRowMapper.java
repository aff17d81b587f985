/*
 * Reads the whole result set and groups the rows by asset_id into one AssetAssessmentTrend per
 * asset. Each row's counts and risk score become an AssessmentSummary added under that row's day.
 * The collection is built in a HashMap, so the trends do not come back in query order.
 */
package com.belbeno.nexpose.assets;

import com.belbeno.nex.nsc.asset.AssetID;
import com.belbeno.nexpose.assessments.AssessmentSummary;
import com.belbeno.spring.jdbc.mapper.BaseRowMapper;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.ResultSetExtractor;

public class AssetAssessmentTrendRowMapper implements ResultSetExtractor<Collection<AssetAssessmentTrend>> {

    public AssetAssessmentTrendRowMapper() {
        super();
    }

    @Override
    public Collection<AssetAssessmentTrend> extractData(ResultSet rs) throws SQLException, DataAccessException {
        final Map<AssetID, AssetAssessmentTrend> trends = new HashMap<>();

        final BaseRowMapper<Void> rowMapper = new BaseRowMapper<Void>() {
            @Override
            protected Void processRow(ResultSet rs) throws SQLException {
                AssetAssessmentTrend trend = null;

                AssetID assetID = new AssetID(rs.getLong("asset_id"));
                // Example: two rows for asset 7 and one row for asset 9 give two trends, and asset
                // 7's trend holds two dated summaries.
                if (trends.containsKey(assetID)) {
                    trend = trends.get(assetID);

                } else {
                    // The trend label is taken from the asset_name column, and only on the first row
                    // seen for the asset.
                    trend = new AssetAssessmentTrend(
                            new AssetID(rs.getLong("asset_id")),
                            getString(rs, "asset_name")
                    );

                    trends.put(assetID, trend);
                }

                final AssessmentSummary newSummary = new AssessmentSummary();
                newSummary.setVulnerabilities(getLong(rs, "vulnerabilities"));
                newSummary.setCriticalVulnerabilities(getLong(rs, "critical_vulnerabilities"));
                newSummary.setSevereVulnerabilities(getLong(rs, "severe_vulnerabilities"));
                newSummary.setModerateVulnerabilities(getLong(rs, "moderate_vulnerabilities"));
                newSummary.setRiskScore(getDouble(rs, "risk_score"));

                trend.addAssessment(rs.getDate("day"), newSummary);

                return null;
            }
        };

        // Unlike the collection mapper, this extractor advances the cursor itself. rowNum starts
        // at 0 and only numbers the calls to mapRow.
        int rowNum = 0;
        while (rs.next()) {
            rowMapper.mapRow(rs, rowNum++);
        }

        // Returns the map's values view; an empty result set gives an empty collection.
        return trends.values();
    }

}
