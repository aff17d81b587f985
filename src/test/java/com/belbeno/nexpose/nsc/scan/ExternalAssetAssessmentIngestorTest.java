package com.belbeno.nexpose.nsc.scan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.belbeno.ingestor.DataOrigin;
import com.belbeno.model.asset.Asset;
import com.belbeno.model.asset.Fingerprint;
import com.belbeno.model.asset.OperatingSystem;
import com.belbeno.model.asset.assessment.AssetAssessment;
import com.belbeno.model.asset.assessment.type.AssessmentResultStatus;
import com.belbeno.model.asset.assessment.type.AssetAssessmentStatus;
import com.belbeno.model.asset.assessment.vulnerability.VulnerabilityAssessment;
import com.belbeno.model.asset.assessment.vulnerability.VulnerabilityCheckID;
import com.belbeno.model.asset.assessment.vulnerability.VulnerabilityCheckResult;
import com.belbeno.model.asset.assessment.vulnerability.VulnerabilityNaturalID;
import com.belbeno.model.asset.context.AssetCollectorContext;
import com.belbeno.model.asset.types.IPAddress;
import com.belbeno.multitenant.silo.SiloID;
import com.belbeno.nex.domain.asset.AssetRepository;
import com.belbeno.nex.domain.node.NodeRepository;
import com.belbeno.nex.nsc.asset.AssetID;
import com.belbeno.nex.nsc.asset.manager.mapper.AssetModelMapper;
import com.belbeno.nex.nsc.asset.correlation.AssetCorrelationService;
import com.belbeno.nex.nsc.differ.asset.AssetAssessmentCollectorContext;
import com.belbeno.nex.nsc.integrator.AssetImportService;
import com.belbeno.nex.nsc.integrator.assessment.AssetAssessmentAndNodeIntegratorFactory;
import com.belbeno.nex.nsc.site.SiteID;
import com.belbeno.nex.scan.ScanID;
import com.belbeno.nexpose.assets.AssetService;
import com.belbeno.nexpose.datastore.LegacyPreparedStatementFactoryReloadingQueryMap;

import java.io.File;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.postgresql.ds.PGSimpleDataSource;

/**
 * Scan results brought into the assets of a site by the integrator, in a schema of its own in the database of
 * the tests (the pluginhost.jdbc.url, .user and .password settings, else nexpose_plugin_test on 127.0.0.1).
 */
class ExternalAssetAssessmentIngestorTest
{
	private PGSimpleDataSource m_dataSource;
	private AssetAssessmentAndNodeIntegratorFactory m_factory;

	@BeforeEach
	void createSchema() throws Exception
	{
		m_dataSource = new PGSimpleDataSource();
		m_dataSource.setUrl(System.getProperty("pluginhost.jdbc.url", "jdbc:postgresql://127.0.0.1:5432/nexpose_plugin_test"));
		m_dataSource.setUser(System.getProperty("pluginhost.jdbc.user", "pluginhost"));
		m_dataSource.setPassword(System.getProperty("pluginhost.jdbc.password", "pluginhost"));
		try (Connection connection = m_dataSource.getConnection(); Statement statement = connection.createStatement())
		{
			statement.execute("DROP SCHEMA IF EXISTS integrator_test CASCADE; CREATE SCHEMA integrator_test; SET search_path TO integrator_test;"
				+ "CREATE TABLE sites (site_id SERIAL PRIMARY KEY, site_name VARCHAR(256));"
				+ "CREATE TABLE scans (scan_id BIGSERIAL PRIMARY KEY, site_id INTEGER REFERENCES sites);"
				+ "CREATE TABLE assets (asset_id BIGSERIAL PRIMARY KEY, ip_address VARCHAR(64), mac_address VARCHAR(64),"
				+ " host_name VARCHAR(256), os VARCHAR(256), source_uri TEXT, created TIMESTAMP, last_scan_date TIMESTAMP, primary_node_id BIGINT,"
				+ " asset_uuid UUID NOT NULL DEFAULT gen_random_uuid());"
				+ "CREATE TABLE asset_synopsis (asset_id BIGINT PRIMARY KEY, critical_vulnerabilities INTEGER, severe_vulnerabilities INTEGER,"
				+ " moderate_vulnerabilities INTEGER, riskscore DOUBLE PRECISION, raw_riskscore DOUBLE PRECISION, ip_address VARCHAR(64),"
				+ " mac_address VARCHAR(64), host_name VARCHAR(256), assessed_for_vulnerabilities TIMESTAMP);"
				+ "CREATE TABLE operating_systems (os_id BIGSERIAL PRIMARY KEY, os_vendor VARCHAR(256), os_family VARCHAR(256),"
				+ " os_product VARCHAR(256), os_version VARCHAR(256), os_arch VARCHAR(64), os_type VARCHAR(64), os_cpe VARCHAR(256));"
				+ "CREATE TABLE asset_operating_systems (asset_id BIGINT, os_id BIGINT, PRIMARY KEY (asset_id, os_id));"
				+ "CREATE TABLE node_asset_bridge (node_id BIGINT, scan_id BIGINT, asset_id UUID);"
				+ "CREATE TABLE site_assets (site_id INTEGER REFERENCES sites, asset_id BIGINT REFERENCES assets, PRIMARY KEY (site_id, asset_id));"
				+ "CREATE TABLE asset_unique_ids (asset_id BIGINT REFERENCES assets, source VARCHAR(64), value VARCHAR(256));"
				+ "CREATE TABLE nodes (node_id BIGSERIAL PRIMARY KEY, scan_id BIGINT REFERENCES scans, asset_id BIGINT REFERENCES assets,"
				+ " status CHAR(1), start_time TIMESTAMP, end_time TIMESTAMP);"
				+ "CREATE TABLE node_synopsis (node_id BIGINT PRIMARY KEY, critical_vulnerabilities INTEGER, severe_vulnerabilities INTEGER,"
				+ " moderate_vulnerabilities INTEGER, riskscore DOUBLE PRECISION, os_id BIGINT);"
				+ "CREATE TABLE vulnerabilities (vulnerability_id VARCHAR(256), severity INTEGER, riskscore REAL);"
				+ "INSERT INTO vulnerabilities VALUES ('vuln-a', 9, 7.5), ('vuln-b', 3, 2);"
				+ "CREATE TABLE node_addresses (node_id BIGINT REFERENCES nodes, ip_address VARCHAR(64), mac_address VARCHAR(64));"
				+ "CREATE TABLE node_host_names (node_id BIGINT REFERENCES nodes, name VARCHAR(256), source VARCHAR(64), PRIMARY KEY (node_id, name));"
				+ "CREATE TABLE asset_versions (asset_id BIGINT REFERENCES assets, version INTEGER, version_date TIMESTAMP, node_id BIGINT,"
				+ " event_id BIGINT, origin_type VARCHAR(32), origin_path TEXT, origin_time TIMESTAMP, PRIMARY KEY (asset_id, version));"
				+ "CREATE TABLE node_vulnerability_results (node_id BIGINT REFERENCES nodes, scan_id BIGINT, vulnerability_id VARCHAR(256),"
				+ " check_id VARCHAR(256), status VARCHAR(32), result_key TEXT, proof TEXT, port INTEGER, protocol VARCHAR(16));"
				+ "CREATE TABLE asset_vulnerability_results (asset_id BIGINT REFERENCES assets, scan_id BIGINT, vulnerability_id VARCHAR(256),"
				+ " check_id VARCHAR(256), status VARCHAR(32), result_key TEXT, proof TEXT, port INTEGER, protocol VARCHAR(16));"
				+ "INSERT INTO sites (site_name) VALUES ('lab'); INSERT INTO scans (site_id) VALUES (1), (1);");
		}
		m_dataSource.setCurrentSchema("integrator_test");
		LegacyPreparedStatementFactoryReloadingQueryMap queries = queries("asset-integration.xml");
		m_factory = new AssetAssessmentAndNodeIntegratorFactory()
			.setNodeRepository(new NodeRepository().setDataSource(m_dataSource).setQueries(queries))
			.setAssetImportService(new AssetImportService().setDataSource(m_dataSource).setQueries(queries)
				.setAssetCorrelationService(new AssetCorrelationService().setDataSource(m_dataSource).setQueries(queries)))
			.setAssetRepository(new AssetRepository().setDataSource(m_dataSource).setQueries(queries("assets.xml")))
			.setDataSource(m_dataSource)
			.setQueries(queries);
	}

	private static LegacyPreparedStatementFactoryReloadingQueryMap queries(String file) throws Exception
	{
		return new LegacyPreparedStatementFactoryReloadingQueryMap(new File("install/shared/sql"), "postgresql", file);
	}

	private void integrate(long scanID, AssetAssessmentCollectorContext context, AssetModelMapper mapper, String... vulnerabilities) throws Exception
	{
		integrate(scanID, context, mapper, new Asset(new IPAddress("10.0.0.9")), vulnerabilities);
	}

	private void integrate(long scanID, AssetAssessmentCollectorContext context, AssetModelMapper mapper, Asset asset, String... vulnerabilities)
		throws Exception
	{
		VulnerabilityAssessment found = new VulnerabilityAssessment();
		for (String vulnerability : vulnerabilities)
			found.addAssetResult(new VulnerabilityCheckResult(new VulnerabilityCheckID(vulnerability + "-check"),
				new VulnerabilityNaturalID(vulnerability), AssessmentResultStatus.VULNERABLE_VERS, "", "seen by scan " + scanID));
		ExternalAssetAssessmentIngestor ingestor = new ExternalAssetAssessmentIngestor(new DataOrigin(scanID, "SCAN", null, new Date()),
			m_factory.createIntegrator(new ScanID(scanID), new SiteID(1), SiloID.DEFAULT_SILO_ID, null, context, mapper, false, null));
		ingestor.ingested(new AssetAssessment(asset, found).setStatus(AssetAssessmentStatus.COMPLETE), null);
		ingestor.close();
		assertTrue(ingestor.getErrors().isEmpty(), ingestor.getErrors().toString());
	}

	private List<String> column(String sql) throws Exception
	{
		List<String> values = new ArrayList<>();
		try (Connection connection = m_dataSource.getConnection(); Statement statement = connection.createStatement();
			ResultSet rows = statement.executeQuery(sql))
		{
			while (rows.next())
				values.add(rows.getString(1));
		}
		return values;
	}

	/**
	 * A second scan of the same address is the same asset: a vulnerability that it looked at and did not find is
	 * gone, one that it did not look at stays, and its node becomes the asset's primary node. The asset's
	 * vulnerabilities read back as the results that stayed.
	 */
	@Test
	void secondScanKeepsWhatItDidNotLookAt() throws Exception
	{
		integrate(1, new AssetAssessmentCollectorContext(new AssetCollectorContext()), null, "vuln-a", "vuln-b");
		assertEquals(Collections.singletonList("1"), column("SELECT asset_id FROM assets"));
		assertEquals(List.of("vuln-a", "vuln-b"), column("SELECT vulnerability_id FROM asset_vulnerability_results ORDER BY 1"));

		integrate(2, new AssetAssessmentCollectorContext(new AssetCollectorContext())
			.vulnerabilities(Collections.singletonList(new VulnerabilityNaturalID("vuln-a"))), null);

		assertEquals(Collections.singletonList("1"), column("SELECT asset_id FROM assets"));
		assertEquals(Collections.singletonList("vuln-b"), column("SELECT vulnerability_id FROM asset_vulnerability_results"));
		assertEquals(List.of("1", "2"), column("SELECT version FROM asset_versions ORDER BY 1"));
		assertEquals(column("SELECT node_id FROM nodes WHERE scan_id = 2"), column("SELECT primary_node_id FROM assets"));
		assertEquals(List.of("vuln-a", "vuln-b"), column("SELECT vulnerability_id FROM node_vulnerability_results ORDER BY 1"));

		AssetService assets = new AssetService();
		assets.setNexAssetRepository(new AssetRepository().setDataSource(m_dataSource).setQueries(queries("assets.xml")));
		List<VulnerabilityCheckResult> results = assets.getVulnerabilityAssessment(new AssetID(1L)).getAssetResults();
		assertEquals(1, results.size());
		assertEquals(new VulnerabilityNaturalID("vuln-b"), results.get(0).getAssessmentID());
		assertEquals(AssessmentResultStatus.VULNERABLE_VERS, results.get(0).getStatus());
		assertEquals("seen by scan 1", results.get(0).getProof());
	}

	/**
	 * The node of a completed assessment is stored as completed, with the counts of its vulnerabilities by
	 * severity and the sum of their risk as its synopsis, which the reports read.
	 */
	@Test
	void nodeKeepsItsStatusAndSynopsis() throws Exception
	{
		integrate(1, new AssetAssessmentCollectorContext(new AssetCollectorContext()), null, "vuln-a", "vuln-b");
		assertEquals(List.of("C 1 0 1 9.5"), column("SELECT n.status || ' ' || s.critical_vulnerabilities || ' ' || s.severe_vulnerabilities"
			+ " || ' ' || s.moderate_vulnerabilities || ' ' || s.riskscore FROM nodes n JOIN node_synopsis s USING (node_id)"));
	}

	/**
	 * Each scanned asset gets its synopsis (the counts of its vulnerabilities and the sum of their risk, which the
	 * risk scores start from) and the operating system that its fingerprints found, which its node's synopsis names
	 * too; a second scan that finds the same system keeps the one stored.
	 */
	@Test
	void assetKeepsItsSynopsisAndOperatingSystem() throws Exception
	{
		for (long scanID = 1; scanID <= 2; scanID++)
		{
			Asset asset = new Asset(new IPAddress("10.0.0.9"));
			asset.addOperatingSystem(new Fingerprint<>(0.9f, new OperatingSystem("Canonical", "Linux", "Ubuntu Linux", "22.04", "x86_64", "General")));
			integrate(scanID, new AssetAssessmentCollectorContext(new AssetCollectorContext()), null, asset, "vuln-a", "vuln-b");
		}
		assertEquals(List.of("1 1 0 1 9.5 10.0.0.9"), column("SELECT asset_id || ' ' || critical_vulnerabilities || ' ' || severe_vulnerabilities"
			+ " || ' ' || moderate_vulnerabilities || ' ' || riskscore || ' ' || ip_address FROM asset_synopsis"));
		assertEquals(List.of("1 Canonical Linux Ubuntu Linux 22.04"), column("SELECT x.asset_id || ' ' || a.os FROM asset_operating_systems x JOIN assets a USING (asset_id)"));
		assertEquals(List.of("1", "1"), column("SELECT os_id FROM node_synopsis"));
	}

	/**
	 * With an asset model mapper (the Centrics option), the node's asset goes by its UUID to the node bridge of
	 * the scan, which the asset manager's correlation reads at the end of the scan.
	 */
	@Test
	void mapperBridgesTheNodeToItsAsset() throws Exception
	{
		integrate(1, new AssetAssessmentCollectorContext(new AssetCollectorContext()),
			new AssetModelMapper(SiloID.DEFAULT_SILO_ID, m_dataSource, new ScanID(1L), new SiteID(1), null, null, null), "vuln-a");
		assertEquals(column("SELECT n.node_id || ' 1 ' || a.asset_uuid FROM nodes n JOIN assets a USING (asset_id)"),
			column("SELECT node_id || ' ' || scan_id || ' ' || asset_id FROM node_asset_bridge"));
	}
}
