package com.belbeno.document.asset;

import java.util.Objects;

/**
 * A port and its protocol.
 */
public class Endpoint
{
    public enum Protocol
    {
        IP,
        ICMP,
        IGMP,
        GGP,
        TCP,
        PUP,
        UDP,
        IDP,
        ESP,
        ND,
        RAW;

        /**
         * Returns the constant of the name.
         *
         * @throws IllegalArgumentException When there is none.
         */
        public static Protocol fromValue(String value)
        {
            return valueOf(value);
        }

        public String value()
        {
            return name();
        }
    }

    private Long m_port;
    private Protocol m_protocol;

    public Long getPort()
    {
        return m_port;
    }

    public void setPort(Long port)
    {
        m_port = port;
    }

    public Endpoint withPort(Long port)
    {
        m_port = port;
        return this;
    }

    public Protocol getProtocol()
    {
        return m_protocol;
    }

    public void setProtocol(Protocol protocol)
    {
        m_protocol = protocol;
    }

    public Endpoint withProtocol(Protocol protocol)
    {
        m_protocol = protocol;
        return this;
    }

    @Override
    public boolean equals(Object object)
    {
        if (this == object)
            return true;
        if (object == null || object.getClass() != getClass())
            return false;

        Endpoint other = (Endpoint)object;
        return Objects.equals(m_port, other.m_port) && Objects.equals(m_protocol, other.m_protocol);
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(m_port, m_protocol);
    }

    @Override
    public String toString()
    {
        return getClass().getSimpleName() + "[" + "port=" + m_port + ", " + "protocol=" + m_protocol + "]";
    }
}
