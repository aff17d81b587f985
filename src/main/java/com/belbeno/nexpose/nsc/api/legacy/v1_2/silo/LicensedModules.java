/*
 * Collects licensed modules, written as repeated LicensedModule elements. The list starts empty
 * from the no-argument constructor or is adopted from the caller through the null-checking setter.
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
public class LicensedModules
{
	// TODO - Add to 'silos' XML payload (returned in 'silos' attribute? or attribute in 'Silos' tag?) (same for other listed modules)
	protected List<LicensedModule> m_licensedModules;

	/*
	 * Default
	 */
	public LicensedModules()
	{
		// Starting with an empty list lets addLicensedModule work without a prior
		// setLicensedModules call.
		m_licensedModules = new ArrayList<LicensedModule>();
	}

	public LicensedModules(List<LicensedModule> licensedModules)
	{
		this.setLicensedModules(licensedModules);
	}

	@XmlElement(name = "LicensedModule")
	public List<LicensedModule> getLicensedModules()
	{
		return m_licensedModules;
	}

	public void setLicensedModules(List<LicensedModule> licensedModules)
	{
		if (licensedModules == null)
			throw new IllegalArgumentException("The list of licensed modules must be specified.");

		// Keeps the caller's list by reference, so later additions through either handle go into
		// the same list.
		m_licensedModules = licensedModules;
	}

	public void addLicensedModule(LicensedModule licensedModule)
	{
		if (licensedModule == null)
			throw new IllegalArgumentException("The licensed module must be specified.");

		m_licensedModules.add(licensedModule);
	}
}
