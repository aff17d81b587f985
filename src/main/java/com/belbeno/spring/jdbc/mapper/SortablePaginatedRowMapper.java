package com.belbeno.spring.jdbc.mapper;

import com.belbeno.spring.jdbc.mapper.column.ColumnMapping;
import com.belbeno.spring.jdbc.mapper.column.IColumnMapper;

import java.util.HashMap;
import java.util.Map;

/**
 * A paginated row mapper that also maps the properties that a page can be sorted by to their
 * columns.
 *
 * @param <T> the type that a row maps to
 */
public abstract class SortablePaginatedRowMapper<T> extends PaginatedRowMapper<T> implements IColumnMapper {

    private final Map<String, String> m_columnMappings = new HashMap<>();

    protected SortablePaginatedRowMapper(ColumnMapping... mappings) {
        for (ColumnMapping mapping : mappings) {
            m_columnMappings.put(mapping.getProperty(), mapping.getColumn());
        }
    }

    /**
     * @see ColumnMapping#map(String)
     */
    protected static ColumnMapping map(String property) {
        return ColumnMapping.map(property);
    }

    @Override
    public String getColumnMapping(String property) {
        return m_columnMappings.get(property);
    }
}
