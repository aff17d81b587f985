package com.belbeno.net;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Locale;

/**
 * A DNS host name. Names compare without regard to case or a trailing dot.
 */
public class DNSName implements IAddress<DNSName> {

    private static final long serialVersionUID = 1L;

    private final String m_name;

    /**
     * @throws InvalidAddressException if the name is empty or not a valid host name
     */
    public DNSName(String name) throws InvalidAddressException {
        if (name == null || !NetUtils.isValidHostName(name.trim())) {
            throw new InvalidAddressException("Invalid host name: " + name);
        }
        m_name = name.trim();
    }

    /**
     * @return the name as it was given
     */
    public String getName() {
        return m_name;
    }

    /**
     * @return the name in lower case, without a trailing dot
     */
    public String getCanonicalName() {
        String name = m_name.toLowerCase(Locale.ROOT);
        return name.endsWith(".") ? name.substring(0, name.length() - 1) : name;
    }

    /**
     * @return whether the other name is this name or a name within its domain
     */
    public boolean contains(DNSName other) {
        String name = getCanonicalName();
        String otherName = other.getCanonicalName();
        return otherName.equals(name) || otherName.endsWith("." + name);
    }

    @Override
    public InetAddress inetAddress() {
        try {
            return InetAddress.getByName(m_name);
        } catch (UnknownHostException e) {
            return null;
        }
    }

    @Override
    public int compareTo(DNSName other) {
        return getCanonicalName().compareTo(other.getCanonicalName());
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof DNSName && getCanonicalName().equals(((DNSName) other).getCanonicalName());
    }

    @Override
    public int hashCode() {
        return getCanonicalName().hashCode();
    }

    @Override
    public String toString() {
        return m_name;
    }
}
