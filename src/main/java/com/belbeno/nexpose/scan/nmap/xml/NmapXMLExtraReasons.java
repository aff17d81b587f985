/*
 * Holds the reason and count attributes of one extrareasons element as strings, read once in the
 * constructor from the helper's current element. A parent uses the static name check to decide
 * whether to construct one. Equality and hashing use both strings, which lets a parent's hash set
 * merge duplicates.
 */
package com.belbeno.nexpose.scan.nmap.xml;

import com.belbeno.xml.stax.Converters;
import com.belbeno.xml.stax.IXMLStreamReaderHelper;

import java.util.Objects;

import javax.xml.stream.XMLStreamException;

import org.apache.commons.lang.builder.HashCodeBuilder;

public class NmapXMLExtraReasons
{
    private static final String ELEMENT_ATTRIBUTE_REASON = "reason";
    private static final String ELEMENT_ATTRIBUTE_COUNT = "count";
    private static final String ELEMENT_NAME = "extrareasons";
    private final String m_reason;
    private final String m_count;

    public NmapXMLExtraReasons(IXMLStreamReaderHelper helper)
        throws XMLStreamException
    {
        Objects.requireNonNull(helper);

        // Both reads pass null as the fallback, so either getter can return null.
        m_reason = helper.getElementAttribute(ELEMENT_ATTRIBUTE_REASON, null, Converters.TO_STRING);
        m_count = helper.getElementAttribute(ELEMENT_ATTRIBUTE_COUNT, null, Converters.TO_STRING);
    }

    public static boolean isExtraReasonsElement(IXMLStreamReaderHelper helper)
        throws XMLStreamException
    {
        Objects.requireNonNull(helper);

        // Exact, case-sensitive match on the local name only.
        return ELEMENT_NAME.equals(helper.getLocalName());
    }

    public String getReason()
    {
        return m_reason;
    }

    public String getCount()
    {
        return m_count;
    }

    @Override
    public int hashCode()
    {
        HashCodeBuilder builder = new HashCodeBuilder();

        builder.append(m_reason);
        builder.append(m_count);

        return builder.toHashCode();
    }

    @Override
    public boolean equals(Object o)
    {
        if (o == null || !(o instanceof NmapXMLExtraReasons))
        {
            return false;
        }

        if (o == this)
        {
            return true;
        }

        NmapXMLExtraReasons reasons = (NmapXMLExtraReasons) o;

        // Objects.equals treats two null values as equal, so two elements that both lack an
        // attribute still compare equal on it.
        return Objects.equals(m_reason, reasons.m_reason) &&
               Objects.equals(m_count, reasons.m_count);
    }
}
