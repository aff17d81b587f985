package com.belbeno.nexpose.tenant;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.belbeno.multitenant.silo.SiloID;
import com.belbeno.nex.nsc.silo.SiloProfile;
import com.belbeno.nex.nsc.silo.SiloProfileID;
import com.belbeno.nex.nsc.silo.SiloProfileRepository;
import com.belbeno.nex.nsc.silo.SiloProfileRepositoryException;
import com.belbeno.nexpose.nsc.web.config.ApplicationConfig;
import com.belbeno.nexpose.testdb.ScratchSchema;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.support.DefaultListableBeanFactory;
import org.springframework.beans.factory.xml.XmlBeanDefinitionReader;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.annotation.EnableTransactionManagement;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * The profiles that say what a silo may use, kept with the shipped schema and silo-profiles.xml.
 */
class SiloProfileServiceTest
{
	/**
	 * A profile is created with the modules, templates, engines and report sections that it names, refused
	 * a second time under its ID or its name, read back with them, counted by the silos that use it,
	 * changed and deleted; a name that names nothing is refused.
	 */
	@Test
	void createsReadsAndDeletesAProfile() throws Exception
	{
		try (ScratchSchema schema = new ScratchSchema("silo_profile_service_test"))
		{
			schema.execute("INSERT INTO license_modules (module_name) VALUES ('POLICY'), ('CENTRICS');"
				+ "INSERT INTO global_scan_templates (stmpl_id, stmpl_name) VALUES ('full-audit', 'full-audit');"
				+ "INSERT INTO global_scan_engines (seng_name, seng_addr, seng_port, seng_type) VALUES ('hosted', '10.0.1.1', 40814, 'S');"
				+ "INSERT INTO report_sections (rsec_name) VALUES ('Baseline');");
			SiloProfileRepository repository = new SiloProfileRepository().setDataSource(schema.getDataSource())
				.setQueries(schema.queries("silo-profiles.xml"));
			SiloProfileService service = new SiloProfileService();
			service.setSiloProfileRepository(repository);

			SiloProfileID id = new SiloProfileID("tenants");
			SiloProfile profile = new SiloProfile(id, "Tenants", "Hosted tenants");
			profile.setLicenseModules(service.findLicModuleByNames(List.of("POLICY")));
			profile.setScanTemplates(service.findScanTemplateByNames(List.of("full-audit")));
			profile.setScanEngines(service.findScanEngineByNames(List.of("hosted")));
			profile.setRestrictedReportSections(service.findRestrictedReportSections(List.of("Baseline")));
			service.createSiloProfile(profile);
			assertEquals(SiloProfileServiceException.ErrorCode.SILO_PROFILE_ALREADY_EXISTS,
				assertThrows(SiloProfileServiceException.class, () -> service.createSiloProfile(new SiloProfile(id, "Other"))).getErrorCode());
			assertEquals(SiloProfileServiceException.ErrorCode.SILO_PROFILE_NAME_ALREADY_EXISTS, assertThrows(SiloProfileServiceException.class,
				() -> service.createSiloProfile(new SiloProfile(new SiloProfileID("other"), "Tenants"))).getErrorCode());
			assertThrows(SiloProfileRepositoryException.class, () -> repository.findScanEngineId(List.of("missing")));

			SiloProfile stored = repository.findSiloProfile(id);
			assertEquals("Hosted tenants", stored.getDescription());
			assertEquals("POLICY", stored.getLicenseModules().get(0).getID());
			assertEquals("full-audit", stored.getScanTemplates().get(0).getScanTemplateName());
			assertEquals("hosted", stored.getScanEngines().get(0).getScanEngineName());
			assertEquals("Baseline", stored.getRestrictedReportSections().get(0).getName());
			assertEquals(Set.of("default", "tenants"), Set.copyOf(repository.getSiloProfileIds()));

			schema.execute("INSERT INTO silos (silo_id, silo_name, siloprof_id) VALUES ('acme', 'Acme', 'tenants')");
			assertEquals(Set.of(new SiloID("acme")), repository.getSilosForProfile(id));

			stored.setLicenseModules(service.findLicModuleByNames(List.of("CENTRICS", "POLICY")));
			stored.setAllScanEngines(true);
			repository.updateSiloProfile(stored);
			SiloProfile updated = repository.findSiloProfile(id);
			assertEquals("CENTRICS,POLICY", updated.getLicenseModules().stream().map(m -> m.getID()).collect(Collectors.joining(",")));
			assertEquals(true, updated.isAllScanEngines());

			repository.deleteSiloProfile(id);
			assertNull(repository.findSiloProfile(id));
		}
	}

	/**
	 * The console's beans hand the profile service its repository, and update a profile in a transaction
	 * of the manager that the service names, whose commit tells the update hooks of the profile's silos.
	 */
	@Test
	void updatesAProfileWithTheConsolesBeans() throws Exception
	{
		try (ScratchSchema schema = new ScratchSchema("silo_profile_beans_test"))
		{
			schema.execute("INSERT INTO silos (silo_id, silo_name, siloprof_id) VALUES ('acme', 'Acme', 'default')");
			DefaultListableBeanFactory beans = new DefaultListableBeanFactory();
			new XmlBeanDefinitionReader(beans).loadBeanDefinitions("classpath:com/belbeno/nexpose/nsc/web/config/application-context.xml");
			// what ApplicationConfig and PathConfig give them
			beans.registerSingleton("dataSource", schema.getDataSource());
			beans.registerSingleton("queryDirectory", new File("install/shared/sql"));
			assertNotNull(ApplicationConfig.class.getAnnotation(EnableTransactionManagement.class));
			List<Set<SiloID>> updated = new ArrayList<>();
			SiloProfileService.addSiloProfilePostUpdateHook((id, silos) -> updated.add(Set.copyOf(silos)));

			SiloProfileRepository repository = beans.getBean("siloProfileRepository", SiloProfileRepository.class);
			SiloProfile profile = repository.findSiloProfile(new SiloProfileID("default"));
			profile.setDescription("Changed");
			new TransactionTemplate(beans.getBean("adminTxManager", PlatformTransactionManager.class)).execute(status -> {
				try
				{
					beans.getBean("siloProfileService", SiloProfileService.class).updateSiloProfile(profile);
				}
				catch (SiloProfileServiceException e)
				{
					throw new IllegalStateException(e);
				}
				assertEquals(List.of(), updated);
				return null;
			});
			assertEquals("Changed", repository.findSiloProfile(new SiloProfileID("default")).getDescription());
			assertEquals(List.of(Set.of(SiloID.DEFAULT_SILO_ID, new SiloID("acme"))), updated);
		}
	}
}
