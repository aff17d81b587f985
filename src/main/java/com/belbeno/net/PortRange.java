package com.belbeno.net;

import java.io.Serializable;

/**
 * An inclusive range of ports.
 */
public class PortRange implements Serializable {

    private static final long serialVersionUID = 1L;

    private final int m_from;
    private final int m_to;

    public PortRange(int from, int to) {
        if (from > to) {
            throw new IllegalArgumentException("Invalid port range: " + from + "-" + to);
        }
        m_from = from;
        m_to = to;
    }

    public int from() {
        return m_from;
    }

    public int to() {
        return m_to;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof PortRange && m_from == ((PortRange) other).m_from && m_to == ((PortRange) other).m_to;
    }

    @Override
    public int hashCode() {
        return 31 * m_from + m_to;
    }

    @Override
    public String toString() {
        return m_from == m_to ? Integer.toString(m_from) : m_from + "-" + m_to;
    }
}
