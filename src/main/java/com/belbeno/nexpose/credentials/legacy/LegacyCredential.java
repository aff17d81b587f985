/*
 * Wraps an ICredentials together with an Integer ID; the constructor requires both to be non-null
 * and the getters return the stored references.
 */
package com.belbeno.nexpose.credentials.legacy;

import com.belbeno.auth.CredentialsTypeEnum;
import com.belbeno.auth.ICredentials;

public class LegacyCredential
    implements ICredentials
{
    private static final long serialVersionUID = 8875578579400084090L;

    private final Integer m_id;
    private final ICredentials m_credentials;

    public LegacyCredential(Integer id, ICredentials credentials)
    {
        if (id == null)
            throw new IllegalArgumentException("The ID must not be null");

        if (credentials == null)
            throw new IllegalArgumentException("The credentials must not be null");

        m_id = id;
        m_credentials = credentials;
    }

    public Integer getID()
    {
        return m_id;
    }

    public ICredentials getCredentials()
    {
        return m_credentials;
    }

    /**
     * Reports no credentials type of its own rather than the wrapped credentials' type.
     */
    @Override
    public CredentialsTypeEnum getCredentialsType()
    {
        return null;
    }
}
