package com.belbeno.nexpose.scan.nmap.xml;

import com.belbeno.xml.stax.Converters;
import com.belbeno.xml.stax.IXMLStreamReaderHelper;

import java.util.Objects;

import javax.xml.stream.XMLStreamException;

import org.apache.commons.lang.builder.HashCodeBuilder;

/**
 * Immutable holder for a "tcptssequence" element. Both attributes are kept as raw text with no
 * parsing.
 */
public class NmapXMLTCPTSSequence
{
    private static final String ELEMENT_NAME = "tcptssequence";
    private static final String ELEMENT_ATTRIBUTE_CLASS = "class";
    private static final String ELEMENT_ATTRIBUTE_VALUES = "values";
    /**
     * values falls back to the empty string while class falls back to null. A missing values
     * attribute therefore reads the same as values="".
     */
    private static final String ELEMENT_ATTRIBUTE_VALUES_DEFAULT_VALUE = "";

    /**
     * Determine if the current XMLStreamReader state corresponds to an element corresponding
     * to an {@link NmapXMLTCPTSSequence} object.
     *
     * @param xmlStreamReaderHelper - [in] the XMLStreamReaderHelper to inspect.
     * @return {@code true} if the current XMLStreamReader is positioned on a {@code tcptssequence} element, {@code false} otherwise.
     * @throws NullPointerException   if {@code xmlStreamReaderHelper} is {@code null}.
     * @throws XMLStreamException     if an error occurs when direct access to the currently parsed
     *                                XML stream element is not possible.
     */
    public static boolean isTCPTSSequenceElement(IXMLStreamReaderHelper xmlStreamReaderHelper)
        throws XMLStreamException
    {
        // Ensure the argument is valid
        Objects.requireNonNull(xmlStreamReaderHelper);

        // Determine if the current state is an 'tcptssequence' element

        return ELEMENT_NAME.equals(xmlStreamReaderHelper.getLocalName());
    }

    /**
     * Constructor.
     *
     * @param xmlStreamReaderHelper - [in] the XMLStreamReaderHelper to use to obtain constructor arguments from
     * @throws NullPointerException if {@code xmlStreamReaderHelper} is {@code null}.
     * @throws XMLStreamException   if an error occurs when direct access to the currently parsed
     *                              xml stream element is not possible.
     */
    public NmapXMLTCPTSSequence(IXMLStreamReaderHelper xmlStreamReaderHelper)
            throws XMLStreamException
    {
        // Ensure the argument is valid
        Objects.requireNonNull(xmlStreamReaderHelper);

        // Both reads use the reader's current element. Nothing here checks the element name;
        // isTCPTSSequenceElement performs that test.
        m_class = xmlStreamReaderHelper.getElementAttribute(
                ELEMENT_ATTRIBUTE_CLASS,
                (String) null,
                Converters.TO_STRING);

        m_values = xmlStreamReaderHelper.getElementAttribute(
                ELEMENT_ATTRIBUTE_VALUES,
                ELEMENT_ATTRIBUTE_VALUES_DEFAULT_VALUE,
                Converters.TO_STRING);
    }

    /**
     * Get the {@code class} attribute value for this {@link NmapXMLTCPTSSequence} object.
     *
     * @return the {@code class} attribute value for this {@link NmapXMLTCPTSSequence} object.
     */
    public String getClassValue()
    {
        // Named getClassValue because Object.getClass() is final and cannot be redeclared to
        // return this attribute.
        return m_class;

    }

    /**
     * Get the {@code values} attribute value for this {@link NmapXMLTCPTSSequence} object.
     *
     * @return the {@code values} attribute value for this {@link NmapXMLTCPTSSequence} object.
     */
    public String getValues()
    {
        return m_values;
    }

    /**
     * @return the hash code for this object.
     */
    @Override
    public int hashCode()
    {

        // Build the hash code from all member variable values
        final HashCodeBuilder hashCodeBuilder = new HashCodeBuilder();
        // Uses the same fields as equals; keep both lists aligned when adding a field.
        hashCodeBuilder.append(m_class);
        hashCodeBuilder.append(m_values);
        return hashCodeBuilder.toHashCode();
    }

    /**
     * Indicates if the specified object is the same as this one.
     *
     * @param obj - [in] object to be compared to this one.
     * @return {@code true} if the specified object represents the same data as this one.
     */
    @Override
    public boolean equals(Object obj)
    {
        // Ensure a non-null instance
        if (obj == null) {
            return false;
        }

        // Ensure the correct type
        if (!(obj instanceof NmapXMLTCPTSSequence)) {
            // instanceof lets a subclass instance compare equal on class and values.
            return false;
        }

        // If they are actually the same instance, they assuredly have the same values.
        if (obj == this) {
            return true;
        }

        // At this point, we necessarily have 2 distinct instances of the same type.
        // We can safely cast to this type since we're dealing with the same class.
        final NmapXMLTCPTSSequence otherNmapXMLTCPTSSequence = (NmapXMLTCPTSSequence) obj;

        // Compare all fields in order. Return false if any comparison fails (i.e. assert all equals).

        // class
        if (!Objects.equals(m_class, otherNmapXMLTCPTSSequence.m_class)) {
            return false;
        }

        // values
        if (!Objects.equals(m_values, otherNmapXMLTCPTSSequence.m_values)) {
            return false;
        }

        // Passed all equality checks. Consider them "equals".
        return true;
    }

    /**
     * Final and set only in the constructor. May be null when the class attribute is missing.
     */
    private final String m_class;

    private final String m_values;
}
