package com.belbeno.spring.jdbc.mapper;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * A row mapper for a page of rows: it also reads the total number of rows that the query found
 * over all pages from the {@link #TOTAL_COUNT_COLUMN} column, when the result set has one.
 *
 * @param <T> the type that a row maps to
 */
public abstract class PaginatedRowMapper<T> extends BaseRowMapper<T> {

    /** The column that holds the number of rows over all pages. */
    public static final String TOTAL_COUNT_COLUMN = "total_count";

    private int m_totalPaginationCount;

    @Override
    public T mapRow(ResultSet rs, int rowNum) throws SQLException {
        T value = super.mapRow(rs, rowNum);
        m_totalPaginationCount = m_resultSetColumns.contains(TOTAL_COUNT_COLUMN) ? rs.getInt(TOTAL_COUNT_COLUMN) : Math.max(m_totalPaginationCount, rowNum + 1);
        return value;
    }

    /**
     * @return the number of rows over all pages, as read with the last row mapped
     */
    public int getTotalPaginationCount() {
        return m_totalPaginationCount;
    }
}
