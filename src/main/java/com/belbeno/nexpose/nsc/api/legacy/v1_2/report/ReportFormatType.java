/*
 * Maps each legacy API report format to its identifier string and an exporter name, and finds a
 * format from either value. Each constant's XmlEnumValue matches its id, so XML binding and fromID
 * accept the same spellings. Both lookups scan every constant in declaration order and throw
 * IllegalArgumentException when nothing matches.
 */
package com.belbeno.nexpose.nsc.api.legacy.v1_2.report;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "reportFormatType")
@XmlEnum
public enum ReportFormatType
{
	@XmlEnumValue("csv")         CSV         ("csv",         "CSVReportExporter"),
	@XmlEnumValue("db")          DB          ("db",          "DatabaseReportExporter"),
	@XmlEnumValue("html")        HTML        ("html",        "HTMLReportExporter"),
	@XmlEnumValue("ns-xml")      SIMPLE_XML  ("ns-xml",      "NeXposeSimpleXMLReportExporter"),
	@XmlEnumValue("pdf")         PDF         ("pdf",         "PDFReportExporter"),
	@XmlEnumValue("qualys-xml")  QUALYS_XML  ("qualys-xml",  "QualysXMLReportExporter"),
	@XmlEnumValue("raw-xml")     RAW_XML     ("raw-xml",     "RawXMLReportExporter"),
	@XmlEnumValue("raw-xml-v2")  RAW_XML2    ("raw-xml-v2",  "RawXMLReportExporterV2"),
	@XmlEnumValue("rtf")         RTF         ("rtf",         "RTFReportExporter"),
	@XmlEnumValue("scap-xml")    SCAP_XML    ("scap-xml",    "SCAPCompatibleXMLReportExporter"),
	@XmlEnumValue("text")        TEXT        ("text",        "TextReportExporter"),
	@XmlEnumValue("xml")         XML         ("xml",         "XMLReportExporter"),
	@XmlEnumValue("xccdf-xml")   XCCDF_XML   ("xccdf-xml",   "XCCDFXMLReportExporter"),
	@XmlEnumValue("xccdf-csv")   XCCDF_CSV   ("xccdf-csv",   "XCCDFHumanReadableReportExporter"),
	@XmlEnumValue("cyber-xml")   CYBERSCOPE  ("cyber-xml",   "CyberscopeReportExporter");

	/**
	 * Identifier string searched by fromID; it equals the constant's XmlEnumValue.
	 */
	final String m_id;
	/**
	 * Exporter name searched by fromExporterName; each constant has a different one, so a match is
	 * unique.
	 */
	final String m_exporterName;

	private ReportFormatType(String id, String exporterName)
	{
		m_id = id;
		m_exporterName = exporterName;
	}

	public String getID()
	{
		return m_id;
	}

	public String getExporterName()
	{
		return m_exporterName;
	}

	public static ReportFormatType fromID(String id)
	{
		for (ReportFormatType type : ReportFormatType.values())
		{
			// The comparison is case-sensitive: "csv" returns CSV, while "CSV" matches nothing and
			// ends in the exception.
			if (type.m_id.equals(id))
			{
				return type;
			}
		}

		// Reached when no constant matches, including a null id, since equals(null) is false for
		// every stored id.
		throw new IllegalArgumentException("Invalid report format: " + id);
	}

	public static ReportFormatType fromExporterName(String name)
	{
		for (ReportFormatType type : ReportFormatType.values())
		{
			if (type.m_exporterName.equals(name))
			{
				return type;
			}
		}

		// As with fromID, a null or unknown name, for example "csvreportexporter" in the wrong
		// case, ends here.
		throw new IllegalArgumentException("Invalid report exporter: " + name);
	}
}
