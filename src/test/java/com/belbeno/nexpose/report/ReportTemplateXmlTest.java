package com.belbeno.nexpose.report;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.belbeno.nex.nsc.report.ReportTemplateID;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.xml.sax.SAXParseException;

/**
 * Report templates as the console's template editor posts them and reads them back.
 */
class ReportTemplateXmlTest
{
	private static ReportTemplate importTemplate(String xml) throws Exception
	{
		ReportTemplateImporter importer = new ReportTemplateImporter();
		importer.parse(new StringReader(xml));
		return importer.getReportTemplate();
	}

	private static ReportTemplate roundTrip(ReportTemplate template) throws Exception
	{
		StringWriter xml = new StringWriter();
		new ReportTemplateExporter().export(template, xml);
		return importTemplate(xml.toString());
	}

	@Test
	void documentTemplateKeepsItsSectionsPropertiesAndSettingsThroughExportAndImport() throws Exception
	{
		ReportTemplate posted = importTemplate("<ReportTemplate id=\"audit-lite\" name=\"Audit &amp; lite\" type=\"document\" deprecated=\"1\">\n"
				+ "<description>For the board</description>\n"
				+ "<ReportSections><property name=\"sectionPageBreak\">1</property>\n"
				+ "<ReportSection name=\"CoverPage\"><property name=\"logo\">acme.png</property></ReportSection>\n"
				+ "<ReportSection name=\"ExecutiveSummary\"/></ReportSections>\n"
				+ "<Settings><showDeviceNames enabled=\"1\"/></Settings></ReportTemplate>");
		ReportTemplate read = roundTrip(posted);

		for (ReportTemplate template : Arrays.asList(posted, read))
		{
			assertEquals("audit-lite", template.getID().getID());
			assertEquals(ReportTemplateType.DOCUMENT, template.getType());
			assertFalse(template.isDeprecated());
			assertEquals("Audit & lite", template.getDescriptor().getName());
			assertEquals("For the board", template.getDescriptor().getDescription());
			assertEquals("1", template.getReportSectionProperty("sectionPageBreak"));
			List<String> sections = new ArrayList<>();
			template.getReportSections().forEachRemaining(section -> sections.add(section.getName()));
			assertEquals(Arrays.asList("CoverPage", "ExecutiveSummary"), sections);
			assertEquals("acme.png", template.getReportSection("CoverPage").getProperty("logo"));
			assertTrue(template.isNodeNameEnabled());
		}
	}

	@Test
	void dataTemplateKeepsItsColumnsInOrderAndANewTemplateGetsTheNewId() throws Exception
	{
		ReportTemplate posted = importTemplate("<ReportTemplate id=\"-1\" name=\"Columns\" type=\"data\" deprecated=\"TRUE\">"
				+ "<ReportAttributes><ReportAttribute name=\"SiteName\"/><ReportAttribute name=\"VulnerableSince\"/></ReportAttributes>"
				+ "</ReportTemplate>");
		assertEquals(ReportTemplateID.NEW_TEMPLATE_ID, posted.getID());
		assertTrue(posted.isDeprecated());

		posted.setID(new ReportTemplateID("columns"));
		ReportTemplate read = roundTrip(posted);
		assertEquals(ReportTemplateType.DATA, read.getType());
		assertTrue(read.isDeprecated());
		assertEquals(Arrays.asList(ReportAttribute.SITE_NAME, ReportAttribute.VULNERABLE_SINCE), read.getAttributes());
		assertFalse(read.isNodeNameEnabled());
	}

	@Test
	void refusesUnknownSectionsColumnsAndUnnamedValues()
	{
		assertThrows(SAXParseException.class, () -> importTemplate("<ReportTemplate name=\"x\"/>"));
		assertThrows(SAXParseException.class, () -> importTemplate("<ReportTemplate id=\"x\"><ReportSections>"
				+ "<ReportSection name=\"NoSuchSection\"/></ReportSections></ReportTemplate>"));
		assertThrows(SAXParseException.class, () -> importTemplate("<ReportTemplate id=\"x\" type=\"data\"><ReportAttributes>"
				+ "<ReportAttribute name=\"NoSuchColumn\"/></ReportAttributes></ReportTemplate>"));
		assertThrows(SAXParseException.class, () -> importTemplate("<ReportTemplate id=\"x\"><ReportSections>"
				+ "<ReportSection name=\"CoverPage\"><property>v</property></ReportSection></ReportSections></ReportTemplate>"));
	}
}
