package com.belbeno.nexpose.report.cumulative;

import com.belbeno.nex.domain.asset.AssetRepository;
import com.belbeno.nex.domain.policy.arf.ARFFile;
import com.belbeno.nex.nsc.asset.AssetID;
import com.belbeno.nex.nsc.asset.os.IdentifiableOperatingSystem;
import com.belbeno.nex.nsc.asset.os.OperatingSystemID;
import com.belbeno.nex.nsc.asset.os.OperatingSystemRepository;
import com.belbeno.nex.nsc.asset.os.OperatingSystemService;
import com.belbeno.nexpose.arf.ARFFileRepository;
import com.belbeno.nexpose.assets.Asset;
import com.belbeno.nexpose.legacy.SpringApplicationContextLocator;
import com.belbeno.nexpose.policy.service.IPolicyService;
import com.belbeno.nexpose.report.ILegacyReportCreationContext;

import java.io.StringReader;
import java.io.StringWriter;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPathFactory;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.context.support.GenericApplicationContext;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * The ARF report of an asset with the ARF file of a policy scan, written through the shipped template.
 */
class ARFReportExporterTest
{
    private static final String POLICY = "bench|1.0|profile";

    @Test
    void reportHoldsTheAssetAndItsOVALAndXCCDFResults(@TempDir Path dir) throws Exception
    {
        Path zip = dir.resolve("results.zip");
        try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(zip)))
        {
            String[][] entries = { { "definitions.xml", "<oval-res:definitions>\n<oval-res:definition definition_id=\"oval:t:def:1\" result=\"true\"/>\n"
                + "</oval-res:definitions>\n" }, { "tests.xml", "<oval-res:tests>\n</oval-res:tests>\n" },
                { "collected_objects.xml", "<oval-sc:collected_objects>\n</oval-sc:collected_objects>\n" }, { "system_data.xml", "<oval-sc:system_data/>\n" } };
            for (String[] entry : entries)
            {
                out.putNextEntry(new ZipEntry(POLICY + "/" + entry[0]));
                out.write(entry[1].getBytes(StandardCharsets.UTF_8));
            }
        }
        Path benchmark = Files.writeString(dir.resolve("benchmark-xccdf.xml"), "<?xml version=\"1.0\"?>\n<Benchmark id=\"bench\"/>\n");
        Path definitions = Files.writeString(dir.resolve("oval.xml"), "<oval_definitions/>\n");
        Path xccdf = Files.writeString(dir.resolve("xccdf.xml"), "<Benchmark xmlns=\"http://checklists.nist.gov/xccdf/1.2\">\n"
            + "<TestResult id=\"r1\">\n<target-address>10.0.0.7</target-address>\n</TestResult>\n</Benchmark>\n");
        ARFFile arfFile = new ARFFile();
        arfFile.setPolicyID(POLICY);
        arfFile.setFilePath(zip.toString());
        Asset asset = new Asset(new AssetID(7L));
        asset.setAssetIP("10.0.0.7");

        OperatingSystemService operatingSystems = new OperatingSystemService();
        operatingSystems.setOperatingSystemRepository(new OperatingSystemRepository()
        {
            @Override
            public List<IdentifiableOperatingSystem> getOperatingSystems(Collection<OperatingSystemID> ids)
            {
                return Collections.emptyList();
            }
        });
        IPolicyService policies = (IPolicyService) Proxy.newProxyInstance(IPolicyService.class.getClassLoader(),
            new Class<?>[] { IPolicyService.class }, (proxy, method, args) -> method.getName().equals("getPolicyBenchmarkResourceFile")
                ? benchmark.toFile() : Collections.singletonList(definitions.toFile()));
        ILegacyReportCreationContext context = (ILegacyReportCreationContext) Proxy.newProxyInstance(
            ILegacyReportCreationContext.class.getClassLoader(), new Class<?>[] { ILegacyReportCreationContext.class },
            (proxy, method, args) -> null);
        GenericApplicationContext beans = new GenericApplicationContext();
        beans.getBeanFactory().registerSingleton("arfFileRepository", new ARFFileRepository());
        beans.getBeanFactory().registerSingleton("operatingSystemService", operatingSystems);
        beans.getBeanFactory().registerSingleton("assetRepository", new AssetRepository()
        {
            @Override
            public List<String> getCPEs(AssetID assetID)
            {
                return List.of("cpe:/o:vendor:system:1");
            }
        });
        beans.refresh();
        StringWriter report = new StringWriter();
        try
        {
            SpringApplicationContextLocator.setApplicationContext(beans);
            new ARFReportExporter().export(report, context, policies, List.of(asset), Set.of(POLICY), Map.of("7@" + POLICY, arfFile),
                Map.of(POLICY, xccdf.toFile()), ARFReportExporter.OUTPUT_INDENTATION, "com/belbeno/nexpose/report/cumulative/arf-report-template.vm");
        }
        finally
        {
            SpringApplicationContextLocator.setApplicationContext(null);
            beans.close();
        }

        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        Document document = factory.newDocumentBuilder().parse(new InputSource(new StringReader(report.toString())));
        javax.xml.xpath.XPath xpath = XPathFactory.newInstance().newXPath();
        assertEquals("bench", xpath.evaluate("//*[local-name()='report-request']//*[local-name()='Benchmark']/@id", document));
        assertEquals("10.0.0.7", xpath.evaluate("//*[local-name()='asset'][@id='asset_1']//*[local-name()='ip-v4']", document));
        assertEquals("cpe:/o:vendor:system:1", xpath.evaluate("//*[local-name()='asset']//*[local-name()='cpe']", document));
        assertEquals("true", xpath.evaluate("//*[local-name()='report'][@id='report_1']//*[local-name()='definition']/@result", document));
        assertEquals("r1", xpath.evaluate("//*[local-name()='report'][@id='report_2']//*[local-name()='TestResult']/@id", document));
        assertEquals("asset_1", xpath.evaluate("//*[local-name()='report'][@id='report_2']//*[local-name()='ref']", document));
    }
}
