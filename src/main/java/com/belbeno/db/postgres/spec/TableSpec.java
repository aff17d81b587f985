package com.belbeno.db.postgres.spec;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * A table to create.
 */
public class TableSpec
{
    private final String m_name;
    private final boolean m_temporary;
    private final List<ColSpec> m_columns;

    public TableSpec(String name, boolean temporary, ColSpec... columns)
    {
        m_name = name;
        m_temporary = temporary;
        m_columns = Collections.unmodifiableList(Arrays.asList(columns));
    }

    public String getName()
    {
        return m_name;
    }

    public boolean isTemporary()
    {
        return m_temporary;
    }

    public List<ColSpec> getColumns()
    {
        return m_columns;
    }
}
