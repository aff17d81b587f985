package com.belbeno.nex.nsc.report.jasper.template;

import com.belbeno.nex.nsc.report.ReportTemplateID;
import com.belbeno.nex.nsc.report.jasper.JasperReportManifest;
import com.belbeno.nex.nsc.report.jasper.template.JasperTemplatePackageException.ExceptionCode;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JasperCompileManager;
import net.sf.jasperreports.engine.design.JasperDesign;
import net.sf.jasperreports.engine.xml.JRXmlLoader;

/**
 * Checks the packages of Jasper report templates and keeps their files. A package is a jar whose manifest
 * names the versions of the reporting data model and of the report engine that it was made for (which the
 * verifiers must support), its main report (a ".jrxml" file of the package) and optionally the base name
 * of its default resource bundle (a ".properties" file of the package). Its reports are written in Java,
 * the expression language that the console compiles; each is compiled beside itself.
 */
public class JasperTemplateProcessor
{
	private static final String JAVA_LANGUAGE = "java";
	/** Names the directory, beside that of the template, where an update is kept and compiled before it takes its place. */
	private static final String NEW_TEMPLATE_SUFFIX = ".new";

	private final JasperTemplateRepository m_repository;
	private final List<IJasperVersionVerifier> m_verifiers;

	private JasperTemplateProcessor(JasperTemplateRepository repository, List<IJasperVersionVerifier> verifiers)
	{
		m_repository = repository;
		m_verifiers = new ArrayList<>(verifiers);
	}

	public static JasperTemplateProcessor createTemplatePackageProcessor(JasperTemplateRepository repository,
		List<IJasperVersionVerifier> verifiers)
	{
		return new JasperTemplateProcessor(repository, verifiers);
	}

	/**
	 * Checks the package and keeps its files, compiled, as those of the template; on failure nothing of it
	 * is kept.
	 */
	public void createJasperTemplateResources(ReportTemplateID templateID, JarFile jarFile) throws JasperTemplatePackageException
	{
		verify(jarFile);
		try
		{
			m_repository.save(templateID, jarFile);
		}
		catch (IOException e)
		{
			removeQuietly(templateID);
			throw new JasperTemplatePackageException(ExceptionCode.ERROR_SAVING_TEMPLATE, "Cannot save the template " + templateID + ".", e);
		}
		try
		{
			compile(m_repository.getTemplateDirectory(templateID));
		}
		catch (JasperTemplatePackageException e)
		{
			removeQuietly(templateID);
			throw e;
		}
	}

	/**
	 * Checks the package and keeps its files in place of those of the template; a package that fails the
	 * checks or does not compile leaves the template as it was. The package is kept and compiled first
	 * under the ID of the template with {@link #NEW_TEMPLATE_SUFFIX}, and only then put in place of the template.
	 */
	public void updateJasperTemplateResources(ReportTemplateID templateID, JarFile jarFile) throws JasperTemplatePackageException
	{
		verify(jarFile);
		ReportTemplateID newTemplateID = new ReportTemplateID(templateID.getID() + NEW_TEMPLATE_SUFFIX);
		removeTemplate(newTemplateID);
		createJasperTemplateResources(newTemplateID, jarFile);
		removeTemplate(templateID);
		try
		{
			Files.move(m_repository.getTemplateDirectory(newTemplateID).toPath(), m_repository.getTemplateDirectory(templateID).toPath());
		}
		catch (IOException e)
		{
			removeQuietly(newTemplateID);
			throw new JasperTemplatePackageException(ExceptionCode.ERROR_SAVING_TEMPLATE, "Cannot save the template " + templateID + ".", e);
		}
	}

	/**
	 * Deletes the files of the template.
	 */
	public void removeTemplate(ReportTemplateID templateID) throws JasperTemplatePackageException
	{
		try
		{
			m_repository.remove(templateID);
		}
		catch (IOException e)
		{
			throw new JasperTemplatePackageException(ExceptionCode.ERROR_REMOVING_TEMPLATE_RESOURCES,
				"Cannot remove the files of the template " + templateID + ".", e);
		}
	}

	private void verify(JarFile jarFile) throws JasperTemplatePackageException
	{
		Manifest manifest;
		try
		{
			manifest = jarFile.getManifest();
		}
		catch (IOException e)
		{
			throw new JasperTemplatePackageException(ExceptionCode.ERROR_READING_MANIFEST, "Cannot read the manifest of the package.", e);
		}
		if (manifest == null)
			throw new JasperTemplatePackageException(ExceptionCode.ERROR_READING_MANIFEST, "The package has no manifest.");
		JasperReportManifest reportManifest = new JasperReportManifest(manifest);
		if (isEmpty(reportManifest.getDataModelVersion()))
			throw new JasperTemplatePackageException(ExceptionCode.DATA_MODEL_VERSION_ABSENT, "The manifest names no data model version.");
		if (isEmpty(reportManifest.getReportEngineVersion()))
			throw new JasperTemplatePackageException(ExceptionCode.REPORT_ENGINE_VERSION_ABSENT, "The manifest names no report engine version.");
		for (IJasperVersionVerifier verifier : m_verifiers)
		{
			if (!verifier.validVersion(manifest))
				throw new JasperTemplatePackageException(ExceptionCode.UNSUPPORTED_VERSION, "The package is of a version that is not supported.");
		}
		String mainReport = reportManifest.getMainReport();
		if (isEmpty(mainReport))
			throw new JasperTemplatePackageException(ExceptionCode.MAIN_REPORT_UNSPECIFIED, "The manifest names no main report.");
		if (!mainReport.endsWith(JasperFileReportTemplate.JarFileNames.REPORT_EXTENSION))
			throw new JasperTemplatePackageException(ExceptionCode.MAIN_REPORT_EXTENSION_NOT_JRXML, "The main report " + mainReport + " is not a .jrxml file.");
		if (jarFile.getJarEntry(mainReport) == null)
			throw new JasperTemplatePackageException(ExceptionCode.MISSING_MAIN_REPORT_FILE, "The package has no main report " + mainReport + ".");
		String bundle = reportManifest.getResourceBundle();
		if (!isEmpty(bundle) && jarFile.getJarEntry(bundle.replace('.', '/') + ".properties") == null)
			throw new JasperTemplatePackageException(ExceptionCode.DEFAULT_RESOURCE_BUNDLE_FILE_ABSENT,
				"The package has no default resource bundle " + bundle + ".");
	}

	/**
	 * Compiles each report of the directory beside itself.
	 */
	private void compile(File directory) throws JasperTemplatePackageException
	{
		for (File report : JasperFileReportTemplate.JarFileNames.findReports(directory))
		{
			JasperDesign design;
			try
			{
				design = JRXmlLoader.load(report);
			}
			catch (JRException e)
			{
				throw new JasperTemplatePackageException(ExceptionCode.ERROR_PROCESSING_PACKAGE_JAR, "Cannot read the report " + report.getName() + ".", e);
			}
			if (design.getLanguage() != null && !JAVA_LANGUAGE.equalsIgnoreCase(design.getLanguage()))
				throw new JasperTemplatePackageException(ExceptionCode.LANGUAGE_JAVA,
					"The report " + report.getName() + " is written in " + design.getLanguage() + ", not Java.");
			try
			{
				JasperCompileManager.compileReportToFile(design,
					new File(report.getParentFile(), JasperFileReportTemplate.JarFileNames.compiledName(report.getName())).getPath());
			}
			catch (JRException e)
			{
				throw new JasperTemplatePackageException(ExceptionCode.COMPILER_ERROR, "Cannot compile the report " + report.getName() + ".", e);
			}
		}
	}

	private void removeQuietly(ReportTemplateID templateID)
	{
		try
		{
			m_repository.remove(templateID);
		}
		catch (IOException e)
		{
			// The failure that made the template go is the one reported.
		}
	}

	private static boolean isEmpty(String value)
	{
		return value == null || value.trim().isEmpty();
	}
}
