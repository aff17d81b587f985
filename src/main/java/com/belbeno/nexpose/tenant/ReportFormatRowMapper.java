/*
 * Maps each result row to a ReportFormat by resolving the rexp_name column through
 * ReportFormat.fromExporterName; no other column is read.
 */
package com.belbeno.nexpose.tenant;

import com.belbeno.nexpose.report.ReportFormat;
import com.belbeno.spring.jdbc.mapper.BaseRowMapper;

import java.sql.ResultSet;
import java.sql.SQLException;

public class ReportFormatRowMapper extends BaseRowMapper<ReportFormat>
{
    public ReportFormatRowMapper()
    {
    }

    /*
     * (non-Javadoc)
     * @see com.belbeno.spring.jdbc.mapper.BaseRowMapper#processRow(java.sql.ResultSet)
     */
    @Override
    protected ReportFormat processRow( ResultSet rs ) throws SQLException
    {
        // The query must select a column labelled rexp_name, or getString throws SQLException.
        ReportFormat format = ReportFormat.fromExporterName( rs.getString( "rexp_name" ) );
        return format;
    }
}
