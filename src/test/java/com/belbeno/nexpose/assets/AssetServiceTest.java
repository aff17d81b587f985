package com.belbeno.nexpose.assets;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.belbeno.model.asset.Asset;
import com.belbeno.model.asset.types.HostName;
import com.belbeno.multitenant.user.StaticUserIDProvider;
import com.belbeno.multitenant.user.UserID;
import com.belbeno.nex.domain.asset.AssetRepository;
import com.belbeno.nex.nsc.asset.AssetID;
import com.belbeno.nex.nsc.asset.IdentifiableAsset;
import com.belbeno.nex.nsc.site.SiteID;
import com.belbeno.nex.system.repo.types.Duration;
import com.belbeno.nex.system.repo.types.Interval;
import com.belbeno.nexpose.pagination.AssetPageCriteria;
import com.belbeno.nexpose.testdb.ScratchSchema;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Sort;

/**
 * The assets of a site as the asset service reads them through the shipped assets.xml, from a schema of the
 * test's own made from the shipped schema scripts.
 */
class AssetServiceTest
{
	/**
	 * The site's assets come a page at a time, with the count of all, in the page's order; an asset reads back with its addresses, host
	 * names and unique IDs, an unknown one as none.
	 */
	@Test
	void siteAssetsAndTheirNames() throws Exception
	{
		try (ScratchSchema schema = new ScratchSchema("asset_service_test"))
		{
			schema.execute("INSERT INTO sites (site_id, site_name) VALUES (1, 'lab'), (2, 'office');"
				+ "INSERT INTO assets (asset_id, ip_address, mac_address, host_name) VALUES (7, '10.0.0.5', '00:11:22:33:44:55', 'web1'),"
				+ " (8, '10.0.0.6', NULL, NULL), (9, '10.0.1.1', NULL, NULL);"
				+ "INSERT INTO site_assets (site_id, asset_id) VALUES (1, 7), (1, 8), (2, 9);"
				+ "INSERT INTO asset_addresses (asset_id, ip_address, primary_address) VALUES (7, '192.168.0.5', FALSE);"
				+ "INSERT INTO asset_host_names (asset_id, name, source) VALUES (7, 'web1.example.com', 'NETBIOS');"
				+ "INSERT INTO asset_unique_ids (asset_id, source, value) VALUES (7, 'R7 Agent', 'agent-7')");
			AssetService assets = new AssetService();
			assets.setNexAssetRepository(new AssetRepository().setDataSource(schema.getDataSource()).setQueries(schema.queries("assets.xml")));

			Page<IdentifiableAsset> page = assets.getAssetsForSite(new SiteID(1), new PageRequest(1, 1));
			assertEquals(2, page.getTotalElements());
			assertEquals(1, page.getContent().size());
			// a sorted page gets its ORDER BY clause
			Page<IdentifiableAsset> sorted = assets.getAssetsForSite(new SiteID(1), new PageRequest(0, 1, Sort.Direction.DESC, "a.asset_id"));
			assertEquals(new AssetID(8L), sorted.getContent().get(0).getID());

			Asset asset = assets.getAsset(new AssetID(7L));
			assertEquals("10.0.0.5", asset.getIP().toString());
			assertEquals(1, asset.getAlternateAddresses().size());
			assertEquals(List.of("web1", "web1.example.com"), asset.getHostNames().stream().map(HostName::getName).sorted().collect(Collectors.toList()));
			assertEquals(List.of("R7 Agent agent-7"), asset.getUniqueIDs().stream().map(id -> id.getSource() + " " + id.getValue()).collect(Collectors.toList()));
			// an asset that does not exist is none, which the API answers with 404
			assertNull(assets.getAsset(new AssetID(99L)));
		}
	}

	/**
	 * The services found on the assets come a page at a time, each with the number of assets that run it.
	 */
	@Test
	void servicesComeAPageAtATime() throws Exception
	{
		try (ScratchSchema schema = new ScratchSchema("asset_services_test"))
		{
			schema.execute("INSERT INTO assets (asset_id, ip_address) VALUES (7, '10.0.0.5'), (8, '10.0.0.6');"
				+ "INSERT INTO services (service_id, name) VALUES (1, 'HTTP'), (2, 'SSH');"
				+ "INSERT INTO asset_services (asset_id, port, protocol, service_id) VALUES (7, 80, 'TCP', 1), (8, 80, 'TCP', 1), (7, 22, 'TCP', 2)");
			AssetService assets = new AssetService();
			assets.setNexAssetRepository(new AssetRepository().setDataSource(schema.getDataSource()).setQueries(schema.queries("assets.xml")));

			AssetPageCriteria page = new AssetPageCriteria(AssetPageCriteria.PageType.ASSETS_BY_SERVICE, 1, 1);
			page.setSortColumn("name");
			assertEquals(List.of("SSH 1"), assets.getAssetServices(page).entrySet().stream()
				.map(service -> service.getKey().getName() + " " + service.getValue()).collect(Collectors.toList()));
		}
	}

	/**
	 * An asset's risk trend is labelled with the asset's name.
	 */
	@Test
	void assetTrendIsLabelledWithItsName() throws Exception
	{
		try (ScratchSchema schema = new ScratchSchema("asset_trend_test"))
		{
			schema.execute("INSERT INTO sites (site_id, site_name) VALUES (1, 'lab'); INSERT INTO assets (asset_id, ip_address, host_name) VALUES (7, '10.0.0.5', 'web1');"
				+ "INSERT INTO site_assets (site_id, asset_id) VALUES (1, 7); INSERT INTO asset_history (asset_id, date, critical, severe, moderate) VALUES (7, '2026-01-05', 1, 2, 3)");
			com.belbeno.nexpose.assets.AssetRepository repository = new com.belbeno.nexpose.assets.AssetRepository();
			repository.setDataSource(schema.getDataSource()).setQueries(schema.queries("legacy-assets.xml"));
			repository.setUserIDProvider(new StaticUserIDProvider(new UserID(0)));
			AssetService assets = new AssetService();
			assets.setAssetRepository(repository);

			Duration day = new Duration(Duration.parseStartDate("2026-01-05"), Duration.parseEndDate("2026-01-05"), new Interval(1, "day"));
			assertEquals("web1", assets.getAssetAssessmentTrends(day, new AssetID(7L)).iterator().next().getName().getName());
		}
	}
}
