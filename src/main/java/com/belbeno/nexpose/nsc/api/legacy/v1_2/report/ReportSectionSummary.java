package com.belbeno.nexpose.nsc.api.legacy.v1_2.report;

import javax.xml.bind.annotation.XmlAttribute;

/**
 * @see ReportSectionListingResponse
 * 
 */
public class ReportSectionSummary
{
	protected String m_name;
	
	
	public ReportSectionSummary() 
	{
	}

	public ReportSectionSummary(String name)
	{
		this.setName(name);
	}
	

	/**
	 * @return    name of the report section .
	 */
	@XmlAttribute(name = "name", required = true)
	public String getName()
	{
		return m_name;
	}
	
	
	/**
	 * @param  name   name of the report section.
	 */
	public void setName(String name)
	{
		// Rejects null and empty names because the name attribute is required. The no-argument
		// constructor leaves the name null until this setter is called.
		if ((name == null) || (name.isEmpty()))
		{
			throw new IllegalArgumentException("The report section name must be specified.");
		}
		
		m_name = name;
	}
}
