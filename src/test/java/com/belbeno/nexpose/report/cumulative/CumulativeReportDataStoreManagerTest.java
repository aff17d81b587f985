package com.belbeno.nexpose.report.cumulative;

import com.belbeno.multitenant.silo.SiloID;
import com.belbeno.nex.nsc.site.SiteID;
import com.belbeno.nex.scan.ScanID;
import com.belbeno.nexpose.report.ILegacyReportCreationContext;
import com.belbeno.nexpose.report.ReportConfig;
import com.belbeno.nexpose.report.ReportConfigID;
import com.belbeno.nexpose.testdb.ScratchSchema;

import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.postgresql.ds.PGSimpleDataSource;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The data of a cumulative report, read from scan data in the database of the tests (the
 * pluginhost.jdbc.url, .user and .password settings, else nexpose_plugin_test on 127.0.0.1).
 */
class CumulativeReportDataStoreManagerTest
{
    private static CumulativeReportDataStoreManager manager(ReportConfig config) throws Exception
    {
        PGSimpleDataSource dataSource = new PGSimpleDataSource();
        dataSource.setUrl(System.getProperty("pluginhost.jdbc.url", "jdbc:postgresql://127.0.0.1:5432/nexpose_plugin_test"));
        dataSource.setUser(System.getProperty("pluginhost.jdbc.user", "pluginhost"));
        dataSource.setPassword(System.getProperty("pluginhost.jdbc.password", "pluginhost"));
        Connection connection = dataSource.getConnection();
        try (Statement statement = connection.createStatement();
             InputStream data = CumulativeReportDataStoreManagerTest.class.getResourceAsStream("/com/belbeno/nexpose/report/scan-data.sql"))
        {
            statement.execute(new String(data.readAllBytes(), StandardCharsets.UTF_8));
        }
        ILegacyReportCreationContext context = (ILegacyReportCreationContext) Proxy.newProxyInstance(
            ILegacyReportCreationContext.class.getClassLoader(), new Class<?>[] { ILegacyReportCreationContext.class },
            (proxy, method, args) -> method.getName().equals("getReportConfig") ? config : null);
        return new CumulativeReportDataStoreManager(config.getID(), context, null, connection);
    }

    private static ReportConfig config()
    {
        return new ReportConfig(new ReportConfigID(SiloID.DEFAULT_SILO_ID, 1), "report", 1, null);
    }

    /**
     * A report of a site reads the latest scan of each of its assets, and lists each finding under
     * the asset, by vulnerability, with the report's least severity.
     */
    @Test
    void siteReportListsLatestStateOfEachAsset() throws Exception
    {
        ReportConfig config = config();
        config.addSite(new SiteID(1));
        config.addFilter(ReportConfig.FILTER_TYPE_VULN_SEVERITY, "3");
        CumulativeReportDataStoreManager manager = manager(config);
        List<String> findings = new ArrayList<>();
        try
        {
            assertFalse(manager.isReportScanBased());
            assertEquals(Arrays.asList("10.0.0.5", "10.0.0.6"), manager.getAllIPs());
            manager.vulnListing((IVulnListingHandler) (ctx, asset, vuln, pci, address, service, protocol, port, status, proof,
                severity, key) -> findings.add(asset + " " + vuln + " " + address + ":" + port + " " + status));
        }
        finally
        {
            manager.close();
        }
        assertEquals(Arrays.asList("10 http-vuln 10.0.0.5:80 2", "11 ssh-vuln 10.0.0.6:0 9"), findings);
    }

    /**
     * The node listing of the Qualys export hands each asset without a finding on with no
     * vulnerability, and a scan's status names its site.
     */
    @Test
    void nodeListingHandsAssetsWithoutFindingsOn() throws Exception
    {
        ReportConfig config = config();
        config.addSite(new SiteID(1));
        config.addFilter(ReportConfig.FILTER_TYPE_VULN_SEVERITY, "9");
        CumulativeReportDataStoreManager manager = manager(config);
        List<String> rows = new ArrayList<>();
        try
        {
            manager.reportForNodes((IVulnListingHandler) (ctx, asset, vuln, pci, address, service, protocol, port, status, proof,
                severity, key) -> rows.add(asset + " " + vuln + " " + address));
            manager.scanStatus((ctx, scan, planName, siteName, start, end, status, reason) -> rows.add(scan + " " + planName));
        }
        finally
        {
            manager.close();
        }
        assertEquals(Arrays.asList("10 http-vuln 10.0.0.5", "11 null 10.0.0.6", "101 Site One"), rows);
    }

    /**
     * A vulnerability export names the service of each finding on an endpoint.
     */
    @Test
    void vulnExportNamesTheServiceOfEachFinding() throws Exception
    {
        ReportConfig config = config();
        config.addSite(new SiteID(1));
        config.addFilter(ReportConfig.FILTER_TYPE_VULN_SEVERITY, "9");
        CumulativeReportDataStoreManager manager = manager(config);
        List<String> findings = new ArrayList<>();
        try
        {
            manager.vulnExport((IVulnExportHandler) (ctx, node, asset, vuln, unused, address, service, protocol, port, status, proof,
                exception, reason, endpoint, key, reviewer) -> findings.add(vuln + " " + address + ":" + port + " " + service));
        }
        finally
        {
            manager.close();
        }
        assertEquals(Arrays.asList("http-vuln 10.0.0.5:80 HTTP"), findings);
    }

    /**
     * A report of a scan reads the nodes of that scan, and its listings name nodes.
     */
    @Test
    void scanReportListsNodesOfItsScans() throws Exception
    {
        ReportConfig config = config();
        config.addScan(new ScanID(100L));
        CumulativeReportDataStoreManager manager = manager(config);
        List<String> findings = new ArrayList<>();
        try
        {
            assertTrue(manager.isReportScanBased());
            assertEquals(Arrays.asList("10.0.0.4"), manager.getAllIPs());
            manager.vulnListing((IVulnListingHandler) (ctx, node, vuln, pci, address, service, protocol, port, status, proof,
                severity, key) -> findings.add(node + " " + vuln));
        }
        finally
        {
            manager.close();
        }
        assertEquals(Arrays.asList("1000 ssh-vuln"), findings);
    }

    /**
     * A site report reads the scan data that the console keeps (assets, nodes, addresses, names,
     * services and test results) through the shipped silo schema's views.
     */
    @Test
    void siteReportReadsTheConsolesScanData() throws Exception
    {
        ReportConfig config = config();
        config.addSite(new SiteID(1));
        List<String> findings = new ArrayList<>();
        try (ScratchSchema schema = new ScratchSchema("report_scan_data_test"))
        {
            schema.execute("INSERT INTO vuln_defs (vuln_id, vuln_nexid, severity, pci_severity, cvss_score) VALUES (1, 'http-vuln', 9, 5, 9.3),"
                + " (2, 'os-vuln', 3, 1, 2);"
                + "INSERT INTO sites (site_id, site_name) VALUES (1, 'Site One');"
                + "INSERT INTO assets (asset_id, ip_address, primary_node_id) VALUES (10, '10.0.0.5', 1000), (11, '10.0.0.6', 1001);"
                + "INSERT INTO site_assets VALUES (1, 10), (1, 11);"
                + "INSERT INTO scans (scan_id, site_id, status) VALUES (100, 1, 'C');"
                + "INSERT INTO nodes (node_id, scan_id, asset_id) VALUES (1000, 100, 10), (1001, 100, 11);"
                + "INSERT INTO node_addresses VALUES (1000, '10.0.0.5', NULL), (1001, '10.0.0.6', NULL);"
                + "INSERT INTO service_types (service_type_id, name) VALUES (1, 'HTTP');"
                + "INSERT INTO services (service_id, service_type_id) VALUES (1, 1);"
                + "INSERT INTO asset_services VALUES (10, 80, 'TCP', 1);"
                + "INSERT INTO node_vulnerability_results (node_id, scan_id, vulnerability_id, status, port, protocol) VALUES"
                + " (1000, 100, 'http-vuln', 'VULNERABLE_EXPL', 80, 'TCP'), (1001, 100, 'os-vuln', 'VULNERABLE_VERS', NULL, NULL),"
                + " (1001, 100, 'http-vuln', 'NOT_VULNERABLE', NULL, NULL)");
            ILegacyReportCreationContext context = (ILegacyReportCreationContext) Proxy.newProxyInstance(
                ILegacyReportCreationContext.class.getClassLoader(), new Class<?>[] { ILegacyReportCreationContext.class },
                (proxy, method, args) -> method.getName().equals("getReportConfig") ? config : null);
            CumulativeReportDataStoreManager manager = new CumulativeReportDataStoreManager(config.getID(), context, null,
                schema.getDataSource().getConnection());
            try
            {
                assertEquals(Arrays.asList("10.0.0.5", "10.0.0.6"), manager.getAllIPs());
                manager.vulnListing((IVulnListingHandler) (ctx, asset, vuln, pci, address, service, protocol, port, status, proof,
                    severity, key) -> findings.add(asset + " " + vuln + " " + address + ":" + port + " " + service + " " + status));
            }
            finally
            {
                manager.close();
            }
        }
        assertEquals(Arrays.asList("10 http-vuln 10.0.0.5:80 HTTP 2", "11 os-vuln 10.0.0.6:0 null 3"), findings);
    }
}
