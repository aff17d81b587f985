package com.belbeno.model.asset.types;

import com.belbeno.net.InvalidAddressException;

import java.io.Serializable;

/**
 * The IP address of an asset, held in the canonical text of {@link com.belbeno.net.IPAddress}.
 */
public class IPAddress implements Serializable, Comparable<IPAddress> {

    private static final long serialVersionUID = 1L;

    private final com.belbeno.net.IPAddress m_address;

    /**
     * @throws IllegalArgumentException if the text is no IP address
     */
    public IPAddress(String address) {
        try {
            m_address = new com.belbeno.net.IPAddress(address);
        } catch (InvalidAddressException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }

    public IPAddress(com.belbeno.net.IPAddress address) {
        if (address == null) {
            throw new IllegalArgumentException("The address cannot be null.");
        }
        m_address = address;
    }

    /**
     * @return the address as a network address
     */
    public com.belbeno.net.IPAddress toNetAddress() {
        return m_address;
    }

    @Override
    public int compareTo(IPAddress other) {
        return m_address.compareTo(other.m_address);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof IPAddress && m_address.equals(((IPAddress) other).m_address);
    }

    @Override
    public int hashCode() {
        return m_address.hashCode();
    }

    @Override
    public String toString() {
        return m_address.toString();
    }
}
