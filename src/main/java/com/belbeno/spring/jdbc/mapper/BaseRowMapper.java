package com.belbeno.spring.jdbc.mapper;

import java.sql.Blob;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;

import org.springframework.jdbc.core.ResultSetExtractor;
import org.springframework.jdbc.core.RowMapper;

import com.google.common.collect.LinkedHashMultimap;
import com.google.common.collect.Multimap;

/**
 * Base of the row mappers: maps each row through {@link #processRow(ResultSet)}, and offers
 * readers of nullable (or absent) columns and extractors built on the mapping.
 *
 * @param <T> the type that a row maps to
 */
public abstract class BaseRowMapper<T> implements RowMapper<T> {

    /** The lower-case names of the columns of the result set that is being mapped. */
    protected Set<String> m_resultSetColumns = new HashSet<>();

    private ResultSetMetaData m_metaData;

    /**
     * Maps the current row.
     */
    protected abstract T processRow(ResultSet rs) throws SQLException;

    @Override
    public T mapRow(ResultSet rs, int rowNum) throws SQLException {
        ResultSetMetaData metaData = rs.getMetaData();
        if (metaData != m_metaData) {
            m_metaData = metaData;
            m_resultSetColumns = new HashSet<>();
            for (int i = 1; i <= metaData.getColumnCount(); i++) {
                m_resultSetColumns.add(metaData.getColumnLabel(i).toLowerCase());
            }
        }
        return processRow(rs);
    }

    /**
     * @return an extractor that maps the first row, or gives null when there is none
     */
    public ResultSetExtractor<T> nullableObject() {
        return rs -> rs.next() ? mapRow(rs, 0) : null;
    }

    /**
     * @return an extractor that maps every row into a set, in row order
     */
    public ResultSetExtractor<Set<T>> extractSet() {
        return rs -> {
            Set<T> values = new LinkedHashSet<>();
            int row = 0;
            while (rs.next()) {
                values.add(mapRow(rs, row++));
            }
            return values;
        };
    }

    /**
     * @return an extractor that maps every row, keyed by what the key mapper reads from the row
     */
    public <K> ResultSetExtractor<Multimap<K, T>> extractMultimapBy(RowMapper<K> keyMapper) {
        return rs -> {
            Multimap<K, T> values = LinkedHashMultimap.create();
            int row = 0;
            while (rs.next()) {
                values.put(keyMapper.mapRow(rs, row), mapRow(rs, row));
                row++;
            }
            return values;
        };
    }

    protected String getString(ResultSet rs, String column) throws SQLException {
        return absent(column) ? null : rs.getString(column);
    }

    protected Long getLong(ResultSet rs, String column) throws SQLException {
        if (absent(column)) {
            return null;
        }
        long value = rs.getLong(column);
        return rs.wasNull() ? null : value;
    }

    protected Integer getInt(ResultSet rs, String column) throws SQLException {
        if (absent(column)) {
            return null;
        }
        int value = rs.getInt(column);
        return rs.wasNull() ? null : value;
    }

    protected Double getDouble(ResultSet rs, String column) throws SQLException {
        if (absent(column)) {
            return null;
        }
        double value = rs.getDouble(column);
        return rs.wasNull() ? null : value;
    }

    protected Float getFloat(ResultSet rs, String column) throws SQLException {
        if (absent(column)) {
            return null;
        }
        float value = rs.getFloat(column);
        return rs.wasNull() ? null : value;
    }

    protected Boolean getBoolean(ResultSet rs, String column) throws SQLException {
        if (absent(column)) {
            return null;
        }
        boolean value = rs.getBoolean(column);
        return rs.wasNull() ? null : value;
    }

    protected Date getDate(ResultSet rs, String column) throws SQLException {
        Timestamp value = absent(column) ? null : rs.getTimestamp(column);
        return value == null ? null : new Date(value.getTime());
    }

    /**
     * @return the time of the column in milliseconds since the epoch, -1 for NULL
     */
    protected long getTimeStamp(ResultSet rs, String column) throws SQLException {
        Timestamp value = absent(column) ? null : rs.getTimestamp(column);
        return value == null ? -1 : value.getTime();
    }

    /**
     * @return whether the result set being mapped has no such column: the nullable readers give null
     *         for it, as for a NULL value (mappers such as AssetRowMapper read columns that only some
     *         of their queries select)
     */
    private boolean absent(String column) {
        return !m_resultSetColumns.isEmpty() && !m_resultSetColumns.contains(column.toLowerCase());
    }

    protected Blob getBlob(ResultSet rs, String column) throws SQLException {
        return rs.getBlob(column);
    }
}
