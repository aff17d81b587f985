package com.belbeno.nexpose.report;

import com.belbeno.doc.Document;
import com.belbeno.multitenant.silo.SiloID;
import com.belbeno.nex.nsc.site.SiteID;
import com.belbeno.nexpose.report.cumulative.CumulativeReportDataStoreManager;

import java.io.InputStream;
import java.io.StringWriter;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.Statement;
import java.util.PropertyResourceBundle;

import org.junit.jupiter.api.Test;
import org.postgresql.ds.PGSimpleDataSource;

import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The policy evaluation part of a site's report, read from the database of the tests (the
 * pluginhost.jdbc.url, .user and .password settings, else nexpose_plugin_test on 127.0.0.1).
 */
class PolicyEvaluationTest
{
    /**
     * The one device evaluated gets the summary sentence of its results after its intro.
     */
    @Test
    void summarizesTheLastDevice() throws Exception
    {
        String html = build(false, "(1001, 1, 1, NULL), (1001, 2, 2, 'guest is on')");
        assertTrue(html.contains("10.0.0.5 was evaluated against the policy Baseline. It violates 1 policy element."), html);
    }

    /**
     * In a cumulative report, each device's summary counts its own results only, the last device's
     * too.
     */
    @Test
    void cumulativeSummaryCountsEachDevice() throws Exception
    {
        String html = build(true, "(1001, 2, 2, 'guest is on'), (1002, 1, 1, NULL)");
        assertTrue(html.contains("10.0.0.5 was evaluated against the policy Baseline. It violates 1 policy element."), html);
        assertTrue(html.contains("10.0.0.6 was evaluated against the policy Baseline. It conforms to all 1 policy elements checked."), html);
    }

    /**
     * Builds the policy evaluation part of a report of site 1 whose nodes have the given results, and
     * returns it as HTML.
     */
    private static String build(boolean cumulative, String results) throws Exception
    {
        PGSimpleDataSource dataSource = new PGSimpleDataSource();
        dataSource.setUrl(System.getProperty("pluginhost.jdbc.url", "jdbc:postgresql://127.0.0.1:5432/nexpose_plugin_test"));
        dataSource.setUser(System.getProperty("pluginhost.jdbc.user", "pluginhost"));
        dataSource.setPassword(System.getProperty("pluginhost.jdbc.password", "pluginhost"));
        ReportConfig config = new ReportConfig(new ReportConfigID(SiloID.DEFAULT_SILO_ID, 1), "report", 1, null);
        config.addSite(new SiteID(1));
        Document document = new Document("report");
        ReportDataStoreManager[] manager = new ReportDataStoreManager[1];
        ILegacyReportCreationContext context = (ILegacyReportCreationContext) Proxy.newProxyInstance(
            ILegacyReportCreationContext.class.getClassLoader(), new Class<?>[] { ILegacyReportCreationContext.class },
            (proxy, method, args) -> {
                switch (method.getName())
                {
                    case "getReportConfig": return config;
                    case "getDataStoreManager": case "getCumulativeReportDataStoreManager": return manager[0];
                    case "getMainDoc": return document;
                    case "isNodeNameEnabled": return false;
                    case "loadResources": try (InputStream texts = Files.newInputStream(
                        Paths.get("install/shared/resources/reports/PolicyEvaluation.properties")))
                    {
                        return new PropertyResourceBundle(texts);
                    }
                    default: return null;
                }
            });
        try (Connection connection = dataSource.getConnection())
        {
            try (Statement statement = connection.createStatement();
                 InputStream data = PolicyEvaluationTest.class.getResourceAsStream("scan-data.sql"))
            {
                statement.execute(new String(data.readAllBytes(), StandardCharsets.UTF_8)
                    + "CREATE TEMP TABLE policy (pol_id INT, pol_name TEXT);"
                    + "CREATE TEMP TABLE policy_element (pe_id INT, pol_id INT, pe_key TEXT);"
                    + "CREATE TEMP TABLE node_pol_eval (node_id BIGINT, pe_id INT, status INT, proof TEXT);"
                    + "INSERT INTO policy VALUES (7, 'Baseline');"
                    + "INSERT INTO policy_element VALUES (1, 7, 'password-length'), (2, 7, 'guest-disabled');"
                    + "INSERT INTO node_pol_eval VALUES " + results);
            }
            if (cumulative)
            {
                manager[0] = new CumulativeReportDataStoreManager(config.getID(), context, null, connection);
                com.belbeno.nexpose.report.cumulative.PolicyEvaluation section = new com.belbeno.nexpose.report.cumulative.PolicyEvaluation();
                section.initialize(context);
                section.build(context);
            }
            else
            {
                manager[0] = new ReportDataStoreManager(config.getID(), context, null, connection);
                PolicyEvaluation section = new PolicyEvaluation();
                section.initialize(context);
                section.build(context);
            }
        }

        HTMLReportExporter exporter = new HTMLReportExporter();
        exporter.setProperty("HTMLStylesheets", "");
        StringWriter out = new StringWriter();
        exporter.outputElement(document, out);
        return out.toString();
    }
}
