package com.belbeno.document.user;

import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;
import com.belbeno.document.common.BaseDocument;

/**
 * The document of a user.
 */
public class UserDocument extends BaseDocument
{
    private String m_userName;
    private String m_fullName;
    private String m_email;
    private Boolean m_active;
    private String m_ssoId;
    private Boolean m_allSites;
    private Set<String> m_sites = new LinkedHashSet<>();
    private Boolean m_allGroups;
    private Set<String> m_assetGroups = new LinkedHashSet<>();
    private Set<Role> m_roles = new LinkedHashSet<>();

    public String getUserName()
    {
        return m_userName;
    }

    public void setUserName(String userName)
    {
        m_userName = userName;
    }

    public UserDocument withUserName(String userName)
    {
        m_userName = userName;
        return this;
    }

    public String getFullName()
    {
        return m_fullName;
    }

    public void setFullName(String fullName)
    {
        m_fullName = fullName;
    }

    public UserDocument withFullName(String fullName)
    {
        m_fullName = fullName;
        return this;
    }

    public String getEmail()
    {
        return m_email;
    }

    public void setEmail(String email)
    {
        m_email = email;
    }

    public UserDocument withEmail(String email)
    {
        m_email = email;
        return this;
    }

    public Boolean getActive()
    {
        return m_active;
    }

    public void setActive(Boolean active)
    {
        m_active = active;
    }

    public UserDocument withActive(Boolean active)
    {
        m_active = active;
        return this;
    }

    public String getSsoId()
    {
        return m_ssoId;
    }

    public void setSsoId(String ssoId)
    {
        m_ssoId = ssoId;
    }

    public UserDocument withSsoId(String ssoId)
    {
        m_ssoId = ssoId;
        return this;
    }

    public Boolean getAllSites()
    {
        return m_allSites;
    }

    public void setAllSites(Boolean allSites)
    {
        m_allSites = allSites;
    }

    public UserDocument withAllSites(Boolean allSites)
    {
        m_allSites = allSites;
        return this;
    }

    public Set<String> getSites()
    {
        return m_sites;
    }

    public void setSites(Set<String> sites)
    {
        m_sites = sites;
    }

    public UserDocument withSites(Set<String> sites)
    {
        m_sites = sites;
        return this;
    }

    public Boolean getAllGroups()
    {
        return m_allGroups;
    }

    public void setAllGroups(Boolean allGroups)
    {
        m_allGroups = allGroups;
    }

    public UserDocument withAllGroups(Boolean allGroups)
    {
        m_allGroups = allGroups;
        return this;
    }

    public Set<String> getAssetGroups()
    {
        return m_assetGroups;
    }

    public void setAssetGroups(Set<String> assetGroups)
    {
        m_assetGroups = assetGroups;
    }

    public UserDocument withAssetGroups(Set<String> assetGroups)
    {
        m_assetGroups = assetGroups;
        return this;
    }

    public Set<Role> getRoles()
    {
        return m_roles;
    }

    public void setRoles(Set<Role> roles)
    {
        m_roles = roles;
    }

    public UserDocument withRoles(Set<Role> roles)
    {
        m_roles = roles;
        return this;
    }

    public UserDocument withId(Long id)
    {
        setId(id);
        return this;
    }

    public UserDocument withUuid(String uuid)
    {
        setUuid(uuid);
        return this;
    }

    public UserDocument withSiloId(String siloId)
    {
        setSiloId(siloId);
        return this;
    }

    public UserDocument withStatus(Status status)
    {
        setStatus(status);
        return this;
    }

    public UserDocument withTimestamp(Long timestamp)
    {
        setTimestamp(timestamp);
        return this;
    }

    @Override
    public boolean equals(Object object)
    {
        if (this == object)
            return true;
        if (object == null || object.getClass() != getClass())
            return false;

        if (!super.equals(object))
            return false;
        UserDocument other = (UserDocument)object;
        return Objects.equals(m_userName, other.m_userName) && Objects.equals(m_fullName, other.m_fullName) && Objects.equals(m_email, other.m_email) && Objects.equals(m_active, other.m_active) && Objects.equals(m_ssoId, other.m_ssoId) && Objects.equals(m_allSites, other.m_allSites) && Objects.equals(m_sites, other.m_sites) && Objects.equals(m_allGroups, other.m_allGroups) && Objects.equals(m_assetGroups, other.m_assetGroups) && Objects.equals(m_roles, other.m_roles);
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(super.hashCode(), m_userName, m_fullName, m_email, m_active, m_ssoId, m_allSites, m_sites, m_allGroups, m_assetGroups, m_roles);
    }

    @Override
    public String toString()
    {
        return getClass().getSimpleName() + "[" + "userName=" + m_userName + ", " + "fullName=" + m_fullName + ", " + "email=" + m_email + ", " + "active=" + m_active + ", " + "ssoId=" + m_ssoId + ", " + "allSites=" + m_allSites + ", " + "sites=" + m_sites + ", " + "allGroups=" + m_allGroups + ", " + "assetGroups=" + m_assetGroups + ", " + "roles=" + m_roles + "]";
    }
}
