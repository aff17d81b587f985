package com.belbeno.nexpose.report.custom;

import com.belbeno.multitenant.silo.SiloID;
import com.belbeno.nex.system.db.DBConfig;
import com.belbeno.nex.system.db.connection.ConnectionPoolConfig;
import com.belbeno.nex.system.db.schema.SiloSchema;
import com.belbeno.nex.system.db.schema.rdm.ReportingDataModelVersion;
import com.belbeno.nexpose.datastore.DBManager;
import com.belbeno.nexpose.datastore.DataStoreManager;
import com.belbeno.nexpose.report.ReportConfig;
import com.belbeno.nexpose.report.ReportConfigID;
import com.belbeno.nexpose.testdb.ScratchSchema;

import java.io.File;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * The reporting data model of a SQL query export, built in the database of the tests (the
 * pluginhost.jdbc.url, .user and .password settings, else nexpose_plugin_test on 127.0.0.1), whose
 * user may create roles, as bin/setup-postgres.sh leaves it.
 */
class ReportingDataModelBuilderTest
{
    /**
     * The report's own user reads the assets of the report's sites through the model's views, with their asset
     * groups and tags (those of a tagged site too).
     */
    @Test
    void reportUserReadsTheAssetsInScope(@TempDir Path dir) throws Exception
    {
        String admin = new SiloSchema(SiloID.DEFAULT_SILO_ID).getAdminUser();
        List<String> rows = new ArrayList<>();
        try (ScratchSchema schema = new ScratchSchema("report_data_model_test"))
        {
            schema.execute("DO $$ BEGIN IF NOT EXISTS (SELECT 1 FROM pg_roles WHERE rolname = '" + admin + "') THEN CREATE ROLE " + admin
                + "; END IF; END $$; GRANT " + admin + " TO CURRENT_USER;"
                + "INSERT INTO sites (site_id, site_name) VALUES (1, 'Site One');"
                + "INSERT INTO assets (asset_id, ip_address) VALUES (10, '10.0.0.5'), (11, '10.0.0.6');"
                + "INSERT INTO site_assets VALUES (1, 10);"
                + "INSERT INTO asset_groups (group_id, group_name) VALUES (3, 'web'); INSERT INTO asset_group_assets VALUES (3, 10);"
                + "INSERT INTO tags (tag_id, tag_name, tag_type) VALUES (40, 'prod', 'CUSTOM'); INSERT INTO tag_sites VALUES (40, 1);"
                + "INSERT INTO report_configs (rpt_id, rpt_name, rtmpl_id, rexp_name) VALUES (1, 'sql report', 'sql', 'sql');"
                + "INSERT INTO report_config_items (rpt_id, item_type, item_value) VALUES (1, 'site', '1')");
            DBConfig config = new DBConfig(System.getProperty("pluginhost.jdbc.url", "jdbc:postgresql://127.0.0.1:5432/nexpose_plugin_test"));
            config.setCredentials(System.getProperty("pluginhost.jdbc.user", "pluginhost"), System.getProperty("pluginhost.jdbc.password", "pluginhost"));
            DBManager.initialize(dir.toFile(), config, new ConnectionPoolConfig(), null);
            DataStoreManager.setQueryDir(new File("install/shared/sql"));

            ReportConfig report = new ReportConfig(new ReportConfigID(SiloID.DEFAULT_SILO_ID, 1), "sql report", 1, null);
            try (ReportingDataModelBuilder builder = new ReportingDataModelBuilder(report, "model_test");
                 Connection silo = schema.getDataSource().getConnection();
                 Connection reportConnection = builder.prepareReportingDataModel(silo, ReportingDataModelVersion.V2_0_0);
                 Statement statement = reportConnection.createStatement();
                 ResultSet result = statement.executeQuery("SELECT current_user, ip_address, g.name, t.name FROM dim_asset"
                     + " JOIN dim_asset_group_asset USING (asset_id) JOIN dim_asset_group g USING (asset_group_id)"
                     + " JOIN dim_tag_asset USING (asset_id) JOIN dim_tag t USING (tag_id)"))
            {
                while (result.next())
                    rows.add(result.getString(1) + " " + result.getString(2) + " " + result.getString(3) + " " + result.getString(4));
            }
            assertEquals(List.of(), schema.column("SELECT rolname FROM pg_roles WHERE rolname = 'rdm_default_model_test'"));
        }
        assertEquals(List.of("rdm_default_model_test 10.0.0.5 web prod"), rows);
    }
}
