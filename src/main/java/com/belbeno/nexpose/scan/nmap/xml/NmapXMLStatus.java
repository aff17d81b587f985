package com.belbeno.nexpose.scan.nmap.xml;

import com.belbeno.nexpose.scan.nmap.NmapHostState;
import com.belbeno.xml.stax.Converters;
import com.belbeno.xml.stax.IXMLStreamReaderHelper;

import java.util.Objects;

import javax.xml.stream.XMLStreamException;

import org.apache.commons.lang.builder.HashCodeBuilder;

/**
 * Immutable value read from one "status" element. All attributes come from the reader's current
 * element, so the reader must already be on that element when constructing.
 */
class NmapXMLStatus
{
    /**
     * isStatusElement matches this by local name only. It checks neither the namespace nor the
     * event type.
     */
    private static final String ELEMENT_NAME = "status";
    private static final String ELEMENT_ATTRIBUTE_REASON = "reason";
    private static final String ELEMENT_ATTRIBUTE_STATE = "state";
    /**
     * These host-state spellings are matched exactly and case-sensitively. "Up" or " up" makes
     * construction fail.
     */
    private static final String ELEMENT_ATTRIBUTE_STATE_DOWN_VALUE = "down";
    private static final String ELEMENT_ATTRIBUTE_STATE_SKIPPED_VALUE = "skipped";
    private static final String ELEMENT_ATTRIBUTE_STATE_UNKNOWN_VALUE = "unknown";
    private static final String ELEMENT_ATTRIBUTE_STATE_UP_VALUE = "up";

    /**
     * Determine if the current XMLStreamReader state corresponds to an element corresponding
     * to an {@link NmapXMLStatus} object.
     *
     * @param xmlStreamReaderHelper - [in] the XMLStreamReaderHelper to inspect.
     * @return {@code true} if the current XMLStreamReader is positioned on a {@code status} element, {@code false} otherwise.
     * @throws NullPointerException   if {@code xmlStreamReaderHelper} is {@code null}.
     * @throws XMLStreamException     if an error occurs when direct access to the currently parsed
     *                                XML stream element is not possible.
     */
    public static boolean isStatusElement(IXMLStreamReaderHelper xmlStreamReaderHelper)
        throws XMLStreamException
    {
        // Ensure the argument is valid
        Objects.requireNonNull(xmlStreamReaderHelper);

        // Determine if the current state is an 'status' element

        return ELEMENT_NAME.equals(xmlStreamReaderHelper.getLocalName());
    }

    /**
     * Constructor.
     *
     * @param xmlStreamReaderHelper - [in] the XMLStreamReaderHelper to use to obtain constructor arguments from
     *                              a {@code status} element in the STAX event stream.
     * @throws NullPointerException if {@code xmlStreamReaderHelper} is {@code null}.
     * @throws XMLStreamException   If the {@code state} attribute has an unexpected value, or
     *                              if an error occurs when direct access to the currently parsed
     *                              xml stream element is not possible.
     */
    public NmapXMLStatus(IXMLStreamReaderHelper xmlStreamReaderHelper)
        throws XMLStreamException
    {
        // Ensure the argument is valid
        Objects.requireNonNull(xmlStreamReaderHelper);

        // Obtain the constructor arguments

        m_reason = xmlStreamReaderHelper.getElementAttribute(
                ELEMENT_ATTRIBUTE_REASON,
                (String) null,
                Converters.TO_STRING);

        // There is no fallback value for state. A null result makes the switch throw
        // NullPointerException, not the XMLStreamException below.
        String xmlStateValue = xmlStreamReaderHelper.getElementAttribute(
                ELEMENT_ATTRIBUTE_STATE,
                (String) null,
                Converters.TO_STRING);

        // Ensure the value is valid
        switch (xmlStateValue) {
            case ELEMENT_ATTRIBUTE_STATE_DOWN_VALUE:
                m_state = NmapHostState.DOWN;
                break;
            case ELEMENT_ATTRIBUTE_STATE_SKIPPED_VALUE:
                m_state = NmapHostState.SKIPPED;
                break;
            case ELEMENT_ATTRIBUTE_STATE_UNKNOWN_VALUE:
                m_state = NmapHostState.UNKNOWN;
                break;
            case ELEMENT_ATTRIBUTE_STATE_UP_VALUE:
                m_state = NmapHostState.UP;
                break;
            // Any other text, for example "UP", aborts construction, so no instance exists with an
            // unmapped host state.
            default:
                throw new XMLStreamException("unexpected state value: " + xmlStateValue);
        }
    }

    /**
     * Indicates that the NmapHostState is DOWN.
     *
     * @return {@code true} if and only if the host state is DOWN, {@code false} otherwise.
     */
    public boolean isStateDown() {

        // The constructor stores one of these four constants, so at most one of the four isState
        // predicates is true for an instance.
        return m_state != null && m_state.equals(NmapHostState.DOWN);
    }

    /**
     * Indicates that the NmapHostState is SKIPPED.
     *
     * @return {@code true} if and only if the host state is SKIPPED, {@code false} otherwise.
     */
    public boolean isStateSkipped() {

        return m_state != null && m_state.equals(NmapHostState.SKIPPED);
    }

    /**
     * Indicates that the NmapHostState is UNKNOWN.
     *
     * @return {@code true} if and only if the host state is UNKNOWN, {@code false} otherwise.
     */
    public boolean isStateUnknown() {

        return m_state != null && m_state.equals(NmapHostState.UNKNOWN);
    }

    /**
     * Indicates that the NmapHostState is UP.
     *
     * @return {@code true} if and only if the host state is UP, {@code false} otherwise.
     */
    public boolean isStateUp() {

        return m_state != null && m_state.equals(NmapHostState.UP);
    }

    /**
     * Get the {@code reason} attribute value for this {@link NmapXMLStatus} object.
     *
     * @return the {@code reason} attribute value for this {@link NmapXMLStatus} object.
     */
    public String getReason() {

        return m_reason;
    }

    /**
     * Get the {@code state} attribute value for this {@link NmapXMLStatus} object.
     *
     * @return the {@code state} attribute value for this {@link NmapXMLStatus} object.
     */
    public NmapHostState getState() {

        return m_state;
    }

    /**
     * @return the hash code for this object.
     */
    @Override
    public int hashCode() {

        // Build the hash code from all member variable values
        final HashCodeBuilder hashCodeBuilder = new HashCodeBuilder();
        // Keep this in step with equals. Both use reason and state, so a field added to one must
        // be added to the other.
        hashCodeBuilder.append(m_reason);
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
        if (!(obj instanceof NmapXMLStatus)) {
            // instanceof lets a subclass instance compare equal when reason and state match.
            return false;
        }

        // If they are actually the same instance, they assuredly have the same values.
        if (obj == this) {
            return true;
        }

        // At this point, we necessarily have 2 distinct instances of the same type.
        // We can safely cast to this type since we're dealing with the same class.
        final NmapXMLStatus otherNmapXMLStatus = (NmapXMLStatus) obj;

        // Compare all fields in order. Return false if any comparison fails (i.e. assert all equals).

        // reason
        if (!Objects.equals(m_reason, otherNmapXMLStatus.m_reason)) {
            return false;
        }

        // state
        if (!Objects.equals(m_state, otherNmapXMLStatus.m_state)) {
            return false;
        }

        // Passed all equality checks. Consider them "equals".
        return true;
    }

    private final String m_reason;

    /**
     * Never null after construction, since every switch branch assigns it or throws.
     */
    private final NmapHostState m_state;
}
