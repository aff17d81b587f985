package com.belbeno.nex.nsc.report.jasper;

import com.belbeno.nex.nsc.report.jasper.template.IJasperReportTemplate;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.ResourceBundle;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRParameter;
import net.sf.jasperreports.engine.JRVirtualizer;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.export.HtmlExporter;
import net.sf.jasperreports.engine.export.JRPdfExporter;
import net.sf.jasperreports.engine.export.JRRtfExporter;
import net.sf.jasperreports.export.SimpleExporterInput;
import net.sf.jasperreports.export.SimpleHtmlExporterOutput;
import net.sf.jasperreports.export.SimpleOutputStreamExporterOutput;
import net.sf.jasperreports.export.SimpleWriterExporterOutput;

/**
 * Generates the reports of a Jasper template: fills its compiled main report from the connection of the
 * specification, with the specification's parameters, locale, time zone and the template's default
 * resource bundle, and exports it in the specification's format to its output file.
 */
public class JasperReportEngine
{
	/** The parameter of the directory of the template's compiled subreports. */
	public static final String SUBREPORT_DIR_PARAMETER = "SUBREPORT_DIR";

	private final FileSystemVirtualizerProvider m_virtualizerProvider;
	private final IJasperReportTemplate m_template;

	public JasperReportEngine(FileSystemVirtualizerProvider virtualizerProvider, IJasperReportTemplate template)
	{
		m_virtualizerProvider = virtualizerProvider;
		m_template = template;
	}

	public void generate(JasperReportSpecification specification) throws IOException, JRException
	{
		Map<String, Object> parameters = new HashMap<>(specification.getPassedParams());
		parameters.put(JRParameter.REPORT_LOCALE, specification.getReportLocale());
		parameters.put(JRParameter.REPORT_TIME_ZONE, specification.getTimeZone());
		parameters.put(SUBREPORT_DIR_PARAMETER, m_template.getDirectory().getPath() + File.separator);
		String bundle = m_template.getManifest().getResourceBundle();
		URLClassLoader bundleLoader = null;
		if (bundle != null && !bundle.trim().isEmpty())
		{
			bundleLoader = new URLClassLoader(new URL[] { m_template.getDirectory().toURI().toURL() }, null);
			parameters.put(JRParameter.REPORT_RESOURCE_BUNDLE, ResourceBundle.getBundle(bundle.trim(), specification.getReportLocale(), bundleLoader));
		}
		JRVirtualizer virtualizer = specification.isVirtualized() ? m_virtualizerProvider.newVirtualizer() : null;
		if (virtualizer != null)
			parameters.put(JRParameter.REPORT_VIRTUALIZER, virtualizer);
		try
		{
			JasperPrint print = JasperFillManager.fillReport(m_template.getMainReport().getPath(), parameters,
				specification.getReportConnection());
			export(print, specification);
		}
		finally
		{
			if (virtualizer != null)
				virtualizer.cleanup();
			if (bundleLoader != null)
				bundleLoader.close();
		}
	}

	private static void export(JasperPrint print, JasperReportSpecification specification) throws IOException, JRException
	{
		File output = new File(specification.getReportOutputLocation());
		if (output.getParentFile() != null)
			output.getParentFile().mkdirs();
		SimpleExporterInput input = new SimpleExporterInput(print);
		switch (specification.getReportFormat())
		{
			case PDF:
				try (OutputStream stream = new FileOutputStream(output))
				{
					JRPdfExporter exporter = new JRPdfExporter();
					exporter.setExporterInput(input);
					exporter.setExporterOutput(new SimpleOutputStreamExporterOutput(stream));
					exporter.exportReport();
				}
				break;
			case RTF:
				try (Writer writer = new OutputStreamWriter(new FileOutputStream(output), StandardCharsets.UTF_8))
				{
					JRRtfExporter exporter = new JRRtfExporter();
					exporter.setExporterInput(input);
					exporter.setExporterOutput(new SimpleWriterExporterOutput(writer));
					exporter.exportReport();
				}
				break;
			case HTML:
				try (Writer writer = new OutputStreamWriter(new FileOutputStream(output), StandardCharsets.UTF_8))
				{
					HtmlExporter exporter = new HtmlExporter();
					exporter.setExporterInput(input);
					exporter.setExporterOutput(new SimpleHtmlExporterOutput(writer));
					exporter.exportReport();
				}
				break;
			default:
				throw new IllegalArgumentException("Unsupported report format: " + specification.getReportFormat());
		}
	}
}
