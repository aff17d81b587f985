/*
 * Holds one key-value pair, written as the key and value attributes of its element.
 */
package com.belbeno.nexpose.nsc.api.legacy.v1_2.silo;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

@XmlType
@XmlAccessorType(XmlAccessType.NONE)
public class DBConnectionConfigProperty
{
	private String	m_key;
	private String	m_value;

	/*
	 * Default
	 */
	public DBConnectionConfigProperty()
	{
	}

	/**
	 * Both values pass through the setters, so a null or empty key or a null value makes
	 * construction fail.
	 */
	public DBConnectionConfigProperty(String key, String value)
	{
		this.setKey(key);
		this.setValue(value);
	}

	@XmlAttribute(name = "key", required = true)
	public String getKey()
	{
		return m_key;
	}

	public void setKey(String key)
	{
		if (key == null || key.isEmpty())
			throw new IllegalArgumentException("The key cannot be null or empty.");

		m_key = key;
	}

	@XmlAttribute(name = "value", required = true)
	public String getValue()
	{
		return m_value;
	}

	// TODO - Allow null or empty?
	public void setValue(String value)
	{
		// Only null is refused; an empty string is accepted here, while an empty key is not.
		if (value == null)
			throw new IllegalArgumentException("The value cannot be null.");

		m_value = value;
	}
}
