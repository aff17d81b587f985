package com.belbeno.spring.jdbc.mapper.identity;

import com.belbeno.spring.jdbc.mapper.BaseRowMapper;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Maps a row to the type-safe identifier made from the Integer of one column; SQL NULL maps to
 * null.
 *
 * @param <T> the identifier type
 */
public abstract class TypeSafeIntegerIDRowMapper<T> extends BaseRowMapper<T> {

    private final String m_column;

    protected TypeSafeIntegerIDRowMapper(String column) {
        m_column = column;
    }

    /**
     * @return the identifier of the value
     */
    protected abstract T newInstance(Integer value);

    @Override
    protected T processRow(ResultSet rs) throws SQLException {
        Integer value = getInt(rs, m_column);
        return value == null ? null : newInstance(value);
    }
}
