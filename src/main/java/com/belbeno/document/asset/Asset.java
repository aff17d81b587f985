package com.belbeno.document.asset;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * An asset: its addresses, names, fingerprints and what was found on it.
 */
public class Asset
{
    private Set<Address> m_alternateAddresses = new LinkedHashSet<>();
    private Set<Hostname> m_hostnames = new LinkedHashSet<>();
    private Host m_host;
    private OsFingerprints m_osFingerprints;
    private Set<UniqueId> m_uniqueIds = new LinkedHashSet<>();
    private Set<Attribute> m_attributes = new LinkedHashSet<>();
    private Set<User> m_users = new LinkedHashSet<>();
    private Set<Group> m_groups = new LinkedHashSet<>();
    private Set<Database> m_databases = new LinkedHashSet<>();
    private Set<File> m_files = new LinkedHashSet<>();
    private Set<Software> m_software = new LinkedHashSet<>();
    private Map<Endpoint, EndpointDetails> m_endpoints = new LinkedHashMap<>();
    private Long m_creationTime;

    public Set<Address> getAlternateAddresses()
    {
        return m_alternateAddresses;
    }

    public void setAlternateAddresses(Set<Address> alternateAddresses)
    {
        m_alternateAddresses = alternateAddresses;
    }

    public Asset withAlternateAddresses(Set<Address> alternateAddresses)
    {
        m_alternateAddresses = alternateAddresses;
        return this;
    }

    public Set<Hostname> getHostnames()
    {
        return m_hostnames;
    }

    public void setHostnames(Set<Hostname> hostnames)
    {
        m_hostnames = hostnames;
    }

    public Asset withHostnames(Set<Hostname> hostnames)
    {
        m_hostnames = hostnames;
        return this;
    }

    public Host getHost()
    {
        return m_host;
    }

    public void setHost(Host host)
    {
        m_host = host;
    }

    public Asset withHost(Host host)
    {
        m_host = host;
        return this;
    }

    public OsFingerprints getOsFingerprints()
    {
        return m_osFingerprints;
    }

    public void setOsFingerprints(OsFingerprints osFingerprints)
    {
        m_osFingerprints = osFingerprints;
    }

    public Asset withOsFingerprints(OsFingerprints osFingerprints)
    {
        m_osFingerprints = osFingerprints;
        return this;
    }

    public Set<UniqueId> getUniqueIds()
    {
        return m_uniqueIds;
    }

    public void setUniqueIds(Set<UniqueId> uniqueIds)
    {
        m_uniqueIds = uniqueIds;
    }

    public Asset withUniqueIds(Set<UniqueId> uniqueIds)
    {
        m_uniqueIds = uniqueIds;
        return this;
    }

    public Set<Attribute> getAttributes()
    {
        return m_attributes;
    }

    public void setAttributes(Set<Attribute> attributes)
    {
        m_attributes = attributes;
    }

    public Asset withAttributes(Set<Attribute> attributes)
    {
        m_attributes = attributes;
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

    public Asset withUsers(Set<User> users)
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

    public Asset withGroups(Set<Group> groups)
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

    public Asset withDatabases(Set<Database> databases)
    {
        m_databases = databases;
        return this;
    }

    public Set<File> getFiles()
    {
        return m_files;
    }

    public void setFiles(Set<File> files)
    {
        m_files = files;
    }

    public Asset withFiles(Set<File> files)
    {
        m_files = files;
        return this;
    }

    public Set<Software> getSoftware()
    {
        return m_software;
    }

    public void setSoftware(Set<Software> software)
    {
        m_software = software;
    }

    public Asset withSoftware(Set<Software> software)
    {
        m_software = software;
        return this;
    }

    public Map<Endpoint, EndpointDetails> getEndpoints()
    {
        return m_endpoints;
    }

    public void setEndpoints(Map<Endpoint, EndpointDetails> endpoints)
    {
        m_endpoints = endpoints;
    }

    public Asset withEndpoints(Map<Endpoint, EndpointDetails> endpoints)
    {
        m_endpoints = endpoints;
        return this;
    }

    public Long getCreationTime()
    {
        return m_creationTime;
    }

    public void setCreationTime(Long creationTime)
    {
        m_creationTime = creationTime;
    }

    public Asset withCreationTime(Long creationTime)
    {
        m_creationTime = creationTime;
        return this;
    }

    @Override
    public boolean equals(Object object)
    {
        if (this == object)
            return true;
        if (object == null || object.getClass() != getClass())
            return false;

        Asset other = (Asset)object;
        return Objects.equals(m_alternateAddresses, other.m_alternateAddresses) && Objects.equals(m_hostnames, other.m_hostnames) && Objects.equals(m_host, other.m_host) && Objects.equals(m_osFingerprints, other.m_osFingerprints) && Objects.equals(m_uniqueIds, other.m_uniqueIds) && Objects.equals(m_attributes, other.m_attributes) && Objects.equals(m_users, other.m_users) && Objects.equals(m_groups, other.m_groups) && Objects.equals(m_databases, other.m_databases) && Objects.equals(m_files, other.m_files) && Objects.equals(m_software, other.m_software) && Objects.equals(m_endpoints, other.m_endpoints) && Objects.equals(m_creationTime, other.m_creationTime);
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(m_alternateAddresses, m_hostnames, m_host, m_osFingerprints, m_uniqueIds, m_attributes, m_users, m_groups, m_databases, m_files, m_software, m_endpoints, m_creationTime);
    }

    @Override
    public String toString()
    {
        return getClass().getSimpleName() + "[" + "alternateAddresses=" + m_alternateAddresses + ", " + "hostnames=" + m_hostnames + ", " + "host=" + m_host + ", " + "osFingerprints=" + m_osFingerprints + ", " + "uniqueIds=" + m_uniqueIds + ", " + "attributes=" + m_attributes + ", " + "users=" + m_users + ", " + "groups=" + m_groups + ", " + "databases=" + m_databases + ", " + "files=" + m_files + ", " + "software=" + m_software + ", " + "endpoints=" + m_endpoints + ", " + "creationTime=" + m_creationTime + "]";
    }
}
