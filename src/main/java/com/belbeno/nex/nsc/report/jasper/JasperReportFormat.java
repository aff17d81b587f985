package com.belbeno.nex.nsc.report.jasper;

/**
 * The formats that a Jasper report is exported in.
 */
public enum JasperReportFormat
{
	PDF,
	RTF,
	HTML
}
