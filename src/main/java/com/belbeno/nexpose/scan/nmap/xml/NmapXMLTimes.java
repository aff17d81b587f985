package com.belbeno.nexpose.scan.nmap.xml;

import com.belbeno.xml.stax.Converters;
import com.belbeno.xml.stax.IXMLStreamReaderHelper;

import java.util.Objects;

import javax.xml.stream.XMLStreamException;

import org.apache.commons.lang.builder.HashCodeBuilder;

/**
 * Immutable record of a "times" element. It holds srtt, rttvar and to as raw text, with no unit
 * conversion or numeric parsing.
 */
public class NmapXMLTimes
{
    private static final String ELEMENT_NAME = "times";
    /**
     * The Java field names differ from the XML attribute names. Match the XML against these
     * constants, not the getter names.
     */
    private static final String ELEMENT_ATTRIBUTE_SMOOTHED_ROUND_TRIP_TIME = "srtt";
    private static final String ELEMENT_ATTRIBUTE_ROUND_TRIP_TIME_VARIANCE = "rttvar";
    /**
     * "to" is the whole attribute name and is matched exactly.
     */
    private static final String ELEMENT_ATTRIBUTE_PROBE_TIMEOUT = "to";

    /**
     * Determine if the current XMLStreamReader state corresponds to an element corresponding
     * to an {@link NmapXMLTimes} object.
     *
     * @param xmlStreamReaderHelper - [in] the XMLStreamReaderHelper to inspect.
     * @return {@code true} if the current XMLStreamReader is positioned on a {@code times} element, {@code false} otherwise.
     * @throws NullPointerException   if {@code xmlStreamReaderHelper} is {@code null}.
     * @throws XMLStreamException     if an error occurs when direct access to the currently parsed
     *                                XML stream element is not possible.
     */
    public static boolean isTimesElement(IXMLStreamReaderHelper xmlStreamReaderHelper)
        throws XMLStreamException
    {
        // Ensure the argument is valid
        Objects.requireNonNull(xmlStreamReaderHelper);

        // Determine if the current state is an 'times' element

        return ELEMENT_NAME.equals(xmlStreamReaderHelper.getLocalName());
    }

    /**
     * Constructor.
     *
     * @param xmlStreamReaderHelper - [in] the XMLStreamReaderHelper to use to obtain constructor arguments from
     *                              a {@code times} element in the STAX event stream.
     * @throws NullPointerException if {@code xmlStreamReaderHelper} is {@code null}.
     * @throws XMLStreamException   if an error occurs when direct access to the currently parsed
     *                              XML stream element is not possible.
     */
    public NmapXMLTimes(IXMLStreamReaderHelper xmlStreamReaderHelper)
        throws XMLStreamException
    {
    	// Ensure the argument is valid
        Objects.requireNonNull(xmlStreamReaderHelper);

        // All three reads pass null as the fallback, so each getter returns null when its
        // attribute is missing.
        m_smoothedRoundTripTime = xmlStreamReaderHelper.getElementAttribute(
                ELEMENT_ATTRIBUTE_SMOOTHED_ROUND_TRIP_TIME,
                (String)null,
                Converters.TO_STRING);

        m_roundTripTimeVariance = xmlStreamReaderHelper.getElementAttribute(
                ELEMENT_ATTRIBUTE_ROUND_TRIP_TIME_VARIANCE,
                (String)null,
                Converters.TO_STRING);

        m_probeTimeout = xmlStreamReaderHelper.getElementAttribute(
                ELEMENT_ATTRIBUTE_PROBE_TIMEOUT,
                (String)null,
                Converters.TO_STRING);
    }

    /**
     * Get the {@code srtt} attribute value for this {@link NmapXMLTimes} object.
     *
     * @return the {@code srtt} attribute value for this {@link NmapXMLTimes} object.
     */
    public String getSmoothedRoundTripTime()
    {
        return m_smoothedRoundTripTime;
    }

    /**
     * Get the {@code rttvar} attribute value for this {@link NmapXMLTimes} object.
     *
     * @return the {@code rttvar} attribute value for this {@link NmapXMLTimes} object.
     */
    public String getRoundTripTimeVariance()
    {
        return m_roundTripTimeVariance;
    }

    /**
     * Get the {@code to} attribute value for this {@link NmapXMLTimes} object.
     *
     * @return the {@code to} attribute value for this {@link NmapXMLTimes} object.
     */
    public String getProbeTimeout()
    {
        return m_probeTimeout;
    }

    /**
     * @return the hash code for this object.
     */
    @Override
    public int hashCode()
    {

        // Build the hash code from all member variable values
        final HashCodeBuilder hashCodeBuilder = new HashCodeBuilder();
        // Uses the same three fields as equals; keep the two lists aligned when adding a field.
        hashCodeBuilder.append(m_smoothedRoundTripTime);
        hashCodeBuilder.append(m_roundTripTimeVariance);
        hashCodeBuilder.append(m_probeTimeout);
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
        if (!(obj instanceof NmapXMLTimes)) {
            // instanceof permits a subclass instance to equal this one when the three fields
            // match.
            return false;
        }

        // If they are actually the same instance, they assuredly have the same values.
        if (obj == this) {
            return true;
        }

        // At this point, we necessarily have 2 distinct instances of the same type.
        // We can safely cast to this type since we're dealing with the same class.
        final NmapXMLTimes otherNmapXMLTimes = (NmapXMLTimes) obj;

        // Compare all fields in order. Return false if any comparison fails (i.e. assert all equals).

        // smoothedRoundTripTime
        if (!Objects.equals(m_smoothedRoundTripTime, otherNmapXMLTimes.m_smoothedRoundTripTime)) {
            return false;
        }

        // roundTripTimeVariance
        if (!Objects.equals(m_roundTripTimeVariance, otherNmapXMLTimes.m_roundTripTimeVariance)) {
            return false;
        }

        // probeTimeout
        if (!Objects.equals(m_probeTimeout, otherNmapXMLTimes.m_probeTimeout)) {
            return false;
        }

        // Passed all equality checks. Consider them "equals".
        return true;
    }

    /**
     * Final and set only in the constructor, so the hash code stays stable for the life of the
     * instance.
     */
    private final String m_smoothedRoundTripTime;

    private final String m_roundTripTimeVariance;

    private final String m_probeTimeout;
}
