/*
 * Wraps a single required name as a JAXB-bound type written as a name attribute. The constructor
 * and setter both reject null or empty names, while the no-arg constructor leaves the name null.
 */
package com.belbeno.nexpose.nsc.api.legacy.v1_2.common;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

@XmlType
@XmlAccessorType(value = XmlAccessType.NONE)
public class DBA
{
	//XML-Bound Variables:
	protected String m_name;

	

	//Constructors:
	public DBA()
	{
	}

	public DBA(String name)
	{
		this.setName(name);
	}



	//Setters & Getters:
	@XmlAttribute(name = "name", required = true)
	public String getName()
	{
		return this.m_name;
	}
	public void setName(String name)
	{
		if(name == null || name.isEmpty())
			throw new IllegalArgumentException("The DBA name must be specified.");

		this.m_name = name;
	}
}
