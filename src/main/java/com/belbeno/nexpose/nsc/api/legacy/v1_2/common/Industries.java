/*
 * Collects Industry entries in a JAXB-bound list that starts empty, writing each one as an
 * Industry child element.
 */
package com.belbeno.nexpose.nsc.api.legacy.v1_2.common;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlType
@XmlAccessorType(value = XmlAccessType.NONE)
public class Industries
{
	//XML-Bound Variables:
	protected List<Industry> m_industries;

	

	//Constructors:
	public Industries()
	{
		this.m_industries = new ArrayList<Industry>();
	}

	
	
	//Setters & Getters:
	@XmlElement(name = "Industry")
	public List<Industry> getIndustries()
	{
		return this.m_industries;
	}
	public void setIndustries(List<Industry> industries)
	{
		// Unlike DBAs, null is accepted here, after which getIndustries returns null instead of a
		// list.
		this.m_industries = industries;
	}
}
