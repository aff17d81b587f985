package com.belbeno.nexpose.scap.cce.importer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.belbeno.assessment.policy.scap.cce.CCEItem;
import com.belbeno.assessment.policy.scap.cce.CCEItem.CCEItemID;
import com.belbeno.assessment.policy.scap.cce.NIST80053ControlEntry;
import com.belbeno.nexpose.datastore.LegacyPreparedStatementFactoryReloadingQueryMap;
import com.belbeno.nexpose.scap.cce.parser.CCEComplianceMappingHandler;
import com.belbeno.nexpose.scap.cce.parser.CCEComplianceMappingParser;
import com.belbeno.nexpose.scap.cce.parser.CCEDictionaryParser;
import com.belbeno.nexpose.scap.cce.repo.CCERepository;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.postgresql.ds.PGSimpleDataSource;

/**
 * A CCE dictionary file, then its NIST SP 800-53 compliance mapping, imported into the database of
 * the tests (its own schema): newer content is stored, older or the same content is left out.
 */
class CCEDictionaryImporterTest
{
	private static final String SCHEMA = "cce_import_test";

	@TempDir
	Path m_dir;

	private PGSimpleDataSource m_dataSource;

	private CCERepository m_repository;

	@BeforeEach
	void createTables() throws Exception
	{
		m_dataSource = new PGSimpleDataSource();
		m_dataSource.setUrl(System.getProperty("pluginhost.jdbc.url", "jdbc:postgresql://127.0.0.1:5432/nexpose_plugin_test"));
		m_dataSource.setUser(System.getProperty("pluginhost.jdbc.user", "pluginhost"));
		m_dataSource.setPassword(System.getProperty("pluginhost.jdbc.password", "pluginhost"));
		String ddl = new String(Files.readAllBytes(new File("install/shared/sql/postgresql/nxglobal-ddl.sql").toPath()), StandardCharsets.UTF_8);
		String tables = ddl.substring(ddl.indexOf("CREATE TABLE IF NOT EXISTS cce_dictionaries"),
				ddl.indexOf("CREATE TABLE IF NOT EXISTS policy_rule_cce_items"));
		try (Connection connection = m_dataSource.getConnection(); Statement statement = connection.createStatement())
		{
			statement.execute("DROP SCHEMA IF EXISTS " + SCHEMA + " CASCADE; CREATE SCHEMA " + SCHEMA + "; SET search_path TO " + SCHEMA + "; " + tables);
		}
		m_dataSource.setCurrentSchema(SCHEMA);
		m_repository = new CCERepository().setDataSource(m_dataSource)
				.setQueries(new LegacyPreparedStatementFactoryReloadingQueryMap(new File("install/shared/sql"), "postgresql", "cce.xml"));
	}

	@AfterEach
	void dropTables() throws Exception
	{
		m_dataSource.setCurrentSchema(null);
		try (Connection connection = m_dataSource.getConnection(); Statement statement = connection.createStatement())
		{
			statement.execute("DROP SCHEMA IF EXISTS " + SCHEMA + " CASCADE");
		}
	}

	private boolean importDictionary(String version, String modified, String description, String... parameters) throws Exception
	{
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\"?>\n<cce:cce_list xmlns:cce=\"http://cce.mitre.org\""
				+ " modified=\"" + modified + "\" version=\"" + version + "\">\n <cces>\n"
				+ "  <cce cce_id=\"CCE-2001-1\" platform=\"win7\" modified=\"" + modified + "\" deprecated=\"TRUE\">\n"
				+ "   <description>" + description + "</description>\n");
		for (String parameter : parameters)
			xml.append("   <parameter>").append(parameter).append("</parameter>\n");
		xml.append("   <technical_mechanism>HKLM\\Policies</technical_mechanism>\n"
				+ "   <reference resource_id=\"CIS\">1.1.4</reference>\n  </cce>\n"
				+ "  <cce cce_id=\"CCE-2002-2\" platform=\"rhel6\" modified=\"" + modified + "\">\n"
				+ "   <description>Disable telnet</description>\n  </cce>\n </cces>\n</cce:cce_list>\n");
		Path file = m_dir.resolve("cce-" + version + ".xml");
		Files.write(file, xml.toString().getBytes(StandardCharsets.UTF_8));
		return new CCEDictionaryImporter(new CCEDictionaryParser(file.toFile()), m_repository).importDictionary();
	}

	private List<String> parameters(CCEItemID id)
	{
		List<String> names = new ArrayList<>();
		m_repository.getCCEItemParameters(id).forEach(parameter -> names.add(parameter.getID()));
		return names;
	}

	@Test
	void storesANewerDictionaryWithItsItemsAndSkipsAnOlderOne() throws Exception
	{
		CCEItemID audited = new CCEItemID("CCE-2001-1", "win7");
		assertTrue(importDictionary("5.1", "2013-01-10", "Audit logon events", "enabled", "disabled"));
		assertEquals("5.1", m_repository.getLatestCCEDictionary().getVersion());
		assertEquals(2, m_repository.getCCEItems().size());
		CCEItem item = m_repository.getCCEItem(audited);
		assertEquals("Audit logon events", item.getDescription());
		assertTrue(item.isDeprecated());
		assertEquals(Arrays.asList("disabled", "enabled"), parameters(audited));
		assertEquals(1, m_repository.getCCEItemTechnicalMechanisms(audited).size());
		assertEquals(1, m_repository.getCCEItemReferences(audited).size());

		assertFalse(importDictionary("5.0", "2014-01-10", "Older text", "other"));
		assertEquals("Audit logon events", m_repository.getCCEItem(audited).getDescription());

		assertTrue(importDictionary("5.2", "2013-06-01", "Audit logon &amp; logoff events", "enabled"));
		assertEquals("Audit logon & logoff events", m_repository.getCCEItem(audited).getDescription());
		assertEquals(Arrays.asList("enabled"), parameters(audited));
		assertEquals(1, m_repository.getCCEItemReferences(audited).size());
		assertEquals(2, m_repository.getCCEItems().size());
	}

	private void importMapping(String version, String published, String... controls) throws Exception
	{
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\"?>\n<nvd xmlns:scap-core=\"http://scap.nist.gov/core\""
				+ " nvd_xml_version=\"" + version + "\" pub_date=\"" + published + "\">\n <entry id=\"CCE-2001-1\">\n");
		for (String control : controls)
			xml.append("  <scap-core:mapping published=\"").append(published).append("\">").append(control).append("</scap-core:mapping>\n");
		xml.append(" </entry>\n <entry id=\"CCE-9999-9\">\n  <scap-core:mapping published=\"2013-01-01\">AC-1</scap-core:mapping>\n"
				+ " </entry>\n</nvd>\n");
		Path file = m_dir.resolve("mapping-" + version + ".xml");
		Files.write(file, xml.toString().getBytes(StandardCharsets.UTF_8));
		Map<String, Set<CCEItemID>> itemsByCCE = new HashMap<>();
		for (CCEItemID id : m_repository.getCCEIdentifiers())
			itemsByCCE.computeIfAbsent(id.getID(), cce -> new HashSet<>()).add(id);
		new CCEComplianceMappingHandler(new CCEComplianceMappingParser(file.toFile()), m_repository).importComplianceMap(itemsByCCE);
	}

	private List<String> controls(CCEItemID id)
	{
		List<String> controls = new ArrayList<>();
		for (NIST80053ControlEntry control : m_repository.getCCEItemComplianceMapping(id))
			controls.add(control.getControl());
		return controls;
	}

	@Test
	void mapsTheImportedItemsToTheControlsOfTheNewestMapping() throws Exception
	{
		CCEItemID audited = new CCEItemID("CCE-2001-1", "win7");
		assertTrue(importDictionary("5.1", "2013-01-10", "Audit logon events"));
		importMapping("1.0", "2013-02-01", "AU-2", "AC-7");
		assertEquals(Arrays.asList("AC-7", "AU-2"), controls(audited));
		assertTrue(controls(new CCEItemID("CCE-2002-2", "rhel6")).isEmpty());

		importMapping("0.9", "2014-01-01", "SI-4");
		assertEquals(Arrays.asList("AC-7", "AU-2"), controls(audited));

		importMapping("1.1", "2013-03-01", "AU-12");
		assertEquals(Arrays.asList("AU-12"), controls(audited));
	}

	/**
	 * Files written on one line, with an item that has no modified date: each element keeps its own text.
	 */
	@Test
	void importsFilesWrittenOnOneLine() throws Exception
	{
		CCEItemID audited = new CCEItemID("CCE-2001-1", "win7");
		Path dictionary = m_dir.resolve("cce-compact.xml");
		Files.write(dictionary, ("<cce_list modified=\"2013-01-10\" version=\"5.1\"><cces><cce cce_id=\"CCE-2001-1\" platform=\"win7\">"
				+ "<description>Audit logon events</description><parameter>enabled</parameter><parameter>disabled</parameter>"
				+ "</cce></cces></cce_list>").getBytes(StandardCharsets.UTF_8));
		assertTrue(new CCEDictionaryImporter(new CCEDictionaryParser(dictionary.toFile()), m_repository).importDictionary());
		assertEquals("Audit logon events", m_repository.getCCEItem(audited).getDescription());
		assertEquals(Arrays.asList("disabled", "enabled"), parameters(audited));

		Path mapping = m_dir.resolve("mapping-compact.xml");
		Files.write(mapping, ("<nvd xmlns:scap-core=\"http://scap.nist.gov/core\" nvd_xml_version=\"1.0\" pub_date=\"2013-02-01\">"
				+ "<entry id=\"CCE-2001-1\"><scap-core:mapping published=\"2013-02-01\">AU-2</scap-core:mapping>"
				+ "<scap-core:mapping published=\"2013-02-01\">AC-7</scap-core:mapping></entry></nvd>").getBytes(StandardCharsets.UTF_8));
		new CCEComplianceMappingHandler(new CCEComplianceMappingParser(mapping.toFile()), m_repository)
				.importComplianceMap(Map.of("CCE-2001-1", Set.of(audited)));
		assertEquals(Arrays.asList("AC-7", "AU-2"), controls(audited));
	}
}
