/*
 * Names one licensed module through the required name attribute; the no-argument constructor
 * leaves the name null until setModuleName stores a non-empty value.
 */
package com.belbeno.nexpose.nsc.api.legacy.v1_2.silo;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

@XmlType
@XmlAccessorType(XmlAccessType.NONE)
public class LicensedModule
{
	protected String m_moduleName;

	public LicensedModule()
	{
	}

	public LicensedModule(String moduleName)
	{
		// Going through the setter makes construction fail on a null or empty name.
		this.setModuleName(moduleName);
	}

	@XmlAttribute(name = "name", required = true)
	public String getModuleName()
	{
		return m_moduleName;
	}

	public void setModuleName(String moduleName)
	{
		if (moduleName == null || moduleName.isEmpty())
			throw new IllegalArgumentException("The module name must be specified.");

		m_moduleName = moduleName;
	}
}
