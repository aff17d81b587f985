package com.belbeno.db.postgres.spec;

/**
 * A column of an index, ascending or descending.
 */
public class IndexColSpec
{
    private final String m_name;
    private final boolean m_ascending;

    public IndexColSpec(String name, boolean ascending)
    {
        m_name = name;
        m_ascending = ascending;
    }

    public String getName()
    {
        return m_name;
    }

    public boolean isAscending()
    {
        return m_ascending;
    }
}
