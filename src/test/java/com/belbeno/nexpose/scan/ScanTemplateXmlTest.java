package com.belbeno.nexpose.scan;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.belbeno.net.PortRange;
import com.belbeno.nexpose.content.service.IContentServiceRegistry;
import com.belbeno.nexpose.legacy.SpringApplicationContextLocator;
import com.belbeno.scan.config.BaseScanTemplate;

import java.io.StringReader;
import java.io.StringWriter;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.context.support.GenericApplicationContext;
import org.xml.sax.SAXParseException;

/**
 * A scan template as the template editor posts it, written out by the exporter and read back the same.
 */
class ScanTemplateXmlTest
{
	private static final String TEMPLATE = "<ScanTemplate id=\"web-lite\" configVersion=\"4\">\n"
			+ " <templateDescription title=\" Web lite \">Web servers &amp; proxies</templateDescription>\n"
			+ " <General disableVulnScan=\"0\" disablePolicyScan=\"1\" disableWebSpider=\"0\" invulnerableStorage=\"off\">\n"
			+ "  <scanThreads>5</scanThreads><hostThreads>12</hostThreads></General>\n"
			+ " <DeviceDiscovery><CheckHosts><icmpHostCheck enabled=\"0\"/>"
			+ "<TCPHostCheck enabled=\"1\"><portList>22,80,443</portList></TCPHostCheck><UDPHostCheck enabled=\"0\"/></CheckHosts></DeviceDiscovery>\n"
			+ " <ServiceDiscovery><TCPPortScan mode=\"custom\" method=\"connect\"><portList>80,443,8000-8100</portList></TCPPortScan>"
			+ "<ExcludedTCPPortScan><portList>8080</portList></ExcludedTCPPortScan><UDPPortScan mode=\"none\"/></ServiceDiscovery>\n"
			+ "</ScanTemplate>\n";

	private static GenericApplicationContext ms_context;

	/** The console's scan template service, as the importer finds it in the application context. */
	@BeforeAll
	static void startTemplateService()
	{
		ms_context = new GenericApplicationContext();
		ms_context.getBeanFactory().registerSingleton("scanTemplateService", new ScanTemplateService());
		ms_context.refresh();
		SpringApplicationContextLocator.setApplicationContext(ms_context);
	}

	@AfterAll
	static void stopTemplateService()
	{
		SpringApplicationContextLocator.setApplicationContext(null);
		ms_context.close();
	}

	private static BaseScanTemplate importTemplate(String xml) throws Exception
	{
		ScanTemplateImporter importer = new ScanTemplateImporter();
		importer.parse(new StringReader(xml));
		return importer.getScanTemplate();
	}

	private static List<String> ports(Iterator<PortRange> ranges)
	{
		List<String> ports = new ArrayList<>();
		ranges.forEachRemaining(range -> ports.add(range.toString()));
		return ports;
	}

	private static void assertTemplate(BaseScanTemplate template)
	{
		assertEquals("web-lite", template.getID());
		assertEquals("Web lite", template.getDescriptor().getTitle());
		assertEquals("Web servers & proxies", template.getDescriptor().getDescription());
		assertTrue(template.isPolicyScanDisabled());
		assertFalse(template.isVulnScanDisabled());
		assertFalse(template.isInvulnerableStorageEnabled());
		assertEquals(5, template.getScanThreads());
		assertEquals(12, template.getHostThreads());
		assertFalse(template.sendICMPEcho());
		assertArrayEquals(new int[] { 22, 80, 443 }, template.sendTCPAck());
		assertEquals(6, template.tcpPortScanMethod());
		assertEquals(3, template.performTcpPortScan());
		assertEquals(0, template.performUdpPortScan());
		assertEquals(Arrays.asList("80", "443", "8000-8100"), ports(template.tcpMorePortsToScan()));
		assertEquals(Arrays.asList("8080"), ports(template.excludedTcpPortsToScan()));
	}

	@Test
	void postedTemplateIsWrittenOutSoThatItReadsBackTheSame() throws Exception
	{
		BaseScanTemplate posted = importTemplate(TEMPLATE);
		assertTemplate(posted);

		// Without vulnerability content the exporter writes checks by id alone.
		IContentServiceRegistry noContent = (IContentServiceRegistry) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { IContentServiceRegistry.class }, (proxy, method, args) -> null);
		StringWriter xml = new StringWriter();
		new ScanTemplateExporter(noContent).export(posted, xml);
		assertTemplate(importTemplate(xml.toString()));
	}

	@Test
	void refusesAnUntitledTemplateBadPortsAndUnknownScanMethods()
	{
		assertThrows(SAXParseException.class, () -> importTemplate(TEMPLATE.replace("title=\" Web lite \"", "title=\"  \"")));
		assertThrows(SAXParseException.class, () -> importTemplate(TEMPLATE.replace("method=\"connect\"", "method=\"stealth\"")));
		assertThrows(SAXParseException.class, () -> importTemplate(TEMPLATE.replace("8000-8100", "8000-x")));
		assertThrows(SAXParseException.class, () -> importTemplate(TEMPLATE.replace("<scanThreads>5</scanThreads>",
				"<portList>1</portList>")));
		assertThrows(SAXParseException.class, () -> importTemplate(TEMPLATE.replace("<ServiceDiscovery>",
				"<protocolFingerprinting enabled=\"1\"/><ServiceDiscovery>")));
	}
}
