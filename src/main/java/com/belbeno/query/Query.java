package com.belbeno.query;

/**
 * A named query.
 */
public class Query
{
    private final String m_name;
    private final String m_query;

    public Query(String name, String query)
    {
        m_name = name;
        m_query = query;
    }

    public String getName()
    {
        return m_name;
    }

    /**
     * Returns the text of the query.
     */
    public String getQuery()
    {
        return m_query;
    }

    @Override
    public String toString()
    {
        return m_name;
    }
}
