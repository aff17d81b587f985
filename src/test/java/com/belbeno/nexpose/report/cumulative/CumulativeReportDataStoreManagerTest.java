package com.belbeno.nexpose.report.cumulative;

import com.belbeno.multitenant.silo.SiloID;
import com.belbeno.nex.nsc.site.SiteID;
import com.belbeno.nex.scan.ScanID;
import com.belbeno.nexpose.report.ILegacyReportCreationContext;
import com.belbeno.nexpose.report.ReportConfig;
import com.belbeno.nexpose.report.ReportConfigID;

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
}
