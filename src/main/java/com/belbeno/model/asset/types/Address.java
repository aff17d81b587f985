package com.belbeno.model.asset.types;

import java.io.Serializable;
import java.util.Objects;

/**
 * An address of an asset: its IP address and the MAC address that goes with it, if known.
 */
public class Address implements Serializable {

    private static final long serialVersionUID = 1L;

    private final IPAddress m_ip;
    private final MACAddress m_mac;

    public Address(IPAddress ip, MACAddress mac) {
        m_ip = ip;
        m_mac = mac;
    }

    public IPAddress getIP() {
        return m_ip;
    }

    public MACAddress getMAC() {
        return m_mac;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Address && Objects.equals(m_ip, ((Address) other).m_ip) && Objects.equals(m_mac, ((Address) other).m_mac);
    }

    @Override
    public int hashCode() {
        return Objects.hash(m_ip, m_mac);
    }

    @Override
    public String toString() {
        return m_mac == null ? String.valueOf(m_ip) : m_ip + " (" + m_mac + ")";
    }
}
