package com.belbeno.nexpose.report;

import com.belbeno.multitenant.silo.SiloID;
import com.belbeno.nex.nsc.site.SiteID;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.Statement;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.postgresql.ds.PGSimpleDataSource;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * The XML export of a site's scan data, read from the database of the tests (the pluginhost.jdbc.url,
 * .user and .password settings, else nexpose_plugin_test on 127.0.0.1).
 */
class RawXMLReportExporterTest
{
    /**
     * The export file holds the whole report, up to its closing element, and parses as XML.
     */
    @Test
    void writesTheWholeReport(@TempDir File exportDir) throws Exception
    {
        PGSimpleDataSource dataSource = new PGSimpleDataSource();
        dataSource.setUrl(System.getProperty("pluginhost.jdbc.url", "jdbc:postgresql://127.0.0.1:5432/nexpose_plugin_test"));
        dataSource.setUser(System.getProperty("pluginhost.jdbc.user", "pluginhost"));
        dataSource.setPassword(System.getProperty("pluginhost.jdbc.password", "pluginhost"));
        ReportConfig config = new ReportConfig(new ReportConfigID(SiloID.DEFAULT_SILO_ID, 1), "report", 1, null);
        config.addSite(new SiteID(1));
        config.setExporterConfig(new ReportExporterConfig(ReportFormat.RAW_XML));
        ReportDataStoreManager[] manager = new ReportDataStoreManager[1];
        ILegacyReportCreationContext context = (ILegacyReportCreationContext) Proxy.newProxyInstance(
            ILegacyReportCreationContext.class.getClassLoader(), new Class<?>[] { ILegacyReportCreationContext.class },
            (proxy, method, args) -> method.getName().equals("getReportConfig") ? config
                : method.getName().equals("getDataStoreManager") ? manager[0] : null);
        try (Connection connection = dataSource.getConnection())
        {
            try (Statement statement = connection.createStatement();
                 InputStream data = RawXMLReportExporterTest.class.getResourceAsStream("scan-data.sql"))
            {
                statement.execute(new String(data.readAllBytes(), StandardCharsets.UTF_8));
            }
            manager[0] = new ReportDataStoreManager(config.getID(), context, null, connection);
            new RawXMLReportExporter().export(context, exportDir);
        }

        File report = new File(exportDir, "report.xml");
        String xml = new String(Files.readAllBytes(report.toPath()), StandardCharsets.UTF_8);
        org.w3c.dom.Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(report);
        assertEquals("NexposeReport", document.getDocumentElement().getTagName(), xml);
        assertEquals(1, document.getElementsByTagName("scan").getLength(), xml);
    }
}
