package com.belbeno.spring.jdbc.query;

import com.belbeno.spring.jdbc.mapper.GeneratedKeyRowMapper;
import com.belbeno.spring.jdbc.mapper.PaginatedRowMapper;
import com.belbeno.spring.jdbc.query.parameters.Parameters;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageImpl;
import org.springframework.data.domain.Pageable;
import org.springframework.jdbc.core.ResultSetExtractor;
import org.springframework.jdbc.core.RowCallbackHandler;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.core.namedparam.EmptySqlParameterSource;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.jdbc.core.namedparam.SqlParameterSource;
import org.springframework.jdbc.support.GeneratedKeyHolder;
import org.springframework.jdbc.support.KeyHolder;
import org.springframework.jdbc.support.rowset.SqlRowSet;

/**
 * Runs the queries of a repository with named parameters.
 */
public class QueryExecutor {

    private final NamedParameterJdbcTemplate m_template;

    public QueryExecutor(DataSource dataSource) {
        this(new NamedParameterJdbcTemplate(dataSource));
    }

    public QueryExecutor(NamedParameterJdbcTemplate template) {
        if (template == null) {
            throw new IllegalArgumentException("The JDBC template cannot be null.");
        }
        m_template = template;
    }

    public NamedParameterJdbcTemplate getTemplate() {
        return m_template;
    }

    public <T> List<T> query(String sql, SqlParameterSource parameters, RowMapper<T> rowMapper) {
        return m_template.query(sql, parameters, rowMapper);
    }

    public <T> List<T> query(String sql, RowMapper<T> rowMapper) {
        return query(sql, EmptySqlParameterSource.INSTANCE, rowMapper);
    }

    public <T> List<T> query(String sql, Map<String, ?> parameters, RowMapper<T> rowMapper) {
        return m_template.query(sql, parameters, rowMapper);
    }

    public <T> T query(String sql, Map<String, ?> parameters, ResultSetExtractor<T> extractor) {
        return m_template.query(sql, parameters, extractor);
    }

    public void query(String sql, Map<String, ?> parameters, RowCallbackHandler handler) {
        m_template.query(sql, parameters, handler);
    }

    public <T> T query(String sql, SqlParameterSource parameters, ResultSetExtractor<T> extractor) {
        return m_template.query(sql, parameters, extractor);
    }

    public <T> T query(String sql, ResultSetExtractor<T> extractor) {
        return query(sql, EmptySqlParameterSource.INSTANCE, extractor);
    }

    public void query(String sql, SqlParameterSource parameters, RowCallbackHandler handler) {
        m_template.query(sql, parameters, handler);
    }

    public void query(String sql, RowCallbackHandler handler) {
        query(sql, EmptySqlParameterSource.INSTANCE, handler);
    }

    /**
     * Runs a query for one page: the parameters get the page's limit and offset, and the total
     * comes from the row mapper.
     */
    public <T> Page<T> queryForPage(String sql, Parameters parameters, Pageable pageable, PaginatedRowMapper<T> rowMapper) {
        List<T> content = query(sql, parameters.set(pageable), rowMapper);
        long total = content.isEmpty() ? pageable.getOffset() : rowMapper.getTotalPaginationCount();
        return new PageImpl<>(content, pageable, total);
    }

    public <T> T queryForObject(String sql, SqlParameterSource parameters, Class<T> type) {
        return m_template.queryForObject(sql, parameters, type);
    }

    public <T> T queryForObject(String sql, SqlParameterSource parameters, RowMapper<T> rowMapper) {
        return m_template.queryForObject(sql, parameters, rowMapper);
    }

    public <T> T queryForObject(String sql, Map<String, ?> parameters, Class<T> type) {
        return m_template.queryForObject(sql, parameters, type);
    }

    public <T> List<T> queryForList(String sql, Map<String, ?> parameters, Class<T> type) {
        return m_template.queryForList(sql, parameters, type);
    }

    public <T> List<T> queryForList(String sql, SqlParameterSource parameters, Class<T> type) {
        return m_template.queryForList(sql, parameters, type);
    }

    /**
     * @return each row as a map of its columns
     */
    public List<Map<String, Object>> queryForList(String sql, SqlParameterSource parameters) {
        return m_template.queryForList(sql, parameters);
    }

    public SqlRowSet queryForRowSet(String sql, SqlParameterSource parameters) {
        return m_template.queryForRowSet(sql, parameters);
    }

    /**
     * @return the first column of the first row, or null when there is no row
     */
    public Integer getInteger(String sql, SqlParameterSource parameters) {
        return first(sql, parameters, Integer.class);
    }

    public Long getLong(String sql, SqlParameterSource parameters) {
        return first(sql, parameters, Long.class);
    }

    public String getString(String sql, SqlParameterSource parameters) {
        return first(sql, parameters, String.class);
    }

    public Boolean getBoolean(String sql, SqlParameterSource parameters) {
        return first(sql, parameters, Boolean.class);
    }

    private <T> T first(String sql, SqlParameterSource parameters, Class<T> type) {
        List<T> values = m_template.queryForList(sql, parameters, type);
        return values.isEmpty() ? null : values.get(0);
    }

    public int update(String sql, SqlParameterSource parameters) {
        return m_template.update(sql, parameters);
    }

    public int update(String sql, Map<String, ?> parameters) {
        return m_template.update(sql, parameters);
    }

    /**
     * Runs an insert or update and puts the keys that it generated into the key holder.
     */
    public int update(String sql, SqlParameterSource parameters, KeyHolder keyHolder) {
        return m_template.update(sql, parameters, keyHolder);
    }

    public int update(String sql) {
        return update(sql, EmptySqlParameterSource.INSTANCE);
    }

    public int[] batchUpdate(String sql, SqlParameterSource[] batch) {
        return m_template.batchUpdate(sql, batch);
    }

    public int[] batchUpdate(String sql, Collection<? extends SqlParameterSource> batch) {
        return batchUpdate(sql, batch.toArray(new SqlParameterSource[0]));
    }

    /**
     * Runs an insert and maps the key that it generated: through the generated keys for a
     * {@link GeneratedKeyRowMapper}, else from the first row that the statement returns.
     */
    public <T> T insert(String sql, SqlParameterSource parameters, RowMapper<T> keyMapper) {
        if (keyMapper instanceof GeneratedKeyRowMapper) {
            KeyHolder keyHolder = new GeneratedKeyHolder();
            m_template.update(sql, parameters, keyHolder);
            return ((GeneratedKeyRowMapper<T>) keyMapper).mapKey(keyHolder);
        }
        List<T> keys = m_template.query(sql, parameters, keyMapper);
        return keys.isEmpty() ? null : keys.get(0);
    }
}
