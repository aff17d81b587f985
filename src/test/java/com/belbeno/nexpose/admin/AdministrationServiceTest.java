package com.belbeno.nexpose.admin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.belbeno.nex.domain.tag.TagRepository;
import com.belbeno.nex.system.silo.SiloSetting;
import com.belbeno.nex.system.user.User;
import com.belbeno.nexpose.testdb.ScratchSchema;

import java.io.StringReader;
import java.util.List;

import org.joda.time.Period;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The console's global settings, kept with the shipped schema, administration.xml and tags.xml.
 */
class AdministrationServiceTest
{
	private ScratchSchema m_schema;
	private AdministrationRepository m_repository;
	private AdministrationService m_service;

	@BeforeEach
	void createSchema() throws Exception
	{
		m_schema = new ScratchSchema("administration_service_test");
		User admin = new User(1);
		admin.setUserName("admin");
		AdministrationRepository repository = m_repository = new AdministrationRepository().setDataSource(m_schema.getDataSource())
			.setQueries(m_schema.queries("administration.xml"));
		repository.setTagRepository(new TagRepository().setDataSource(m_schema.getDataSource()).setQueries(m_schema.queries("tags.xml")));
		repository.setRequestUserProvider(() -> admin);
		m_service = new AdministrationService();
		m_service.setAdministrationRepository(repository);
		m_service.setRequestUserProvider(() -> admin);
	}

	@AfterEach
	void dropSchema() throws Exception
	{
		m_schema.close();
	}

	private void save(String settings) throws Exception
	{
		GlobalSettingsImporter importer = new GlobalSettingsImporter();
		importer.parse(new StringReader("<GlobalSettings><riskModel id=\"real_risk\" recalculation_duration=\"do_not_recalculate\"/>"
			+ "<RiskConfig includeRiskModifiers=\"true\" modifyRiskScoresOnScan=\"true\">"
			+ "<RiskModifiers veryHigh=\"3\" high=\"1.5\" medium=\"1\" low=\"0.75\" veryLow=\"0.25\"/></RiskConfig>" + settings + "</GlobalSettings>"));
		m_service.saveGlobalSettings(importer.getGlobalSettings());
	}

	/**
	 * The settings that the administration page posts are stored and read back: the excluded ranges,
	 * single addresses and host names (added, and dropped when no longer posted), the risk modifiers
	 * kept on the criticality tags, and the silo settings.
	 */
	@Test
	void savesAndReadsGlobalSettings() throws Exception
	{
		save("<ExcludedHosts><range from=\"10.0.0.1\" to=\"10.0.0.9\"/><range from=\"192.168.1.5\"/><host>printer.example.com</host>"
			+ "</ExcludedHosts><ControlsScan><enableControlsScan enabled=\"1\"/></ControlsScan>");
		GlobalSettings stored = m_service.getGlobalSettings();
		assertEquals("real_risk", stored.getRiskModelID());
		assertEquals("[10.0.0.1 - 10.0.0.9, 192.168.1.5]", stored.getExcludedScanTargets().addressRanges().toString());
		assertEquals("printer.example.com", stored.getExcludedScanTargets().namedHosts().get(0).getName());
		assertEquals(3.0, stored.getRiskConfig().getVeryHighRiskModifier());
		assertEquals(0.25, stored.getRiskConfig().getVeryLowRiskModifier());
		assertEquals(true, stored.getRiskConfig().isModifyRiskScoresOnScan());
		assertEquals("true", stored.getGlobalPreference(SiloSetting.CONTROL_SCAN_ENABLED));

		save("<ExcludedHosts><range from=\"192.168.1.5\"/></ExcludedHosts>");
		stored = m_service.getGlobalSettings();
		assertEquals("[192.168.1.5]", stored.getExcludedScanTargets().addressRanges().toString());
		assertEquals(List.of(), stored.getExcludedScanTargets().namedHosts());
	}

	/**
	 * The retention periods read back as stored, and none once cleared; the shared secret that an
	 * engine pairs with is kept until it is removed.
	 */
	@Test
	void keepsRetentionPeriodsAndTheSharedSecret()
	{
		m_service.setAssetRetentionPeriod(Period.days(30));
		m_service.setScanRetentionPeriod(Period.months(6));
		assertEquals(Period.days(30), m_service.getAssetRetentionPeriod());
		assertEquals(Period.months(6), m_service.getScanRetentionPeriod());
		assertNull(m_service.getReportRetentionPeriod());
		m_service.setAssetRetentionPeriod(null);
		assertNull(m_service.getAssetRetentionPeriod());

		SharedSecret secret = m_service.getSharedSecret(3600);
		assertEquals(secret, m_service.getSharedSecret(60));
		assertEquals(secret, m_service.getCurrentSharedSecret());
		m_service.removeSharedSecret(secret);
		assertNull(m_service.getCurrentSharedSecret());
	}

	/**
	 * The database's version reads as the three numbers that the backups and the database activity
	 * command compare, and the activity lists the sessions of the console's database.
	 */
	@Test
	void reportsTheDatabaseVersionAndActivity() throws Exception
	{
		int version = Integer.parseInt(m_schema.column("SHOW server_version_num").get(0));
		assertEquals(version / 10000 + "." + version / 100 % 100 + "." + version % 100, m_service.getCurrentDBMSVersion());
		String activity = m_repository.getDatabaseActivity();
		assertTrue(activity.contains("Current database activity:"), activity);
		assertTrue(activity.contains(m_schema.column("SELECT current_database()").get(0)), activity);
	}
}
