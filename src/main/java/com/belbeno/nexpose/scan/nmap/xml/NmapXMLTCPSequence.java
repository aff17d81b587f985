package com.belbeno.nexpose.scan.nmap.xml;

import com.belbeno.xml.stax.Converters;
import com.belbeno.xml.stax.IXMLStreamReaderHelper;

import java.util.Objects;

import javax.xml.stream.XMLStreamException;

import org.apache.commons.lang.builder.HashCodeBuilder;

/**
 * Immutable holder for the three attributes of a "tcpsequence" element, kept as raw text. Nothing
 * here parses or validates them, so a non-numeric index is stored as read.
 */
class NmapXMLTCPSequence
{
    /**
     * isTCPSequenceElement matches this by local name only, without checking the namespace or
     * event type.
     */
    private static final String ELEMENT_NAME = "tcpsequence";
    private static final String ELEMENT_ATTRIBUTE_DIFFICULTY = "difficulty";
    private static final String ELEMENT_ATTRIBUTE_INDEX = "index";
    private static final String ELEMENT_ATTRIBUTE_VALUES = "values";

    /**
     * Determine if the current XMLStreamReader state corresponds to an element corresponding
     * to an {@link NmapXMLTCPSequence} object.
     *
     * @param xmlStreamReaderHelper - [in] the XMLStreamReaderHelper to inspect.
     * @return {@code true} if the current XMLStreamReader is positioned on a {@code tcpsequence} element, {@code false} otherwise.
     * @throws NullPointerException   if {@code xmlStreamReaderHelper} is {@code null}.
     * @throws XMLStreamException     if an error occurs when direct access to the currently parsed
     *                                XML stream element is not possible.
     */
    public static boolean isTCPSequenceElement(IXMLStreamReaderHelper xmlStreamReaderHelper)
        throws XMLStreamException
    {
        // Ensure the argument is valid
        Objects.requireNonNull(xmlStreamReaderHelper);

        // Determine if the current state is an 'tcpsequence' element

        return ELEMENT_NAME.equals(xmlStreamReaderHelper.getLocalName());
    }

    /**
     * Constructor.
     *
     * @param xmlStreamReaderHelper - [in] the XMLStreamReaderHelper to use to obtain constructor arguments from
     *                              a {@code tcpsequence} element in the STAX event stream.
     * @throws NullPointerException if {@code xmlStreamReaderHelper} is {@code null}.
     * @throws XMLStreamException   if an error occurs when direct access to the currently parsed
     *                              xml stream element is not possible.
     */
    public NmapXMLTCPSequence(IXMLStreamReaderHelper xmlStreamReaderHelper)
        throws XMLStreamException
    {
        // Ensure the argument is valid
        Objects.requireNonNull(xmlStreamReaderHelper);

        // Obtain the constructor arguments

        m_difficulty = xmlStreamReaderHelper.getElementAttribute(
                ELEMENT_ATTRIBUTE_DIFFICULTY,
                (String) null,
                Converters.TO_STRING);

        // null is passed as the fallback for all three attributes, so each getter may return null
        // when its attribute is missing.
        m_index = xmlStreamReaderHelper.getElementAttribute(
                ELEMENT_ATTRIBUTE_INDEX,
                (String) null,
                Converters.TO_STRING);

        m_values = xmlStreamReaderHelper.getElementAttribute(
                ELEMENT_ATTRIBUTE_VALUES,
                (String) null,
                Converters.TO_STRING);
    }

    /**
     * Get the {@code difficulty} attribute value for this {@link NmapXMLTCPSequence} object.
     *
     * @return the {@code difficulty} attribute value for this {@link NmapXMLTCPSequence} object.
     */
    public String getDifficulty()
    {
        return m_difficulty;
    }

    /**
     * Get the {@code index} attribute value for this {@link NmapXMLTCPSequence} object.
     *
     * @return the {@code index} attribute value for this {@link NmapXMLTCPSequence} object.
     */
    public String getIndex()
    {
        return m_index;
    }

    /**
     * Get the {@code values} attribute value for this {@link NmapXMLTCPSequence} object.
     *
     * @return the {@code values} attribute value for this {@link NmapXMLTCPSequence} object.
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
        // Must list the same fields as equals. The append order affects the hash value but not
        // which objects are equal.
        hashCodeBuilder.append(m_difficulty);
        hashCodeBuilder.append(m_index);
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
    public boolean equals(Object obj) {
        // Ensure a non-null instance
        if (obj == null) {
            return false;
        }

        // Ensure the correct type
        if (!(obj instanceof NmapXMLTCPSequence)) {
            // instanceof allows a subclass instance to compare equal on these three fields.
            return false;
        }

        // If they are actually the same instance, they assuredly have the same values.
        if (obj == this) {
            return true;
        }

        // At this point, we necessarily have 2 distinct instances of the same type.
        // We can safely cast to this type since we're dealing with the same class.
        final NmapXMLTCPSequence otherNmapXMLTCPSequence = (NmapXMLTCPSequence) obj;

        // Compare all fields in order. Return false if any comparison fails (i.e. assert all equals).

        // difficulty
        if (!Objects.equals(m_difficulty, otherNmapXMLTCPSequence.m_difficulty)) {

            return false;
        }

        // index
        if (!Objects.equals(m_index, otherNmapXMLTCPSequence.m_index)) {

            return false;
        }

        // values
        if (!Objects.equals(m_values, otherNmapXMLTCPSequence.m_values)) {

            return false;
        }

        // Passed all equality checks. Consider them "equals".
        return true;
    }

    /**
     * All three fields are final and assigned once in the constructor, so an instance's hash code
     * never changes while it sits in a hash-based collection.
     */
    private final String m_difficulty;

    private final String m_index;

    private final String m_values;
}
