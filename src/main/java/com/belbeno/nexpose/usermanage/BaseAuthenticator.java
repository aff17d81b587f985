package com.belbeno.nexpose.usermanage;

/**
 * <p>
 * Base class for authentication sources and other authentication providers at Nexpose such as user registration
 * providers.
 *
 */
public abstract class BaseAuthenticator {
    /**
     * The ID for this kind of user.
     */
    protected int m_authSourceID;
    /**
     * The type of this kind of user.
     */
    protected String m_authType;
    /**
     * The name of this kind of user.
     */
    protected String m_authName;

    /**
     * Default constructor.
     */
    public BaseAuthenticator() {
    }

    /**
     * Returns the user source ID.
     *
     * @return the integer value.
     */
    public int getAuthenticatorID() {
        return m_authSourceID;
    }

    /**
     * Returns the user source type.
     *
     * @return the string value.
     */
    public String getAuthenticatorType() {
        return m_authType;
    }

    /**
     * Returns the user source name.
     *
     * @return the source name.
     */
    public String getAuthenticatorName() {
        return m_authName;
    }

    /**
     * Is this user authenticated against an external provider?
     *
     * @return true if so, false otherwise.
     */
    public boolean isExternalAuthenticator() {
        // Only the XML and DataStore types count as internal; any other type, including null, is
        // external.
        return ((!"XML".equals(m_authType)) && (!"DataStore".equals(m_authType)));
    }

    /**
     * Constructor.
     * @param authSourceID the source identifier
     * @param authType the source type.
     * @param authName the source name.
     */
    protected BaseAuthenticator(final int authSourceID, final String authType, final String authName) {
        m_authSourceID = authSourceID;
        m_authType = authType;
        m_authName = authName;
    }
}
