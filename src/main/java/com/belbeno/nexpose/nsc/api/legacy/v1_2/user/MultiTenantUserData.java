/*
 * Carries a user's name, full name, optional email and superuser and enabled flags as XML
 * attributes. With XmlAccessType.NONE only the annotated getters are bound, so these five are the
 * only attributes. The user-name and full-name setters reject null or empty input, so the
 * four-argument constructor fails fast on bad names, while the no-argument constructor leaves
 * every field null or false.
 */
package com.belbeno.nexpose.nsc.api.legacy.v1_2.user;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * A multi-tenant user instance.
 */
@XmlType
@XmlAccessorType(XmlAccessType.NONE)
public class MultiTenantUserData
{
    private String m_userName;
    private String m_fullName;
    private String m_email;
    private boolean m_superuser;
    private boolean m_enabled;

    /**
     * Leaves both names null because it skips the setter checks.
     */
    public MultiTenantUserData()
    {
    }

    /**
     * Email is not taken here and stays null until setEmail is called.
     */
    public MultiTenantUserData(String userName, String fullName, boolean superuser, boolean enabled)
    {
        setUserName(userName);
        setFullName(fullName);
        setSuperuser(superuser);
        setEnabled(enabled);
    }

    @XmlAttribute(name = "user-name", required = true)
    public String getUserName()
    {
        return m_userName;
    }
    public void setUserName(String userName)
    {
        // isEmpty checks length only, so a name made of spaces passes.
        if(userName == null || userName.isEmpty()) throw new IllegalArgumentException("The userName cannot be null or empty.");
        m_userName = userName;
    }

    @XmlAttribute(name = "full-name", required = true)
    public String getFullName()
    {
        return m_fullName;
    }
    public void setFullName(String fullName)
    {
        if(fullName == null || fullName.isEmpty()) throw new IllegalArgumentException("The fullName cannot be null or empty.");
        m_fullName = fullName;
    }

    @XmlAttribute(name = "email")
    public String getEmail()
    {
        return m_email;
    }
    public void setEmail(String email)
    {
        m_email = email;
    }

    @XmlAttribute(name = "superuser", required = true)
    public boolean isSuperuser()
    {
        return m_superuser;
    }
    public void setSuperuser(boolean superuser)
    {
        m_superuser = superuser;
    }

    @XmlAttribute(name = "enabled", required = true)
    public boolean isEnabled()
    {
        return m_enabled;
    }
    public void setEnabled(boolean enabled)
    {
        m_enabled = enabled;
    }
}
