package com.belbeno.spring.jdbc.mapper;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Maps a row to the Long value of one column, null for SQL NULL.
 */
public class LongRowMapper extends BaseRowMapper<Long> {

    private final String m_column;

    public LongRowMapper(String column) {
        m_column = column;
    }

    @Override
    protected Long processRow(ResultSet rs) throws SQLException {
        return getLong(rs, m_column);
    }
}
