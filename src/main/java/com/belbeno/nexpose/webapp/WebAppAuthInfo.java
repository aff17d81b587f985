package com.belbeno.nexpose.webapp;

import com.belbeno.auth.EncryptedCredentials;
import com.belbeno.net.http.WebApplicationCredentials;

import java.util.Objects;

/**
 * An object that encapsulates the information about a web application authentication configuration: its name, its type
 * {@link WebAppAuthType}, its URLs and its web credentials, which are kept encrypted.
 */
public class WebAppAuthInfo
{
    /**
     * Only the logon URL and the soft 403 string may be null; the constructor rejects null for
     * every other reference field.
     */
    private WebAppAuthInfoID                                m_webConfigID;
    private String                                          m_name;
    private boolean                                         m_enabled;
    private WebAppAuthType                                  m_type;
    private String                                          m_logonURL;
    private String                                          m_baseURL;
    private String                                          m_soft403;
    /**
     * The repository decrypts these when writing a row and re-encrypts them after reading one.
     */
    private EncryptedCredentials<WebApplicationCredentials> m_webCreds;

    /**
     * Constructor for WebAppAuthInfo.
     *
     * @param id          the ID of the web configuration.
     * @param name        the name of the configuration.
     * @param logonURL    the HTML form logon URL.
     * @param baseURL     the base URL.
     * @param soft403     the soft 403 string.
     * @param enabled     true if the configuration is enabled.
     * @param type        the configuration type.
     * @param credentials the encrypted web credentials.
     */
    public WebAppAuthInfo(WebAppAuthInfoID id, String name, String logonURL, String baseURL, String soft403, boolean enabled, WebAppAuthType type,
                          EncryptedCredentials<WebApplicationCredentials> credentials)
    {
        // Each requireNonNull throws NullPointerException with its message, so the object is never
        // returned half-built.
        m_webConfigID = Objects.requireNonNull(id, "The web config ID must not be null");
        m_name = Objects.requireNonNull(name, "The web config name cannot be null.");
        m_type = Objects.requireNonNull(type, "The web config type cannot be null.");
        m_logonURL = logonURL;
        m_baseURL = Objects.requireNonNull(baseURL, "The base URL cannot be null.");
        m_webCreds = Objects.requireNonNull(credentials, "The web credentials cannot be null.");
        m_soft403 = soft403;
        m_enabled = enabled;
    }

    /**
     * Method getWebConfigID returns the web config ID obtained from the database
     *
     * @return the web config ID
     */
    public WebAppAuthInfoID getWebConfigID()
    {
        return m_webConfigID;
    }

    /**
     * Method getName returns the name of the web config.
     *
     * @return String - the name of the web config
     */
    public String getName()
    {
        return m_name;
    }

    /**
     * Method isEnabled returns the enabled of this WebAppAuthInfo
     *
     * @return the enabled (type boolean) of this WebAppAuthInfo
     */
    public boolean isEnabled()
    {
        return m_enabled;
    }

    /**
     * Method getType returns the type of the web config.
     *
     * @return WebAppAuthType - the type of the web config
     */
    public WebAppAuthType getType()
    {
        return m_type;
    }

    /**
     * Retrieves the web credentials of this web config.
     *
     * @return an encrypted set of web app credentials.
     */
    public EncryptedCredentials<WebApplicationCredentials> getWebCredentials()
    {
        return m_webCreds;
    }

    /**
     * Method getBaseURL returns the baseURL of this WebAppAuthInfo
     *
     * @return the baseURL (type String) of this WebAppAuthInfo
     */
    public String getBaseURL()
    {
        return m_baseURL;
    }

    /**
     * Method getLogonURL returns the logonURL of this WebAppAuthInfo
     *
     * @return the logonURL (type String) of this WebAppAuthInfo
     */
    public String getLogonURL()
    {
        return m_logonURL;
    }

    /**
     * Method getSoft403 returns the soft403 of this WebAppAuthInfo
     *
     * @return the soft403 (type String) of this WebAppAuthInfo
     */
    public String getSoft403()
    {
        return m_soft403;
    }

    /**
     * Hashes exactly the fields that equals compares; keep the two lists in step when adding a
     * field.
     */
    @Override
    public int hashCode()
    {
        return Objects.hash(m_baseURL, m_enabled, m_logonURL, m_name, m_soft403, m_type, m_webConfigID, m_webCreds);
    }

    /**
     * Equal only when every field matches, including the ID and the encrypted credentials, so the
     * same settings under different IDs differ.
     */
    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
        {
            return true;
        }
        // getClass, not instanceof, so an instance never equals one of a subclass, which keeps
        // equals symmetric.
        if (obj == null || getClass() != obj.getClass())
        {
            return false;
        }
        WebAppAuthInfo other = (WebAppAuthInfo) obj;
        // Objects.equals lets the nullable logon URL and soft 403 compare equal when both are
        // null.
        return Objects.equals(m_baseURL, other.m_baseURL)
                && m_enabled == other.m_enabled
                && Objects.equals(m_logonURL, other.m_logonURL)
                && Objects.equals(m_name, other.m_name)
                && Objects.equals(m_soft403, other.m_soft403)
                && Objects.equals(m_type, other.m_type)
                && Objects.equals(m_webConfigID, other.m_webConfigID)
                && Objects.equals(m_webCreds, other.m_webCreds);
    }

}
