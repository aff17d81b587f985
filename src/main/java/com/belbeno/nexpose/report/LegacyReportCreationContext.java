/*
 * Sets up and runs one legacy report generation. The constructor picks a data store manager from a
 * system property and creates the template's sections and the configured exporter. Template-level
 * properties are copied into sections and exporter as defaults. generateReport initializes the
 * exporter. For document exporters it then runs every section through initialize, build,
 * numbering, link validation and finish, one phase at a time, before exporting. Sections and
 * exporter all receive this context and share its main Document, lookup helpers and synchronized
 * parameter map. close releases whichever data store manager was created.
 */
package com.belbeno.nexpose.report;

import com.belbeno.auth.UserCredentials;
import com.belbeno.doc.BlockNumberer;
import com.belbeno.doc.Document;
import com.belbeno.doc.DocumentLinkValidator;
import com.belbeno.doc.IDocElement;
import com.belbeno.model.asset.assessment.vulnerability.VulnerabilityNaturalID;
import com.belbeno.multitenant.silo.SiloID;
import com.belbeno.nex.nsc.report.ReportID;
import com.belbeno.nex.nsc.vulnerability.solution.SolutionNaturalID;
import com.belbeno.nexpose.content.service.IContentServiceRegistry;
import com.belbeno.nexpose.datastore.DBManager;
import com.belbeno.nexpose.datastore.DataStoreException;
import com.belbeno.nexpose.oem.OEMConfig;
import com.belbeno.nexpose.plugin.ServiceInfo;
import com.belbeno.nexpose.plugin.ServiceInfoManager;
import com.belbeno.nexpose.plugin.Vulnerability;
import com.belbeno.nexpose.report.cumulative.CumulativeReportDataStoreManager;
import com.belbeno.nexpose.report.service.IReportImageService;
import com.belbeno.nexpose.report.service.ReportImageServiceException;
import com.belbeno.nexpose.vuln.solution.IVulnerabilitySolutionManager;
import com.belbeno.nexpose.vuln.solution.VulnerabilitySolution;
import com.belbeno.util.ResourceBundleLoader;

import java.io.File;
import java.security.GeneralSecurityException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;

import static com.belbeno.log.LoggerConstants.DEFAULT_LOGGER;
import static com.belbeno.nexpose.log.LogUtils.forLocale;
import static com.belbeno.nexpose.log.LogUtils.forReport;
import static com.belbeno.nexpose.log.LogUtils.format;
import static com.belbeno.nexpose.log.LogUtils.withTime;

public class LegacyReportCreationContext extends
        ReportCreationContext implements ILegacyReportCreationContext {
    /**
     * Exactly one of m_reportDSM and m_cumulativeRDSM is assigned by the constructor, so the other
     * stays null for the life of the context.
     */
    protected ReportDataStoreManager        m_reportDSM;
    protected CumulativeReportDataStoreManager m_cumulativeRDSM;
    protected String                        m_reportName;
    protected List<ReportSection>           m_sections;
    protected ReportExporter                m_exporter;
    protected Document                      m_doc;
    protected int                           m_exportSequence;
    protected IReportImageService           m_imageService;
    protected ServiceInfoManager            m_svcMgr;
    protected ReportDecryptor               m_decryptor;
    /**
     * Parameters shared between sections and the exporter; wrapped with
     * Collections.synchronizedMap so that single put, get and remove calls are atomic across
     * threads.
     */
    protected Map<String, Object>           m_params;

    /**
     * Defaults to false until setReportLandscape is called.
     */
    private boolean                         m_generateLandscape;

    /**
     * The superclass constructor runs before the null check on imageService, so a null image
     * service still fails with IllegalArgumentException, but only after the superclass has been
     * set up.
     */
    public LegacyReportCreationContext(ReportConfig config, ReportID generatedID, File outputDir, IReportImageService imageService, IContentServiceRegistry contentServiceRegistry, ServiceInfoManager svcMgr, ReportDecryptor decryptor, NSCLocator nsc, OEMConfig oemConfig)
            throws InstantiationException, IllegalAccessException, SQLException {
        super(config, outputDir, nsc, oemConfig, contentServiceRegistry);
        if (imageService == null) {
            throw new IllegalArgumentException("Image service cannot be null");
        }
        try {
            // Boolean.parseBoolean is true only for the text "true", ignoring case, so an absent
            // or other value of the property selects the cumulative manager.
            if(!Boolean.parseBoolean(
                    System.getProperty("com.belbeno.enable.non.cumulative.reports"))) {
                m_cumulativeRDSM = new CumulativeReportDataStoreManager(
                        config.getID(), this, nsc, DBManager.getSiloConnection(
                                config.getID().getSiloID()));
            } else {
                m_reportDSM = new ReportDataStoreManager(
                        config.getID(), this, nsc, DBManager.getSiloConnection(
                                config.getID().getSiloID()));
            }
            m_reportName = config.getName();
        } catch (DataStoreException | SQLException e){
            throw new RuntimeException(e.toString(), e);
        }
        m_imageService = imageService;
        m_svcMgr = svcMgr;
        m_sections = new ArrayList<ReportSection>();
        m_exportSequence = 1;
        m_decryptor = decryptor;
        // The map is created before the section loop because PCI special notes sections put
        // entries into it during construction.
        m_params = Collections.synchronizedMap(new HashMap<String, Object>());
        // The main document is named after the report and starts empty; sections fill it during
        // generateReport.
        m_doc = new Document(m_reportName);

        // Set up sections objects
        ReportTemplate template = config.getTemplate();
        // Without a template, no sections are created and m_reportTitle is not set here.
        if (template != null) {
            m_reportTitle = template.getDescriptor().getName();
            Iterator reportSections =
                    template.getReportSections();
            while (reportSections.hasNext()) {
                ReportSectionConfig sectionConfig =
                     (ReportSectionConfig) reportSections.next();
                ReportSection section = sectionConfig.newInstance();

                // A template-level section property is pushed into each section only when that
                // section's own config has no value for the name. For example, if the template
                // gives "x" and the section config also defines "x", setProperty is not called for
                // "x".
                Iterator spnames = template.getReportSectionPropertyNames();
                while (spnames.hasNext()) {
                    String spname = (String) spnames.next();
                    if (sectionConfig.getProperty(spname) == null) {
                        section.setProperty(
                                spname, template.getReportSectionProperty(spname));
                    }
                }
                // Either PCI special notes class triggers the same three parameters. If several
                // such sections appear, the later ones overwrite the same keys with the same
                // calls.
                if (section instanceof PCISpecialNotesV12 ||
                        section instanceof com.belbeno.nexpose.report.cumulative.PCISpecialNotesV12) {
                    m_params.put("remoteAccessServices", PCISpecialNotesParams.getRemoteAccessServiceTypes());
                    m_params.put("httpRemoteAccessServices", PCISpecialNotesParams.getHTTPRemoteAccessServiceFPs());
                    m_params.put("embeddedDevices", PCISpecialNotesParams.getEmbeddedDeviceTypes());
                }
                m_sections.add(section);
            }
        }

        // set up exporter object
        ReportExporterConfig exporterConfig = config.getExporterConfig();
        m_exporter = exporterConfig.newInstance();
        // Exporter properties follow the same rule as section properties: the report config's
        // value is applied only where the exporter config has none.
        Iterator pnames = config.exporterPropertyNames();
        while (pnames.hasNext()) {
            String pname = (String) pnames.next();
            if (exporterConfig.getProperty(pname) == null) {
                m_exporter.setProperty(pname, config.getExporterProperty(pname));
            }
        }

        m_generatedID = generatedID;
    }

    @Override
    public IVulnerabilitySolutionManager getSolutionManager() {
        return m_contentServiceRegistry.getVulnerabilitySolutionManager();
    }

    @Override
    public ReportDataStoreManager getDataStoreManager() {
        return m_reportDSM;
    }

    @Override
    public CumulativeReportDataStoreManager getCumulativeReportDataStoreManager() {
        return m_cumulativeRDSM;
    }

    @Override
    public String getReportName() {
        return m_reportName;
    }

    @Override
    public String getShortReportSummary() throws ReportException, SQLException {
        // Makes the same property test as the constructor to decide which of the two managers to
        // ask for the summary.
        if (Boolean.parseBoolean(System.getProperty("com.belbeno.enable.non.cumulative.reports"))) {
            return this.m_reportDSM.shortReportSummary();
        }
        return this.m_cumulativeRDSM.shortReportSummary();
    }

    @Override
    public ResourceBundle loadResources(String className) {
        // Keeps only the text after the last dot, so "a.b.Foo" becomes "Foo". With no dot,
        // lastIndexOf gives -1, the start index becomes 0, and the whole name is used.
        className = className.substring(className.lastIndexOf(".")+1, className.length());
        // Bundles with base name "reports" are read from the "shared/resources" directory beside
        // the NSC root directory, in the report's locale.
        return new ResourceBundleLoader(
                new File(new File(m_nsc.getRootDir().getParentFile(), "shared"), "resources"),
                "reports").getResourceBundle(className, getReportLocale());
    }

    @Override
    public ServiceInfo getServiceInfo(String os) {
        // With no service manager, this returns null instead of failing.
        if (m_svcMgr == null) {
            return null;
        }
        return m_svcMgr.getServiceInfo(os);
    }

    @Override
    public Vulnerability getVulnerability(VulnerabilityNaturalID vulnID) {
        return m_contentServiceRegistry.getVulnerabilityManager().getVulnerability(vulnID);
    }

    @Override
    public VulnerabilitySolution getSolution(SolutionNaturalID solID) {
        return m_contentServiceRegistry.getVulnerabilitySolutionManager().getSolution(solID);
    }

    @Override
    public Document getMainDoc() {
        return m_doc;
    }

    @Override
    public File getReportImageFile(String filename) throws ReportImageServiceException {
        // The image is looked up in the silo of this report's config. A missing image becomes a
        // ReportImageServiceException naming the file.
        SiloID siloID = m_reportConfig.getID().getSiloID();
        ReportImage reportImage = m_imageService.getAvailableReportImage(siloID, filename);
        if (reportImage == null) {
            throw new ReportImageServiceException("Report image not found: " + filename);
        }
        return reportImage.getImageFile();
    }

    @Override
    public void generateReport() throws Exception {
        long startTime = System.currentTimeMillis();

        Locale reportLocale = getReportLocale();
        DEFAULT_LOGGER.info(format("Generating report.", forLocale(reportLocale), forReport(m_reportConfig)));

        DEFAULT_LOGGER.debug("Initializing report generator");
        // The exporter is initialized before any section work, whatever its type.
        m_exporter.initialize(this);

        // Only document exporters get the section pipeline. Other exporters go straight to export,
        // and their sections are never initialized, built or finished.
        if (m_exporter instanceof DocumentReportExporter) {
            // Create the document tree representing the report
            for (Iterator<ReportSection> it = m_sections.iterator(); it.hasNext(); ) {
                ReportGenerator.checkInterrupted();
                ReportSection section = it.next();
                DEFAULT_LOGGER.debug(format("Initializing report section {}",forReport(m_reportConfig)), section.getName());
                section.initialize(this);
            }

            DEFAULT_LOGGER.debug("Building report sections");
            for (Iterator<ReportSection> it = m_sections.iterator(); it.hasNext(); ) {
                ReportGenerator.checkInterrupted();
                ReportSection section = it.next();
                DEFAULT_LOGGER.debug(format("Building report section {}", forReport(m_reportConfig)), section.getName());
                section.build(this);
            }

            // Numbering and link validation run only after every section has built its part of the
            // tree, and before any section finishes. The anonymous subclasses add an interruption
            // check for each element visited.
            new BlockNumberer()
            {
                @Override
                protected void doNumbering(IDocElement de, Map<String, String> refTable) throws Exception {
                    ReportGenerator.checkInterrupted();
                    super.doNumbering(de, refTable);
                }
            }.processDoc(getMainDoc());

            new DocumentLinkValidator()
            {
                @Override
                protected void doRefHashCreate(IDocElement de, Map<String, IDocElement> sourceRefHash, List<ElementXRef> sourceXRefList) throws Exception {
                    ReportGenerator.checkInterrupted();
                    super.doRefHashCreate(de, sourceRefHash, sourceXRefList);
                }
            }.processDoc(getMainDoc());

            // finish up any formatting of the document
            for (Iterator<ReportSection> it = m_sections.iterator(); it.hasNext(); ) {
                ReportGenerator.checkInterrupted();
                ReportSection section = it.next();
                DEFAULT_LOGGER.debug(format("Finishing report section {}",forReport(m_reportConfig)), section.getName());
                section.finish(this);
            }
        }

        File outputDir = null;
        // do not try to get the generated output directory for the DatabaseReportExporter
        if (!(m_exporter instanceof DatabaseReportExporter) &&
            !(m_exporter instanceof com.belbeno.nexpose.report.cumulative.DatabaseReportExporter)) {
            outputDir = getReportOutputDir(m_outputDir, m_generatedID);
        }

        m_exporter.export(this, outputDir);

        DEFAULT_LOGGER.info(format("Finished generating report.", forReport(m_reportConfig), withTime(startTime)));
    }

    @Override
    public Iterator<ReportSection> getSections() {
        // The read-only view means calling remove on the returned iterator throws
        // UnsupportedOperationException instead of changing m_sections.
        return Collections.unmodifiableList(m_sections).iterator();
    }

    @Override
    public ReportExporter getExporter() {
        return m_exporter;
    }

    @Override
    public UserCredentials decrypt(String userName, String secret,
            String keyName, String keystorePath) throws GeneralSecurityException {
        return m_decryptor.decrypt(userName, secret, keyName, keystorePath);
    }

    @Override
    public void setParam(String name, Object value) {
        // Setting a name that already exists replaces the earlier value. getParam and removeParam
        // return null for unknown names.
        m_params.put(name, value);
    }

    @Override
    public Object getParam(String name) {
        return m_params.get(name);
    }

    @Override
    public Object removeParam(String name) {
        Object value = m_params.remove(name);
        return value;
    }

    @Override
    public void close() {
        // Closes whichever managers were created. Any Throwable, Errors included, is logged and
        // not rethrown, so close never propagates a failure.
        try {
            if (m_reportDSM != null) {
                m_reportDSM.close();
            }
            if (m_cumulativeRDSM != null) {
                m_cumulativeRDSM.close();
            }
        } catch (Throwable e) {
            DEFAULT_LOGGER.error("Failed to close report data store.", e);
        }
    }

    @Override
    public boolean isReportLandscape() {
        return m_generateLandscape;
    }

    @Override
    public void setReportLandscape(boolean landscape) {
        m_generateLandscape = landscape;
    }

}
