package com.belbeno.net;

import java.io.Serializable;

/**
 * A session endpoint: a node, a port and an IP protocol, TCP unless one is given.
 */
public class SessionEndpoint implements ISessionEndpoint, Serializable {

    private static final long serialVersionUID = 1L;

    private final INetworkNode m_node;
    private final int m_port;
    private final int m_protocol;

    public SessionEndpoint(INetworkNode node, int port) {
        this(node, port, IPPacket.IPPROTO_TCP);
    }

    public SessionEndpoint(INetworkNode node, int port, int protocol) {
        if (node == null) {
            throw new IllegalArgumentException("An endpoint needs a network node");
        }
        m_node = node;
        m_port = port;
        m_protocol = protocol;
    }

    @Override
    public INetworkNode getNetworkNode() {
        return m_node;
    }

    @Override
    public int getPort() {
        return m_port;
    }

    @Override
    public int getProtocol() {
        return m_protocol;
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof SessionEndpoint)) {
            return false;
        }
        SessionEndpoint endpoint = (SessionEndpoint) other;
        return m_node.equals(endpoint.m_node) && m_port == endpoint.m_port && m_protocol == endpoint.m_protocol;
    }

    @Override
    public int hashCode() {
        return (m_node.hashCode() * 31 + m_port) * 31 + m_protocol;
    }

    /**
     * @return "address:port"
     */
    @Override
    public String toString() {
        IAddress<?> address = m_node.getAddress();
        String host = address instanceof IPAddress && !((IPAddress) address).isIPv4() ? "[" + address + "]" : address.toString();
        return host + ":" + m_port;
    }
}
