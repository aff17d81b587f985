/*
 * Parses a hosthint element by collecting its address children into a set and its single status
 * child, skipping any other child. It applies the same rules as a full host: at least one address
 * and exactly one status, with the address check done first. Equality and hashing cover both the
 * address set and the status.
 */
package com.belbeno.nexpose.scan.nmap.xml;

import com.belbeno.xml.stax.IXMLStreamReaderHelper;

import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

import javax.xml.stream.XMLStreamException;

import org.apache.commons.lang.builder.HashCodeBuilder;

class NmapXMLHostHint
{
    private static final String ELEMENT_NAME = "hosthint";
    private final Set<NmapXMLAddress> m_addresses;
    private final NmapXMLStatus m_status;

    public NmapXMLHostHint(IXMLStreamReaderHelper helper)
        throws XMLStreamException
    {
        Objects.requireNonNull(helper);

        // Held in a local so the final field is set only after the single-status rules have
        // passed.
        NmapXMLStatus status = null;

        m_addresses = new HashSet<>();

        // If the element has no children, the address set stays empty and the check below throws.
        if (helper.getNextChildElement())
        {
            do
            {
                if (NmapXMLAddress.isAddressElement(helper))
                {
                    NmapXMLAddress address = new NmapXMLAddress(helper);
                    m_addresses.add(address);
                }
                else if (NmapXMLStatus.isStatusElement(helper))
                {
                    // A second status element aborts the parse rather than replacing the first.
                    if (status != null)
                    {
                        throw new XMLStreamException("multiple status entries.");
                    }

                    status = new NmapXMLStatus(helper);
                }
            }
            while (helper.getNextSiblingElement());
        }

        // Identical address children collapse in the set, but one is enough to pass this check.
        if (m_addresses.isEmpty())
        {
            throw new XMLStreamException("address is required.");
        }

        // A missing status child makes this throw a NullPointerException rather than an
        // XMLStreamException.
        Objects.requireNonNull(status);
        m_status = status;
    }

    public static boolean isHostHintElement(IXMLStreamReaderHelper helper)
        throws XMLStreamException
    {
        Objects.requireNonNull(helper);

        return ELEMENT_NAME.equals(helper.getLocalName());
    }

    public Set<NmapXMLAddress> getAddresses()
    {
        return m_addresses;
    }

    public NmapXMLStatus getStatus()
    {
        return m_status;
    }

    @Override
    public int hashCode()
    {
        HashCodeBuilder builder = new HashCodeBuilder();

        builder.append(m_addresses);
        builder.append(m_status);

        return builder.toHashCode();
    }

    @Override
    public boolean equals(Object o)
    {
        if (o == null || !(o instanceof NmapXMLHostHint))
        {
            return false;
        }

        if (o == this)
        {
            return true;
        }

        NmapXMLHostHint hint = (NmapXMLHostHint) o;

        return Objects.equals(m_addresses, hint.m_addresses) &&
               Objects.equals(m_status, hint.m_status);
    }
}
