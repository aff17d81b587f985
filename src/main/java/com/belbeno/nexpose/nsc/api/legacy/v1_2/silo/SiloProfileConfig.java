/*
 * Describes a silo profile's contents as XML for the API: on top of the ID, name and description
 * passed to SiloProfileData, it carries six containers for licensed modules, global scan
 * templates, global report templates, global scan engines, restricted report sections and
 * restricted report formats. Each container starts empty and every setter refuses null, so through
 * this class's methods the getters do not return null and SiloProfileAssembler can iterate them
 * without checks. Add methods wrap a non-empty name in the matching item type and append it to the
 * current container.
 */
package com.belbeno.nexpose.nsc.api.legacy.v1_2.silo;

import com.belbeno.nexpose.nsc.api.legacy.v1_2.report.ReportFormatType;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlType
@XmlAccessorType(XmlAccessType.NONE)
public class SiloProfileConfig extends SiloProfileData {
    /**
     * Protected, and each set to an empty container here so add methods work right after either
     * constructor.
     */
    protected LicensedModules m_licensedModules = new LicensedModules();
    protected GlobalScanTemplates m_globalScanTemplates = new GlobalScanTemplates();
    protected GlobalReportTemplates m_globalReportTemplates = new GlobalReportTemplates();
    protected GlobalScanEngines m_globalScanEngines = new GlobalScanEngines();
    protected RestrictedReportSections m_restrictedReportSections = new RestrictedReportSections();
    protected RestrictedReportFormats m_restrictedReportFormats = new RestrictedReportFormats();

    /**
     * Used when building a config field by field; all six containers are already empty.
     */
    public SiloProfileConfig() {
    }

    public SiloProfileConfig(String siloProfileID, String siloProfileName, String description) {
        super(siloProfileID, siloProfileName, description);
    }

    /**
     * Each getter returns the live container, so changes through it show up in this config.
     */
    @XmlElement(name = "LicensedModules")
    public LicensedModules getLicensedModules() {
        return this.m_licensedModules;
    }

    /**
     * Replaces the container wholesale; items added earlier through addLicensedModule are dropped
     * with the old container.
     */
    public void setLicensedModules(LicensedModules modules) {
        if (modules == null) {
            throw new IllegalArgumentException("The licensed modules must be specified.");
        }
        this.m_licensedModules = modules;
    }

    /**
     * Rejects null or empty names; duplicates are passed to the container as given.
     */
    public void addLicensedModule(String moduleName) {
        if ((moduleName == null) || (moduleName.isEmpty())) {
            throw new IllegalArgumentException("The licensed module must be specified.");
        }
        this.m_licensedModules.addLicensedModule(new LicensedModule(moduleName));
    }

    @XmlElement(name = "GlobalScanTemplates")
    public GlobalScanTemplates getGlobalScanTemplates() {
        return this.m_globalScanTemplates;
    }

    /**
     * Same null rule as the other setters; the global lists and the module list are what
     * SiloProfileAssembler reads only when the matching all flag is false.
     */
    public void setGlobalScanTemplates(GlobalScanTemplates templateList) {
        if (templateList == null) {
            throw new IllegalArgumentException("The global scan templates must be specified.");
        }
        this.m_globalScanTemplates = templateList;
    }

    public void addGlobalScanTemplate(String templateName) {
        if ((templateName == null) || (templateName.isEmpty())) {
            throw new IllegalArgumentException("The global scan template cannot be null or empty.");
        }
        this.m_globalScanTemplates.addGlobalScanTemplate(new GlobalScanTemplate(templateName));
    }

    @XmlElement(name = "GlobalReportTemplates")
    public GlobalReportTemplates getGlobalReportTemplates() {
        return this.m_globalReportTemplates;
    }

    public void setGlobalReportTemplates(GlobalReportTemplates reportTemplates) {
        if (reportTemplates == null) {
            throw new IllegalArgumentException("The global report templates must be specified.");
        }
        this.m_globalReportTemplates = reportTemplates;
    }

    /**
     * Report template names follow the same non-empty rule; the assembler later resolves them with
     * findReportTemplateByNames.
     */
    public void addGlobalReportTemplate(String reportTemplate) {
        if ((reportTemplate == null) || (reportTemplate.isEmpty())) {
            throw new IllegalArgumentException("The global report template cannot be null or empty.");
        }
        this.m_globalReportTemplates.addGlobalReportTemplate(new GlobalReportTemplate(reportTemplate));
    }

    @XmlElement(name = "GlobalScanEngines")
    public GlobalScanEngines getGlobalScanEngines() {
        return this.m_globalScanEngines;
    }

    public void setGlobalScanEngines(GlobalScanEngines ScanEngines) {
        if (ScanEngines == null) {
            throw new IllegalArgumentException("The global scan engines must be specified.");
        }
        this.m_globalScanEngines = ScanEngines;
    }

    /**
     * Wraps the engine name in GlobalScanEngine, whose getEngineName the assembler reads.
     */
    public void addGlobalScanEngine(String ScanEngine) {
        if ((ScanEngine == null) || (ScanEngine.isEmpty())) {
            throw new IllegalArgumentException("The global scan engine cannot be null or empty.");
        }
        this.m_globalScanEngines.addGlobalScanEngine(new GlobalScanEngine(ScanEngine));
    }

    @XmlElement(name = "RestrictedReportSections")
    public RestrictedReportSections getRestrictedReportSections() {
        return this.m_restrictedReportSections;
    }

    /**
     * Sections are read by the assembler on every conversion, regardless of any flag.
     */
    public void setRestrictedReportSections(RestrictedReportSections reportSections) {
        if (reportSections == null) {
            throw new IllegalArgumentException("The restricted report section must be specified.");
        }
        this.m_restrictedReportSections = reportSections;
    }

    public void addRestrictedReportSection(String reportSection) {
        if ((reportSection == null) || (reportSection.isEmpty())) {
            throw new IllegalArgumentException("The restricted report section cannot be null or empty.");
        }
        this.m_restrictedReportSections.addRestrictedReportSections(new RestrictedReportSection(reportSection));
    }

    @XmlElement(name = "RestrictedReportFormats")
    public RestrictedReportFormats getRestrictedReportFormats() {
        return this.m_restrictedReportFormats;
    }

    /**
     * Replacing the formats container discards earlier addRestrictedReportFormat entries.
     */
    public void setRestrictedReportFormats(RestrictedReportFormats reportFormats) {
        if (reportFormats == null) {
            throw new IllegalArgumentException("The restricted report Format must be specified.");
        }
        this.m_restrictedReportFormats = reportFormats;
    }

    /**
     * Takes a format ID, not an exporter name: ReportFormatType.fromID does the lookup, unlike the
     * assembler, which maps by exporter name.
     */
    public void addRestrictedReportFormat(String reportFormat) {
        if ((reportFormat == null) || (reportFormat.isEmpty())) {
            throw new IllegalArgumentException("The restricted report format name cannot be null or empty.");
        }
        RestrictedReportFormat format = new RestrictedReportFormat();
        format.m_reportFormatType = ReportFormatType.fromID(reportFormat);
        // Appends straight to the container's list field, bypassing any container method, so that
        // list must already exist.
        this.m_restrictedReportFormats.m_restrictedReportFormatList.add(format);
    }
}
