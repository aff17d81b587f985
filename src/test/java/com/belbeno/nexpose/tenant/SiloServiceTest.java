package com.belbeno.nexpose.tenant;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.belbeno.multitenant.silo.SiloID;
import com.belbeno.nex.nsc.silo.Silo;
import com.belbeno.nex.nsc.silo.SiloProfileID;
import com.belbeno.nex.nsc.silo.SiloRepository;
import com.belbeno.nex.nsc.silo.SiloSummary;
import com.belbeno.nex.system.db.schema.SiloSchema;
import com.belbeno.nex.system.user.User;
import com.belbeno.nexpose.editions.FeatureSet;
import com.belbeno.nexpose.license.LicenseManager;
import com.belbeno.nexpose.nsc.api.legacy.v1_2.silo.SiloAssembler;
import com.belbeno.nexpose.nsc.api.legacy.v1_2.silo.SiloLicenseSummary;
import com.belbeno.nexpose.nsc.license.NSCLicenseManager;
import com.belbeno.nexpose.testdb.ScratchSchema;

import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The silos, kept with the shipped schema and silos.xml; the silo schema of the test is that of its
 * silo "silo_service_test".
 */
class SiloServiceTest
{
	@TempDir
	Path m_licenseDir;

	/**
	 * A silo is stored as the licensed creation stores it, summed up with its users, assets and the limits
	 * of its row (the default silo's none: 0), changed
	 * and removed; an unlicensed console creates none and sees only the default silo.
	 */
	@Test
	void keepsSilosAndLimitsAnUnlicensedConsoleToTheDefaultOne() throws Exception
	{
		try (ScratchSchema schema = new ScratchSchema("nxsilo_silo_service_test"))
		{
			SiloRepository repository = new SiloRepository().setDataSource(schema.getDataSource()).setQueries(schema.queries("silos.xml"));
			SiloID id = new SiloID("silo_service_test");
			Silo silo = new Silo(id, "Acme", new SiloProfileID("default"), "Hosted tenant", "db-1", 100, 5, 10);
			repository.createSilo(silo, "<TenantInfo/>", null, "secret", "blob");
			assertTrue(repository.siloExists(id));
			assertEquals("<TenantInfo/>", repository.getTenantInfoXML(id));
			assertNull(repository.getPCIInfoXML(id));
			assertEquals(List.of("db-1"), List.copyOf(repository.getDBServerIDs()));
			schema.execute("INSERT INTO assets (ip_address) VALUES ('10.0.0.1'), ('10.0.0.2');"
				+ "INSERT INTO users (login_name) VALUES ('jdoe'); INSERT INTO user_silo_access (user_id, silo_id, role_id) VALUES (1, 'silo_service_test', 5)");
			SiloSummary summary = repository.getSiloSummary(id);
			assertEquals(2, summary.getAssets());
			assertEquals(1, summary.getUsers());
			SiloLicenseSummary limits = SiloAssembler.convertSiloSummary(summary).getLicenseSummary();
			assertEquals(List.of(100, 10, 5), List.of(limits.getMaxAssets(), limits.getMaxHostedAssets(), limits.getMaxUsers()));
			assertEquals(0, SiloAssembler.convertSiloSummary(repository.getSiloSummary(SiloID.DEFAULT_SILO_ID)).getLicenseSummary().getMaxAssets());
			assertEquals("default,silo_service_test", repository.getSiloSummaries().stream().map(s -> s.getID().getID()).collect(Collectors.joining(",")));

			repository.updateSilo(new Silo(id, "Acme Corp", new SiloProfileID("default"), "Hosted tenant", "db-2", 200, 5, 10), null, null);
			assertEquals("Acme Corp", repository.getSilo(id).getName());
			assertEquals(200, repository.getSilo(id).getMaxAssets());

			FeatureSet.getFeatureSet(new NSCLicenseManager(new LicenseManager("SN-1", m_licenseDir.toFile())));
			User admin = new User(1);
			admin.setSuperUser(true);
			SiloService service = new SiloService();
			service.setSiloRepository(repository);
			service.setRequestUserProvider(() -> admin);
			assertThrows(UnsupportedOperationException.class, () -> service.createSilo(new Silo(new SiloID("other"), "Other",
				new SiloProfileID("default"), null, null, 0, 0, 0)));
			assertFalse(repository.siloExists(new SiloID("other")));
			assertEquals(List.of(SiloID.DEFAULT_SILO_ID), service.getSiloSummaries().stream().map(SiloSummary::getID).collect(Collectors.toList()));

			repository.removeSilo(new SiloSchema(id));
			assertFalse(repository.siloExists(id));
		}
	}
}
