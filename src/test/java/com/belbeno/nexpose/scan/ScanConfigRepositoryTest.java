package com.belbeno.nexpose.scan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.belbeno.multitenant.silo.SiloID;
import com.belbeno.nex.nsc.engine.EngineID;
import com.belbeno.nex.nsc.scan.ScanTemplateID;
import com.belbeno.nex.nsc.site.SiteID;
import com.belbeno.nex.scan.ScanID;
import com.belbeno.nex.system.silo.MultiTenancyScope;
import com.belbeno.nexpose.legacy.SpringApplicationContextLocator;
import com.belbeno.nexpose.scheduler.ScanScheduleID;
import com.belbeno.nexpose.scheduler.TimezoneID;
import com.belbeno.nexpose.testdb.ScratchSchema;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.context.support.GenericApplicationContext;

/**
 * The scan configurations of sites and the details of their scheduled scans, kept with the shipped
 * schema, scan-configs.xml and scan-templates.xml.
 */
class ScanConfigRepositoryTest
{
	/**
	 * A site's scan configuration is stored with its engine and template, moved to another engine and
	 * found by it; a scheduled scan's details are stored, read back by schedule and by scan, given the
	 * scan that last ran, and removed.
	 */
	@Test
	void keepsScanConfigsAndScheduledScanDetails() throws Exception
	{
		GenericApplicationContext context = new GenericApplicationContext();
		context.getBeanFactory().registerSingleton("scanTemplateService", new ScanTemplateService());
		context.refresh();
		SpringApplicationContextLocator.setApplicationContext(context);
		try (ScratchSchema schema = new ScratchSchema("scan_config_repository_test"))
		{
			schema.execute("INSERT INTO sites (site_id, site_name) VALUES (1, 'lab');"
				+ "INSERT INTO scan_templates (stmpl_id, stmpl_name, stmpl_xml) VALUES ('full-audit', 'Full audit',"
				+ " '<ScanTemplate id=\"full-audit\"><templateDescription title=\"Full audit\">All checks</templateDescription></ScanTemplate>')");
			SiloID silo = SiloID.DEFAULT_SILO_ID;
			ScanConfigRepository repository = new ScanConfigRepository().setDataSource(schema.getDataSource())
				.setQueries(schema.queries("scan-configs.xml")).setSiloIDProvider(() -> silo);
			ScanTemplateRepository templates = new ScanTemplateRepository().setDataSource(schema.getDataSource())
				.setQueries(schema.queries("scan-templates.xml"));
			repository.setScanTemplateRepository(templates);

			ScanConfig config = new ScanConfig(templates.getScanTemplate("full-audit"), 101);
			int configID = repository.createScanConfig(config).getConfigID();
			assertEquals(configID, config.getID().getConfigID());
			schema.execute("INSERT INTO site_scan_cfgs (site_id, cfg_id) VALUES (1, " + configID + ")");
			config.setEngine(102);
			repository.updateScanConfig(config);
			ScanConfig stored = repository.getScanConfigWithoutSchedules(configID);
			assertEquals(102, stored.getEngine());
			assertEquals("full-audit", stored.getScanTemplate().getID());
			assertEquals(List.of(), repository.getScanConfigs(new EngineID(MultiTenancyScope.SILO, 101)));
			assertEquals(1, repository.getScanConfigs(new EngineID(MultiTenancyScope.SILO, 102)).size());

			SiteID site = new SiteID(1);
			ScanScheduleID schedule = new ScanScheduleID(3);
			repository.insertScheduledScanDetails(silo, schedule, site, new ScanTemplateID("full-audit"), new ScanID(40L),
				new TimezoneID("Europe/Paris"), "nightly", new EngineID(MultiTenancyScope.SILO, 102), "admin");
			assertEquals(new ScanTemplateID("full-audit"), repository.getScheduledScanTemplate(schedule, site));
			assertEquals(102, repository.getEngineForScheduledScan(schedule, site).getID());
			assertEquals("nightly", repository.getScanName(schedule, site));
			assertEquals("admin", repository.getScheduleUsername(schedule, site));
			assertEquals(new TimezoneID("Europe/Paris"), repository.getTimezoneForSchedule(schedule, site));
			assertEquals(3, repository.getLastScheduleID(site));
			assertEquals(List.of(site), repository.sitesWithSchedulesUsingEngine(new EngineID(MultiTenancyScope.SILO, 102)));
			assertEquals(List.of(site), repository.getSitesWithSchedulesUsingTemplate(new ScanTemplateID("full-audit")));

			repository.updateScheduledScanID(new ScanID(41L), silo, site, schedule);
			assertEquals(new ScanID(41L), repository.getLastScheduledScanID(silo, site, schedule));
			assertEquals(schedule, repository.getScheduledScanIDForScanID(new ScanID(41L), site));
			assertEquals(new ScanTemplateID("full-audit"), repository.getScheduledScanTemplateForScanID(new ScanID(41L)));

			repository.removeScheduledScanDetails(site, schedule);
			assertNull(repository.getScanName(schedule, site));
			assertEquals(new ScanID(-1L), repository.getLastScheduledScanID(silo, site, schedule));
		}
		finally
		{
			SpringApplicationContextLocator.setApplicationContext(null);
		}
	}
}
