package com.belbeno.nexpose.scan.nmap.xml;

import com.belbeno.xml.stax.Converters;
import com.belbeno.xml.stax.IXMLStreamReaderHelper;

import java.util.Objects;

import javax.xml.stream.XMLStreamException;

import org.apache.commons.lang.builder.HashCodeBuilder;

/**
 * Same shape as NmapXMLTaskBegin but a separate type. equals never matches a task-begin object,
 * even with identical attributes.
 */
public class NmapXMLTaskEnd
{
    private static final String ELEMENT_NAME = "taskend";
    private static final String ELEMENT_ATTRIBUTE_TASK = "task";
    private static final String ELEMENT_ATTRIBUTE_TIME = "time";
    private static final String ELEMENT_ATTRIBUTE_EXTRAINFO = "extrainfo";
    /**
     * A missing extrainfo becomes the empty string, whereas a missing task or time becomes null.
     */
    private static final String ELEMENT_ATTRIBUTE_EXTRAINFO_DEFAULT_VALUE = "";

    /**
     * Determine if the current XMLStreamReader state corresponds to an element corresponding
     * to an {@link NmapXMLTaskEnd} object.
     *
     * @param xmlStreamReaderHelper - [in] the XMLStreamReaderHelper to inspect.
     * @return {@code true} if the current XMLStreamReader is positioned on {@code taskend} element, {@code false} otherwise.
     * @throws NullPointerException   if {@code xmlStreamReaderHelper} is {@code null}.
     * @throws XMLStreamException     if an error occurs when direct access to the currently parsed
     *                                XML stream element is not possible.
     */
    public static boolean isTaskEndElement(IXMLStreamReaderHelper xmlStreamReaderHelper)
        throws XMLStreamException
    {
        // Ensure the argument is valid
        Objects.requireNonNull(xmlStreamReaderHelper);

        // Determine if the current state is an 'taskend' element

        return ELEMENT_NAME.equals(xmlStreamReaderHelper.getLocalName());
    }

    /**
     * Constructor.
     *
     * @param xmlStreamReaderHelper - [in] the XMLStreamReaderHelper to use to obtain constructor arguments from
     *                              a {@code taskend} element in the STAX event stream.
     * @throws NullPointerException if {@code xmlStreamReaderHelper} is {@code null}.
     * @throws XMLStreamException   if an error occurs when direct access to the currently parsed
     *                              xml stream element is not possible.
     */
    public NmapXMLTaskEnd(IXMLStreamReaderHelper xmlStreamReaderHelper)
        throws XMLStreamException
    {
        // Ensure the argument is valid
        Objects.requireNonNull(xmlStreamReaderHelper);


        // Nothing in the constructor checks the element name; isTaskEndElement exists for that
        // test. Attributes are read from whichever element the reader currently sits on.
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
     * Get the {@code task} attribute value for this {@link NmapXMLTaskEnd} object.
     *
     * @return the {@code task} attribute value for this {@link NmapXMLTaskEnd} object.
     */
    public String getTask()
    {
        return m_task;
    }

    /**
     * Get the {@code time} attribute value for this {@link NmapXMLTaskEnd} object.
     *
     * @return the {@code time} attribute value for this {@link NmapXMLTaskEnd} object.
     */
    public String getTime()
    {
        return m_time;
    }

    /**
     * Get the {@code extrainfo} attribute value for this {@link NmapXMLTaskEnd} object.
     *
     * @return the {@code extrainfo} attribute value for this {@link NmapXMLTaskEnd} object.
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
        // Kept in step with equals over task, time and extrainfo. Changing the append order alters
        // the hash value only.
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
        if (!(obj instanceof NmapXMLTaskEnd)) {
            // instanceof accepts subclasses, so any subclass instance with the same three fields
            // compares equal.
            return false;
        }

        // If they are actually the same instance, they assuredly have the same values.
        if (obj == this) {
            return true;
        }

        // At this point, we necessarily have 2 distinct instances of the same type.
        // We can safely cast to this type since we're dealing with the same class.
        final NmapXMLTaskEnd otherNmapXMLTaskEnd = (NmapXMLTaskEnd)obj;

        // Compare all fields in order. Return false if any comparison fails (i.e. assert all equals).

        // task
        if (!Objects.equals(m_task, otherNmapXMLTaskEnd.m_task)) {
            return false;
        }

        // time
        if (!Objects.equals(m_time, otherNmapXMLTaskEnd.m_time)) {
            return false;
        }

        // extrainfo
        if (!Objects.equals(m_extrainfo, otherNmapXMLTaskEnd.m_extrainfo)) {
            return false;
        }

        // Passed all equality checks. Consider them "equals".
        return true;
    }

    /**
     * Set once in the constructor and never changed. time is kept as raw text and is not parsed.
     */
    private final String m_task;
    private final String m_time;
    private final String m_extrainfo;
}
