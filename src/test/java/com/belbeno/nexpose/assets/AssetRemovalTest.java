package com.belbeno.nexpose.assets;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.belbeno.multitenant.user.StaticUserIDProvider;
import com.belbeno.multitenant.user.UserID;
import com.belbeno.nex.nsc.asset.AssetID;
import com.belbeno.nexpose.testdb.ScratchSchema;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The removal of assets through the shipped legacy-assets.xml.
 */
class AssetRemovalTest
{
	/**
	 * An asset goes with the report items that name it; another asset, its item and an unknown asset are left alone.
	 */
	@Test
	void assetGoesWithItsReportItems() throws Exception
	{
		try (ScratchSchema schema = new ScratchSchema("asset_removal_test"))
		{
			schema.execute("INSERT INTO assets (asset_id, ip_address) VALUES (7, '10.0.0.7'), (8, '10.0.0.8');"
				+ "INSERT INTO report_configs (rpt_id, rpt_name, rtmpl_id, rexp_name) VALUES (1, 'r', 'audit-report', 'pdf');"
				+ "INSERT INTO report_config_items (rpt_id, item_type, item_value) VALUES (1, 'asset', '7'), (1, 'asset', '8')");
			AssetRepository assets = new AssetRepository();
			assets.setDataSource(schema.getDataSource()).setQueries(schema.queries("legacy-assets.xml"));
			assets.setUserIDProvider(new StaticUserIDProvider(new UserID(1)));

			assets.removeAssets(Arrays.asList(new AssetID(7L), new AssetID(99999L)), null);
			assertEquals(List.of("8"), schema.column("SELECT asset_id FROM assets"));
			assertEquals(List.of("8"), schema.column("SELECT item_value FROM report_config_items"));
		}
	}
}
