/*
 * Reads the class and values attributes of an ipidsequence element into two strings and leaves
 * both unparsed. A caller checks the element name with the static method before constructing from
 * the helper's current position. Equality and hashing use both strings.
 */
package com.belbeno.nexpose.scan.nmap.xml;

import com.belbeno.xml.stax.Converters;
import com.belbeno.xml.stax.IXMLStreamReaderHelper;

import java.util.Objects;

import javax.xml.stream.XMLStreamException;

import org.apache.commons.lang.builder.HashCodeBuilder;

public class NmapXMLIPIDSequence
{
    private static final String ELEMENT_ATTRIBUTE_CLASS = "class";
    private static final String ELEMENT_ATTRIBUTE_VALUES = "values";
    private static final String ELEMENT_NAME = "ipidsequence";
    private final String m_class;
    private final String m_values;

    public NmapXMLIPIDSequence(IXMLStreamReaderHelper helper)
        throws XMLStreamException
    {
        Objects.requireNonNull(helper);

        // Both reads pass null as the fallback, so either getter can return null.
        m_class = helper.getElementAttribute(ELEMENT_ATTRIBUTE_CLASS, null, Converters.TO_STRING);
        m_values = helper.getElementAttribute(ELEMENT_ATTRIBUTE_VALUES, null, Converters.TO_STRING);
    }

    public static boolean isIPIDSequenceElement(IXMLStreamReaderHelper helper)
        throws XMLStreamException
    {
        Objects.requireNonNull(helper);

        return ELEMENT_NAME.equals(helper.getLocalName());
    }

    /**
     * A parameterless method named getClass would clash with the final Object.getClass, so this
     * accessor has a different name.
     */
    public String getClassValue()
    {
        return m_class;
    }

    public String getValues()
    {
        return m_values;
    }

    @Override
    public int hashCode()
    {
        HashCodeBuilder builder = new HashCodeBuilder();

        builder.append(m_class);
        builder.append(m_values);

        return builder.toHashCode();
    }

    @Override
    public boolean equals(Object o)
    {
        if (o == null || !(o instanceof NmapXMLIPIDSequence))
        {
            return false;
        }

        if (o == this)
        {
            return true;
        }

        NmapXMLIPIDSequence sequence = (NmapXMLIPIDSequence) o;

        // Objects.equals keeps null attributes comparable, so two elements that both lack values
        // compare equal on it.
        return Objects.equals(m_class, sequence.m_class) &&
               Objects.equals(m_values, sequence.m_values);
    }
}
