package com.belbeno.nex.nsc.silo;

import com.belbeno.multitenant.silo.SiloID;
import com.belbeno.nex.nsc.report.ReportTemplateID;
import com.belbeno.nex.system.repo.DatabaseRepository;
import com.belbeno.spring.jdbc.query.parameters.Parameters;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Function;

import org.springframework.jdbc.core.RowMapper;

/**
 * Reads and writes the silo profiles: what each profile grants its silos (license modules, scan templates,
 * report templates, scan engines) and which report sections and formats it restricts.
 */
public class SiloProfileRepository extends DatabaseRepository<SiloProfileRepository>
{
	private static final RowMapper<SiloProfile> PROFILE_MAPPER = (rs, row) -> {
		SiloProfile profile = new SiloProfile(new SiloProfileID(rs.getString("siloprof_id")), rs.getString("siloprof_name"),
			rs.getString("siloprof_desc"));
		profile.setAllLicenseModules(rs.getBoolean("all_licmods"));
		profile.setAllScanTemplates(rs.getBoolean("all_scan_templates"));
		profile.setAllReportTemplates(rs.getBoolean("all_report_templates"));
		profile.setAllScanEngines(rs.getBoolean("all_scan_engines"));
		return profile;
	};
	private static final RowMapper<SiloProfileLicenseModule> LICENSE_MODULE_MAPPER = (rs, row) ->
		new SiloProfileLicenseModule(rs.getString("licmod_id"), rs.getString("licmod_name"));
	private static final RowMapper<SiloProfileScanTemplate> SCAN_TEMPLATE_MAPPER = (rs, row) ->
		new SiloProfileScanTemplate(rs.getString("scan_template_id"));
	private static final RowMapper<SiloProfileReportTemplate> REPORT_TEMPLATE_MAPPER = (rs, row) ->
		new SiloProfileReportTemplate(new ReportTemplateID(rs.getString("report_template_id")), rs.getString("report_template_name"));
	private static final RowMapper<SiloProfileScanEngine> SCAN_ENGINE_MAPPER = (rs, row) ->
		new SiloProfileScanEngine(rs.getString("scan_engine_name"));
	private static final RowMapper<SiloProfileRestrictedReportSection> REPORT_SECTION_MAPPER = (rs, row) ->
		new SiloProfileRestrictedReportSection(rs.getString("report_section_name"));
	private static final RowMapper<SiloRestrictedReportFormat> REPORT_FORMAT_MAPPER = (rs, row) ->
		new SiloRestrictedReportFormat(rs.getString("report_format_name"));

	@Override
	protected SiloProfileRepository self()
	{
		return this;
	}

	public boolean siloProfileExists(SiloProfileID id)
	{
		return Boolean.TRUE.equals(m_queryExecutor.getBoolean(getSQL("q_siloProfileExists"), Parameters.params().set("siloProfileID", id.getID())));
	}

	public boolean siloProfileExists(String name)
	{
		return Boolean.TRUE.equals(m_queryExecutor.getBoolean(getSQL("q_siloProfileNameExists"), Parameters.params().set("name", name)));
	}

	public void persistSiloProfile(SiloProfile profile)
	{
		m_queryExecutor.update(getSQL("q_createSiloProfile"), profileParameters(profile));
		addMembers(profile);
	}

	public void updateSiloProfile(SiloProfile profile)
	{
		m_queryExecutor.update(getSQL("q_updateSiloProfile"), profileParameters(profile));
		deleteMembers(profile.getID());
		addMembers(profile);
	}

	public void deleteSiloProfile(SiloProfileID id)
	{
		deleteMembers(id);
		m_queryExecutor.update(getSQL("q_deleteSiloProfile"), Parameters.params().set("siloProfileID", id.getID()));
	}

	/**
	 * @return The profile with its members, or {@code null} when there is none.
	 */
	public SiloProfile findSiloProfile(SiloProfileID id)
	{
		List<SiloProfile> profiles = m_queryExecutor.query(getSQL("q_getSiloProfile"),
			Parameters.params().set("siloProfileID", id.getID()), PROFILE_MAPPER);
		if (profiles.isEmpty())
			return null;
		SiloProfile profile = profiles.get(0);
		Parameters parameters = Parameters.params().set("siloProfileID", id.getID());
		profile.setLicenseModules(m_queryExecutor.query(getSQL("q_getSiloProfileLicenseModules"), parameters, LICENSE_MODULE_MAPPER));
		profile.setScanTemplates(m_queryExecutor.query(getSQL("q_getSiloProfileScanTemplates"), parameters, SCAN_TEMPLATE_MAPPER));
		profile.setReportTemplates(m_queryExecutor.query(getSQL("q_getSiloProfileReportTemplates"), parameters, REPORT_TEMPLATE_MAPPER));
		profile.setScanEngines(m_queryExecutor.query(getSQL("q_getSiloProfileScanEngines"), parameters, SCAN_ENGINE_MAPPER));
		profile.setRestrictedReportSections(m_queryExecutor.query(getSQL("q_getSiloProfileRestrictedReportSections"), parameters,
			REPORT_SECTION_MAPPER));
		profile.setRestrictedReportFormats(m_queryExecutor.query(getSQL("q_getSiloProfileRestrictedReportFormats"), parameters,
			REPORT_FORMAT_MAPPER));
		return profile;
	}

	public Collection<SiloProfile> findSiloProfiles()
	{
		List<SiloProfile> profiles = new ArrayList<>();
		for (String id : getSiloProfileIds())
			profiles.add(findSiloProfile(new SiloProfileID(id)));
		return profiles;
	}

	public Collection<String> getSiloProfileIds()
	{
		return m_queryExecutor.queryForList(getSQL("q_getSiloProfileIDs"), Parameters.noParams(), String.class);
	}

	public Set<SiloID> getSilosForProfile(SiloProfileID id)
	{
		Set<SiloID> silos = new HashSet<>();
		for (String siloID : m_queryExecutor.queryForList(getSQL("q_getSilosForProfile"),
			Parameters.params().set("siloProfileID", id.getID()), String.class))
			silos.add(new SiloID(siloID));
		return silos;
	}

	public int getSiloCountForProfile(SiloProfileID id)
	{
		return getSilosForProfile(id).size();
	}

	public Collection<SiloProfileLicenseModule> getAllLicenseModules()
	{
		return m_queryExecutor.query(getSQL("q_getAllLicenseModules"), Parameters.noParams(), LICENSE_MODULE_MAPPER);
	}

	public Collection<SiloProfileScanTemplate> getAllScanTemplates()
	{
		return m_queryExecutor.query(getSQL("q_getAllScanTemplates"), Parameters.noParams(), SCAN_TEMPLATE_MAPPER);
	}

	public Collection<SiloProfileReportTemplate> getAllReportTemplates()
	{
		return m_queryExecutor.query(getSQL("q_getAllReportTemplates"), Parameters.noParams(), REPORT_TEMPLATE_MAPPER);
	}

	public Collection<SiloProfileScanEngine> getAllScanEngines()
	{
		return m_queryExecutor.query(getSQL("q_getAllScanEngines"), Parameters.noParams(), SCAN_ENGINE_MAPPER);
	}

	public Collection<SiloProfileRestrictedReportSection> getAllRestrictedReportSections()
	{
		return m_queryExecutor.query(getSQL("q_getAllRestrictedReportSections"), Parameters.noParams(), REPORT_SECTION_MAPPER);
	}

	public List<SiloProfileLicenseModule> findLicenseModuleId(List<String> names) throws SiloProfileRepositoryException
	{
		return findByNames(names, getAllLicenseModules(), SiloProfileLicenseModule::getName, "license module");
	}

	public List<SiloProfileScanTemplate> findScanTemplateId(List<String> names) throws SiloProfileRepositoryException
	{
		return findByNames(names, getAllScanTemplates(), SiloProfileScanTemplate::getScanTemplateName, "scan template");
	}

	public List<SiloProfileReportTemplate> findReportTemplateId(List<String> names) throws SiloProfileRepositoryException
	{
		return findByNames(names, getAllReportTemplates(), SiloProfileReportTemplate::getName, "report template");
	}

	public List<SiloProfileScanEngine> findScanEngineId(List<String> names) throws SiloProfileRepositoryException
	{
		return findByNames(names, getAllScanEngines(), SiloProfileScanEngine::getScanEngineName, "scan engine");
	}

	public List<SiloProfileRestrictedReportSection> findRestrictedReportSectionId(List<String> names) throws SiloProfileRepositoryException
	{
		return findByNames(names, getAllRestrictedReportSections(), SiloProfileRestrictedReportSection::getName, "report section");
	}

	/**
	 * @return The items with the names, in their order.
	 * @throws SiloProfileRepositoryException When a name has no item.
	 */
	private static <T> List<T> findByNames(List<String> names, Collection<T> items, Function<T, String> nameOf, String kind)
		throws SiloProfileRepositoryException
	{
		List<T> found = new ArrayList<>();
		for (String name : names)
		{
			T match = null;
			for (T item : items)
			{
				if (name.equals(nameOf.apply(item)))
				{
					match = item;
					break;
				}
			}
			if (match == null)
				throw new SiloProfileRepositoryException("There is no " + kind + " named '" + name + "'.");
			found.add(match);
		}
		return found;
	}

	private Parameters profileParameters(SiloProfile profile)
	{
		return Parameters.params()
			.set("siloProfileID", profile.getID().getID())
			.set("name", profile.getName())
			.set("description", profile.getDescription())
			.set("allLicenseModules", profile.isAllLicenseModules())
			.set("allScanTemplates", profile.isAllScanTemplates())
			.set("allReportTemplates", profile.isAllReportTemplates())
			.set("allScanEngines", profile.isAllScanEngines());
	}

	private void addMembers(SiloProfile profile)
	{
		String id = profile.getID().getID();
		for (SiloProfileLicenseModule module : profile.getLicenseModules())
			addMember("q_addSiloProfileLicenseModule", id, module.getID());
		for (SiloProfileScanTemplate template : profile.getScanTemplates())
			addMember("q_addSiloProfileScanTemplate", id, template.getScanTemplateName());
		for (SiloProfileReportTemplate template : profile.getReportTemplates())
			addMember("q_addSiloProfileReportTemplate", id, template.getID().getID());
		for (SiloProfileScanEngine engine : profile.getScanEngines())
			addMember("q_addSiloProfileScanEngine", id, engine.getScanEngineName());
		for (SiloProfileRestrictedReportSection section : profile.getRestrictedReportSections())
			addMember("q_addSiloProfileRestrictedReportSection", id, section.getName());
		for (SiloRestrictedReportFormat format : profile.getRestrictedReportFormats())
			addMember("q_addSiloProfileRestrictedReportFormat", id, format.getExporterName());
	}

	private void addMember(String queryName, String profileID, String member)
	{
		m_queryExecutor.update(getSQL(queryName), Parameters.params().set("siloProfileID", profileID).set("member", member));
	}

	private void deleteMembers(SiloProfileID id)
	{
		Parameters parameters = Parameters.params().set("siloProfileID", id.getID());
		for (String members : new String[] { "LicenseModules", "ScanTemplates", "ReportTemplates", "ScanEngines",
			"RestrictedReportSections", "RestrictedReportFormats" })
			m_queryExecutor.update(getSQL("q_deleteSiloProfile" + members), parameters);
	}
}
