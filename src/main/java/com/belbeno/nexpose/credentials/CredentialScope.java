package com.belbeno.nexpose.credentials;

/**
 * The scope of a scan credential: one site only, or shared by all sites, each of which is enabled
 * or disabled by default. The code is the value stored in the credential's scope column.
 */
public enum CredentialScope
{
    SITE_SPECIFIC("S"),
    ALL_SITES_ENABLED_DEFAULT("E"),
    ALL_SITES_DISABLED_DEFAULT("D");

    private final String m_code;

    CredentialScope(String code)
    {
        m_code = code;
    }

    /**
     * @return the code that stands for this scope when stored or exchanged.
     */
    public String getCode()
    {
        return m_code;
    }

    /**
     * @return true for a credential shared by all sites, false for a site-specific one.
     */
    public boolean isGlobalScope()
    {
        return this != SITE_SPECIFIC;
    }

    /**
     * @param code A scope code, as returned by {@link #getCode()}.
     * @return the scope of that code.
     * @throws IllegalArgumentException if no scope has that code.
     */
    public static CredentialScope fromCode(String code)
    {
        for (CredentialScope scope : values())
        {
            if (scope.m_code.equals(code))
                return scope;
        }
        throw new IllegalArgumentException("Unknown credential scope code: " + code);
    }
}
