package com.belbeno.nexpose.scan.nmap.xml;

import com.belbeno.nexpose.scan.nmap.NmapPortState;
import com.belbeno.xml.stax.Converters;
import com.belbeno.xml.stax.IXMLStreamReaderHelper;

import java.util.Objects;

import javax.xml.stream.XMLStreamException;

import org.apache.commons.lang.builder.HashCodeBuilder;

/**
 * Immutable value read from one "state" element. Every field is final and set once in the
 * constructor from the reader's current element, so the reader must already be on that element
 * when the constructor runs.
 */
class NmapXMLState
{
    /**
     * isStateElement compares this against the local name only. It ignores any namespace prefix
     * and does not check the current event type.
     */
    private static final String ELEMENT_NAME = "state";
    private static final String ELEMENT_ATTRIBUTE_REASON = "reason";
    private static final String ELEMENT_ATTRIBUTE_REASON_IP = "reason_ip";
    /**
     * A missing reason_ip becomes the empty string, while a missing reason or reason_ttl becomes
     * null. Callers testing for "no value" must handle both forms.
     */
    private static final String ELEMENT_ATTRIBUTE_REASON_IP_DEFAULT_VALUE = "";
    private static final String ELEMENT_ATTRIBUTE_REASON_TTL = "reason_ttl";
    private static final String ELEMENT_ATTRIBUTE_STATE = "state";
    /**
     * The pipe is part of this single literal, not an alternation. Only the exact text
     * "closed|filtered" maps to CLOSED_OR_FILTERED.
     */
    private static final String ELEMENT_ATTRIBUTE_STATE_CLOSED_OR_FILTERED_VALUE = "closed|filtered";
    /**
     * The constructor switch matches these spellings exactly and case-sensitively. Any other text,
     * including a different case or surrounding whitespace, makes construction fail.
     */
    private static final String ELEMENT_ATTRIBUTE_STATE_CLOSED_VALUE = "closed";
    private static final String ELEMENT_ATTRIBUTE_STATE_FILTERED_VALUE = "filtered";
    private static final String ELEMENT_ATTRIBUTE_STATE_OPEN_OR_FILTERED_VALUE = "open|filtered";
    private static final String ELEMENT_ATTRIBUTE_STATE_OPEN_VALUE = "open";
    private static final String ELEMENT_ATTRIBUTE_STATE_UNFILTERED_VALUE = "unfiltered";
    private static final String ELEMENT_ATTRIBUTE_STATE_UNKNOWN_VALUE = "unknown";

    /**
     * Determine if the current XMLStreamReader state corresponds to an element corresponding
     * to an {@link NmapXMLState} object.
     *
     * @param xmlStreamReaderHelper - [in] the XMLStreamReaderHelper to inspect.
     * @return {@code true} if the current XMLStreamReader is positioned on a {@code state} element, {@code false} otherwise.
     * @throws NullPointerException   if {@code xmlStreamReaderHelper} is {@code null}.
     * @throws XMLStreamException     if an error occurs when direct access to the currently parsed
     *                                XML stream element is not possible.
     */
    public static boolean isStateElement(IXMLStreamReaderHelper xmlStreamReaderHelper)
        throws XMLStreamException
    {
        // Ensure the argument is valid
        Objects.requireNonNull(xmlStreamReaderHelper);

        // Determine if the current state is an 'state' element

        return ELEMENT_NAME.equals(xmlStreamReaderHelper.getLocalName());
    }

    /**
     * Constructor.
     *
     * @param xmlStreamReaderHelper - [in] the XMLStreamReaderHelper to use to obtain constructor arguments from
     *                              a {@code state} element in the STAX event stream.
     * @throws NullPointerException if {@code xmlStreamReaderHelper} is {@code null}.
     * @throws XMLStreamException   If the {@code state} attribute has an unexpected value, or
     *                              if an error occurs when direct access to the currently parsed
     *                              XML stream element is not possible.
     */
    public NmapXMLState(IXMLStreamReaderHelper xmlStreamReaderHelper)
            throws XMLStreamException {
        // Ensure the argument is valid
        Objects.requireNonNull(xmlStreamReaderHelper);

        // Obtain the constructor arguments

        m_reason = xmlStreamReaderHelper.getElementAttribute(
                ELEMENT_ATTRIBUTE_REASON,
                (String) null,
                Converters.TO_STRING);

        m_reasonIP = xmlStreamReaderHelper.getElementAttribute(
                ELEMENT_ATTRIBUTE_REASON_IP,
                ELEMENT_ATTRIBUTE_REASON_IP_DEFAULT_VALUE,
                Converters.TO_STRING);

        m_reasonTTL = xmlStreamReaderHelper.getElementAttribute(
                ELEMENT_ATTRIBUTE_REASON_TTL,
                (String) null,
                Converters.TO_STRING);

        // The state attribute has no fallback value. If null comes back, the String switch throws
        // NullPointerException rather than the XMLStreamException in the default branch.
        String xmlStateValue = xmlStreamReaderHelper.getElementAttribute(
                ELEMENT_ATTRIBUTE_STATE,
                (String) null,
                Converters.TO_STRING);

        // Ensure the value is valid
        switch (xmlStateValue) {
            // String case labels must be compile-time constants, which the static final literals
            // above satisfy.
            case ELEMENT_ATTRIBUTE_STATE_CLOSED_OR_FILTERED_VALUE:
                m_state = NmapPortState.CLOSED_OR_FILTERED;
                break;
            case ELEMENT_ATTRIBUTE_STATE_CLOSED_VALUE:
                m_state = NmapPortState.CLOSED;
                break;
            case ELEMENT_ATTRIBUTE_STATE_FILTERED_VALUE:
                m_state = NmapPortState.FILTERED;
                break;
            case ELEMENT_ATTRIBUTE_STATE_OPEN_OR_FILTERED_VALUE:
                m_state = NmapPortState.OPEN_OR_FILTERED;
                break;
            case ELEMENT_ATTRIBUTE_STATE_OPEN_VALUE:
                m_state = NmapPortState.OPEN;
                break;
            case ELEMENT_ATTRIBUTE_STATE_UNFILTERED_VALUE:
                m_state = NmapPortState.UNFILTERED;
                break;
            case ELEMENT_ATTRIBUTE_STATE_UNKNOWN_VALUE:
                m_state = NmapPortState.UNKNOWN;
                break;
            // Unrecognised text aborts construction, so no instance exists with an unmapped port
            // state. For example, "OPEN" differs only in case and is rejected.
            default:
                throw new XMLStreamException("unexpected state value: " + xmlStateValue);
        }
    }

    /**
     * Get the {@code reason} attribute value for this {@link NmapXMLState} object.
     *
     * @return the {@code reason} attribute value for this {@link NmapXMLState} object.
     */
    public String getReason() {
        return m_reason;
    }

    /**
     * Get the {@code reason_ip} attribute value for this {@link NmapXMLState} object.
     *
     * @return the {@code reason_ip} attribute value for this {@link NmapXMLState} object.
     */
    public String getReasonIP() {
        return m_reasonIP;
    }

    /**
     * Get the {@code reason_ttl} attribute value for this {@link NmapXMLState} object.
     *
     * @return the {@code reason_ttl} attribute value for this {@link NmapXMLState} object.
     */
    public String getReasonTTL() {
        return m_reasonTTL;
    }

    /**
     * Get the {@code state} attribute value for this {@link NmapXMLState} object.
     *
     * @return the {@code state} attribute value for this {@link NmapXMLState} object.
     */
    public NmapPortState getState() {
        return m_state;
    }

    /**
     * Indicates that the NmapPortState is CLOSED_OR_FILTERED.
     *
     * @return {@code true} if and only if the port state is CLOSED_OR_FILTERED, {@code false} otherwise.
     */
    public boolean isStateClosedOrFiltered() {

        // The constructor stores exactly one of the seven states, so for a constructed instance at
        // most one of these seven predicates returns true.
        return m_state != null && m_state.equals(NmapPortState.CLOSED_OR_FILTERED);
    }

    /**
     * Indicates that the NmapPortState is CLOSED.
     *
     * @return {@code true} if and only if the port state is CLOSED, {@code false} otherwise.
     */
    public boolean isStateClosed() {

        return m_state != null && m_state.equals(NmapPortState.CLOSED);
    }

    /**
     * Indicates that the NmapPortState is FILTERED.
     *
     * @return {@code true} if and only if the port state is FILTERED, {@code false} otherwise.
     */
    public boolean isStateFiltered() {
        return m_state != null && m_state.equals(NmapPortState.FILTERED);
    }

    /**
     * Indicates that the NmapPortState is OPEN_OR_FILTERED.
     *
     * @return {@code true} if and only if the port state is OPEN_OR_FILTERED, {@code false} otherwise.
     */
    public boolean isStateOpenOrFiltered() {
        return m_state != null && m_state.equals(NmapPortState.OPEN_OR_FILTERED);
    }

    /**
     * Indicates that the NmapPortState is OPEN.
     *
     * @return {@code true} if and only if the port state is OPEN, {@code false} otherwise.
     */
    public boolean isStateOpen() {
        return m_state != null && m_state.equals(NmapPortState.OPEN);
    }

    /**
     * Indicates that the NmapPortState is UNFILTERED.
     *
     * @return {@code true} if and only if the port state is UNFILTERED, {@code false} otherwise.
     */
    public boolean isStateUnfiltered() {
        return m_state != null && m_state.equals(NmapPortState.UNFILTERED);
    }

    /**
     * Indicates that the NmapPortState is UNKNOWN.
     *
     * @return {@code true} if and only if the port state is UNKNOWN, {@code false} otherwise.
     */
    public boolean isStateUnknown() {
        return m_state != null && m_state.equals(NmapPortState.UNKNOWN);
    }

    /**
     * @return the hash code for this object.
     */
    @Override
    public int hashCode() {

        // Build the hash code from all member variable values
        final HashCodeBuilder hashCodeBuilder = new HashCodeBuilder();
        // hashCode and equals use the same four fields. A field added to one but not the other
        // would let equal objects hash differently. Append order changes the hash value, not
        // equality.
        hashCodeBuilder.append(m_reason);
        hashCodeBuilder.append(m_reasonIP);
        hashCodeBuilder.append(m_reasonTTL);
        hashCodeBuilder.append(m_state);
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
        if (!(obj instanceof NmapXMLState)) {
            // Using instanceof rather than getClass() lets a subclass instance compare equal when
            // its four fields match.
            return false;
        }

        // If they are actually the same instance, they assuredly have the same values.
        if (obj == this) {
            return true;
        }

        // At this point, we necessarily have 2 distinct instances of the same type.
        // We can safely cast to this type since we're dealing with the same class.
        final NmapXMLState otherNmapXMLState = (NmapXMLState) obj;

        // Compare all fields in order. Return false if any comparison fails (i.e. assert all equals).

        // reason
        if (!Objects.equals(m_reason, otherNmapXMLState.m_reason)) {
            return false;
        }

        // reasonIP
        if (!Objects.equals(m_reasonIP, otherNmapXMLState.m_reasonIP)) {
            return false;
        }

        // reasonTTL
        if (!Objects.equals(m_reasonTTL, otherNmapXMLState.m_reasonTTL)) {
            return false;
        }

        // state
        if (!Objects.equals(m_state, otherNmapXMLState.m_state)) {
            return false;
        }

        // Passed all equality checks. Consider them "equals".
        return true;
    }

    private final String m_reason;
    private final String m_reasonIP;
    private final String m_reasonTTL;
    /**
     * Never null once constructed, because every switch branch either assigns this field or
     * throws.
     */
    private final NmapPortState m_state;
}
