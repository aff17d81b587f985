package com.belbeno.winreg;

/**
 * A value of the registry: its type (1 REG_SZ, 2 REG_EXPAND_SZ, 4 REG_DWORD, 7 REG_MULTI_SZ) and
 * its strings (one, except for REG_MULTI_SZ).
 */
public class RegistryValue
{
    private static final String[] TYPE_NAMES = {"REG_NONE", "REG_SZ", "REG_EXPAND_SZ", "REG_BINARY", "REG_DWORD",
        "REG_DWORD_BIG_ENDIAN", "REG_LINK", "REG_MULTI_SZ"};

    private final int m_type;
    private final String[] m_data;

    public RegistryValue(int type, String[] data)
    {
        m_type = type;
        m_data = data.clone();
    }

    public int getType()
    {
        return m_type;
    }

    /**
     * Returns the name of the type as the registry tools write it, such as "REG_MULTI_SZ".
     */
    public String getTypeName()
    {
        return m_type >= 0 && m_type < TYPE_NAMES.length ? TYPE_NAMES[m_type] : "REG_NONE";
    }

    public String[] getData()
    {
        return m_data.clone();
    }
}
