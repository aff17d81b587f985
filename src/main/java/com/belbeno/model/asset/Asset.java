package com.belbeno.model.asset;

import com.belbeno.model.asset.types.Address;
import com.belbeno.model.asset.types.Attribute;
import com.belbeno.model.asset.types.EndpointNaturalID;
import com.belbeno.model.asset.types.HostName;
import com.belbeno.model.asset.types.HostType;
import com.belbeno.model.asset.types.IPAddress;
import com.belbeno.model.asset.types.MACAddress;
import com.belbeno.model.asset.types.UniqueID;

import java.io.Serializable;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.stream.Collectors;

/**
 * An asset as a scan or an import found it: its addresses and names, what it runs and the
 * endpoints it offers.
 */
public class Asset implements Serializable {

    private static final long serialVersionUID = 1L;

    private IPAddress m_ip;
    private MACAddress m_mac;
    private final Set<Address> m_alternateAddresses = new LinkedHashSet<>();
    private final Set<HostName> m_hostNames = new LinkedHashSet<>();
    private Fingerprint<HostType> m_hostType;
    private final SortedSet<Fingerprint<OperatingSystem>> m_operatingSystems = new TreeSet<>();
    private OperatingSystem m_chosenOS;
    private final Set<Attribute> m_attributes = new LinkedHashSet<>();
    private final Set<UniqueID> m_uniqueIDs = new LinkedHashSet<>();
    private final Set<User> m_users = new LinkedHashSet<>();
    private final Set<UserGroup> m_userGroups = new LinkedHashSet<>();
    private final Set<Database> m_databases = new LinkedHashSet<>();
    private final Set<File> m_files = new LinkedHashSet<>();
    private final SortedSet<Fingerprint<Software>> m_software = new TreeSet<>();
    private final Map<EndpointNaturalID, Endpoint> m_endpoints = new LinkedHashMap<>();

    public Asset() {
    }

    public Asset(IPAddress ip) {
        m_ip = ip;
    }

    public IPAddress getIP() {
        return m_ip;
    }

    public void setIP(IPAddress ip) {
        m_ip = ip;
    }

    public MACAddress getMAC() {
        return m_mac;
    }

    public void setMAC(MACAddress mac) {
        m_mac = mac;
    }

    public Set<Address> getAlternateAddresses() {
        return m_alternateAddresses;
    }

    /**
     * @return the IP addresses of the alternate addresses
     */
    public Set<IPAddress> getAlternateIPs() {
        return m_alternateAddresses.stream().map(Address::getIP).filter(ip -> ip != null).collect(Collectors.toCollection(LinkedHashSet::new));
    }

    public void addAlternateAddress(IPAddress ip, MACAddress mac) {
        m_alternateAddresses.add(new Address(ip, mac));
    }

    public void addAlternateAddress(Address address) {
        m_alternateAddresses.add(address);
    }

    public void addAlternateAddresses(Collection<Address> addresses) {
        m_alternateAddresses.addAll(addresses);
    }

    public Set<HostName> getHostNames() {
        return m_hostNames;
    }

    /**
     * @return the first host name added, or null if there is none
     */
    public HostName getHostName() {
        return m_hostNames.isEmpty() ? null : m_hostNames.iterator().next();
    }

    public void addHostName(HostName hostName) {
        m_hostNames.add(hostName);
    }

    public void removeHostName(HostName hostName) {
        m_hostNames.remove(hostName);
    }

    public void addHostNames(Collection<HostName> hostNames) {
        m_hostNames.addAll(hostNames);
    }

    public Fingerprint<HostType> getHostTypeFingeprint() {
        return m_hostType;
    }

    /**
     * @return the host type, or null if none is known
     */
    public HostType getHostType() {
        return m_hostType == null ? null : m_hostType.getData();
    }

    public void setHostType(Fingerprint<HostType> hostType) {
        m_hostType = hostType;
    }

    /**
     * @return the operating system fingerprints, the most certain first
     */
    public SortedSet<Fingerprint<OperatingSystem>> getOperatingSystems() {
        return m_operatingSystems;
    }

    public void addOperatingSystems(Collection<Fingerprint<OperatingSystem>> operatingSystems) {
        m_operatingSystems.addAll(operatingSystems);
    }

    public void addOperatingSystem(Fingerprint<OperatingSystem> operatingSystem) {
        m_operatingSystems.add(operatingSystem);
    }

    /**
     * @return the chosen operating system, else that of the most certain fingerprint, or null
     */
    public OperatingSystem getOperatingSystem() {
        if (m_chosenOS != null) {
            return m_chosenOS;
        }
        return m_operatingSystems.isEmpty() ? null : m_operatingSystems.first().getData();
    }

    public void setChosenOS(OperatingSystem operatingSystem) {
        m_chosenOS = operatingSystem;
    }

    public Set<Attribute> getAttributes() {
        return m_attributes;
    }

    public void addAttribute(Attribute attribute) {
        m_attributes.add(attribute);
    }

    public void addAttributes(Collection<Attribute> attributes) {
        m_attributes.addAll(attributes);
    }

    public Set<UniqueID> getUniqueIDs() {
        return m_uniqueIDs;
    }

    public void addUniqueID(UniqueID uniqueID) {
        m_uniqueIDs.add(uniqueID);
    }

    public void addUniqueIDs(Collection<UniqueID> uniqueIDs) {
        m_uniqueIDs.addAll(uniqueIDs);
    }

    public Set<User> getUsers() {
        return m_users;
    }

    public void addUser(User user) {
        m_users.add(user);
    }

    public void addUsers(Collection<User> users) {
        m_users.addAll(users);
    }

    public Set<UserGroup> getUserGroups() {
        return m_userGroups;
    }

    public void addUserGroup(UserGroup userGroup) {
        m_userGroups.add(userGroup);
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

    public Set<File> getFiles() {
        return m_files;
    }

    public void addFile(File file) {
        m_files.add(file);
    }

    public void addFiles(Collection<File> files) {
        m_files.addAll(files);
    }

    /**
     * @return the software fingerprints, the most certain first
     */
    public SortedSet<Fingerprint<Software>> getSoftware() {
        return m_software;
    }

    public void addSoftware(Fingerprint<Software> software) {
        m_software.add(software);
    }

    public void addSoftware(Collection<Fingerprint<Software>> software) {
        m_software.addAll(software);
    }

    public Set<Endpoint> getEndpoints() {
        return new LinkedHashSet<>(m_endpoints.values());
    }

    public Endpoint getEndpoint(EndpointNaturalID id) {
        return m_endpoints.get(id);
    }

    /**
     * Adds the endpoint, in place of one with the same port and protocol.
     */
    public void addEndpoint(Endpoint endpoint) {
        m_endpoints.put(endpoint.getID(), endpoint);
    }

    public void addEndpoints(Collection<Endpoint> endpoints) {
        for (Endpoint endpoint : endpoints) {
            addEndpoint(endpoint);
        }
    }
}
