package com.belbeno.nexpose.engine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.belbeno.credential.CryptoModes.Mode;
import com.belbeno.credential.cert.KeyStoreManager;
import com.belbeno.nex.nsc.engine.EngineID;
import com.belbeno.nex.nsc.silo.SiloRepository;
import com.belbeno.nex.system.silo.MultiTenancyScope;
import com.belbeno.nexpose.testdb.ScratchSchema;

import java.io.File;
import java.nio.file.Path;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The scan engines of a silo and the global ones that every silo shares, kept with the shipped schema
 * and engines.xml; the silo schema of the test is that of its only silo.
 */
class ScanEngineRepositoryTest
{
	@TempDir
	Path m_dir;

	private ScratchSchema m_schema;
	private ScanEngineRepository m_repository;

	@BeforeEach
	void createSchema() throws Exception
	{
		m_schema = new ScratchSchema("nxsilo_scan_engine_repository_test");
		m_repository = new ScanEngineRepository().setDataSource(m_schema.getDataSource()).setQueries(m_schema.queries("engines.xml"));
	}

	@AfterEach
	void dropSchema() throws Exception
	{
		m_schema.close();
	}

	private X509Certificate certificate(String name) throws Exception
	{
		KeyStoreManager keys = KeyStoreManager.getInstance(false, new File(m_dir.toFile(), name), "changeit".toCharArray());
		return (X509Certificate) keys.createCertificate(null, "CN=" + name, null, 2048, KeyStoreManager.getDateYearsHence(1), name, Mode.STANDARD);
	}

	/**
	 * An engine added to the silo is found by its name, its address and its address with its port, keeps
	 * its ID through an update of its name, has its history written and the statistics that it reports
	 * kept, and is gone once removed.
	 */
	@Test
	void addsUpdatesAndRemovesAnEngine() throws Exception
	{
		ScanEngine engine = new ScanEngine(-1, "engine-a", "10.0.0.20", 40814);
		engine.setCertificate(certificate("engine-a"));
		EngineID id = m_repository.createScanEngine(engine);
		assertEquals(id, engine.getEngineID());
		assertEquals(MultiTenancyScope.SILO, id.getScope());

		assertTrue(m_repository.scanEngineExists("engine-a"));
		assertTrue(m_repository.scanEngineExists("10.0.0.20", 40814));
		assertFalse(m_repository.scanEngineExists("10.0.0.20", 40815));
		assertEquals(id, m_repository.getScanEngineID("engine-a"));
		assertEquals("engine-a", m_repository.getScanEngineByAddress("10.0.0.20").getName());
		ScanEngine stored = m_repository.getScanEngine(id);
		assertEquals("10.0.0.20", stored.getAddress());
		assertEquals(40814, stored.getPort());
		assertEquals(1, m_repository.getScanEngines().size());

		stored.setName("engine-b");
		assertEquals(id.getID(), m_repository.updateScanEngine(stored, true));
		m_repository.insertHistoricalScanEngine(id);
		assertNull(m_repository.getScanEngine("engine-a"));
		assertEquals("10.0.0.20", m_repository.getScanEngine("engine-b").getAddress());
		assertEquals(List.of("engine-b"), m_schema.column("SELECT engine_name FROM engine_history"));

		EngineStatistics statistics = new EngineStatistics();
		statistics.setVersion("6.6.1");
		statistics.setEngineOS("Linux");
		statistics.setCpuCount(4);
		statistics.setTotalRam(8L << 30);
		m_repository.updateEngineStatistics(id, statistics);
		statistics.setCpuCount(8);
		m_repository.updateEngineStatistics(id, statistics);
		EngineStatistics reported = m_repository.getEngineStatistics(id);
		assertEquals("6.6.1", reported.getVersion());
		assertEquals("Linux", reported.getEngineOS());
		assertEquals(8, reported.getCpuCount());
		assertEquals(8L << 30, reported.getTotalRam());

		assertThrows(UnsupportedOperationException.class, () -> m_repository.removeScanEngine(new EngineID(MultiTenancyScope.GLOBAL, id.getID())));
		m_repository.removeScanEngine(id);
		assertNull(m_repository.getScanEngine(id));
		assertFalse(m_repository.scanEngineExists("engine-b"));
	}

	/**
	 * A global engine is seen by the silo, with its certificate, and removed from every silo with it.
	 */
	@Test
	void sharesGlobalEnginesWithTheSilo() throws Exception
	{
		m_schema.execute("DELETE FROM silos; INSERT INTO silos (silo_id, silo_name, siloprof_id) VALUES ('scan_engine_repository_test', 'engines', 'default')");
		GlobalScanEngineRepository global = new GlobalScanEngineRepository().setDataSource(m_schema.getDataSource())
			.setQueries(m_schema.queries("engines.xml"));
		global.setSiloRepository(new SiloRepository().setDataSource(m_schema.getDataSource()).setQueries(m_schema.queries("silos.xml")));
		ScanEngine engine = new ScanEngine(-1, "hosted", "10.0.1.1", 40814);
		engine.setScope(MultiTenancyScope.GLOBAL);
		engine.setCertificate(certificate("hosted"));
		int id = global.createScanEngine(engine).getID();
		assertTrue(global.scanEngineExists("10.0.1.1", 40814));

		ScanEngine seen = m_repository.getScanEngine(id);
		assertEquals(MultiTenancyScope.GLOBAL, seen.getScope());
		assertEquals("hosted", seen.getName());
		assertEquals(engine.getCertificate(), global.getScanEngineWithCertificate(id).getCertificate());
		assertTrue(m_repository.getGlobalScanEngines(false, false).stream().anyMatch(e -> e.getID() == id));

		global.removeScanEngine(id);
		assertNull(m_repository.getScanEngine(id));
		assertFalse(global.scanEngineExists("hosted"));
	}

	/**
	 * One engine read by its ID lists the sites whose scan configurations use it.
	 */
	@Test
	void readsOneEngineWithItsSites() throws Exception
	{
		ScanEngine engine = new ScanEngine(-1, "engine-a", "10.0.0.20", 40814);
		engine.setCertificate(certificate("engine-a"));
		int id = m_repository.createScanEngine(engine).getID();
		m_schema.execute("INSERT INTO sites (site_id, site_name) VALUES (3, 'three'), (17, 'seventeen'), (18, 'other');"
			+ " INSERT INTO scan_configs (cfg_id, seng_id) VALUES (1, " + id + "), (2, " + id + "), (3, NULL);"
			+ " INSERT INTO site_scan_cfgs (site_id, cfg_id) VALUES (3, 1), (17, 2), (18, 3)");

		assertEquals(Set.of(3, 17), m_repository.getScanEngine(id).getSites().keySet());
	}
}
