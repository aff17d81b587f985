package com.belbeno.spring.jdbc.mapper.identity;

import com.belbeno.spring.jdbc.mapper.BaseRowMapper;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Maps a row to the type-safe identifier made from the Long of one column; SQL NULL maps to
 * null.
 *
 * @param <T> the identifier type
 */
public abstract class TypeSafeLongIDRowMapper<T> extends BaseRowMapper<T> {

    private final String m_column;

    protected TypeSafeLongIDRowMapper(String column) {
        m_column = column;
    }

    /**
     * @return the identifier of the value
     */
    protected abstract T newInstance(Long value);

    @Override
    protected T processRow(ResultSet rs) throws SQLException {
        Long value = getLong(rs, m_column);
        return value == null ? null : newInstance(value);
    }
}
