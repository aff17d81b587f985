package com.belbeno.nexpose.report;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.belbeno.nex.nsc.report.ReportTemplateID;

/** A report resource
 */
public abstract class BaseReportData {
    //Properties
    protected ReportConfigID m_id;
    protected String m_name;
    protected int m_owner;
    protected ReportTemplate m_template;
    protected ReportExporterConfig m_exporter;
    protected ReportFrequency m_reportFrequency;

    /** Default constructor.*/
    public BaseReportData() {
        // The defaults are PDF output, a one-time frequency and an empty template. The ID and name
        // stay null and the owner stays 0 until set.
        m_exporter = new ReportExporterConfig(ReportFormat.PDF);
        m_reportFrequency = ReportFrequency.THIS_TIME_ONLY;
        m_template = new ReportTemplate();
    }

    /** Gets the unique identifier of the configuration.
     * @return The unique identifier.
     */
    public ReportConfigID getID() {
        return m_id;
    }

    /** Sets the unique identifier of the configuration. Does not save to DB.
     * @param id A unique identifier for the configuration.
    */
    public void setID(ReportConfigID id) {
        m_id = id;
    }

    /** Gets the name of the configuration.
     * @return The configuration name.
    */
    public String getName() {
        return m_name;
    }

    /** Sets the name of the configuration. Does not save to DB.
     * @param name Name to use
    */
    public void setName(String name) {
        // Whitespace-only names are rejected, but an accepted name is stored untrimmed.
        if(name == null || name.trim().isEmpty()) {
            throw new IllegalArgumentException("The name parameter cannot be null or empty.");
        }
        m_name = name;
    }

    /** Sets the user identifier of the configuration owner.
     * @param owner Owner ID
     */
    public void setOwner(int owner) {
        m_owner = owner;
    }

    /** Accesses the user identifier of the configuration owner.
     * @return The owner's user ID.
     */
    public int getOwner() {
        return m_owner;
    }

    /**
     * @return the report template object.
     */
    @JsonIgnore
    public ReportTemplate getTemplate() {
        return m_template;
    }


    /**
     *  Sets the report template.
     *  @param template The template.
     */
    public void setTemplate(ReportTemplate template) {
        m_template = template;
    }

    /**
     * @return the exporter.
     */
    public ReportExporterConfig getExporterConfig() {
        return m_exporter;
    }

    /**
     *@param exporter The exporter.
     */
    public void setExporterConfig(ReportExporterConfig exporter) {
        m_exporter = exporter;
    }
    /**
     * @param freq Sets the report frequency config.
     */
    public void setReportFrequency(ReportFrequency freq) {
        m_reportFrequency = freq;
    }

    /**
     * @return Gets the report frequency config.
     */
    public ReportFrequency getReportFrequency() {
        return m_reportFrequency;
    }

    /**
     * @return the report template ID
     */
    public String getReportTemplateID() {
        // Null only when no template is set. A set template must carry an ID.
        return getTemplate() != null ? getTemplate().getID().getID() : null;
    }

    public void setReportTemplateID(ReportTemplateID id) {
        // A new template holding only the ID replaces the current one, so any other template data
        // is dropped.
        if(id == null) {
             throw new IllegalArgumentException("The report template id parameter cannot be null");
        }
        ReportTemplate template = new ReportTemplate();
        template.setID(id);
        setTemplate(template);
    }

    @Override
    public String toString() {
        return "Report [" + getID() + "] " + getName();
    }

    /* Protected constructor
     * @param id Config ID
     * @param name A name for the report config
     * @param owner ID of the owner
     * @param template An instance of the ReportTemplate
     * @param exporter The exporter config.
     * @param freqConfig The repeat frequency for the config.
     */
    protected BaseReportData(ReportConfigID id, String name, int owner, ReportTemplate template, ReportExporterConfig exporter, ReportFrequency freqConfig) {
            // Going through the setters applies the name check, so a null or blank name makes this
            // constructor throw IllegalArgumentException. The other arguments may be null.
            this.setID(id);
            this.setName(name);
            this.setOwner(owner);
            this.setTemplate(template);
            this.setExporterConfig(exporter);
            this.setReportFrequency(freqConfig);
    }
}
