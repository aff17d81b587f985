package com.belbeno.nexpose.site;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.belbeno.lang.Pair;
import com.belbeno.multitenant.silo.ISiloIDProvider;
import com.belbeno.multitenant.silo.SiloID;
import com.belbeno.multitenant.user.UserID;
import com.belbeno.nex.domain.vulnerability.exception.VulnerabilityExceptionRepository;
import com.belbeno.nex.domain.vulnerability.exception.VulnerabilityExceptionWriter;
import com.belbeno.nex.nsc.report.ReportRepository;
import com.belbeno.nex.nsc.site.SiteID;
import com.belbeno.nex.system.paging.Page;
import com.belbeno.nex.system.paging.PageCriteria;
import com.belbeno.net.AddressRange;
import com.belbeno.net.DNSName;
import com.belbeno.net.IPAddress;
import com.belbeno.nexpose.domain.SiteSummary;
import com.belbeno.nexpose.scan.ScanTargets;
import com.belbeno.nexpose.testdb.ScratchSchema;
import com.google.common.eventbus.EventBus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.sql.DataSource;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.jdbc.datasource.DataSourceTransactionManager;

/**
 * Sites written and read by the site repositories through the shipped queries (site-configs.xml, sites.xml),
 * in a schema of the test's own made from the shipped schema scripts.
 */
class SiteRepositoryTest
{
	private ScratchSchema m_schema;
	private SiteRepository m_sites;

	@BeforeEach
	void createSchema() throws Exception
	{
		m_schema = new ScratchSchema("site_repository_test");
		m_sites = new SiteRepository();
		m_sites.setDataSource(m_schema.getDataSource()).setQueries(m_schema.queries("site-configs.xml"));
	}

	@AfterEach
	void dropSchema() throws Exception
	{
		m_schema.close();
	}

	private static List<String> ranges(ScanTargets targets)
	{
		return targets.addressRanges().stream().map(range -> range.from() + "-" + range.to()).collect(Collectors.toList());
	}

	/**
	 * A new site keeps its targets, as the site service reads them; new targets replace the old and leave the
	 * exclusions; a deleted site is renamed and marked for deletion, and its name is free again.
	 */
	@Test
	void createSiteChangeTargetsAndDelete() throws Exception
	{
		Site site = new Site();
		site.setName("lab");
		site.addScanTarget(new AddressRange<>(new IPAddress("10.0.0.1"), new IPAddress("10.0.0.9")));
		site.addScanTarget(new DNSName("www.example.com"));
		SiteID id = m_sites.createSite(site);

		assertTrue(m_sites.siteExists("lab"));
		assertEquals(id, m_sites.getSiteID("lab"));
		Site read = m_sites.getSite(id);
		assertEquals("lab", read.getName());
		assertEquals(List.of("10.0.0.1-10.0.0.9"), ranges(read.getScanTargets()));
		assertEquals(List.of(new DNSName("www.example.com")), read.getScanTargets().namedHosts());

		m_sites.addIPRangeExclusionToSite(id, List.of(new AddressRange<>(new IPAddress("10.0.0.5"), new IPAddress("10.0.0.5"))));
		m_sites.removeAllIPRangeTargetsFromSite(id);
		m_sites.removeAllHostTargetsFromSite(id);
		m_sites.addAddressRangeTargetsToSite(id, List.of(new AddressRange<>(new IPAddress("10.0.1.1"), new IPAddress("10.0.1.2"))));
		Pair<ScanTargets, ScanTargets> targets = m_sites.getScanTargets(id);
		assertEquals(List.of("10.0.1.1-10.0.1.2"), ranges(targets.getA()));
		assertTrue(targets.getA().namedHosts().isEmpty());
		assertEquals(List.of("10.0.0.5-10.0.0.5"), ranges(targets.getB()));

		m_sites.removeSite(id);
		assertFalse(m_sites.siteExists("lab"));
		assertEquals(Collections.singleton(id), m_sites.getSitesMarkedForDeletion());
	}

	/**
	 * A site marked for deletion is deleted with the assets that no other site holds; its exceptions go, and are
	 * taken off the assets that stay in other sites.
	 */
	@Test
	void deleteMarkedSite() throws Exception
	{
		m_schema.execute("INSERT INTO sites (site_id, site_name) VALUES (1, 'lab'), (2, 'office'); INSERT INTO assets (asset_id) VALUES (7), (8);"
			+ "INSERT INTO site_assets (site_id, asset_id) VALUES (1, 7), (1, 8), (2, 8);"
			+ "INSERT INTO vuln_exceptions (exception_id, vuln_id, scope, reason, state, site_id) VALUES (1, 'ssh-weak', 'S', 'R', 'A', 1);"
			+ "INSERT INTO applied_vuln_exceptions (exception_id, asset_id, vulnerability_id) VALUES (1, 7, 'ssh-weak'), (1, 8, 'ssh-weak')");
		DataSource dataSource = m_schema.getDataSource();
		ISiloIDProvider silo = () -> SiloID.DEFAULT_SILO_ID;
		List<Object> removed = new ArrayList<>();
		m_sites.setSiloIDProvider(silo).setUserIDProvider(() -> new UserID(1));
		m_sites.setSiteDeleteTask(new SiteDeleteTask(dataSource, m_schema.queries("site-delete.xml"), silo,
			new VulnerabilityExceptionRepository().setDataSource(dataSource).setQueries(m_schema.queries("vulnerabilities.xml")),
			new VulnerabilityExceptionWriter().setDataSource(dataSource).setQueries(m_schema.queries("vulnerabilities.xml")),
			(exceptions, assets) -> removed.add(assets),
			new ReportRepository().setDataSource(dataSource).setQueries(m_schema.queries("reports.xml")), new EventBus())
			.setTransactionManager(new DataSourceTransactionManager(dataSource)));
		ExecutorService executor = Executors.newSingleThreadExecutor();
		m_sites.setTaskExecutor(executor);

		m_sites.removeSite(new SiteID(1));
		m_sites.removeSiteMarkedForDeletion(new SiteID(1));
		executor.shutdown();
		assertTrue(executor.awaitTermination(30, TimeUnit.SECONDS));

		assertEquals(List.of("2"), m_schema.column("SELECT site_id FROM sites"));
		assertEquals(List.of("8"), m_schema.column("SELECT asset_id FROM assets"));
		assertEquals(List.of(), m_schema.column("SELECT exception_id FROM vuln_exceptions"));
		assertEquals(List.of(), m_schema.column("SELECT asset_id FROM applied_vuln_exceptions"));
		assertEquals(1, removed.size());
	}

	/**
	 * The summaries of the sites come a page at a time, in the order of the page's sort, with the count of all.
	 */
	@Test
	void pagedSiteSummaries() throws Exception
	{
		for (String name : List.of("b", "c", "a"))
		{
			Site site = new Site();
			site.setName(name);
			m_sites.createSite(site);
		}
		SiteSummaryRepository summaries = new SiteSummaryRepository();
		summaries.setDataSource(m_schema.getDataSource());
		summaries.setQueries(m_schema.queries("sites.xml"));
		PageCriteria criteria = new PageCriteria(2, 0);
		criteria.setSortColumn("site_name");
		criteria.setSortDirection(Page.SortDirection.DESC);
		Page<SiteSummary> page = summaries.getSiteSummaries(criteria);
		assertEquals(3, summaries.getSiteCount());
		assertEquals(3, page.getTotalRecords());
		assertEquals(List.of("c", "b"), page.getRecords().stream().map(SiteSummary::getName).collect(Collectors.toList()));
	}
}
