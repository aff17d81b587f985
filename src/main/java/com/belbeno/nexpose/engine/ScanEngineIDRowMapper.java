package com.belbeno.nexpose.engine;

import com.belbeno.spring.jdbc.mapper.BaseRowMapper;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Maps a result set row to a scan engine ID read from the history_engine_id column.
 */
public class ScanEngineIDRowMapper extends BaseRowMapper<Long> {

    @Override
    protected Long processRow(ResultSet rs) throws SQLException {
        // getLong returns 0 for SQL NULL, so a missing engine ID maps to 0L rather than null.
        return rs.getLong("history_engine_id");
    }

}
