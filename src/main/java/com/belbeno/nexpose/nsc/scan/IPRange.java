package com.belbeno.nexpose.nsc.scan;

import java.util.Objects;

/**
 * POJO that defines a from and to range of IP addresses.
 */
public class IPRange
{
    private String m_from;
    private String m_to;

    /**
     * Only the two-argument constructor rejects null; this one leaves both ends null, and the
     * setters accept null too.
     */
    public IPRange()
    {
    }

    /**
     * Pass in a from address, then a to address for this range.
     */
    public IPRange(String from, String to)
    {
        Objects.requireNonNull(from, "the from parameter cannot be null.");
        Objects.requireNonNull(to, "the to parameter cannot be null.");

        m_from = from;
        m_to = to;
    }

    public String getTo()
    {
        return m_to;
    }

    public void setTo(String to)
    {
        m_to = to;
    }

    public String getFrom()
    {
        return m_from;
    }

    public void setFrom(String from)
    {
        m_from = from;
    }
}
