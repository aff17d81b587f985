package com.belbeno.nexpose.scheduler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.belbeno.multitenant.silo.SiloID;
import com.belbeno.nex.nsc.site.SiteID;
import com.belbeno.nex.system.user.User;
import com.belbeno.nexpose.nsc.api.legacy.v2.v2_1.assembler.BlackoutConfigurationAssembler;
import com.belbeno.nexpose.nsc.api.legacy.v2.v2_1.resource.ScanBlackoutResource;
import com.belbeno.nexpose.nsc.scheduler.BlackoutJob;
import com.belbeno.nexpose.nsc.scheduler.StartAdHocScan;
import com.belbeno.nexpose.nsc.scheduler.StartScan;
import com.belbeno.nexpose.user.UserService;

import java.io.File;
import java.time.Instant;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.springframework.beans.factory.support.DefaultListableBeanFactory;
import org.springframework.beans.factory.xml.XmlBeanDefinitionReader;
import org.springframework.core.io.ClassPathResource;

/**
 * The console's job registry, as its application context makes it, gives the scheduler the jobs that a silo
 * blackout and a site's scans schedule.
 */
class SchedulerJobRegistryTest
{
	@Test
	void siloBlackoutIsScheduledAsItsJob() throws Exception
	{
		DefaultListableBeanFactory beans = new DefaultListableBeanFactory();
		new XmlBeanDefinitionReader(beans).loadBeanDefinitions(new ClassPathResource("com/belbeno/nexpose/nsc/web/config/application-context.xml"));
		SchedulerJobRegistry registry = beans.getBean("schedulerJobRegistry", SchedulerJobRegistry.class);
		assertEquals(StartScan.class, registry.getJobClass(JobTypes.START_SCAN.toString()));
		assertEquals(StartAdHocScan.class, registry.getJobClass(JobTypes.START_ADHOC_SCAN.toString()));

		PooledScheduler pooledScheduler = new PooledScheduler();
		pooledScheduler.setQuartzConfigurationParser(new QuartzConfigurationParser(new File("."))
		{
			@Override
			protected Properties getProperties(SiloID siloID)
			{
				Properties properties = new Properties();
				properties.put("org.quartz.scheduler.instanceName", "registry-test-" + siloID.getID());
				properties.put("org.quartz.scheduler.skipUpdateCheck", "true");
				properties.put("org.quartz.threadPool.threadCount", "1");
				properties.put("org.quartz.jobStore.class", "org.quartz.simpl.RAMJobStore");
				return properties;
			}
		});
		SiloID siloID = new SiloID("registry-test");
		pooledScheduler.create(siloID);
		try
		{
			Scheduler scheduler = pooledScheduler.lookup(siloID);
			scheduler.standby();
			SchedulerService service = new SchedulerService();
			service.setSchedulerJobRegistry(registry);
			service.setPooledScheduler(pooledScheduler);

			ScanBlackoutResource blackout = new ScanBlackoutResource();
			blackout.setEnabled(true);
			blackout.setStartDate(Instant.parse("2030-06-01T22:00:00Z").toEpochMilli());
			blackout.setTimezone("Europe/Berlin");
			blackout.setDuration(60);
			service.saveSiloBlackout(new BlackoutConfigurationAssembler().toBlackout(List.of(blackout)), siloID);

			assertEquals(BlackoutJob.class, scheduler.getJobDetail(new JobKey("1", SchedulerServiceConstants.SILO_BLACKOUT)).getJobClass());

			// The blackout check counts the silo blackout (22:00 to 23:00 in Berlin) for a user who may not
			// schedule scans too.
			service.setRequestUserProvider(() -> new User(7));
			service.setUserService(new UserService()
			{
				@Override
				public boolean hasScanSchedulingPrivilege(User user)
				{
					return false;
				}
			});
			Calendar during = Calendar.getInstance();
			during.setTime(Date.from(Instant.parse("2030-06-01T20:30:00Z")));
			assertTrue(service.checkForBlackout(siloID, new SiteID(1), during));
		}
		finally
		{
			pooledScheduler.remove(siloID);
		}
	}
}
