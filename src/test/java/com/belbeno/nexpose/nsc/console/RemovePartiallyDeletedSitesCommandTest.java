package com.belbeno.nexpose.nsc.console;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.belbeno.multitenant.silo.ISiloIDProvider;
import com.belbeno.multitenant.silo.SiloID;
import com.belbeno.multitenant.user.UserID;
import com.belbeno.nex.domain.vulnerability.exception.VulnerabilityExceptionRepository;
import com.belbeno.nex.domain.vulnerability.exception.VulnerabilityExceptionWriter;
import com.belbeno.nex.nsc.report.ReportRepository;
import com.belbeno.nex.nsc.silo.SiloRepository;
import com.belbeno.nex.nsc.site.SiteID;
import com.belbeno.nex.system.user.IRequestUserProvider;
import com.belbeno.nexpose.legacy.SpringApplicationContextLocator;
import com.belbeno.nexpose.nsc.legacy.NSCAvoidUsingMeBeanProvider;
import com.belbeno.nexpose.nsc.tasks.RemovePartiallyDeletedSitesTask;
import com.belbeno.nexpose.site.SiteDeleteTask;
import com.belbeno.nexpose.site.SiteRepository;
import com.belbeno.nexpose.testdb.ScratchSchema;
import com.google.common.eventbus.EventBus;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.sql.DataSource;

import org.junit.jupiter.api.Test;
import org.springframework.context.support.GenericApplicationContext;
import org.springframework.jdbc.datasource.DataSourceTransactionManager;

/**
 * The "remove partially deleted sites" console command, matched and run as the console runs a typed
 * command, with the console's resumable task over the shipped schema and queries.
 */
class RemovePartiallyDeletedSitesCommandTest
{
	/**
	 * A site marked for deletion in the named silo is deleted and the other sites stay; an unknown
	 * silo is told, and so is a console that has no such task.
	 */
	@Test
	void removesTheSitesMarkedForDeletionInTheNamedSilo() throws Exception
	{
		GenericApplicationContext context = new GenericApplicationContext();
		ExecutorService executor = Executors.newSingleThreadExecutor();
		try (ScratchSchema schema = new ScratchSchema("remove_partially_deleted_sites_test"))
		{
			schema.execute("INSERT INTO sites (site_id, site_name) VALUES (1, 'lab'), (2, 'office'); INSERT INTO assets (asset_id) VALUES (7), (8);"
				+ "INSERT INTO site_assets (site_id, asset_id) VALUES (1, 7), (2, 8)");
			DataSource dataSource = schema.getDataSource();
			ISiloIDProvider silo = () -> SiloID.DEFAULT_SILO_ID;
			SiteRepository sites = new SiteRepository();
			sites.setDataSource(dataSource).setQueries(schema.queries("site-configs.xml"));
			sites.setSiloIDProvider(silo).setUserIDProvider(() -> new UserID(1));
			sites.setSiteDeleteTask(new SiteDeleteTask(dataSource, schema.queries("site-delete.xml"), silo,
				new VulnerabilityExceptionRepository().setDataSource(dataSource).setQueries(schema.queries("vulnerabilities.xml")),
				new VulnerabilityExceptionWriter().setDataSource(dataSource).setQueries(schema.queries("vulnerabilities.xml")),
				(exceptions, assets) -> { },
				new ReportRepository().setDataSource(dataSource).setQueries(schema.queries("reports.xml")), new EventBus())
				.setTransactionManager(new DataSourceTransactionManager(dataSource)));
			sites.setTaskExecutor(executor);
			sites.removeSite(new SiteID(1));
			context.getBeanFactory().registerSingleton("siloIDProvider", (ISiloIDProvider)() -> null);
			context.getBeanFactory().registerSingleton("requestUserProvider", (IRequestUserProvider)() -> null);
			context.getBeanFactory().registerSingleton("siloRepository",
				new SiloRepository().setDataSource(dataSource).setQueries(schema.queries("silos.xml")));
			context.refresh();
			SpringApplicationContextLocator.setApplicationContext(context);
			RemovePartiallyDeletedSitesCommand command = new RemovePartiallyDeletedSitesCommand();

			NSCAvoidUsingMeBeanProvider.setResumableTaskBeans(new ArrayList<>());
			assertEquals("Unable to retrieve the task to remove partially deleted sites.",
				command.execute(command.match("remove partially deleted sites default")));

			RemovePartiallyDeletedSitesTask task = new RemovePartiallyDeletedSitesTask();
			task.setSiteRepository(sites);
			NSCAvoidUsingMeBeanProvider.setResumableTaskBeans(List.of(task));
			assertEquals("SiloID does not exist: lab", command.execute(command.match("remove partially deleted sites lab")));
			assertEquals(List.of("1", "2"), schema.column("SELECT site_id FROM sites ORDER BY site_id"));

			assertEquals("Removing partially deleted sites for silo default. Check nsc.log for more information.",
				command.execute(command.match("remove partially deleted sites default")));
			executor.shutdown();
			assertTrue(executor.awaitTermination(30, TimeUnit.SECONDS));
			assertEquals(List.of("2"), schema.column("SELECT site_id FROM sites"));
			assertEquals(List.of("8"), schema.column("SELECT asset_id FROM assets"));
		}
		finally
		{
			executor.shutdownNow();
			NSCAvoidUsingMeBeanProvider.setResumableTaskBeans(null);
			SpringApplicationContextLocator.setApplicationContext(null);
			context.close();
		}
	}
}
