package com.belbeno.spring.jdbc.mapper;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Maps a row to the Integer value of one column, null for SQL NULL.
 */
public class IntegerRowMapper extends BaseRowMapper<Integer> {

    private final String m_column;

    public IntegerRowMapper(String column) {
        m_column = column;
    }

    @Override
    protected Integer processRow(ResultSet rs) throws SQLException {
        return getInt(rs, m_column);
    }
}
