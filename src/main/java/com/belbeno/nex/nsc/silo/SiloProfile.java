package com.belbeno.nex.nsc.silo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * A silo profile: what the silos of the profile may use of the licence modules, global scan and report
 * templates and global scan engines, and which report sections and formats they are denied.
 */
public class SiloProfile
{
	private final SiloProfileID m_id;
	private final String m_name;
	private String m_description;
	private boolean m_allLicenseModules;
	private boolean m_allScanTemplates;
	private boolean m_allReportTemplates;
	private boolean m_allScanEngines;
	private List<SiloProfileLicenseModule> m_licenseModules = new ArrayList<>();
	private List<SiloProfileScanTemplate> m_scanTemplates = new ArrayList<>();
	private List<SiloProfileReportTemplate> m_reportTemplates = new ArrayList<>();
	private List<SiloProfileScanEngine> m_scanEngines = new ArrayList<>();
	private List<SiloProfileRestrictedReportSection> m_restrictedReportSections = new ArrayList<>();
	private List<SiloRestrictedReportFormat> m_restrictedReportFormats = new ArrayList<>();

	public SiloProfile(SiloProfileID id, String name)
	{
		m_id = id;
		m_name = name;
	}

	public SiloProfile(SiloProfileID id, String name, String description)
	{
		this(id, name);
		m_description = description;
	}

	public SiloProfileID getID()
	{
		return m_id;
	}

	public String getName()
	{
		return m_name;
	}

	public String getDescription()
	{
		return m_description;
	}

	public void setDescription(String description)
	{
		m_description = description;
	}

	public boolean isAllLicenseModules()
	{
		return m_allLicenseModules;
	}

	public void setAllLicenseModules(boolean allLicenseModules)
	{
		m_allLicenseModules = allLicenseModules;
	}

	public boolean isAllScanTemplates()
	{
		return m_allScanTemplates;
	}

	public void setAllScanTemplates(boolean allScanTemplates)
	{
		m_allScanTemplates = allScanTemplates;
	}

	public boolean isAllReportTemplates()
	{
		return m_allReportTemplates;
	}

	public void setAllReportTemplates(boolean allReportTemplates)
	{
		m_allReportTemplates = allReportTemplates;
	}

	public boolean isAllScanEngines()
	{
		return m_allScanEngines;
	}

	public void setAllScanEngines(boolean allScanEngines)
	{
		m_allScanEngines = allScanEngines;
	}

	public List<SiloProfileLicenseModule> getLicenseModules()
	{
		return m_licenseModules;
	}

	public void setLicenseModules(List<SiloProfileLicenseModule> licenseModules)
	{
		m_licenseModules = licenseModules;
	}

	public List<SiloProfileScanTemplate> getScanTemplates()
	{
		return m_scanTemplates;
	}

	public void setScanTemplates(List<SiloProfileScanTemplate> scanTemplates)
	{
		m_scanTemplates = scanTemplates;
	}

	public List<SiloProfileReportTemplate> getReportTemplates()
	{
		return m_reportTemplates;
	}

	public void setReportTemplates(List<SiloProfileReportTemplate> reportTemplates)
	{
		m_reportTemplates = reportTemplates;
	}

	public List<SiloProfileScanEngine> getScanEngines()
	{
		return m_scanEngines;
	}

	public void setScanEngines(List<SiloProfileScanEngine> scanEngines)
	{
		m_scanEngines = scanEngines;
	}

	public List<SiloProfileRestrictedReportSection> getRestrictedReportSections()
	{
		return m_restrictedReportSections;
	}

	public void setRestrictedReportSections(List<SiloProfileRestrictedReportSection> restrictedReportSections)
	{
		m_restrictedReportSections = restrictedReportSections;
	}

	public List<SiloRestrictedReportFormat> getRestrictedReportFormats()
	{
		return m_restrictedReportFormats;
	}

	public void setRestrictedReportFormats(Collection<SiloRestrictedReportFormat> restrictedReportFormats)
	{
		m_restrictedReportFormats = new ArrayList<>(restrictedReportFormats);
	}
}
