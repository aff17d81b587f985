package com.belbeno.db.postgres;

/**
 * Comparison operators of SQL conditions.
 */
public enum SqlOperator
{
    EQUALS("="),
    NOT_EQUALS("<>"),
    IS("IS NOT DISTINCT FROM"),
    IS_NOT("IS NOT");

    private final String m_sql;

    SqlOperator(String sql)
    {
        m_sql = sql;
    }

    /**
     * Returns the operator as SQL writes it.
     */
    public String toSQL()
    {
        return m_sql;
    }
}
