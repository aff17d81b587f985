/*
 * XML-bound record of a silo profile's ID, name and description, plus four all-or-nothing flags.
 * Each value maps to an XML attribute through its getter. The ID and name setters reject null and
 * empty values; the description and flag setters store any value.
 */
package com.belbeno.nexpose.nsc.api.legacy.v1_2.silo;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

@XmlType
@XmlAccessorType(XmlAccessType.NONE)
public class SiloProfileData {

	protected String m_siloProfileID;
	protected String m_name;
	protected String m_description;

	/**
	 * Flags default to false, so an attribute absent on unmarshalling leaves its flag false.
	 */
	protected boolean m_allLicensedModules;
	protected boolean m_allGlobalScanTemplates;
	protected boolean m_allGlobalReportTemplates;
	protected boolean m_allGlobalScanEngines;

	/**
	 * Leaves ID and name null; only the setters enforce non-empty values.
	 */
	public SiloProfileData() {}

	/**
	 * Goes through the setters, so a null or empty ID or name throws IllegalArgumentException
	 * here, while a null description is accepted.
	 */
	public SiloProfileData(String siloProfileID, String name, String description) {
		setSiloProfileID(siloProfileID);
		setName(name);
		setDescription(description);
	}

	@XmlAttribute(name = "id", required = true)
	public String getSiloProfileID() {
		return m_siloProfileID;
	}

	public void setSiloProfileID(String siloProfileID) {
		if (siloProfileID == null || siloProfileID.isEmpty()) {
			throw new IllegalArgumentException("The silo profile ID must be specified.");
		}

		m_siloProfileID = siloProfileID;
	}

	@XmlAttribute(name = "name", required = true)
	public String getName() {
		return m_name;
	}

	public void setName(String name) {
		if (name == null || name.isEmpty()) {
			throw new IllegalArgumentException("The silo profile name must be specified.");
		}

		m_name = name;
	}

	@XmlAttribute(name = "description")
	public String getDescription() {
		return m_description;
	}

	/**
	 * No check here: a null or empty description is stored as given.
	 */
	public void setDescription(String description) {
		m_description = description;
	}

	@XmlAttribute(name = "all-licensed-modules")
	public boolean isAllLicensedModules() {
		return m_allLicensedModules;
	}

	public void setAllLicensedModules(boolean allLicensedModules) {
		m_allLicensedModules = allLicensedModules;
	}

	@XmlAttribute(name = "all-global-scan-templates")
	public boolean isAllGlobalScanTemplates() {
		return m_allGlobalScanTemplates;
	}

	public void setAllGlobalScanTemplates(boolean allGlobalScanTemplates) {
		m_allGlobalScanTemplates = allGlobalScanTemplates;
	}

	@XmlAttribute(name = "all-global-report-templates")
	public boolean isAllGlobalReportTemplates() {
		return m_allGlobalReportTemplates;
	}

	public void setAllGlobalReportTemplates(boolean allGlobalReportTemplates) {
		m_allGlobalReportTemplates = allGlobalReportTemplates;
	}

	/**
	 * The attribute name all-global-engines differs from the property name, so XML must use that
	 * spelling.
	 */
	@XmlAttribute(name = "all-global-engines")
	public boolean isAllGlobalScanEngines() {
		return m_allGlobalScanEngines;
	}

	public void setAllGlobalScanEngines(boolean allGlobalScanEngines) {
		m_allGlobalScanEngines = allGlobalScanEngines;
	}

}
