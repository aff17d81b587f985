package com.belbeno.model.asset.types;

/**
 * The kinds of host that an asset can be, with their stored identifiers.
 */
public enum HostType {
    UNKNOWN(0, "Unknown"),
    GUEST(1, "Virtual Machine"),
    HYPERVISOR(2, "Hypervisor"),
    PHYSICAL(3, "Bare Metal"),
    MOBILE(4, "Mobile");

    private final int m_id;
    private final String m_name;

    HostType(int id, String name) {
        m_id = id;
        m_name = name;
    }

    public int getId() {
        return m_id;
    }

    public String getName() {
        return m_name;
    }

    /**
     * @return the key of the host type's localized name
     */
    public String getResourceKey() {
        return "hosttype." + name().toLowerCase();
    }

    /**
     * @throws IllegalArgumentException if no host type has the identifier
     */
    public static HostType fromId(int id) {
        for (HostType type : values()) {
            if (type.m_id == id) {
                return type;
            }
        }
        throw new IllegalArgumentException("Unknown host type: " + id);
    }
}
