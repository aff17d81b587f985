package com.belbeno.document.asset;

import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;

/**
 * What was found on an endpoint.
 */
public class EndpointDetails
{
    private String m_serviceName;
    private Set<Attribute> m_configurations = new LinkedHashSet<>();
    private Set<User> m_users = new LinkedHashSet<>();
    private Set<Group> m_groups = new LinkedHashSet<>();
    private Set<Database> m_databases = new LinkedHashSet<>();
    private Set<Service> m_services = new LinkedHashSet<>();
    private Set<WebApp> m_webApps = new LinkedHashSet<>();

    public String getServiceName()
    {
        return m_serviceName;
    }

    public void setServiceName(String serviceName)
    {
        m_serviceName = serviceName;
    }

    public EndpointDetails withServiceName(String serviceName)
    {
        m_serviceName = serviceName;
        return this;
    }

    public Set<Attribute> getConfigurations()
    {
        return m_configurations;
    }

    public void setConfigurations(Set<Attribute> configurations)
    {
        m_configurations = configurations;
    }

    public EndpointDetails withConfigurations(Set<Attribute> configurations)
    {
        m_configurations = configurations;
        return this;
    }

    public Set<User> getUsers()
    {
        return m_users;
    }

    public void setUsers(Set<User> users)
    {
        m_users = users;
    }

    public EndpointDetails withUsers(Set<User> users)
    {
        m_users = users;
        return this;
    }

    public Set<Group> getGroups()
    {
        return m_groups;
    }

    public void setGroups(Set<Group> groups)
    {
        m_groups = groups;
    }

    public EndpointDetails withGroups(Set<Group> groups)
    {
        m_groups = groups;
        return this;
    }

    public Set<Database> getDatabases()
    {
        return m_databases;
    }

    public void setDatabases(Set<Database> databases)
    {
        m_databases = databases;
    }

    public EndpointDetails withDatabases(Set<Database> databases)
    {
        m_databases = databases;
        return this;
    }

    public Set<Service> getServices()
    {
        return m_services;
    }

    public void setServices(Set<Service> services)
    {
        m_services = services;
    }

    public EndpointDetails withServices(Set<Service> services)
    {
        m_services = services;
        return this;
    }

    public Set<WebApp> getWebApps()
    {
        return m_webApps;
    }

    public void setWebApps(Set<WebApp> webApps)
    {
        m_webApps = webApps;
    }

    public EndpointDetails withWebApps(Set<WebApp> webApps)
    {
        m_webApps = webApps;
        return this;
    }

    @Override
    public boolean equals(Object object)
    {
        if (this == object)
            return true;
        if (object == null || object.getClass() != getClass())
            return false;

        EndpointDetails other = (EndpointDetails)object;
        return Objects.equals(m_serviceName, other.m_serviceName) && Objects.equals(m_configurations, other.m_configurations) && Objects.equals(m_users, other.m_users) && Objects.equals(m_groups, other.m_groups) && Objects.equals(m_databases, other.m_databases) && Objects.equals(m_services, other.m_services) && Objects.equals(m_webApps, other.m_webApps);
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(m_serviceName, m_configurations, m_users, m_groups, m_databases, m_services, m_webApps);
    }

    @Override
    public String toString()
    {
        return getClass().getSimpleName() + "[" + "serviceName=" + m_serviceName + ", " + "configurations=" + m_configurations + ", " + "users=" + m_users + ", " + "groups=" + m_groups + ", " + "databases=" + m_databases + ", " + "services=" + m_services + ", " + "webApps=" + m_webApps + "]";
    }
}
