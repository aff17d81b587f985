/*
 * Catalogs the report output formats, pairing each string ID with a template style, a per-report
 * exporter class, an optional cumulative exporter class, a description, a default output file name
 * and an icon name. Lookups turn a stored ID or exporter simple name back into a constant.
 * getExporterClass chooses which of the two exporter classes runs, reading a system property on
 * every call. Template-type queries list the formats that share an editing model, and the default
 * file name is what ReportPathAssembler appends when it builds report paths.
 */
package com.belbeno.nexpose.report;

import com.belbeno.nexpose.report.cumulative.OVALExcelReportExporter;
import com.belbeno.nexpose.report.cumulative.OVALXMLReportExporter;
import com.belbeno.nexpose.report.exporters.arf.ARFReportExporter;
import com.belbeno.nexpose.report.exporters.cyberscope.CyberscopeReportExporter;
import com.belbeno.nexpose.report.exporters.sql.SQLReportExporter;

import java.nio.file.FileSystems;
import java.nio.file.PathMatcher;
import java.util.ArrayList;
import java.util.Collection;

public enum ReportFormat
{
    /**
     * Arguments are, in order: id, template type, per-report exporter, cumulative exporter,
     * description, default file name and icon. A null cumulative exporter means getExporterClass
     * always falls back to the per-report class for that constant.
     */
    PDF("pdf", ReportFormatTemplateType.TEMPLATED_BY_SECTION, PDFReportExporter.class, null, "PDF", "Document.pdf", "pdf"),
    HTML("html", ReportFormatTemplateType.TEMPLATED_BY_SECTION, HTMLReportExporter.class, null, "HTML", "Document.html", "html"),
    RTF("rtf", ReportFormatTemplateType.TEMPLATED_BY_SECTION, RTFReportExporter.class, null, "RTF", "Document.rtf", "rtf"),
    XML("xml", ReportFormatTemplateType.TEMPLATED_BY_SECTION, XMLReportExporter.class, null, "XML", "report.xml", "xml"),
    TEXT("text", ReportFormatTemplateType.TEMPLATED_BY_SECTION, TextReportExporter.class, null, "Text", "Document.txt", "text"),
    CSV("csv", ReportFormatTemplateType.TEMPLATED_BY_FIELD, CSVReportExporter.class, com.belbeno.nexpose.report.cumulative.CSVReportExporter.class, "CSV Export", "report.csv", "excel"),
    RAW_XML("raw-xml", ReportFormatTemplateType.NOT_TEMPLATED, RawXMLReportExporter.class, com.belbeno.nexpose.report.cumulative.RawXMLReportExporter.class, "XML Export", "report.xml", "xml"),
    RAW_XML2("raw-xml-v2", ReportFormatTemplateType.NOT_TEMPLATED, RawXMLReportExporterV2.class, com.belbeno.nexpose.report.cumulative.RawXMLReportExporterV2.class, "XML Export 2.0", "report.xml", "xml"),
    /**
     * DB has no default file name, so path assembly stops at the report directory instead of
     * naming a file inside it.
     */
    DB("db", ReportFormatTemplateType.NOT_TEMPLATED, DatabaseReportExporter.class, com.belbeno.nexpose.report.cumulative.DatabaseReportExporter.class, "Database Export", null, "database"),
    QUALYS_XML("qualys-xml", ReportFormatTemplateType.NOT_TEMPLATED, QualysXMLReportExporter.class, com.belbeno.nexpose.report.cumulative.QualysXMLReportExporter.class, "QualysGuard\u2122 Compatible XML Export", "report.xml", "xml"),
    SIMPLE_XML("ns-xml", ReportFormatTemplateType.NOT_TEMPLATED, NeXposeSimpleXMLReportExporter.class, com.belbeno.nexpose.report.cumulative.NeXposeSimpleXMLReportExporter.class, "Nexpose\u2122 Simple XML Export", "report.xml", "xml"),
    SCAP_XML("scap-xml", ReportFormatTemplateType.NOT_TEMPLATED, SCAPCompatibleXMLReportExporter.class, com.belbeno.nexpose.report.cumulative.SCAPCompatibleXMLReportExporter.class, "SCAP Compatible XML Export", "report.xml", "xml"),
    XCCDF_XML("xccdf-xml", ReportFormatTemplateType.NOT_TEMPLATED, XCCDFXMLReportExporter.class, com.belbeno.nexpose.report.cumulative.XCCDFXMLReportExporter.class, "XCCDF Results XML Export", "xccdf.xml", "xccdf-xml"),
    XCCDF_CSV("xccdf-csv", ReportFormatTemplateType.NOT_TEMPLATED, XCCDFHumanReadableReportExporter.class, com.belbeno.nexpose.report.cumulative.XCCDFHumanReadableReportExporter.class, "XCCDF Human Readable CSV Export", "xccdf.csv", "xccdf-csv"),
    CYBERSCOPE("cyber-xml", ReportFormatTemplateType.NOT_TEMPLATED, CyberscopeReportExporter.class, null, "CyberScope XML Export", "cyberscope.xml", "xml"),
    ARF("arf", ReportFormatTemplateType.NOT_TEMPLATED, ARFReportExporter.class, com.belbeno.nexpose.report.cumulative.ARFReportExporter.class, "ARF (Asset Reporting Format) Export", "arf.xml", "xml"),
    SQL("sql", ReportFormatTemplateType.NOT_TEMPLATED, SQLReportExporter.class, null, "SQL Query Export", "report.csv", "csv"),
    /**
     * Both OVAL constants pass the same class in both exporter slots, so the system property does
     * not change which exporter they use.
     */
    OVAL_XML("oval-xml", ReportFormatTemplateType.NOT_TEMPLATED, OVALXMLReportExporter.class, OVALXMLReportExporter.class, "OVAL Results XML Export", "oval.zip", "xml"),
    OVAL_EXCEL("oval-excel", ReportFormatTemplateType.NOT_TEMPLATED, OVALExcelReportExporter.class, OVALExcelReportExporter.class, "OVAL Results Excel Export", "oval.xlsx", "excel");

    /**
     * The glob matches a bare file name ending in pdf, rtf, xml, csv or txt. Because * does not
     * cross directory separators, callers must test the file name rather than a full path. html,
     * zip, xlsx and the extensionless DB output do not match.
     */
    public static final PathMatcher COMPRESSIBLE_MATCHER = FileSystems.getDefault().getPathMatcher("glob:*.{pdf,rtf,xml,csv,txt}");

    public static final String REPORT_FORMAT_PARAM = "report_format";

    private final String m_id;
    private final ReportFormatTemplateType m_templateType;
    private final Class<? extends ReportExporter> m_cumulativeExporterClass;
    private final Class<? extends ReportExporter> m_exporterClass;
    private final String m_description;
    private final String m_fileName;
    private final String m_iconName;

    public enum ReportFormatTemplateType
    {
        TEMPLATED_BY_SECTION,
        TEMPLATED_BY_FIELD,
        NOT_TEMPLATED
    }

    /**
     * Parameter order differs from the field declaration order: the per-report exporter comes
     * before the cumulative one.
     */
    private ReportFormat(String id, ReportFormatTemplateType templateType, Class<? extends ReportExporter> exporterClass, Class<? extends ReportExporter> cumulativeExporterClass, String desc, String defName, String iconName)
    {
        m_id = id;
        m_templateType = templateType;
        m_exporterClass = exporterClass;
        m_cumulativeExporterClass = cumulativeExporterClass;
        m_description = desc;
        m_fileName = defName;
        m_iconName = iconName;
    }

    /**
     * @return ID.
     */
    public String getID()
    {
        return m_id;
    }

    public ReportFormatTemplateType getTemplateType()
    {
        return m_templateType;
    }

    /**
     * @return name of exporter class.
     */
    public String getExporterName()
    {
        // Returns the simple name of the per-report class, never the cumulative one.
        // fromExporterName matches against this value, so a stored exporter name must hold it.
        return m_exporterClass.getSimpleName();
    }

    public Class<? extends ReportExporter> getExporterClass()
    {
        // The system property forces the non-cumulative exporter
        final boolean nonCumulativeReportsEnabled = Boolean.parseBoolean(System.getProperty("com.belbeno.enable.non.cumulative.reports"));
        if (nonCumulativeReportsEnabled)
        {
            return m_exporterClass;
        }
        // Example: CSV with the property unset returns the cumulative CSVReportExporter, while
        // PDF, whose cumulative slot is null, returns PDFReportExporter.
        if (m_cumulativeExporterClass != null)
        {
            return m_cumulativeExporterClass;
        }
        else
        {
            return m_exporterClass;
        }
    }

    public String getDescription()
    {
        return m_description;
    }

    public String getDefaultFileName()
    {
        return m_fileName;
    }

    public String getIconName()
    {
        // Falls back to "blank" when no icon name was given; every constant here supplies one.
        return m_iconName == null ? "blank" : m_iconName;
    }

    /**
     * @param id
     * @return matching report format, or throws an <code>IllegalArgumentException</code>
     */
    public static ReportFormat fromID(String id)
    {
        // Matching on the ID is exact and case-sensitive; a null or unknown ID throws rather than
        // returning null.
        for (final ReportFormat rf : values())
        {
            if (rf.m_id.equals(id))
            {
                return rf;
            }
        }

        throw new IllegalArgumentException("Invalid report format: " + id);
    }

    /**
     * @param name
     * @return matching report exporter, or throws an <code>IllegalArgumentException</code>
     */
    public static ReportFormat fromExporterName(String name)
    {
        // Compares against the per-report exporter's simple name. The first match in declaration
        // order wins, and an unknown or null name throws.
        for (final ReportFormat rf : values())
        {
            if (rf.getExporterName().equals(name))
            {
                return rf;
            }
        }

        throw new IllegalArgumentException("Invalid report exporter: " + name);
    }

    /**
     * Return all report formats for the specified template type.
     * Report formats are returned in order of definition.
     * @param type {@link ReportFormatTemplateType} the template type
     * @return A non-<code>null</code> collection.
     */
    public static Collection<ReportFormat> getReportFormats(ReportFormatTemplateType type)
    {
        // Null is rejected up front. Otherwise each call builds a new mutable list in declaration
        // order.
        if (type == null)
        {
            throw new IllegalArgumentException("The report format template type must not be null");
        }

        final Collection<ReportFormat> formats = new ArrayList<ReportFormat>();

        for (final ReportFormat rf : ReportFormat.values())
        {
            if (rf.m_templateType == type)
            {
                formats.add(rf);
            }
        }

        return formats;
    }
}
