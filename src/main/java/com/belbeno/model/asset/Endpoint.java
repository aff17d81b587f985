package com.belbeno.model.asset;

import com.belbeno.model.asset.types.Attribute;
import com.belbeno.model.asset.types.EndpointNaturalID;
import com.belbeno.model.asset.types.ProtocolType;
import com.belbeno.model.asset.types.WebApplicationNaturalID;
import com.belbeno.model.identity.IIdentifiable;

import java.io.Serializable;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * An endpoint (port and protocol) of an asset, with the services, accounts, databases,
 * configuration and web applications found on it.
 */
public class Endpoint implements IIdentifiable<EndpointNaturalID>, Serializable {

    private static final long serialVersionUID = 1L;

    private final EndpointNaturalID m_id;
    private String m_serviceName;
    private final Set<Attribute> m_configurations = new LinkedHashSet<>();
    private final Set<User> m_users = new LinkedHashSet<>();
    private final Set<UserGroup> m_userGroups = new LinkedHashSet<>();
    private final Set<Database> m_databases = new LinkedHashSet<>();
    private final SortedSet<Fingerprint<Service>> m_services = new TreeSet<>();
    private final Map<WebApplicationNaturalID, WebApplication> m_webApplications = new LinkedHashMap<>();

    public Endpoint(EndpointNaturalID id) {
        if (id == null) {
            throw new IllegalArgumentException("The endpoint ID cannot be null.");
        }
        m_id = id;
    }

    public Endpoint(int port, ProtocolType protocol) {
        this(new EndpointNaturalID(port, protocol));
    }

    public Endpoint(int port, ProtocolType protocol, String serviceName) {
        this(new EndpointNaturalID(port, protocol));
        m_serviceName = serviceName;
    }

    @Override
    public EndpointNaturalID getID() {
        return m_id;
    }

    public Integer getPort() {
        return m_id.getPort();
    }

    public ProtocolType getProtocol() {
        return m_id.getProtocol();
    }

    public String getServiceName() {
        return m_serviceName;
    }

    public void setServiceName(String serviceName) {
        m_serviceName = serviceName;
    }

    public Set<Attribute> getConfigurations() {
        return m_configurations;
    }

    public void addConfigurations(Collection<Attribute> configurations) {
        m_configurations.addAll(configurations);
    }

    public Set<User> getUsers() {
        return m_users;
    }

    public void addUsers(Collection<User> users) {
        m_users.addAll(users);
    }

    public Set<UserGroup> getUserGroups() {
        return m_userGroups;
    }

    public void addUserGroups(Collection<UserGroup> userGroups) {
        m_userGroups.addAll(userGroups);
    }

    public Set<Database> getDatabases() {
        return m_databases;
    }

    public void addDatabases(Collection<Database> databases) {
        m_databases.addAll(databases);
    }

    /**
     * @return the service fingerprints, the most certain first
     */
    public SortedSet<Fingerprint<Service>> getServices() {
        return m_services;
    }

    public void addService(Fingerprint<Service> service) {
        m_services.add(service);
    }

    public void addServices(Collection<Fingerprint<Service>> services) {
        m_services.addAll(services);
    }

    /**
     * @return the most certain service fingerprint, or null if there is none
     */
    public Fingerprint<Service> getPrimaryService() {
        return m_services.isEmpty() ? null : m_services.first();
    }

    public Set<WebApplication> getWebApplications() {
        return new LinkedHashSet<>(m_webApplications.values());
    }

    public WebApplication getWebApplication(WebApplicationNaturalID id) {
        return m_webApplications.get(id);
    }

    public void addWebApplication(WebApplication webApplication) {
        m_webApplications.put(webApplication.getID(), webApplication);
    }

    public void addWebApplications(Collection<WebApplication> webApplications) {
        for (WebApplication webApplication : webApplications) {
            addWebApplication(webApplication);
        }
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Endpoint && m_id.equals(((Endpoint) other).m_id);
    }

    @Override
    public int hashCode() {
        return m_id.hashCode();
    }

    @Override
    public String toString() {
        return m_id.toString();
    }
}
