package com.belbeno.spring.jdbc.mapper.column;

/**
 * Maps the property names that a client sorts by to the columns of a query.
 */
public interface IColumnMapper {

    /**
     * @return the column of the property, or null if the property cannot be sorted by
     */
    String getColumnMapping(String property);
}
