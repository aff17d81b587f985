/*
 * Names one restricted report section through the required name attribute; a default-built
 * instance holds null until setReportSectionName stores a non-empty name.
 */
package com.belbeno.nexpose.nsc.api.legacy.v1_2.silo;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

@XmlType
@XmlAccessorType(XmlAccessType.NONE)
public class RestrictedReportSection
{
	protected String m_reportSectionName;

	public RestrictedReportSection()
	{
	}

	public RestrictedReportSection(String reportSectionName)
	{
		this.setReportSectionName(reportSectionName);
	}

	@XmlAttribute(name = "name", required = true)
	public String getReportSectionName()
	{
		return m_reportSectionName;
	}

	public void setReportSectionName(String reportSectionName)
	{
		// Only null and zero-length names fail, so any name stored here has at least one
		// character.
		if (reportSectionName == null || reportSectionName.isEmpty())
			throw new IllegalArgumentException("The restricted report section name must be specified.");

		m_reportSectionName = reportSectionName;
	}
}
