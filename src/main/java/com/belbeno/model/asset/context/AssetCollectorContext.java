package com.belbeno.model.asset.context;

import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * What a collector gathers of an asset: which properties, the unique IDs of which sources, and
 * which UDP and TCP ports. Only what a collector gathers can be compared between two assessments
 * of an asset. The setters chain.
 */
public class AssetCollectorContext {

    /**
     * The properties of an asset that a collector may gather.
     */
    public enum Property {
        PRIMARY_ADDRESS,
        ALTERNATE_ADDRESSES,
        HOST_NAME,
        OPERATING_SYSTEM,
        USERS,
        USER_GROUPS,
        FILES,
        SOFTWARE
    }

    private final Set<Property> m_properties = EnumSet.noneOf(Property.class);
    private final Set<String> m_uniqueIDSources = new LinkedHashSet<>();
    private boolean m_allUDPPorts;
    private boolean m_allTCPPorts;
    private final Set<Integer> m_udpPorts = new LinkedHashSet<>();
    private final Set<Integer> m_tcpPorts = new LinkedHashSet<>();

    public AssetCollectorContext primaryAddress() {
        m_properties.add(Property.PRIMARY_ADDRESS);
        return this;
    }

    public AssetCollectorContext alternateAddresses() {
        m_properties.add(Property.ALTERNATE_ADDRESSES);
        return this;
    }

    public AssetCollectorContext hostName() {
        m_properties.add(Property.HOST_NAME);
        return this;
    }

    public AssetCollectorContext operatingSystem() {
        m_properties.add(Property.OPERATING_SYSTEM);
        return this;
    }

    public AssetCollectorContext users() {
        m_properties.add(Property.USERS);
        return this;
    }

    public AssetCollectorContext userGroups() {
        m_properties.add(Property.USER_GROUPS);
        return this;
    }

    public AssetCollectorContext files() {
        m_properties.add(Property.FILES);
        return this;
    }

    public AssetCollectorContext software() {
        m_properties.add(Property.SOFTWARE);
        return this;
    }

    /**
     * Gathers every property.
     */
    public AssetCollectorContext allProperties() {
        m_properties.addAll(EnumSet.allOf(Property.class));
        return this;
    }

    /**
     * Gathers the unique IDs of the sources.
     */
    public AssetCollectorContext uniqueID(String... sources) {
        m_uniqueIDSources.addAll(Arrays.asList(sources));
        return this;
    }

    public AssetCollectorContext allUDPPorts() {
        m_allUDPPorts = true;
        return this;
    }

    public AssetCollectorContext udpPorts(Set<Integer> ports) {
        m_udpPorts.addAll(ports);
        return this;
    }

    public AssetCollectorContext allTCPPorts() {
        m_allTCPPorts = true;
        return this;
    }

    public AssetCollectorContext tcpPorts(Set<Integer> ports) {
        m_tcpPorts.addAll(ports);
        return this;
    }

    /**
     * Gathers everything: every property and port, and the unique IDs of the sources.
     */
    public AssetCollectorContext all(String... uniqueIDSources) {
        return allProperties().uniqueID(uniqueIDSources).allUDPPorts().allTCPPorts();
    }

    public boolean collects(Property property) {
        return m_properties.contains(property);
    }

    public Set<String> getUniqueIDSources() {
        return Collections.unmodifiableSet(m_uniqueIDSources);
    }

    public boolean collectsUDPPort(int port) {
        return m_allUDPPorts || m_udpPorts.contains(port);
    }

    public boolean collectsTCPPort(int port) {
        return m_allTCPPorts || m_tcpPorts.contains(port);
    }
}
