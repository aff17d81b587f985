package com.belbeno.nexpose.risk;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.belbeno.model.asset.Asset;
import com.belbeno.model.asset.assessment.vulnerability.VulnerabilityNaturalID;
import com.belbeno.model.asset.types.IPAddress;
import com.belbeno.multitenant.silo.SiloID;
import com.belbeno.multitenant.user.UserID;
import com.belbeno.nex.domain.asset.AssetRepository;
import com.belbeno.nex.domain.asset.group.AssetGroupRepository;
import com.belbeno.nex.domain.tag.TagRepository;
import com.belbeno.nex.nsc.asset.AssetID;
import com.belbeno.nex.nsc.asset.correlation.AssetCorrelationService;
import com.belbeno.nex.nsc.integrator.AssetImportService;
import com.belbeno.nex.nsc.site.SiteID;
import com.belbeno.nex.nsc.vulnerability.VulnerabilityID;
import com.belbeno.nex.system.user.User;
import com.belbeno.nexpose.admin.AdministrationRepository;
import com.belbeno.nexpose.admin.AdministrationService;
import com.belbeno.nexpose.admin.GlobalSettingsImporter;
import com.belbeno.nexpose.assetgroups.AssetGroupUpdateManager;
import com.belbeno.nexpose.assetgroups.services.IAssetCollectionEvent;
import com.belbeno.nexpose.content.service.IContentServiceRegistry;
import com.belbeno.nexpose.datastore.PartitionCheckerService;
import com.belbeno.nexpose.plugin.Vulnerability;
import com.belbeno.nexpose.plugin.VulnerabilityManager;
import com.belbeno.nexpose.scan.ScanRepository;
import com.belbeno.nexpose.site.SiteRepository;
import com.belbeno.nexpose.testdb.ScratchSchema;

import java.io.StringReader;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.jdbc.datasource.DataSourceTransactionManager;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * Risk scores computed again by the risk service and its recalculator over the shipped schema, risk.xml and the
 * built-in risk model, for an asset imported into a site (its synopsis made with it, no node) with two
 * vulnerabilities: a CVSS 10 one published two years ago, whose stored score is a year old, and a CVSS 5 one
 * published a year ago, with no stored score yet.
 */
class RiskRecalculationTest
{
	@TempDir
	Path m_riskDir;

	private ScratchSchema m_schema;
	private ExecutorService m_executor;
	private RiskService m_riskService;
	private RiskFileSystem m_riskFiles;
	private AdministrationRepository m_administration;
	private RiskRepository m_risks;
	private AssetID m_assetID;
	private final User m_admin = new User(1);
	private int m_synopsisFailures;

	@BeforeEach
	void importAnAsset() throws Exception
	{
		m_schema = new ScratchSchema("risk_recalculation_test");
		m_schema.execute("INSERT INTO users (user_id, login_name, super_user) VALUES (1, 'admin', TRUE);"
			+ "INSERT INTO sites (site_id, site_name) VALUES (1, 'lab');"
			+ "INSERT INTO vuln_defs (vuln_id, vuln_nexid, severity) VALUES (1, 'old-rce', 10), (2, 'new-xss', 5);"
			+ "INSERT INTO vuln_riskscores (vuln_id, riskscore, modified) VALUES (1, 20, now() - interval '1 year')");
		m_admin.setUserName("admin");
		m_assetID = new AssetImportService().setDataSource(m_schema.getDataSource()).setQueries(m_schema.queries("asset-integration.xml"))
			.setAssetCorrelationService(new AssetCorrelationService().setDataSource(m_schema.getDataSource())
				.setQueries(m_schema.queries("asset-integration.xml")))
			.importAsset(new SiteID(1), new Asset(new IPAddress("10.0.0.5")), Instant.now(), null).getAssetID();
		m_schema.execute("INSERT INTO asset_vulnerability_results (asset_id, vulnerability_id, status)"
			+ " SELECT asset_id, v, 'vulnerable-version' FROM assets CROSS JOIN (VALUES ('old-rce'), ('new-xss')) AS f(v)");

		Files.createDirectories(m_riskDir.resolve("builtin"));
		Files.createDirectories(m_riskDir.resolve("custom"));
		Files.copy(Paths.get("install/shared/riskStrategies/builtin/real_risk.xml"), m_riskDir.resolve("builtin/real_risk.xml"));
		m_riskFiles = new RiskFileSystem(m_riskDir, Collections.singletonList("xml"), Collections.singletonMap(RiskModel.class, "xml"));
		m_riskFiles.setSiloIDProvider(() -> SiloID.DEFAULT_SILO_ID);

		RiskRepository risks = m_risks = (RiskRepository) new RiskRepository().setDataSource(m_schema.getDataSource()).setQueries(m_schema.queries("risk.xml"));
		SiteRepository sites = (SiteRepository) new SiteRepository().setUserIDProvider(() -> new UserID(1))
			.setDataSource(m_schema.getDataSource()).setQueries(m_schema.queries("site-configs.xml"));
		AssetGroupRepository groups = new AssetGroupRepository().setDataSource(m_schema.getDataSource()).setQueries(m_schema.queries("asset-groups.xml"));
		AssetRepository assets = new AssetRepository().setDataSource(m_schema.getDataSource()).setQueries(m_schema.queries("assets.xml"));
		m_administration = new AdministrationRepository().setDataSource(m_schema.getDataSource()).setQueries(m_schema.queries("administration.xml"));
		m_administration.setTagRepository(new TagRepository().setDataSource(m_schema.getDataSource()).setQueries(m_schema.queries("tags.xml")));
		m_administration.setRequestUserProvider(() -> m_admin);
		RiskUpdateContextFactory contexts = new RiskUpdateContextFactory();
		contexts.setRiskRepository(risks);
		contexts.setSiteRepository(sites);
		contexts.setAssetGroupRepository(groups);
		contexts.setScanRepository(new ScanRepository().setDataSource(m_schema.getDataSource()).setQueries(m_schema.queries("scans.xml")));
		RiskRecalculator recalculator = new RiskRecalculator()
		{
			@Override
			public void updateSynopsisRiskScores(RiskModel model, boolean staticScores, RiskConfig config, RiskRecalculatorManager.RecalculationProgress progress)
			{
				if (m_synopsisFailures-- > 0)
					throw new IllegalStateException("the synopsis update failed");
				super.updateSynopsisRiskScores(model, staticScores, config, progress);
			}
		};
		recalculator.setAssetRepository(assets);
		recalculator.setSiteRepository(sites);
		recalculator.setAssetGroupRepository(groups);
		recalculator.setRiskRepository(risks);
		recalculator.setRiskUpdateContextFactory(contexts);
		recalculator.setContentServiceRegistry(content());
		RiskModelListener listener = new RiskModelListener();
		listener.setAssetGroupRepository(groups);
		listener.setSiloIDProvider(() -> SiloID.DEFAULT_SILO_ID);
		listener.setAssetGroupUpdateManager(new AssetGroupUpdateManager()
		{
			@Override
			public void addAssetGroupEvent(IAssetCollectionEvent event)
			{
			}
		});
		PartitionCheckerService partitions = new PartitionCheckerService()
		{
			@Override
			public List<Date> checkPartition(Date startDate, Date currentDate, SiloID siloID)
			{
				// the partitions of the console's own database manager, which a test has none of
				return List.of();
			}
		};
		m_executor = Executors.newSingleThreadExecutor();
		RiskRecalculatorManager manager = new RiskRecalculatorManager();
		manager.setSiloIDProvider(() -> SiloID.DEFAULT_SILO_ID);
		manager.setRiskRepository(risks);
		manager.setSiteRepository(sites);
		manager.setAssetGroupRepository(groups);
		manager.setAssetRepository(assets);
		manager.setRequestUserProvider(() -> m_admin);
		manager.setRiskModelListener(listener);
		manager.setPartitionChecker(partitions);
		manager.setTaskExecutor(m_executor);
		manager.setRiskRecalculator(recalculator);
		manager.setupRecalculator();
		m_riskService = new RiskService();
		m_riskService.setSiloIDProvider(() -> SiloID.DEFAULT_SILO_ID);
		m_riskService.setRiskRepository(risks);
		m_riskService.setRiskFileSystem(m_riskFiles);
		m_riskService.setAdministrationRepository(m_administration);
		m_riskService.setRiskRecalculatorManager(manager);
		m_riskService.setRiskModelListener(listener);
	}

	@AfterEach
	void dropSchema() throws Exception
	{
		m_executor.shutdown();
		m_schema.close();
	}

	/**
	 * The content's two vulnerabilities, each published a whole number of years before today (UTC).
	 */
	private static IContentServiceRegistry content()
	{
		Vulnerability rce = new Vulnerability(new VulnerabilityNaturalID("old-rce"), "Old RCE", 10);
		rce.setCVSSScore(10);
		rce.setDatePublished(LocalDate.now(ZoneOffset.UTC).minusDays(730).atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli());
		Vulnerability xss = new Vulnerability(new VulnerabilityNaturalID("new-xss"), "New XSS", 5);
		xss.setCVSSScore(5);
		xss.setDatePublished(LocalDate.now(ZoneOffset.UTC).minusDays(365).atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli());
		VulnerabilityManager vulnerabilities = new VulnerabilityManager(null)
		{
			@Override
			public Vulnerability getVulnerability(VulnerabilityNaturalID id)
			{
				return rce.getID().equals(id) ? rce : xss.getID().equals(id) ? xss : null;
			}
		};
		return (IContentServiceRegistry) Proxy.newProxyInstance(IContentServiceRegistry.class.getClassLoader(),
			new Class<?>[] { IContentServiceRegistry.class }, (proxy, method, args) -> "getVulnerabilityManager".equals(method.getName()) ? vulnerabilities : null);
	}

	/**
	 * "update temporal risk", as the console runs the command, scores both vulnerabilities as of today (the new
	 * one for the first time) and the asset and its site from them.
	 */
	@Test
	void updateTemporalRiskChangesTheAssetsRiskScores() throws Exception
	{
		m_riskService.m_riskModels.put(SiloID.DEFAULT_SILO_ID, m_riskFiles.getRiskModel(RiskService.DEFAULT_RISK_MODEL_ID));
		UpdateTemporalRiskScoresCommand command = new UpdateTemporalRiskScoresCommand();
		command.setRiskService(m_riskService);

		assertEquals("Successfully updated temporal risk scores", command.execute(command.match("update temporal risk")));
		assertEquals(List.of("1 30", "2 10"), m_schema.column("SELECT vuln_id || ' ' || riskscore FROM vuln_riskscores ORDER BY vuln_id"));
		assertEquals(List.of("40"), m_schema.column("SELECT riskscore FROM asset_synopsis"));
		assertEquals(List.of("40"), m_schema.column("SELECT riskscore FROM site_synopsis"));
		// the score of today, as the asset's statistics read it, before any history is recorded
		assertEquals(40f, m_risks.getAssetRiskScore(m_assetID, new Date()).getRiskScore());
	}

	/**
	 * Two saves of the global settings that ask for a risk recalculation both succeed: each recalculation, which
	 * scores the nodes of the assets that have one, ends and marks its history row completed.
	 */
	@Test
	void globalSettingsSavedTwiceWithARiskRecalculation() throws Exception
	{
		AdministrationService administration = new AdministrationService();
		administration.setAdministrationRepository(m_administration);
		administration.setRequestUserProvider(() -> m_admin);
		administration.setRiskService(m_riskService);
		for (String duration : List.of("6_months", "entire_history"))
		{
			GlobalSettingsImporter importer = new GlobalSettingsImporter();
			importer.parse(new StringReader("<GlobalSettings><riskModel id=\"real_risk\" recalculation_duration=\"" + duration + "\"/>"
				+ "<RiskConfig includeRiskModifiers=\"false\" modifyRiskScoresOnScan=\"false\">"
				+ "<RiskModifiers veryHigh=\"2\" high=\"1.5\" medium=\"1\" low=\"0.75\" veryLow=\"0.5\"/></RiskConfig></GlobalSettings>"));
			administration.saveGlobalSettings(importer.getGlobalSettings());
			m_executor.submit(() -> null).get();
		}
		assertEquals(List.of("real_risk C"), m_schema.column("SELECT risk_model_id || ' ' || status FROM risk_recalculation_history"));
		assertEquals(List.of("40"), m_schema.column("SELECT riskscore FROM asset_synopsis"));
	}

	/**
	 * A recalculation whose first synopsis update fails is aborted, and the next save of the settings recalculates.
	 */
	@Test
	void aFailedRecalculationDoesNotBlockTheNextOne() throws Exception
	{
		m_synopsisFailures = 1;
		AdministrationService administration = new AdministrationService();
		administration.setAdministrationRepository(m_administration);
		administration.setRequestUserProvider(() -> m_admin);
		administration.setRiskService(m_riskService);
		GlobalSettingsImporter importer = new GlobalSettingsImporter();
		importer.parse(new StringReader("<GlobalSettings><riskModel id=\"real_risk\" recalculation_duration=\"6_months\"/>"
			+ "<RiskConfig includeRiskModifiers=\"false\" modifyRiskScoresOnScan=\"false\">"
			+ "<RiskModifiers veryHigh=\"2\" high=\"1.5\" medium=\"1\" low=\"0.75\" veryLow=\"0.5\"/></RiskConfig></GlobalSettings>"));
		for (int save = 0; save < 2; save++)
		{
			administration.saveGlobalSettings(importer.getGlobalSettings());
			m_executor.submit(() -> null).get();
		}
		assertEquals(List.of("real_risk C"), m_schema.column("SELECT risk_model_id || ' ' || status FROM risk_recalculation_history"));
	}

	/**
	 * The asset history made again from the vulnerabilities' scores sums them in double precision: an asset with a
	 * thousand vulnerabilities of score 0.1 scores 100, not 99.999.
	 */
	@Test
	void historicalRiskScoresAreSummedInDoublePrecision() throws Exception
	{
		m_schema.execute("INSERT INTO scans (scan_id, site_id) VALUES (1, 1);"
			+ "INSERT INTO nodes (node_id, scan_id, asset_id) SELECT 1, 1, asset_id FROM assets;"
			+ "INSERT INTO vuln_defs (vuln_id, vuln_nexid, severity) SELECT v, 'v' || v, 1 FROM generate_series(3, 1002) v;"
			+ "INSERT INTO node_vulnerability_results (node_id, vulnerability_id, status) SELECT 1, 'v' || v, 'vulnerable-version' FROM generate_series(3, 1002) v;"
			+ "INSERT INTO asset_history (asset_id, date, riskscore, node_id) SELECT asset_id, current_date - 7, 0, 1 FROM assets");
		List<VulnRisk> scores = new ArrayList<>();
		for (int v = 3; v <= 1002; v++)
			scores.add(new VulnRisk(new VulnerabilityID(v), null, 0.1f, 0, null));
		// in one transaction, as RiskRecalculator.recalculateRiskForDate runs it, which keeps its temporary table
		new TransactionTemplate(new DataSourceTransactionManager(m_schema.getDataSource())).execute(status -> {
			m_risks.createAssetHistoricalRiskScores(new Date(), scores, false);
			return null;
		});
		assertEquals(List.of("100.000"), m_schema.column("SELECT round(riskscore::numeric, 3) FROM asset_history WHERE date > current_date - 7"));
	}
}
