package com.belbeno.document.asset;

import java.util.Objects;

/**
 * An IP address with its MAC address.
 */
public class Address
{
    private String m_ip;
    private String m_mac;

    public String getIp()
    {
        return m_ip;
    }

    public void setIp(String ip)
    {
        m_ip = ip;
    }

    public Address withIp(String ip)
    {
        m_ip = ip;
        return this;
    }

    public String getMac()
    {
        return m_mac;
    }

    public void setMac(String mac)
    {
        m_mac = mac;
    }

    public Address withMac(String mac)
    {
        m_mac = mac;
        return this;
    }

    @Override
    public boolean equals(Object object)
    {
        if (this == object)
            return true;
        if (object == null || object.getClass() != getClass())
            return false;

        Address other = (Address)object;
        return Objects.equals(m_ip, other.m_ip) && Objects.equals(m_mac, other.m_mac);
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(m_ip, m_mac);
    }

    @Override
    public String toString()
    {
        return getClass().getSimpleName() + "[" + "ip=" + m_ip + ", " + "mac=" + m_mac + "]";
    }
}
