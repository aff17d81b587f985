package com.belbeno.nex.nsc.report.jasper.template;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.belbeno.nex.nsc.report.ReportTemplateID;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Template packages as an upload of a Jasper report template hands them in.
 */
class JasperTemplateProcessorTest
{
	@TempDir
	Path m_directory;

	@Test
	void updateWithAReportThatIsNotJavaLeavesTheTemplateFiles() throws Exception
	{
		JasperTemplateRepository repository = new JasperTemplateRepository(m_directory.resolve("JasperReports").toFile());
		ReportTemplateID templateID = new ReportTemplateID("risk");
		File oldReport = new File(repository.getTemplateDirectory(templateID), "main.jasper");
		oldReport.getParentFile().mkdirs();
		Files.write(oldReport.toPath(), "old".getBytes(StandardCharsets.UTF_8));

		Manifest manifest = new Manifest(new ByteArrayInputStream(("Manifest-Version: 1.0\nData-Model-Version: 2.0.0\n"
			+ "Report-Engine-Version: 6.0\nMain-Report: main.jrxml\n").getBytes(StandardCharsets.UTF_8)));
		File jar = m_directory.resolve("update.jar").toFile();
		try (JarOutputStream output = new JarOutputStream(new FileOutputStream(jar), manifest))
		{
			output.putNextEntry(new JarEntry("main.jrxml"));
			output.write(("<jasperReport xmlns=\"http://jasperreports.sourceforge.net/jasperreports\" name=\"main\" language=\"groovy\"/>")
				.getBytes(StandardCharsets.UTF_8));
		}
		try (JarFile jarFile = new JarFile(jar))
		{
			JasperTemplatePackageException e = assertThrows(JasperTemplatePackageException.class, () -> JasperTemplateProcessor
				.createTemplatePackageProcessor(repository, Collections.emptyList()).updateJasperTemplateResources(templateID, jarFile));
			assertEquals(JasperTemplatePackageException.ExceptionCode.LANGUAGE_JAVA, e.getExceptionCode());
		}
		assertEquals("old", new String(Files.readAllBytes(oldReport.toPath()), StandardCharsets.UTF_8));
	}
}
