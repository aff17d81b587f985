package com.belbeno.mail;

import java.util.regex.Pattern;

/**
 * An e-mail address in the simple "local-part@domain" form of RFC 822.
 */
public class RFC822Recipient
{
    /** A local part of atoms joined by dots, then a domain of labels joined by dots. */
    private static final Pattern ADDRESS = Pattern.compile(
        "[A-Za-z0-9!#$%&'*+/=?^_`{|}~-]+(\\.[A-Za-z0-9!#$%&'*+/=?^_`{|}~-]+)*@[A-Za-z0-9]([A-Za-z0-9-]*[A-Za-z0-9])?(\\.[A-Za-z0-9]([A-Za-z0-9-]*[A-Za-z0-9])?)*");

    private final String m_address;

    /**
     * @throws IllegalArgumentException When the address is not valid.
     */
    public RFC822Recipient(String address)
    {
        IllegalArgumentException problem = validateAddress(address);
        if (problem != null)
            throw problem;

        m_address = address.trim();
    }

    /**
     * Returns the problem of the address, or null when it is valid.
     */
    public static IllegalArgumentException validateAddress(String address)
    {
        if (address == null || address.trim().isEmpty())
            return new IllegalArgumentException("The e-mail address is empty.");
        if (!ADDRESS.matcher(address.trim()).matches())
            return new IllegalArgumentException("The e-mail address " + address + " is not of the form name@domain.");
        return null;
    }

    public String getAddress()
    {
        return m_address;
    }

    /**
     * Returns the part after the "@".
     */
    public String getDomain()
    {
        return m_address.substring(m_address.lastIndexOf('@') + 1);
    }

    @Override
    public boolean equals(Object object)
    {
        return object instanceof RFC822Recipient && m_address.equalsIgnoreCase(((RFC822Recipient)object).m_address);
    }

    @Override
    public int hashCode()
    {
        return m_address.toLowerCase().hashCode();
    }

    @Override
    public String toString()
    {
        return m_address;
    }
}
