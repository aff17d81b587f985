package com.belbeno.nexpose.assetmanager;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.belbeno.asset.service.AssetManagerService;
import com.belbeno.entity.model.IDataOriginSession;
import com.belbeno.jdbc.migration.DataSourceMigrationManager;
import com.belbeno.jdbc.migration.SchemaMigrationUnit;
import com.belbeno.jdbc.support.SchemaScopedDataSource;
import com.belbeno.nex.domain.asset.AssetRepository;
import com.belbeno.nex.nsc.asset.AssetID;
import com.belbeno.nexpose.datastore.LegacyPreparedStatementFactoryReloadingQueryMap;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.postgresql.ds.PGSimpleDataSource;

/**
 * Deleting an asset removes it, and the assets versioned to it, from the asset manager, which
 * keeps its assets in its own schema.
 */
class AssetManagerUtilTest
{
	private static final String SCHEMA = "asset_manager_util_test";

	private static final UUID DELETED = UUID.fromString("00000000-0000-0000-0000-000000000001");
	private static final UUID MERGED = UUID.fromString("00000000-0000-0000-0000-000000000002");
	private static final UUID KEPT = UUID.fromString("00000000-0000-0000-0000-000000000003");

	@TempDir
	Path m_dir;

	private PGSimpleDataSource m_dataSource;

	@BeforeEach
	void createTables() throws Exception
	{
		m_dataSource = new PGSimpleDataSource();
		m_dataSource.setUrl(System.getProperty("pluginhost.jdbc.url", "jdbc:postgresql://127.0.0.1:5432/nexpose_plugin_test"));
		m_dataSource.setUser(System.getProperty("pluginhost.jdbc.user", "pluginhost"));
		m_dataSource.setPassword(System.getProperty("pluginhost.jdbc.password", "pluginhost"));
		try (Connection connection = m_dataSource.getConnection(); Statement statement = connection.createStatement())
		{
			statement.execute("DROP SCHEMA IF EXISTS " + SCHEMA + " CASCADE; DROP SCHEMA IF EXISTS " + AssetManagerService.SCHEMA_NAME
				+ " CASCADE; CREATE SCHEMA " + SCHEMA + "; SET search_path = " + SCHEMA
				+ "; CREATE TABLE assets (asset_id BIGINT PRIMARY KEY, asset_uuid UUID NOT NULL)"
				+ "; CREATE TABLE site_assets (site_id INTEGER NOT NULL, asset_id BIGINT NOT NULL)"
				+ "; INSERT INTO assets VALUES (1, '" + DELETED + "'), (3, '" + KEPT + "'); INSERT INTO site_assets VALUES (1, 1), (1, 3)");
		}
		Files.write(m_dir.resolve("V1__assets.sql"), "CREATE TABLE asset (asset_id UUID PRIMARY KEY, versioned_to UUID);".getBytes(StandardCharsets.UTF_8));
	}

	@AfterEach
	void dropTables() throws Exception
	{
		try (Connection connection = m_dataSource.getConnection(); Statement statement = connection.createStatement())
		{
			statement.execute("DROP SCHEMA IF EXISTS " + SCHEMA + " CASCADE; DROP SCHEMA IF EXISTS " + AssetManagerService.SCHEMA_NAME + " CASCADE");
		}
	}

	@Test
	void deletingAnAssetRemovesItFromTheAssetManager() throws Exception
	{
		AssetManagerService assetManager = new AssetManagerService(unit -> {
			DataSourceMigrationManager manager = new DataSourceMigrationManager(m_dataSource);
			manager.addMigrationUnit(new SchemaMigrationUnit(unit.getSchemaName(), unit.getLocation(), "pluginhost", m_dataSource));
			manager.migrate();
			return new SchemaScopedDataSource(m_dataSource, unit.getSchemaName());
		}, m_dir.toString());
		IDataOriginSession session = assetManager.getDataOriginSession();
		session.assetAdded(DELETED);
		session.assetAdded(KEPT);
		session.assetIDVersionedTo(MERGED, DELETED);
		assetManager.postDataOriginSession(session);

		m_dataSource.setCurrentSchema(SCHEMA);
		AssetManagerUtil util = new AssetManagerUtil();
		util.setAssetRepository(new AssetRepository().setDataSource(m_dataSource)
			.setQueries(new LegacyPreparedStatementFactoryReloadingQueryMap(new File("install/shared/sql"), "postgresql", "assets.xml")));
		util.setAssetService(assetManager);
		util.deleteAssetsFromAssetManager(Collections.singletonList(new AssetID(1L)));

		m_dataSource.setCurrentSchema(null);
		List<UUID> assets = new ArrayList<>();
		try (Connection connection = m_dataSource.getConnection(); Statement statement = connection.createStatement();
			 ResultSet result = statement.executeQuery("SELECT asset_id FROM " + AssetManagerService.SCHEMA_NAME + ".asset"))
		{
			while (result.next())
				assets.add((UUID)result.getObject(1));
		}
		assertEquals(Collections.singletonList(KEPT), assets);
	}
}
