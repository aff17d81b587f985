/*
 * Names one global scan engine through the required name attribute; the no-argument constructor
 * leaves the name null until setEngineName stores a non-empty value.
 */
package com.belbeno.nexpose.nsc.api.legacy.v1_2.silo;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

@XmlType
@XmlAccessorType(XmlAccessType.NONE)
public class GlobalScanEngine
{
	protected String	m_engineName;

	public GlobalScanEngine()
	{
	}

	public GlobalScanEngine(String engineName)
	{
		// Going through the setter makes construction fail on a null or empty name.
		this.setEngineName(engineName);
	}

	@XmlAttribute(name = "name", required = true)
	public String getEngineName()
	{
		return m_engineName;
	}

	public void setEngineName(String engineName)
	{
		if (engineName == null || engineName.isEmpty())
			throw new IllegalArgumentException("The global scan engine name must be specified.");

		m_engineName = engineName;
	}
}
