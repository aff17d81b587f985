package com.belbeno.nex.nsc.report.jasper.template;

import com.belbeno.nex.nsc.report.ReportTemplateID;
import com.belbeno.nex.nsc.report.jasper.JasperReportManifest;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.jar.Manifest;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.design.JasperDesign;
import net.sf.jasperreports.engine.xml.JRXmlLoader;

/**
 * A Jasper report template whose files are in a directory, as {@link JasperTemplateProcessor} leaves them:
 * the manifest of its package in "META-INF/MANIFEST.MF", and each ".jrxml" report with its compiled
 * ".jasper" beside it.
 */
public class JasperFileReportTemplate implements IJasperReportTemplate
{
	private final ReportTemplateID m_id;
	private final File m_directory;

	public JasperFileReportTemplate(ReportTemplateID id, File directory)
	{
		m_id = id;
		m_directory = directory;
	}

	public ReportTemplateID getID()
	{
		return m_id;
	}

	@Override
	public File getDirectory()
	{
		return m_directory;
	}

	@Override
	public JasperReportManifest getManifest() throws IOException
	{
		try (InputStream input = new FileInputStream(new File(m_directory, JarFileNames.MANIFEST)))
		{
			return new JasperReportManifest(new Manifest(input));
		}
	}

	@Override
	public File getMainReport() throws IOException
	{
		String mainReport = getManifest().getMainReport();
		if (mainReport == null)
			throw new IOException("The template " + m_id + " names no main report.");
		return new File(m_directory, JarFileNames.compiledName(mainReport));
	}

	@Override
	public Collection<String> getQueries() throws IOException
	{
		Collection<String> queries = new ArrayList<>();
		for (File report : JarFileNames.findReports(m_directory))
		{
			try
			{
				JasperDesign design = JRXmlLoader.load(report);
				if (design.getQuery() != null && design.getQuery().getText() != null)
					queries.add(design.getQuery().getText());
			}
			catch (JRException e)
			{
				throw new IOException("Cannot read the report " + report + ".", e);
			}
		}
		return queries;
	}

	/**
	 * The names of the files of a template package.
	 */
	static final class JarFileNames
	{
		static final String MANIFEST = "META-INF/MANIFEST.MF";
		static final String REPORT_EXTENSION = ".jrxml";
		static final String COMPILED_EXTENSION = ".jasper";

		private JarFileNames()
		{
		}

		/**
		 * @return The name of the compiled form of a ".jrxml" report.
		 */
		static String compiledName(String report)
		{
			return report.substring(0, report.length() - REPORT_EXTENSION.length()) + COMPILED_EXTENSION;
		}

		/**
		 * @return The ".jrxml" reports in the directory and those below it.
		 */
		static Collection<File> findReports(File directory)
		{
			Collection<File> reports = new ArrayList<>();
			File[] files = directory.listFiles();
			if (files != null)
			{
				for (File file : files)
				{
					if (file.isDirectory())
						reports.addAll(findReports(file));
					else if (file.getName().endsWith(REPORT_EXTENSION))
						reports.add(file);
				}
			}
			return reports;
		}
	}
}
