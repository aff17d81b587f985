/*
 * Collects global report templates, written as repeated GlobalReportTemplate elements. The
 * no-argument constructor starts with an empty list, while the list constructor adopts the
 * caller's list through the null-checking setter.
 */
package com.belbeno.nexpose.nsc.api.legacy.v1_2.silo;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlType
@XmlAccessorType(XmlAccessType.NONE)
public class GlobalReportTemplates
{
	protected List<GlobalReportTemplate>	m_globalReportTemplates;

	/*
	 * Default
	 */
	public GlobalReportTemplates()
	{
		m_globalReportTemplates = new ArrayList<GlobalReportTemplate>();
	}

	public GlobalReportTemplates(List<GlobalReportTemplate> globalReportTemplates)
	{
		this.setGlobalReportTemplates(globalReportTemplates);
	}

	@XmlElement(name = "GlobalReportTemplate")
	public List<GlobalReportTemplate> getGlobalReportTemplates()
	{
		// Returns the live list, so callers and JAXB read and change the same instance.
		return m_globalReportTemplates;
	}

	public void setGlobalReportTemplates(List<GlobalReportTemplate> globalReportTemplates)
	{
		if (globalReportTemplates == null)
			throw new IllegalArgumentException("The list of global report templates must be specified.");

		m_globalReportTemplates = globalReportTemplates;
	}

	public void addGlobalReportTemplate(GlobalReportTemplate globalReportTemplate)
	{
		if (globalReportTemplate == null)
			throw new IllegalArgumentException("The global report template must be specified.");

		// Entries are appended in call order with no duplicate check, and that order is the order
		// they are written.
		m_globalReportTemplates.add(globalReportTemplate);
	}
}
