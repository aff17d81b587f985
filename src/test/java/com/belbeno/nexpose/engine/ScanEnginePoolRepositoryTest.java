package com.belbeno.nexpose.engine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.belbeno.multitenant.silo.SiloID;
import com.belbeno.nex.system.silo.MultiTenancyScope;
import com.belbeno.nexpose.testdb.ScratchSchema;

import java.util.Collection;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

/**
 * Engine pools of a silo and global ones, kept with the shipped schema and engine-pools.xml.
 */
class ScanEnginePoolRepositoryTest
{
	/**
	 * A silo pool is created with its engines, renamed while one engine is swapped for another, listed
	 * with its engines, refused a second time under its name, and removed; a global pool keeps its own
	 * engines apart from the silo's; the engines' listing shows the pools as virtual engines.
	 */
	@Test
	void createsUpdatesAndRemovesPools() throws Exception
	{
		try (ScratchSchema schema = new ScratchSchema("scan_engine_pool_repository_test"))
		{
			schema.execute("INSERT INTO scan_engines (seng_id, seng_name, seng_addr, seng_port, seng_type) VALUES"
				+ " (101, 'engine-a', '10.0.0.1', 40814, 'S'), (102, 'engine-b', '10.0.0.2', 40814, 'S');"
				+ "INSERT INTO global_scan_engines (seng_id, seng_name, seng_addr, seng_port, seng_type) VALUES (201, 'hosted', '10.0.1.1', 40814, 'S')");
			ScanEnginePoolRepository repository = new ScanEnginePoolRepository().setDataSource(schema.getDataSource())
				.setQueries(schema.queries("engine-pools.xml")).setSiloIDProvider(() -> SiloID.DEFAULT_SILO_ID);

			ScanEnginePool pool = new ScanEnginePool(-1, "pool", MultiTenancyScope.SILO);
			pool.addEngine(new ScanEngine(101, "engine-a", "10.0.0.1", 40814));
			int poolID = repository.createScanEnginePool(pool);
			assertEquals(Set.of("engine-a"), repository.getScanEnginePool("pool", MultiTenancyScope.SILO).getScanEngines().keySet());
			assertThrows(RuntimeException.class, () -> repository.createScanEnginePool(pool));

			ScanEnginePool renamed = new ScanEnginePool(poolID, "renamed", MultiTenancyScope.SILO);
			renamed.addEngine(new ScanEngine(102, "engine-b", "10.0.0.2", 40814));
			assertEquals(poolID, repository.updateScanEnginePool(renamed));
			assertEquals("renamed", repository.getScanEnginePoolName(poolID, MultiTenancyScope.SILO));
			assertNull(repository.getScanEnginePool("pool", MultiTenancyScope.SILO));

			ScanEnginePool global = new ScanEnginePool(-1, "global", MultiTenancyScope.GLOBAL);
			global.addEngine(new ScanEngine(201, "hosted", "10.0.1.1", 40814));
			int globalID = repository.createScanEnginePool(global);
			assertEquals(Set.of("hosted"), repository.getScanEnginePool("global", MultiTenancyScope.GLOBAL).getScanEngines().keySet());

			Collection<ScanEnginePool> pools = repository.getScanEnginePools(true);
			ScanEnginePool listed = pools.stream().filter(p -> p.getName().equals("renamed")).findFirst().get();
			assertEquals(Set.of("engine-b"), listed.getScanEngines().keySet());
			assertTrue(repository.getGlobalScanEnginePools(true).stream().anyMatch(p -> p.getName().equals("global")));

			ScanEngineRepository engines = new ScanEngineRepository().setDataSource(schema.getDataSource()).setQueries(schema.queries("engines.xml"));
			assertEquals(Set.of("engine-a", "engine-b", "renamed", "hosted", "global"),
				engines.getScanEngines().stream().map(ScanEngine::getName).collect(Collectors.toSet()));
			assertTrue(engines.getSiloScanEngines(true, false).stream().anyMatch(e -> e.getName().equals("renamed") && e.isVirtual()));

			assertTrue(repository.removeScanEnginePool(poolID, MultiTenancyScope.SILO));
			assertTrue(repository.removeScanEnginePool(globalID, MultiTenancyScope.GLOBAL));
			assertNull(repository.getScanEnginePool("renamed", MultiTenancyScope.SILO));
			assertNull(repository.getScanEnginePool("global", MultiTenancyScope.GLOBAL));
		}
	}
}
