package com.belbeno.nexpose.risk;

import com.belbeno.model.asset.assessment.vulnerability.VulnerabilityNaturalID;
import com.belbeno.nex.nsc.vulnerability.VulnerabilityID;
import com.belbeno.spring.jdbc.mapper.BaseRowMapper;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;

/**
 * Maps a row of a vulnerability risk query. The instance count and status columns are read when
 * the query returns them (the queries for assets and nodes do); otherwise they map to 0 and null.
 */
public class VulnRiskRowMapper extends BaseRowMapper<VulnRisk>
{
    /**
     * Public, because the repository also maps rows of its own row callbacks with it.
     */
    @Override
    public VulnRisk processRow(ResultSet resultSet) throws SQLException
    {
        float riskScore = resultSet.getFloat("riskscore");
        Float score = resultSet.wasNull() ? null : Float.valueOf(riskScore);
        return new VulnRisk(
                    new VulnerabilityID(resultSet.getInt("vuln_id")),
                    new VulnerabilityNaturalID(resultSet.getString("nexpose_id")),
                    score,
                    hasColumn(resultSet, "instances") ? resultSet.getInt("instances") : 0,
                    hasColumn(resultSet, "status") ? resultSet.getString("status") : null
                );
    }

    private static boolean hasColumn(ResultSet resultSet, String column) throws SQLException
    {
        ResultSetMetaData metaData = resultSet.getMetaData();
        for (int i = 1; i <= metaData.getColumnCount(); i++)
        {
            if (column.equalsIgnoreCase(metaData.getColumnLabel(i)))
                return true;
        }
        return false;
    }
}
