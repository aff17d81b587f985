/*
 * Holds the two ends of an address range as plain strings, with no parsing or order check between
 * them.
 */
package com.belbeno.nexpose.nsc.controller.dto.scan;

import java.util.Objects;

public class IPRangeDTO
{
    private String m_from;
    private String m_to;

    public IPRangeDTO()
    {
    }

    public IPRangeDTO(String from, String to)
    {
        // Only this constructor rejects a null end, with a NullPointerException; the empty
        // constructor and the setters accept null.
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
