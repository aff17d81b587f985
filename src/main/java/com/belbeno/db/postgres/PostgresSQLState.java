package com.belbeno.db.postgres;

/**
 * The SQL states (error codes) of PostgreSQL that the console tells apart, with their categories.
 */
public enum PostgresSQLState
{
    INVALID_AUTHORIZATION_SPECIFICATION("28000"),
    INVALID_PASSWORD("28P01"),
    INVALID_CATALOG_NAME("3D000"),
    CONNECTION_EXCEPTION("08000"),
    SYNTAX_ERROR_OR_ACCESS_RULE_VIOLATION("42000"),
    SYNTAX_ERROR("42601"),
    UNDEFINED_TABLE("42P01"),
    UNDEFINED_COLUMN("42703"),
    INSUFFICIENT_PRIVILEGE("42501"),
    DATA_EXCEPTION("22000"),
    /** A query that the console refuses itself, with no state from the database. */
    INVALID_QUERY(null),
    /** Any other state. */
    UNKNOWN(null);

    /**
     * The classes of SQL states, by their first two characters.
     */
    public enum PostgresSQLStateCategory
    {
        /** Class 42: syntax error or access rule violation. */
        SYNTAX,
        /** Class 22: data exception. */
        DATA,
        /** Class 08: connection exception. */
        CONNECTION,
        /** Class 28: invalid authorization. */
        AUTHORIZATION,
        /** Anything else. */
        OTHER
    }

    private final String m_code;

    PostgresSQLState(String code)
    {
        m_code = code;
    }

    public String getCode()
    {
        return m_code;
    }

    public PostgresSQLStateCategory getCategory()
    {
        return categoryOf(m_code);
    }

    /**
     * Returns the state of the code; a code that has no state of its own gives the state of its
     * class (such as "42000" for "42883"), or {@link #UNKNOWN}.
     */
    public static PostgresSQLState fromCode(String code)
    {
        if (code == null)
            return UNKNOWN;

        PostgresSQLState ofClass = UNKNOWN;
        for (PostgresSQLState state : values())
        {
            if (code.equals(state.m_code))
                return state;
            if (code.length() >= 2 && (code.substring(0, 2) + "000").equals(state.m_code))
                ofClass = state;
        }
        return ofClass;
    }

    /**
     * Returns the category of a state code by its class.
     */
    static PostgresSQLStateCategory categoryOf(String code)
    {
        if (code == null || code.length() < 2)
            return PostgresSQLStateCategory.OTHER;

        switch (code.substring(0, 2))
        {
            case "42": return PostgresSQLStateCategory.SYNTAX;
            case "22": return PostgresSQLStateCategory.DATA;
            case "08": return PostgresSQLStateCategory.CONNECTION;
            case "28": return PostgresSQLStateCategory.AUTHORIZATION;
            default: return PostgresSQLStateCategory.OTHER;
        }
    }
}
