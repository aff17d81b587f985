package com.belbeno.db.postgres.spec;

/**
 * A column of a table to create.
 */
public class ColSpec
{
    private final String m_name;
    private final int m_sqlType;
    private final int m_length;
    private final boolean m_notNull;
    private final boolean m_primaryKey;
    private final boolean m_unique;

    /**
     * @param sqlType The {@link java.sql.Types} type.
     * @param length The length of a character type (0 for none).
     */
    public ColSpec(String name, int sqlType, int length, boolean notNull, boolean primaryKey, boolean unique)
    {
        m_name = name;
        m_sqlType = sqlType;
        m_length = length;
        m_notNull = notNull;
        m_primaryKey = primaryKey;
        m_unique = unique;
    }

    public String getName()
    {
        return m_name;
    }

    public int getSqlType()
    {
        return m_sqlType;
    }

    public int getLength()
    {
        return m_length;
    }

    public boolean isNotNull()
    {
        return m_notNull;
    }

    public boolean isPrimaryKey()
    {
        return m_primaryKey;
    }

    public boolean isUnique()
    {
        return m_unique;
    }
}
