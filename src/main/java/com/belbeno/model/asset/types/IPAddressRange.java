package com.belbeno.model.asset.types;

import java.io.Serializable;

/**
 * An inclusive range of asset IP addresses.
 */
public class IPAddressRange implements Serializable {

    private static final long serialVersionUID = 1L;

    private final IPAddress m_from;
    private final IPAddress m_to;

    public IPAddressRange(IPAddress from, IPAddress to) {
        if (from == null || to == null || from.compareTo(to) > 0) {
            throw new IllegalArgumentException("Invalid address range: " + from + " - " + to);
        }
        m_from = from;
        m_to = to;
    }

    public IPAddress getFrom() {
        return m_from;
    }

    public IPAddress getTo() {
        return m_to;
    }

    public boolean contains(IPAddress address) {
        return address != null && m_from.compareTo(address) <= 0 && m_to.compareTo(address) >= 0;
    }

    @Override
    public String toString() {
        return m_from + " - " + m_to;
    }
}
