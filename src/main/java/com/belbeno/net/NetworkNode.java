package com.belbeno.net;

import java.io.Serializable;

/**
 * A network node reached at one IP address or DNS name.
 */
public class NetworkNode implements INetworkNode, Serializable {

    private static final long serialVersionUID = 1L;

    private final IAddress<?> m_address;

    public NetworkNode(IAddress<?> address) {
        if (address == null) {
            throw new IllegalArgumentException("A network node needs an address");
        }
        m_address = address;
    }

    @Override
    public IAddress<?> getAddress() {
        return m_address;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof NetworkNode && m_address.equals(((NetworkNode) other).m_address);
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
