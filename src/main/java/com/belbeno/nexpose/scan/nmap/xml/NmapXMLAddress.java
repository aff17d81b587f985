/*
 * Reads one address element's attributes into an immutable value that holds the address text, its
 * type and a vendor. The constructor reads from the helper's current element, so a parent calls
 * isAddressElement first and constructs only on a match. The type is exposed only through three
 * yes/no checks against fixed values. Equality and hashing cover all three attributes, so
 * identical address elements collapse to one entry when a parent collects them in a hash set.
 */
package com.belbeno.nexpose.scan.nmap.xml;

import com.belbeno.xml.stax.Converters;
import com.belbeno.xml.stax.IXMLStreamReaderHelper;

import java.util.Objects;

import javax.xml.stream.XMLStreamException;

import org.apache.commons.lang.builder.HashCodeBuilder;

class NmapXMLAddress
{
    private static final String ELEMENT_ATTRIBUTE_ADDRESS = "addr";
    private static final String ELEMENT_ATTRIBUTE_ADDRESS_TYPE = "addrtype";
    /**
     * Passed to the helper as the fallback for the type attribute, and equal to the IPv4 value
     * below.
     */
    private static final String ELEMENT_ATTRIBUTE_ADDRESS_TYPE_DEFAULT_VALUE = "ipv4";
    private static final String ELEMENT_ATTRIBUTE_ADDRESS_TYPE_IPV4_VALUE = "ipv4";
    private static final String ELEMENT_ATTRIBUTE_ADDRESS_TYPE_IPV6_VALUE = "ipv6";
    private static final String ELEMENT_ATTRIBUTE_ADDRESS_TYPE_MAC_VALUE = "mac";
    private static final String ELEMENT_ATTRIBUTE_VENDOR = "vendor";
    /**
     * Passed as the vendor's fallback, whereas the address read below passes null as its fallback.
     */
    private static final String ELEMENT_ATTRIBUTE_VENDOR_DEFAULT_VALUE = "";
    private static final String ELEMENT_NAME = "address";
    private final String m_address;
    private final String m_addressType;
    private final String m_vendor;

    public NmapXMLAddress(IXMLStreamReaderHelper helper)
        throws XMLStreamException
    {
        Objects.requireNonNull(helper);

        // The address fallback is null, so this field can hold null; equals and hashCode handle
        // that through null-tolerant calls.
        m_address = helper.getElementAttribute(ELEMENT_ATTRIBUTE_ADDRESS, null, Converters.TO_STRING);
        m_addressType = helper.getElementAttribute(ELEMENT_ATTRIBUTE_ADDRESS_TYPE, ELEMENT_ATTRIBUTE_ADDRESS_TYPE_DEFAULT_VALUE, Converters.TO_STRING);
        m_vendor = helper.getElementAttribute(ELEMENT_ATTRIBUTE_VENDOR, ELEMENT_ATTRIBUTE_VENDOR_DEFAULT_VALUE, Converters.TO_STRING);
    }

    public static boolean isAddressElement(IXMLStreamReaderHelper helper)
        throws XMLStreamException
    {
        Objects.requireNonNull(helper);

        // Only the local name is compared, case-sensitively, so a namespace prefix on the element
        // does not change the result.
        return ELEMENT_NAME.equals(helper.getLocalName());
    }

    public String getAddress()
    {
        return m_address;
    }

    public boolean isAddressTypeIPv4()
    {
        // Exact match on the stored text, so a type written as "IPV4" answers false from all three
        // type checks.
        return ELEMENT_ATTRIBUTE_ADDRESS_TYPE_IPV4_VALUE.equals(m_addressType);
    }

    public boolean isAddressTypeIPv6()
    {
        return ELEMENT_ATTRIBUTE_ADDRESS_TYPE_IPV6_VALUE.equals(m_addressType);
    }

    public boolean isAddressTypeMAC()
    {
        return ELEMENT_ATTRIBUTE_ADDRESS_TYPE_MAC_VALUE.equals(m_addressType);
    }

    public String getVendor()
    {
        return m_vendor;
    }

    @Override
    public int hashCode()
    {
        HashCodeBuilder builder = new HashCodeBuilder();

        builder.append(m_address);
        builder.append(m_addressType);
        builder.append(m_vendor);

        return builder.toHashCode();
    }

    @Override
    public boolean equals(Object o)
    {
        if (o == null || !(o instanceof NmapXMLAddress))
        {
            return false;
        }

        if (o == this)
        {
            return true;
        }

        NmapXMLAddress address = (NmapXMLAddress) o;

        // Uses the same three fields as hashCode, which keeps the two consistent for hash-set use.
        return Objects.equals(m_address, address.m_address) &&
               Objects.equals(m_addressType, address.m_addressType) &&
               Objects.equals(m_vendor, address.m_vendor);
    }
}
