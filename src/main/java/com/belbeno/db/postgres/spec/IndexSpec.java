package com.belbeno.db.postgres.spec;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import com.belbeno.db.postgres.SqlOperator;

/**
 * An index to create, optionally partial: only over the rows whose column compares to a value.
 */
public class IndexSpec
{
    private final String m_name;
    private final String m_table;
    private final boolean m_unique;
    private final List<IndexColSpec> m_columns;
    private String m_partialCondition;

    public IndexSpec(String name, String table, boolean unique, IndexColSpec... columns)
    {
        m_name = name;
        m_table = table;
        m_unique = unique;
        m_columns = Collections.unmodifiableList(Arrays.asList(columns));
    }

    /**
     * Makes the index partial, over the rows where "column operator value" holds; the value is SQL
     * text, such as "'E'".
     */
    public void setPartialCondition(String column, SqlOperator operator, String value)
    {
        m_partialCondition = column + " " + operator.toSQL() + " " + value;
    }

    public String getName()
    {
        return m_name;
    }

    public String getTable()
    {
        return m_table;
    }

    public boolean isUnique()
    {
        return m_unique;
    }

    public List<IndexColSpec> getColumns()
    {
        return m_columns;
    }

    /**
     * Returns the condition of a partial index as SQL, or null.
     */
    public String getPartialCondition()
    {
        return m_partialCondition;
    }
}
