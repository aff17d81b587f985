package com.belbeno.nexpose.report;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.belbeno.nex.nsc.report.ReportTemplateID;
import com.belbeno.nexpose.report.repo.ReportTemplateRepositoryException;
import com.belbeno.nexpose.testdb.ScratchSchema;

import java.io.File;
import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The silo's own report templates kept by the report template repository through the shipped
 * report-templates.xml, in a schema of the test's own made from the shipped schema scripts.
 */
class ReportTemplateRepositoryTest
{
	private ScratchSchema m_schema;

	@BeforeEach
	void createSchema() throws Exception
	{
		m_schema = new ScratchSchema("report_template_test");
	}

	@AfterEach
	void dropSchema() throws Exception
	{
		m_schema.close();
	}

	/**
	 * A new template reads back by its name and ID with its sections and is listed; a second one of the same
	 * name is refused; a removed template is gone, and removing it again is refused.
	 */
	@Test
	void createReadAndRemoveSiloTemplate() throws Exception
	{
		ReportTemplateRepository templates = new ReportTemplateRepository();
		templates.setDataSource(m_schema.getDataSource()).setQueries(m_schema.queries("report-templates.xml"));
		ReportTemplateImporter importer = new ReportTemplateImporter();
		importer.parse(new StringReader("<ReportTemplate id=\"board\" name=\"Board\" type=\"document\"><description>For the board</description>"
			+ "<ReportSections><ReportSection name=\"CoverPage\"/><ReportSection name=\"ExecutiveSummary\"/></ReportSections></ReportTemplate>"));
		ReportTemplate template = importer.getReportTemplate();

		templates.createSiloReportTemplate(template);
		ReportTemplateID id = templates.getSiloReportTemplateID("Board");
		ReportTemplate read = templates.getSiloReportTemplate(id);
		assertEquals("For the board", read.getDescriptor().getDescription());
		assertTrue(read.hasReportSection("CoverPage") && read.hasReportSection("ExecutiveSummary"));
		assertTrue(templates.getReportTemplates().stream().anyMatch(listed -> listed.getID().equals(id)));
		assertThrows(ReportTemplateRepositoryException.class, () -> templates.createSiloReportTemplate(template));

		templates.removeSiloReportTemplate(id);
		assertNull(templates.getSiloReportTemplateID("Board"));
		assertThrows(ReportTemplateRepositoryException.class, () -> templates.removeSiloReportTemplate(id));
	}

    /**
     * Each built-in template that the code names ships in the template folder; stored as a global template
     * it is found by its ID; every seeded section names a section class.
     */
    @Test
    void builtInTemplatesAndSectionsAreShipped(@TempDir Path templateDirectory) throws Exception
    {
        ReportTemplateRepository templates = new ReportTemplateRepository();
        templates.setDataSource(m_schema.getDataSource()).setQueries(m_schema.queries("report-templates.xml"));
        Path builtin = Files.createDirectories(templateDirectory.resolve("builtin"));
        for (File file : new File("install/shared/reportTemplates/builtin").listFiles())
            Files.copy(file.toPath(), builtin.resolve(file.getName()));
        ReportTemplateFileSystem fileSystem = new ReportTemplateFileSystem();
        fileSystem.setReportTemplateDirectory(templateDirectory.toFile());

        for (java.lang.reflect.Field field : BuiltinReportTemplates.class.getFields())
        {
            ReportTemplateID id = (ReportTemplateID) field.get(null);
            assertTrue(fileSystem.isBuiltinReportTemplate(id));
            templates.createGlobalReportTemplate(fileSystem.getGlobalReportTemplate(id));
            assertEquals(id, templates.getReportTemplate(id).getID());
        }
        assertTrue(templates.getReportTemplate(BuiltinReportTemplates.AUDIT_REPORT_TEMPLATE_ID).hasReportSection("VulnerabilityDetailListing"));
        assertEquals(templates.getAllReportSections().size(), templates.getReportSections().size());
        assertTrue(templates.getAvailableReportSections().contains("CoverPage"));
    }
}
