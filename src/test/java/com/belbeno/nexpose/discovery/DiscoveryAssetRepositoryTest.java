package com.belbeno.nexpose.discovery;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.belbeno.multitenant.user.UserID;
import com.belbeno.nex.domain.search.criteria.SearchCriteria;
import com.belbeno.nexpose.pagination.AssetPageCriteria;
import com.belbeno.nexpose.testdb.ScratchSchema;

import java.sql.Timestamp;
import java.util.Collections;

import org.junit.jupiter.api.Test;

/**
 * The assets that discovery scans found, as the discovered assets page lists them through the shipped
 * discovery-assets.xml, from a schema of the test's own made from the shipped schema scripts.
 */
class DiscoveryAssetRepositoryTest
{
	/**
	 * A discovered asset keeps both the time it was found and the time it was last seen.
	 */
	@Test
	void listsWhenAnAssetWasFoundAndLastSeen() throws Exception
	{
		try (ScratchSchema schema = new ScratchSchema("discovery_asset_test"))
		{
			schema.execute("INSERT INTO sites (site_id, site_name) VALUES (1, 'lab');"
				+ "INSERT INTO assets (asset_id, ip_address, created) VALUES (7, '10.0.0.5', '2026-01-02 03:04:05');"
				+ "INSERT INTO site_assets (site_id, asset_id) VALUES (1, 7);"
				+ "INSERT INTO asset_versions (asset_id, version, version_date, origin_type) VALUES (7, 1, '2026-02-03 04:05:06', 'VSPHERE')");
			DiscoveryAssetRepository repository = new DiscoveryAssetRepository().setDataSource(schema.getDataSource())
				.setQueries(schema.queries("discovery-assets.xml")).setUserIDProvider(() -> new UserID(0));

			DiscoveryAsset asset = repository.getDiscoveredAssets(Collections.singleton("VSPHERE"),
				new SearchCriteria("{\"operator\":\"AND\",\"criteria\":[]}"), new AssetPageCriteria(AssetPageCriteria.PageType.ALL_ASSETS, -1, 0))
				.iterator().next();
			assertEquals(Timestamp.valueOf("2026-01-02 03:04:05").getTime(), asset.getDiscoveryTime());
			assertEquals(Timestamp.valueOf("2026-02-03 04:05:06").getTime(), asset.getTimeLastSeen());
		}
	}
}
