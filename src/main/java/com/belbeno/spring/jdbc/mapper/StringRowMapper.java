package com.belbeno.spring.jdbc.mapper;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Maps a row to the String value of one column, null for SQL NULL.
 */
public class StringRowMapper extends BaseRowMapper<String> {

    private final String m_column;

    public StringRowMapper(String column) {
        m_column = column;
    }

    @Override
    protected String processRow(ResultSet rs) throws SQLException {
        return getString(rs, m_column);
    }
}
