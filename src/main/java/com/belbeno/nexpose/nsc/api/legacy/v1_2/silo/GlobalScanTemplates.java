/*
 * Collects global scan templates, written as repeated GlobalScanTemplate elements. The no-argument
 * constructor starts with an empty list, and the list constructor adopts the caller's list through
 * the null-checking setter.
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
public class GlobalScanTemplates
{
	protected List<GlobalScanTemplate>	m_globalScanTemplates;

	/*
	 * Default
	 */
	public GlobalScanTemplates()
	{
		m_globalScanTemplates = new ArrayList<GlobalScanTemplate>();
	}

	public GlobalScanTemplates(List<GlobalScanTemplate> globalScanTemplates)
	{
		this.setGlobalScanTemplates(globalScanTemplates);
	}

	@XmlElement(name = "GlobalScanTemplate")
	public List<GlobalScanTemplate> getGlobalScanTemplates()
	{
		// Returns the live list, so edits through it are what gets marshalled.
		return m_globalScanTemplates;
	}

	public void setGlobalScanTemplates(List<GlobalScanTemplate> globalScanTemplates)
	{
		if (globalScanTemplates == null)
			throw new IllegalArgumentException("The list of global scan templates must be specified.");

		// Stores the reference without copying; adding entries later also changes the caller's
		// list.
		m_globalScanTemplates = globalScanTemplates;
	}

	public void addGlobalScanTemplate(GlobalScanTemplate globalScanTemplate)
	{
		if (globalScanTemplate == null)
			throw new IllegalArgumentException("The global scan template must be specified.");

		m_globalScanTemplates.add(globalScanTemplate);
	}
}
