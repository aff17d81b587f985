/*
 * Pairs a FilterType with a string value as two required XML attributes; the setters reject a null
 * type and a null or empty value.
 */
package com.belbeno.nexpose.nsc.api.legacy.v1_2.ticket;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

@XmlType
@XmlAccessorType(XmlAccessType.NONE)
public class Filter
{
	private FilterType m_type;

	private String m_value;

	/**
	 * Leaves type and value null until they are set, unlike the two-argument constructor, which
	 * validates both.
	 */
	public Filter() {
	}

	public Filter(FilterType type, String value)
	{
		setType(type);
		setValue(value);
	}

	@XmlAttribute(name = "type", required = true)
	public FilterType getType()
	{
		return m_type;
	}

	public void setType(FilterType type)
	{
		if(type == null) {
			throw new IllegalArgumentException("The filter type must be specified");
		}
		m_type = type;
	}

	@XmlAttribute(name = "value", required = true)
	public String getValue()
	{
		return m_value;
	}

	public void setValue(String value)
	{
		if(value == null || value.isEmpty()) {
			throw new IllegalArgumentException("The filter value must be specified");
		}
		m_value = value;
	}

}
