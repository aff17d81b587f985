package com.belbeno.nexpose.scan.nmap.xml;

import com.belbeno.xml.stax.Converters;
import com.belbeno.xml.stax.IXMLStreamReaderHelper;

import java.util.Objects;

import javax.xml.stream.XMLStreamException;

import org.apache.commons.lang.builder.HashCodeBuilder;

/**
 * Immutable record of one "taskprogress" element. All five attributes are stored as raw strings,
 * so a percent of "12.34" stays text and is not range-checked against 0 to 100.
 */
public class NmapXMLTaskProgress
{
    private static final String ELEMENT_NAME = "taskprogress";
    private static final String ELEMENT_ATTRIBUTE_TASK = "task";
    private static final String ELEMENT_ATTRIBUTE_TIME = "time";
    private static final String ELEMENT_ATTRIBUTE_PERCENT = "percent";
    private static final String ELEMENT_ATTRIBUTE_REMAINING = "remaining";
    /**
     * Unlike the taskbegin and taskend records, there is no empty-string fallback here. Every
     * attribute becomes null when missing.
     */
    private static final String ELEMENT_ATTRIBUTE_ETC = "etc";

    /**
     * Determine if the current XMLStreamReader state corresponds to an element corresponding
     * to an {@link NmapXMLTaskProgress} object.
     *
     * @param xmlStreamReaderHelper - [in] the XMLStreamReaderHelper to inspect.
     * @return {@code true} if the current XMLStreamReader is positioned on a {@code taskprogress} element, {@code false} otherwise.
     * @throws NullPointerException   if {@code xmlStreamReaderHelper} is {@code null}.
     * @throws XMLStreamException     if an error occurs when direct access to the currently parsed
     *                                XML stream element is not possible.
     */
    public static boolean isTaskProgressElement(IXMLStreamReaderHelper xmlStreamReaderHelper)
        throws XMLStreamException
    {
        // Ensure the argument is valid
        Objects.requireNonNull(xmlStreamReaderHelper);

        // Determine if the current state is an 'taskprogress' element

        return ELEMENT_NAME.equals(xmlStreamReaderHelper.getLocalName());
    }

    /**
     * Constructor.
     *
     * @param xmlStreamReaderHelper - [in] the XMLStreamReaderHelper to use to obtain constructor arguments from
     *                              a {@code taskprogress} element in the STAX event stream.
     * @throws NullPointerException if {@code xmlStreamReaderHelper} is {@code null}.
     * @throws XMLStreamException   if an error occurs when direct access to the currently parsed
     *                              XML stream element is not possible.
     */
    public NmapXMLTaskProgress(IXMLStreamReaderHelper xmlStreamReaderHelper)
            throws XMLStreamException
    {
        // Ensure the argument is valid
        Objects.requireNonNull(xmlStreamReaderHelper);

        // Reads from the reader's current element. Nothing here checks its name;
        // isTaskProgressElement performs that test.
        m_task = xmlStreamReaderHelper.getElementAttribute(
                ELEMENT_ATTRIBUTE_TASK,
                (String)null,
                Converters.TO_STRING);

        m_time = xmlStreamReaderHelper.getElementAttribute(
                ELEMENT_ATTRIBUTE_TIME,
                (String)null,
                Converters.TO_STRING);

        m_percent = xmlStreamReaderHelper.getElementAttribute(
                ELEMENT_ATTRIBUTE_PERCENT,
                (String)null,
                Converters.TO_STRING);

        // remaining and etc are kept exactly as read, with no conversion to durations or clock
        // times.
        m_remaining = xmlStreamReaderHelper.getElementAttribute(
                ELEMENT_ATTRIBUTE_REMAINING,
                (String)null,
                Converters.TO_STRING);

        m_etc = xmlStreamReaderHelper.getElementAttribute(
                ELEMENT_ATTRIBUTE_ETC,
                (String)null,
                Converters.TO_STRING);
    }

     /**
     * Get the {@code task} attribute value for this {@link NmapXMLTaskProgress} object.
     *
     * @return the {@code task} attribute value for this {@link NmapXMLTaskProgress} object.
     */
    public String getTask()
    {
        return m_task;
    }

    /**
     * Get the {@code time} attribute value for this {@link NmapXMLTaskProgress} object.
     *
     * @return the {@code time} attribute value for this {@link NmapXMLTaskProgress} object.
     */
    public String getTime()
    {
        return m_time;
    }

    /**
     * Get the {@code percent} attribute value for this {@link NmapXMLTaskProgress} object.
     *
     * @return the {@code percent} attribute value for this {@link NmapXMLTaskProgress} object.
     */
    public String getPercent()
    {
        return m_percent;
    }

    /**
     * Get the {@code remaining} attribute value for this {@link NmapXMLTaskProgress} object.
     *
     * @return the {@code remaining} attribute value for this {@link NmapXMLTaskProgress} object.
     */
    public String getRemaining()
    {
        return m_remaining;
    }

    /**
     * Get the {@code etc} attribute value for this {@link NmapXMLTaskProgress} object.
     *
     * @return the {@code etc} attribute value for this {@link NmapXMLTaskProgress} object.
     */
    public String getETC()
    {
        return m_etc;
    }

    /**
     * @return the hash code for this object.
     */
    @Override
    public int hashCode()
    {

        // Build the hash code from all member variable values
        final HashCodeBuilder hashCodeBuilder = new HashCodeBuilder();
        // hashCode and equals must cover the same five fields. A field in one but not the other
        // breaks the rule that equal objects share a hash code.
        hashCodeBuilder.append(m_task);
        hashCodeBuilder.append(m_time);
        hashCodeBuilder.append(m_percent);
        hashCodeBuilder.append(m_remaining);
        hashCodeBuilder.append(m_etc);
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
        if (!(obj instanceof NmapXMLTaskProgress)) {
            // instanceof lets a subclass instance compare equal when all five fields match.
            return false;
        }

        // If they are actually the same instance, they assuredly have the same values.
        if (obj == this) {
            return true;
        }

        // At this point, we necessarily have 2 distinct instances of the same type.
        // We can safely cast to this type since we're dealing with the same class.
        final NmapXMLTaskProgress otherNmapXMLTaskProgress = (NmapXMLTaskProgress) obj;

        // Compare all fields in order. Return false if any comparison fails (i.e. assert all equals).

        // task
        if (!Objects.equals(m_task, otherNmapXMLTaskProgress.m_task)) {
            return false;
        }

        // time
        if (!Objects.equals(m_time, otherNmapXMLTaskProgress.m_time)) {
            return false;
        }

        // percent
        if (!Objects.equals(m_percent, otherNmapXMLTaskProgress.m_percent)) {
            return false;
        }

        // remaining
        if (!Objects.equals(m_remaining, otherNmapXMLTaskProgress.m_remaining)) {
            return false;
        }

        // etc
        if (!Objects.equals(m_etc, otherNmapXMLTaskProgress.m_etc)) {
            return false;
        }

        // Passed all equality checks. Consider them "equals".
        return true;
    }

    /**
     * Final and assigned once in the constructor. Any of the five may be null.
     */
    private final String m_task;
    private final String m_time;
    private final String m_percent;
    private final String m_remaining;
    private final String m_etc;
}
