package com.belbeno.nexpose.nsc.spi.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.belbeno.eso.nexpose.domain.SiteFilter;
import com.belbeno.eso.nexpose.domain.SiteSummaryDTO;
import com.belbeno.model.asset.Asset;
import com.belbeno.model.asset.types.IPAddress;
import com.belbeno.multitenant.silo.SiloID;
import com.belbeno.multitenant.user.UserID;
import com.belbeno.nex.domain.asset.AssetRepository;
import com.belbeno.nex.domain.asset.group.AssetGroupRepository;
import com.belbeno.nex.domain.tag.TagRepository;
import com.belbeno.nex.nsc.asset.AssetID;
import com.belbeno.nex.nsc.asset.correlation.AssetCorrelationService;
import com.belbeno.nex.nsc.integrator.AssetImportService;
import com.belbeno.nex.nsc.site.SiteID;
import com.belbeno.nexpose.domain.Filter;
import com.belbeno.nexpose.domain.FilterType;
import com.belbeno.nexpose.domain.SiteSummary;
import com.belbeno.nexpose.nsc.controller.SearchUtils;
import com.belbeno.nexpose.pagination.AssetPageCriteria;
import com.belbeno.nexpose.site.SiteRepository;
import com.belbeno.nexpose.site.SiteSummaryRepository;
import com.belbeno.nexpose.spi.strategy.DefaultUUIDMergeStrategy;
import com.belbeno.nexpose.testdb.ScratchSchema;

import java.time.Instant;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Sort;

/**
 * The service-provider interface's site summaries and asset filters, as the console's container service hands
 * them out (application-context.xml), over the shipped sites.xml, assets.xml, tags.xml and asset-groups.xml.
 */
class ContainerSPIServicesTest
{
	private ScratchSchema m_schema;
	private SiteSummaryRepository m_sites;

	@BeforeEach
	void createSchema() throws Exception
	{
		m_schema = new ScratchSchema("nxsilo_spi_services_test");
		m_schema.execute("INSERT INTO users (user_id, login_name, super_user) VALUES (1, 'admin', TRUE);"
			+ "INSERT INTO sites (site_id, site_name) VALUES (1, 'alpha'), (2, 'beta'), (3, 'gamma');"
			+ "INSERT INTO assets (asset_id, ip_address) VALUES (7, '10.0.0.5'), (8, '10.0.0.10');"
			+ "INSERT INTO site_assets (site_id, asset_id) VALUES (1, 7), (2, 7), (2, 8);"
			+ "INSERT INTO tag_assets (tag_id, asset_id) SELECT tag_id, 8 FROM tags WHERE tag_type = 'CRITICALITY' AND tag_name = 'High'");
		m_sites = new SiteSummaryRepository();
		m_sites.setDataSource(m_schema.getDataSource()).setQueries(m_schema.queries("sites.xml"));
	}

	@AfterEach
	void dropSchema() throws Exception
	{
		m_schema.close();
	}

	/**
	 * Site summaries are counted, and a page follows the sort of its request in either direction.
	 */
	@Test
	void countsAndPagesSiteSummariesSortedBothWays() throws Exception
	{
		SiteSummaryService service = new SiteSummaryService(m_sites);
		assertEquals(3, service.getSiteSummaryCount());
		assertEquals(List.of("gamma", "beta"), names(service, Sort.Direction.DESC));
		assertEquals(List.of("alpha", "beta"), names(service, Sort.Direction.ASC));
	}

	private static List<String> names(SiteSummaryService service, Sort.Direction direction) throws Exception
	{
		List<String> names = new ArrayList<>();
		for (SiteSummary site : service.findAll(new PageRequest(0, 2, direction, "name")))
			names.add(site.getName());
		return names;
	}

	/**
	 * The sites and tags are listed as filters; the default strategy unions the assets of the filters of one type
	 * and intersects the types.
	 */
	@Test
	void listsAppliesAndMergesAssetFilters() throws Exception
	{
		AssetFilterService service = new AssetFilterService();
		service.setAssetGroupRepository(new AssetGroupRepository().setDataSource(m_schema.getDataSource()).setQueries(m_schema.queries("asset-groups.xml")));
		service.setTagRepository(new TagRepository().setDataSource(m_schema.getDataSource()).setQueries(m_schema.queries("tags.xml")));
		service.setAssetRepository(new AssetRepository().setDataSource(m_schema.getDataSource()).setQueries(m_schema.queries("assets.xml")));
		service.setSiteSummaryRepository(m_sites);
		service.setUserIDProvider(() -> new UserID(1));

		List<Filter> sites = new ArrayList<>();
		Filter high = null;
		for (Filter filter : service.getFilters())
		{
			if (filter.getType() == FilterType.SITE)
				sites.add(filter);
			else if (filter.getType() == FilterType.CRITICALITY_TAG && filter.getName().equals("High"))
				high = filter;
		}
		assertEquals(3, sites.size());
		Set<UUID> all = new HashSet<>(service.getFilteredUUIDResults(sites, DefaultUUIDMergeStrategy.getInstance()));
		assertEquals(2, all.size());

		sites.add(high);
		Set<UUID> highOnly = new HashSet<>(service.getFilteredUUIDResults(sites, DefaultUUIDMergeStrategy.getInstance()));
		assertEquals(Set.of(UUID.fromString(m_schema.column("SELECT asset_uuid FROM assets WHERE asset_id = 8").get(0))), highOnly);
	}

	/**
	 * The site service lists the sites from their simple definitions, which carry no risk score; the asset
	 * service finds a silo's assets, for its asset summary, by a text search of the silo's ID.
	 */
	@Test
	void listsSitesAndFindsTheSilosAssets() throws Exception
	{
		m_schema.execute("INSERT INTO silos (silo_id, silo_name, siloprof_id) VALUES ('spi_services_test', 'SPI', 'default')");
		SiteRepository siteRepository = new SiteRepository();
		siteRepository.setDataSource(m_schema.getDataSource()).setQueries(m_schema.queries("site-configs.xml"));
		SPISiteService sites = new SPISiteService();
		sites.setSiteRepository(siteRepository);
		assertEquals(List.of("alpha", "beta", "gamma"), sites.retrieveSites(new SiteFilter(null, true, true, true, true)).stream()
			.map(SiteSummaryDTO::getName).collect(Collectors.toList()));

		com.belbeno.nexpose.assets.AssetRepository assets = new com.belbeno.nexpose.assets.AssetRepository();
		assets.setDataSource(m_schema.getDataSource()).setQueries(m_schema.queries("legacy-assets.xml"))
			.setSiloIDProvider(() -> new SiloID("spi_services_test")).setUserIDProvider(() -> new UserID(1));
		assertEquals(2, (int) assets.getAssets(SearchUtils.parseSearch("true", "spi_services_test"),
			new AssetPageCriteria(AssetPageCriteria.PageType.ALL_ASSETS, 500, 0)).getA());
	}

	/**
	 * An asset added to a site, as the sites' asset API adds it, reads back for the asset summary as never
	 * scanned: no last scan date, which would send the summary to a scan that there is not.
	 */
	@Test
	void readsAnAddedAssetAsNeverScanned() throws Exception
	{
		AssetID id = new AssetImportService().setDataSource(m_schema.getDataSource()).setQueries(m_schema.queries("asset-integration.xml"))
			.setAssetCorrelationService(new AssetCorrelationService().setDataSource(m_schema.getDataSource())
				.setQueries(m_schema.queries("asset-integration.xml")))
			.importAsset(new SiteID(3), new Asset(new IPAddress("10.0.0.20")), Instant.now(), "crawl").getAssetID();

		com.belbeno.nexpose.assets.AssetRepository assets = new com.belbeno.nexpose.assets.AssetRepository();
		assets.setDataSource(m_schema.getDataSource()).setQueries(m_schema.queries("legacy-assets.xml"))
			.setSiloIDProvider(() -> SiloID.DEFAULT_SILO_ID).setUserIDProvider(() -> new UserID(1));
		com.belbeno.nexpose.assets.Asset added = assets.getAssets(Set.of(id)).get(0);
		assertTrue(added.getLastScanDate() <= 0);
		assertNull(added.getScanID());
	}
}
