package com.belbeno.nex.nsc.report.jasper.template;

import com.belbeno.nex.nsc.report.jasper.JasperReportManifest;

import java.io.File;
import java.io.IOException;
import java.util.Collection;

/**
 * A Jasper report template: its manifest, its main report and the queries of its reports.
 */
public interface IJasperReportTemplate
{
	JasperReportManifest getManifest() throws IOException;

	/**
	 * @return The compiled main report (a ".jasper" file).
	 */
	File getMainReport() throws IOException;

	/**
	 * @return The directory of the template's files, where its compiled subreports are.
	 */
	File getDirectory();

	/**
	 * @return The SQL of the queries of the template's reports.
	 */
	Collection<String> getQueries() throws IOException;
}
