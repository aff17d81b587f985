package com.belbeno.nexpose.scan.nmap.xml;

import com.belbeno.xml.stax.Converters;
import com.belbeno.xml.stax.IXMLStreamReaderHelper;

import java.util.Objects;

import javax.xml.stream.XMLStreamException;

import org.apache.commons.lang.builder.HashCodeBuilder;

/**
 * Immutable record of one "taskbegin" element. task, time and extrainfo are kept as raw text, so
 * time is not parsed into a number or date here.
 */
public class NmapXMLTaskBegin
{
    private static final String ELEMENT_NAME = "taskbegin";
    private static final String ELEMENT_ATTRIBUTE_TASK = "task";
    private static final String ELEMENT_ATTRIBUTE_TIME = "time";
    private static final String ELEMENT_ATTRIBUTE_EXTRAINFO = "extrainfo";
    /**
     * extrainfo falls back to the empty string, but task and time fall back to null. A missing
     * extrainfo therefore reads the same as extrainfo="".
     */
    private static final String ELEMENT_ATTRIBUTE_EXTRAINFO_DEFAULT_VALUE = "";

    /**
     * Determine if the current XMLStreamReader state corresponds to an element corresponding
     * to an {@link NmapXMLTaskBegin} object.
     *
     * @param xmlStreamReaderHelper - [in] the XMLStreamReaderHelper to inspect.
     * @return {@code true} if the current XMLStreamReader is positioned on a {@code taskbegin} element, {@code false} otherwise.
     * @throws NullPointerException   if {@code xmlStreamReaderHelper} is {@code null}.
     * @throws XMLStreamException     if an error occurs when direct access to the currently parsed
     *                                XML stream element is not possible.
     */
    public static boolean isTaskBeginElement(IXMLStreamReaderHelper xmlStreamReaderHelper)
        throws XMLStreamException
    {
        // Ensure the argument is valid
        Objects.requireNonNull(xmlStreamReaderHelper);

        // Determine if the current state is an 'taskbegin' element

        return ELEMENT_NAME.equals(xmlStreamReaderHelper.getLocalName());
    }

    /**
     * Constructor.
     *
     * @param xmlStreamReaderHelper - [in] the XMLStreamReaderHelper to use to obtain constructor arguments from
     *                              a {@code taskbegin} element in the STAX event stream.
     * @throws NullPointerException if {@code xmlStreamReaderHelper} is {@code null}.
     * @throws XMLStreamException   if an error occurs when direct access to the currently parsed
     *                              XML stream element is not possible.
     */
    public NmapXMLTaskBegin(IXMLStreamReaderHelper xmlStreamReaderHelper)
        throws XMLStreamException
    {
        // Ensure the argument is valid
        Objects.requireNonNull(xmlStreamReaderHelper);

        // All three reads use the reader's current element. Construct only while positioned on a
        // taskbegin element, which isTaskBeginElement can test.
        m_task = xmlStreamReaderHelper.getElementAttribute(
                ELEMENT_ATTRIBUTE_TASK,
                (String)null,
                Converters.TO_STRING);

        m_time = xmlStreamReaderHelper.getElementAttribute(
                ELEMENT_ATTRIBUTE_TIME,
                (String)null,
                Converters.TO_STRING);

        m_extrainfo = xmlStreamReaderHelper.getElementAttribute(
                ELEMENT_ATTRIBUTE_EXTRAINFO,
                ELEMENT_ATTRIBUTE_EXTRAINFO_DEFAULT_VALUE,
                Converters.TO_STRING);

    }

    /**
     * Get the {@code task} attribute value for this {@link NmapXMLTaskBegin} object.
     *
     * @return the {@code task} attribute value for this {@link NmapXMLTaskBegin} object.
     */
    public String getTask()
    {
        return m_task;
    }

    /**
     * Get the {@code time} attribute value for this {@link NmapXMLTaskBegin} object.
     *
     * @return the {@code time} attribute value for this {@link NmapXMLTaskBegin} object.
     */
    public String getTime()
    {
        return m_time;
    }

    /**
     * Get the {@code extrainfo} attribute value for this {@link NmapXMLTaskBegin} object.
     *
     * @return the {@code extrainfo} attribute value for this {@link NmapXMLTaskBegin} object.
     */
    public String getExtraInfo()
    {
        return m_extrainfo;
    }

    /**
     * @return the hash code for this object.
     */
    @Override
    public int hashCode()
    {

        // Build the hash code from all member variable values
        final HashCodeBuilder hashCodeBuilder = new HashCodeBuilder();
        // hashCode and equals cover the same three fields. Changing one set without the other
        // would break lookups in hash-based collections.
        hashCodeBuilder.append(m_task);
        hashCodeBuilder.append(m_time);
        hashCodeBuilder.append(m_extrainfo);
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
        if (!(obj instanceof NmapXMLTaskBegin)) {
            // instanceof lets a subclass instance equal this one when the three fields match. A
            // NmapXMLTaskEnd with identical values is never equal, since the two classes are
            // unrelated.
            return false;
        }

        // If they are actually the same instance, they assuredly have the same values.
        if (obj == this) {
            return true;
        }

        // At this point, we necessarily have 2 distinct instances of the same type.
        // We can safely cast to this type since we're dealing with the same class.
        final NmapXMLTaskBegin otherNmapXMLTaskBegin = (NmapXMLTaskBegin) obj;

        // Compare all fields in order. Return false if any comparison fails (i.e. assert all equals).

        // task
        if (!Objects.equals(m_task, otherNmapXMLTaskBegin.m_task)) {
            return false;
        }

        // time
        if (!Objects.equals(m_time, otherNmapXMLTaskBegin.m_time)) {
            return false;
        }

        // extrainfo
        if (!Objects.equals(m_extrainfo, otherNmapXMLTaskBegin.m_extrainfo)) {
            return false;
        }

        // Passed all equality checks. Consider them "equals".
        return true;
    }

    /**
     * Final fields, assigned once in the constructor. task and time may be null.
     */
    private final String m_task;
    private final String m_time;
    private final String m_extrainfo;
}
