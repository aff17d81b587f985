package com.belbeno.nexpose.webapp;

/**
 * Enum for the types of web application authentication.
 */
public enum WebAppAuthType
{
    /**
     * These names are stored in the type column and read back by getWebCredentialType; renaming
     * one breaks lookup of existing rows.
     */
    HTML_FORM("htmlform"), HTTP_HEADER("httpheaders");

    private String m_name;

    /**
     * Method getWebCredentialType returns the web type whose name matches the given name, ignoring case.
     *
     * @param name web type name
     * @return the matching web type, or null if there is none
     */
    public static WebAppAuthType getWebCredentialType(String name)
    {
        for (WebAppAuthType credType : values())
        {
            // equalsIgnoreCase(null) is false, so a null name yields null.
            if (credType.getName().equalsIgnoreCase(name))
            {
                return credType;
            }
        }
        return null;
    }

    /**
     * Method getName returns the name of the web type.
     *
     * @return web type name
     */
    public String getName()
    {
        return m_name;
    }

    /**
     * Constructor for WebAppAuthType.
     *
     * @param name web type name
     */
    private WebAppAuthType(String name)
    {
        m_name = name;
    }

}
