package com.belbeno.model.asset.types;

import com.belbeno.model.identity.IIdentifier;

import java.util.Objects;

/**
 * Identifies an endpoint of an asset by its port and protocol.
 */
public class EndpointNaturalID implements IIdentifier, Comparable<EndpointNaturalID> {

    private static final long serialVersionUID = 1L;

    /** Stands for the asset itself, where a result belongs to no endpoint. */
    public static final EndpointNaturalID NO_ENDPOINT = new EndpointNaturalID(0, ProtocolType.IP);

    private final int m_port;
    private final ProtocolType m_protocol;

    public EndpointNaturalID(int port, ProtocolType protocol) {
        if (protocol == null) {
            throw new IllegalArgumentException("The protocol cannot be null.");
        }
        m_port = port;
        m_protocol = protocol;
    }

    public Integer getPort() {
        return m_port;
    }

    public ProtocolType getProtocol() {
        return m_protocol;
    }

    @Override
    public int compareTo(EndpointNaturalID other) {
        int result = Integer.compare(m_port, other.m_port);
        return result != 0 ? result : m_protocol.compareTo(other.m_protocol);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof EndpointNaturalID && m_port == ((EndpointNaturalID) other).m_port && m_protocol == ((EndpointNaturalID) other).m_protocol;
    }

    @Override
    public int hashCode() {
        return Objects.hash(m_port, m_protocol);
    }

    @Override
    public String toString() {
        return m_port + "/" + m_protocol.name().toLowerCase();
    }
}
