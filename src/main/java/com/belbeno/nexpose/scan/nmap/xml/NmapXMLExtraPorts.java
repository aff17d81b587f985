/*
 * Builds a value from an extraports element: its state and count attributes as raw strings, then
 * every extrareasons child parsed into a set. Children with other names are passed over during the
 * sibling walk. Equality and hashing include the reason set, so two elements with the same reasons
 * in a different order compare equal.
 */
package com.belbeno.nexpose.scan.nmap.xml;

import com.belbeno.xml.stax.Converters;
import com.belbeno.xml.stax.IXMLStreamReaderHelper;

import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

import javax.xml.stream.XMLStreamException;

import org.apache.commons.lang.builder.HashCodeBuilder;

public class NmapXMLExtraPorts
{
    private static final String ELEMENT_ATTRIBUTE_STATE = "state";
    private static final String ELEMENT_ATTRIBUTE_COUNT = "count";
    private static final String ELEMENT_NAME = "extraports";
    private final String m_state;
    /**
     * Kept as the attribute text rather than a number, so "10" and "010" count as different
     * values.
     */
    private final String m_count;
    private final Set<NmapXMLExtraReasons> m_extraReasons;

    public NmapXMLExtraPorts(IXMLStreamReaderHelper helper)
        throws XMLStreamException
    {
        Objects.requireNonNull(helper);

        // Both attributes use null as the fallback, so either getter can return null.
        m_state = helper.getElementAttribute(ELEMENT_ATTRIBUTE_STATE, null, Converters.TO_STRING);
        m_count = helper.getElementAttribute(ELEMENT_ATTRIBUTE_COUNT, null, Converters.TO_STRING);

        m_extraReasons = new HashSet<>();

        // With no child elements the set stays empty; otherwise each pass handles the current
        // child and the loop goes on while getNextSiblingElement returns true.
        if (helper.getNextChildElement())
        {
            do
            {
                if (NmapXMLExtraReasons.isExtraReasonsElement(helper))
                {
                    NmapXMLExtraReasons reasons = new NmapXMLExtraReasons(helper);
                    // Reasons with equal reason and count collapse in the set, so two identical
                    // extrareasons children leave a single entry.
                    m_extraReasons.add(reasons);
                }
            }
            while (helper.getNextSiblingElement());
        }
    }

    public static boolean isExtraPortsElement(IXMLStreamReaderHelper helper)
        throws XMLStreamException
    {
        Objects.requireNonNull(helper);

        return ELEMENT_NAME.equals(helper.getLocalName());
    }

    public String getState()
    {
        return m_state;
    }

    public String getCount()
    {
        return m_count;
    }

    public Set<NmapXMLExtraReasons> getExtraReasons()
    {
        // Returns the set this object holds, so adding to it changes the results of equals and
        // hashCode.
        return m_extraReasons;
    }

    @Override
    public int hashCode()
    {
        HashCodeBuilder builder = new HashCodeBuilder();

        builder.append(m_state);
        builder.append(m_count);
        builder.append(m_extraReasons);

        return builder.toHashCode();
    }

    @Override
    public boolean equals(Object o)
    {
        if (o == null || !(o instanceof NmapXMLExtraPorts))
        {
            return false;
        }

        if (o == this)
        {
            return true;
        }

        NmapXMLExtraPorts ports = (NmapXMLExtraPorts) o;

        return Objects.equals(m_state, ports.m_state) &&
               Objects.equals(m_count, ports.m_count) &&
               Objects.equals(m_extraReasons, ports.m_extraReasons);
    }
}
