/*
 * Collects global scan engines, written as repeated GlobalScanEngine elements. The list starts
 * empty from the no-argument constructor or is adopted from the caller through the null-checking
 * setter.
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
public class GlobalScanEngines
{
	protected List<GlobalScanEngine>	m_globalScanEngines;

	/*
	 * Default
	 */
	public GlobalScanEngines()
	{
		m_globalScanEngines = new ArrayList<GlobalScanEngine>();
	}

	public GlobalScanEngines(List<GlobalScanEngine> globalScanEngines)
	{
		this.setGlobalScanEngines(globalScanEngines);
	}

	@XmlElement(name = "GlobalScanEngine")
	public List<GlobalScanEngine> getGlobalScanEngines()
	{
		return m_globalScanEngines;
	}

	public void setGlobalScanEngines(List<GlobalScanEngine> globalScanEngines)
	{
		if (globalScanEngines == null)
			throw new IllegalArgumentException("The list of global scan engines must be specified.");

		// The list is kept by reference, so later changes made by the caller also change what is
		// marshalled.
		m_globalScanEngines = globalScanEngines;
	}

	public void addGlobalScanEngine(GlobalScanEngine globalScanEngine)
	{
		if (globalScanEngine == null)
			throw new IllegalArgumentException("The global scan engine must be specified.");

		// Appends in call order with no duplicate check.
		m_globalScanEngines.add(globalScanEngine);
	}
}
