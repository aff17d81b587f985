package com.belbeno.nexpose.datastore;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.junit.jupiter.api.Test;
import org.postgresql.ds.PGSimpleDataSource;

/**
 * A database export's tables, written into a schema of the test's own in the database of the tests (the
 * pluginhost.jdbc.url, .user and .password settings, else nexpose_plugin_test on 127.0.0.1).
 */
class JdbcExportHandlerTest
{
    private static Connection connect(String schema) throws SQLException
    {
        PGSimpleDataSource dataSource = new PGSimpleDataSource();
        dataSource.setUrl(System.getProperty("pluginhost.jdbc.url", "jdbc:postgresql://127.0.0.1:5432/nexpose_plugin_test"));
        dataSource.setUser(System.getProperty("pluginhost.jdbc.user", "pluginhost"));
        dataSource.setPassword(System.getProperty("pluginhost.jdbc.password", "pluginhost"));
        Connection connection = dataSource.getConnection();
        try (Statement statement = connection.createStatement())
        {
            statement.execute("DROP SCHEMA IF EXISTS " + schema + " CASCADE; CREATE SCHEMA " + schema + "; SET search_path TO " + schema);
        }
        return connection;
    }

    private static int count(Statement statement, String sql) throws SQLException
    {
        try (ResultSet rows = statement.executeQuery(sql))
        {
            rows.next();
            return rows.getInt(1);
        }
    }

    /**
     * A database of schema version 1 is brought to version 2 by its first export, and the next export
     * finds it there.
     */
    @Test
    void aVersionOneDatabaseIsUpgradedOnlyOnce() throws Exception
    {
        try (Connection connection = connect("export_upgrade"); Statement statement = connection.createStatement())
        {
            statement.execute("CREATE TABLE nxp_dbver (ver_no INTEGER); INSERT INTO nxp_dbver (ver_no) VALUES (1)");
            new JdbcExportHandler(connection);
            new JdbcExportHandler(connection);
            assertEquals(2, count(statement, "SELECT MAX(ver_no) FROM nxp_dbver"));
            statement.execute("DROP SCHEMA export_upgrade CASCADE");
        }
    }

    /**
     * The upgrade from schema version 1 drops the old foreign keys of the node and device synopses.
     */
    @Test
    void aVersionOneUpgradeDropsTheSynopsisForeignKeys() throws Exception
    {
        try (Connection connection = connect("export_upgrade_keys"); Statement statement = connection.createStatement())
        {
            statement.execute("CREATE TABLE nxp_dbver (ver_no INTEGER); INSERT INTO nxp_dbver (ver_no) VALUES (1);"
                + " CREATE TABLE v1_ids (id BIGINT PRIMARY KEY);"
                + " CREATE TABLE nxp_nodesynopsis (node_id BIGINT CONSTRAINT fk_nsyn_nid REFERENCES v1_ids,"
                + " os_id BIGINT CONSTRAINT fk_nsyn_oid REFERENCES v1_ids, host_id BIGINT CONSTRAINT fk_nsyn_hid REFERENCES v1_ids);"
                + " CREATE TABLE nxp_devsynopsis (dev_id BIGINT CONSTRAINT fk_dsyn_did REFERENCES v1_ids,"
                + " node_id BIGINT CONSTRAINT fk_dsyn_nid REFERENCES v1_ids, os_id BIGINT CONSTRAINT fk_dsyn_oid REFERENCES v1_ids,"
                + " host_id BIGINT CONSTRAINT fk_dsyn_hid REFERENCES v1_ids)");
            new JdbcExportHandler(connection);
            assertEquals(0, count(statement, "SELECT COUNT(*) FROM pg_constraint WHERE confrelid = 'v1_ids'::regclass"));
            statement.execute("DROP SCHEMA export_upgrade_keys CASCADE");
        }
    }

    /**
     * A device synopsis names its operating system by the ID that the export gave the system, as a node synopsis does.
     */
    @Test
    void aDeviceSynopsisNamesTheExportedOperatingSystem() throws Exception
    {
        try (Connection connection = connect("export_device_os"); Statement statement = connection.createStatement())
        {
            JdbcExportHandler export = new JdbcExportHandler(connection);
            export.exportNSC("console-uuid", "console", "127.0.0.1");
            export.startProductVendorExport();
            export.exportProductVendor(7, "Microsoft");
            export.finishProductVendorExport();
            export.startProductFamilyExport();
            export.exportProductFamily(8, "Windows");
            export.finishProductFamilyExport();
            export.startDeviceTypeExport();
            export.exportDeviceType(9, "General", 1f);
            export.finishDeviceTypeExport();
            export.startSystemArchExport();
            export.exportSystemArch(10, "x86_64");
            export.finishSystemArchExport();
            export.startOSExport();
            export.exportOS(42, 7, 8, 9, 10, "Windows Server", "2019");
            export.finishOSExport();
            export.exportDeviceSynopsis(1, 1, 42, 12.5f, 1, 0, 0);
            assertEquals(1, count(statement, "SELECT COUNT(*) FROM nxp_devsynopsis d JOIN nxp_os o ON o.os_id = d.os_id"));
            statement.execute("DROP SCHEMA export_device_os CASCADE");
        }
    }
}
