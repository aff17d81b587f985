package com.belbeno.nexpose.report;

/**
 * Each constant carries a name (the first constructor argument), a resource ID and the formats it
 * can be rendered in.
 */
public enum ReportTemplateType {

    DOCUMENT("document", "report.template.type.document", ReportFormat.HTML, ReportFormat.PDF, ReportFormat.RTF, ReportFormat.TEXT, ReportFormat.XML),

    DATA("data", "report.template.type.data", ReportFormat.CSV),

    JASPER("jasper", "report.template.type.upload", ReportFormat.HTML, ReportFormat.PDF, ReportFormat.RTF);

    /**
     * Matches on the name, not the ID. For example, "data" gives DATA, while
     * "report.template.type.data" gives null. A null or unknown name also gives null.
     */
    public static ReportTemplateType typeForName(String typeName)
    {
        if (typeName == null)
        {
            return null;
        }
        for (ReportTemplateType type : values())
        {
            if (typeName.equals(type.getName()))
            {
                return type;
            }
        }

        return null;
    }

    private String m_ID;
    private String m_name;
    private ReportFormat[] m_supportedFormats;

    /**
     * @return The unique ID that identifies the report template type.
     */
    public String getID()
    {
        return m_ID;
    }

    /**
     * @return The unique name that identifies the report template type.
     */
    public String getName()
    {
        return m_name;
    }

    /**
     * @return The list of formats supported by the report template type.
     */
    public ReportFormat[] getSupportedFormats()
    {
        return m_supportedFormats;
    }

    /**
     * @param name              The unique name of the report template type.
     * @param id                The unique ID of the report template type.
     * @param supportedFormats  The list of report formats supported by the report template type.
     */
    ReportTemplateType(String name, String id, ReportFormat ... supportedFormats)
    {
        // The constructor takes the name before the ID, the reverse of the field order.
        m_ID = id;
        m_name = name;
        m_supportedFormats = supportedFormats;
    }
}
