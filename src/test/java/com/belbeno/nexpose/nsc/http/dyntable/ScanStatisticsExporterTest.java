package com.belbeno.nexpose.nsc.http.dyntable;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.belbeno.io.BufferedFormattedWriter;
import com.belbeno.nex.domain.privilege.UserPrivilegeRepository;
import com.belbeno.nex.scan.ScanID;
import com.belbeno.nex.system.user.IRequestUserProvider;
import com.belbeno.nex.system.user.User;
import com.belbeno.nexpose.legacy.SpringApplicationContextLocator;
import com.belbeno.nexpose.scan.BaseScan;
import com.belbeno.nexpose.scan.ScanStatistics;
import com.belbeno.nexpose.site.SiteService;
import com.belbeno.nexpose.testdb.ScratchSchema;

import java.io.StringWriter;
import java.util.List;
import java.util.Locale;

import org.junit.jupiter.api.Test;
import org.springframework.context.support.GenericApplicationContext;
import org.springframework.context.support.StaticMessageSource;

/**
 * The scan statistics table of a scan in progress on the console: its row of the scan's counts and times.
 */
class ScanStatisticsExporterTest
{
	/**
	 * The visible Elapsed cell gives the scan's duration as hours, minutes and seconds, beside the hidden raw
	 * milliseconds.
	 */
	@Test
	void elapsedCellShowsTheFormattedDuration() throws Exception
	{
		GenericApplicationContext context = new GenericApplicationContext();
		try (ScratchSchema schema = new ScratchSchema("scan_statistics_exporter_test"))
		{
			schema.execute("INSERT INTO users (user_id, login_name, super_user) VALUES (1, 'admin', TRUE)");
			context.getBeanFactory().registerSingleton("siteService", new SiteService());
			context.getBeanFactory().registerSingleton("requestUserProvider", (IRequestUserProvider) () -> new User(1));
			context.getBeanFactory().registerSingleton("userPrivilegeRepository",
				new UserPrivilegeRepository().setDataSource(schema.getDataSource()).setQueries(schema.queries("users.xml")));
			context.getBeanFactory().registerSingleton("messageSource", new StaticMessageSource());
			context.refresh();
			SpringApplicationContextLocator.setApplicationContext(context);
			ScanStatistics statistics = ScanStatistics.defaultScanStatistics(false);
			statistics.setFinishTime(statistics.startTime() + 3_725_400);
			BaseScan scan = new BaseScan();
			scan.setScanID(new ScanID(5));
			scan.setStartedByCD('A');
			StringWriter out = new StringWriter();
			BufferedFormattedWriter writer = new BufferedFormattedWriter(out);

			new ScanStatisticsExporter().writeScanSynopsis(writer, Locale.US, statistics, scan, "lab", 1, true);
			writer.flush();

			assertEquals(List.of("3725400", "1:02:00"), List.of(out.toString().split("</td><td>")).subList(13, 15));
		}
		finally
		{
			SpringApplicationContextLocator.setApplicationContext(null);
			context.close();
		}
	}
}
