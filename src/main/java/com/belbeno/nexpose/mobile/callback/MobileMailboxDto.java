/*
 * Holds a mailbox's alias, email address and identity as plain strings, is serializable, and is
 * mapped by Jackson to JSON keys Alias, Email and Identity.
 */
package com.belbeno.nexpose.mobile.callback;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

public class  MobileMailboxDto implements Serializable
{
    private String m_alias;
    private String m_email;
    private String m_identity;

    /**
     * Jackson applies a getter's name to the whole property, so setAlias also reads the
     * capitalized "Alias" key.
     */
    @JsonProperty("Alias")
    public String getAlias()
    {
        return m_alias;
    }

    public void setAlias(String alias)
    {
        m_alias = alias;
    }

    @JsonProperty("Email")
    public String getEmail()
    {
        return m_email;
    }

    public void setEmail(String email)
    {
        m_email = email;
    }

    @JsonProperty(value = "Identity")
    public String getIdentity() {
        return m_identity;
    }

    public void setIdentity(String identity) {
        m_identity = identity;
    }
}
