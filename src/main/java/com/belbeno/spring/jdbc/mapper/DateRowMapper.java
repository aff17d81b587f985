package com.belbeno.spring.jdbc.mapper;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;

/**
 * Maps a row to the date and time of one column, null for SQL NULL.
 */
public class DateRowMapper extends BaseRowMapper<Date> {

    private final String m_column;

    public DateRowMapper(String column) {
        m_column = column;
    }

    @Override
    protected Date processRow(ResultSet rs) throws SQLException {
        return getDate(rs, m_column);
    }
}
