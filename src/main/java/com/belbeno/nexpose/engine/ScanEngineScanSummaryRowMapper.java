package com.belbeno.nexpose.engine;

import com.belbeno.spring.jdbc.mapper.SortablePaginatedRowMapper;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

/**
 * Maps a row of the scan engine summary of a scan; the properties sort on the columns mapped here.
 */
public class ScanEngineScanSummaryRowMapper extends SortablePaginatedRowMapper<ScanEngineScanSummary>
{
    public ScanEngineScanSummaryRowMapper()
    {
        super(
            map("engineName").to("engine_name"),
            map("address").to("address"),
            map("scanStatus").to("scan_status"),
            map("assetCount").to("asset_count"),
            map("startTime").to("start_time"),
            map("endTime").to("end_time")
        );
    }

    @Override
    protected ScanEngineScanSummary processRow(ResultSet rs) throws SQLException
    {
        return new ScanEngineScanSummary(
            rs.getInt("engine_id"),
            rs.getString("engine_name"),
            rs.getString("address"),
            rs.getString("scan_status"),
            rs.getInt("asset_count"),
            millis(rs.getTimestamp("start_time")),
            millis(rs.getTimestamp("end_time")));
    }

    private static long millis(Timestamp timestamp)
    {
        return (timestamp == null) ? 0 : timestamp.getTime();
    }
}
