package com.belbeno.nexpose.nsc.console;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.belbeno.multitenant.user.UserID;
import com.belbeno.nex.domain.asset.AssetRepository;
import com.belbeno.nex.domain.asset.group.AssetGroupRepository;
import com.belbeno.nex.domain.tag.TagRepository;
import com.belbeno.nex.system.user.User;
import com.belbeno.nexpose.assets.AssetService;
import com.belbeno.nexpose.legacy.SpringApplicationContextLocator;
import com.belbeno.nexpose.site.SiteRepository;
import com.belbeno.nexpose.testdb.ScratchSchema;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.context.support.GenericApplicationContext;

/**
 * The "record history" console command, matched and run as the console runs a typed command, over the
 * asset service of the console's context with the shipped schema and queries.
 */
class RecordHistoryCommandTest
{
	/**
	 * The day's membership of sites, groups and tags and the day's history of assets, sites and groups
	 * are recorded against the typed date; a date of another form is told and records nothing.
	 */
	@Test
	void recordsTheHistoryOfTheTypedDate() throws Exception
	{
		GenericApplicationContext context = new GenericApplicationContext();
		try (ScratchSchema schema = new ScratchSchema("record_history_test"))
		{
			schema.execute("INSERT INTO users (user_id, login_name, super_user) VALUES (1, 'admin', TRUE);"
				+ "INSERT INTO sites (site_id, site_name) VALUES (1, 'lab'); INSERT INTO assets (asset_id) VALUES (7), (8);"
				+ "INSERT INTO site_assets (site_id, asset_id) VALUES (1, 7), (1, 8);"
				+ "INSERT INTO site_synopsis (site_id, riskscore, devices) VALUES (1, 250, 2);"
				+ "INSERT INTO asset_synopsis (asset_id, riskscore, critical_vulnerabilities) VALUES (7, 180, 1);"
				+ "INSERT INTO asset_groups (group_id, group_name) VALUES (3, 'servers'); INSERT INTO asset_group_assets (group_id, asset_id) VALUES (3, 7);"
				+ "INSERT INTO asset_group_synopsis (group_id, devices, risk_score) VALUES (3, 1, 180);"
				+ "INSERT INTO tags (tag_id, tag_name, tag_type) VALUES (500, 'web', 'CUSTOM'); INSERT INTO tag_assets (tag_id, asset_id) VALUES (500, 8)");
			User admin = new User(1);
			AssetService assets = new AssetService();
			assets.setSiteRepository((SiteRepository)new SiteRepository().setUserIDProvider(() -> new UserID(1))
				.setDataSource(schema.getDataSource()).setQueries(schema.queries("site-configs.xml")));
			assets.setAssetGroupRepository(new AssetGroupRepository().setDataSource(schema.getDataSource()).setQueries(schema.queries("asset-groups.xml")));
			assets.setTagRepository(new TagRepository().setDataSource(schema.getDataSource()).setQueries(schema.queries("tags.xml")));
			assets.setNexAssetRepository(new AssetRepository().setDataSource(schema.getDataSource()).setQueries(schema.queries("assets.xml")));
			assets.setRequestUserProvider(() -> admin);
			context.getBeanFactory().registerSingleton("assetService", assets);
			context.refresh();
			SpringApplicationContextLocator.setApplicationContext(context);

			RecordHistoryCommand command = new RecordHistoryCommand();
			assertEquals("There was an error executing this command.\n\nThe following error occured:\n\nUnparseable date: \"15.03.2026\"",
				command.execute(command.match("record history 15.03.2026")));
			assertEquals(List.of(), schema.column("SELECT site_id FROM site_history"));

			assertEquals("Record history command was successful.", command.execute(command.match("record history 03-15-2026")));
			assertEquals(List.of("2026-03-15 1 7", "2026-03-15 1 8"),
				schema.column("SELECT date || ' ' || site_id || ' ' || asset_id FROM site_membership ORDER BY asset_id"));
			assertEquals(List.of("2026-03-15 3 7"),
				schema.column("SELECT membership_date || ' ' || group_id || ' ' || asset_id FROM asset_group_membership"));
			assertEquals(List.of("2026-03-15 500 8"),
				schema.column("SELECT membership_date || ' ' || tag_id || ' ' || asset_id FROM tag_membership"));
			assertEquals(List.of("2026-03-15 7 180 1", "2026-03-15 8 0 0"),
				schema.column("SELECT date || ' ' || asset_id || ' ' || riskscore || ' ' || critical FROM asset_history ORDER BY asset_id"));
			assertEquals(List.of("2026-03-15 1 250 2"), schema.column("SELECT date || ' ' || site_id || ' ' || riskscore || ' ' || asset_count FROM site_history"));
			assertEquals(List.of("2026-03-15 3 180 1"),
				schema.column("SELECT history_date || ' ' || group_id || ' ' || risk_score || ' ' || asset_count FROM asset_group_history"));
		}
		finally
		{
			SpringApplicationContextLocator.setApplicationContext(null);
			context.close();
		}
	}
}
