/*
 * Writes a cumulative vulnerability report of type "data" as a UTF-8 CSV file: one header row of
 * attribute display names, then one row per record from the cumulative data store. initialize
 * loads the localized labels and sets the date format's time zone, and must run before export.
 * export opens the shared writer, builds the store query from the report's filter data, and passes
 * each row map to writeCSVRow. writeCSVRow walks the template's attributes in the header's order
 * and turns each value into text. Descriptions, proofs, PCI status, risk scores, CVE lists, result
 * codes, site importance, age and exploit skill have their own rules, and every other attribute is
 * formatted by its runtime type.
 */
package com.belbeno.nexpose.report.cumulative;

import com.google.common.base.Joiner;
import com.belbeno.csv.CSVWriter;
import com.belbeno.doc.DocumentExportException;
import com.belbeno.doc.DocumentImporter;
import com.belbeno.doc.IDocElement;
import com.belbeno.doc.PlainTextExporter;
import com.belbeno.model.vulnerability.exploit.ExploitSkillLevel;
import com.belbeno.nexpose.plugin.IVulnerabilityDescription;
import com.belbeno.nexpose.report.ILegacyReportCreationContext;
import com.belbeno.nexpose.report.ReportAttribute;
import com.belbeno.nexpose.report.ReportAttributeDescriptor;
import com.belbeno.nexpose.report.ReportConfig;
import com.belbeno.nexpose.report.ReportException;
import com.belbeno.nexpose.report.ReportExporter;
import com.belbeno.nexpose.report.ReportGenerator;
import com.belbeno.nexpose.report.ReportInterruptException;
import com.belbeno.nexpose.report.ReportTemplate;
import com.belbeno.nexpose.report.ReportTemplateType;
import com.belbeno.nexpose.report.VulnerabilityStatusFilter;
import com.belbeno.nexpose.repositories.ScrollableResults;
import com.belbeno.nexpose.risk.RiskUtils;
import com.belbeno.nexpose.site.Site;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.TimeZone;

import org.xml.sax.SAXException;

/**
 * CSVReportExporter
 *
 * Exports report to CSV format
 *
 *
 */
public class CSVReportExporter extends ReportExporter {

    /**
     * Localized PCI compliance labels. writeCSVRow picks one from the test result code and, for
     * some codes, from the row's Boolean compliance value.
     */
    private String m_pciStatusPass;
    private String m_pciStatusFail;
    private String m_pciStatusNotApplicable;

    /**
     * Localized test result labels, chosen by the numeric result code in the test result
     * description column.
     */
    private String m_vulnerable;
    private String m_vulnerableVersion;
    private String m_potential;
    private String m_excludedVulnerable;
    private String m_excludedVulnerableVersion;
    private String m_excludedPotential;
    private String m_overridden;
    private String m_notVulnerable;
    private String m_notVulnerableVersion;
    private String m_notVulnerableSuperseded;
    private String m_skippedDOS;
    private String m_skippedDisabled;
    private String m_noTest;
    private String m_error;
    private String m_unknown;

    /**
     * Localized site importance labels, read in initialize under the key each Site.RiskFactorType
     * reports as its importance level.
     */
    private String m_siteImportanceVeryLow;
    private String m_siteImportanceLow;
    private String m_siteImportanceNormal;
    private String m_siteImportanceHigh;
    private String m_siteImportanceVeryHigh;
    private String m_siteImportanceUnknown;

    /**
     * MessageFormat patterns for vulnerability age; the singular one is used only when the age is
     * exactly 1.
     */
    private String m_vulnerabilityAgeSingular;
    private String m_vulnerabilityAgePlural;

    /**
     * Localized labels for the three ExploitSkillLevel values that writeCSVRow recognizes.
     */
    private String m_noviceSkillLevel;
    private String m_intermediateSkillLevel;
    private String m_expertSkillLevel;

    /**
     * Writer for the current export, opened and closed inside export. Because it is a field,
     * export is synchronized, so two exports on one instance cannot share it at the same time.
     */
    private CSVWriter m_writer;
    /**
     * Dates are written as year-month-day with no time. initialize replaces the default time zone
     * with the report's, so a timestamp near midnight lands on the date seen in that zone.
     * SimpleDateFormat keeps mutable state, so it relies on export's lock.
     */
    private DateFormat m_dateFormat = new SimpleDateFormat("yyyy-MM-dd");

    /**
     * Reads every label from the exporter's resource bundle and applies the report time zone to
     * the date format. ResourceBundle.getString throws MissingResourceException for an absent key,
     * so a bundle missing any of these keys stops initialization.
     */
    @Override
    public void initialize(ILegacyReportCreationContext context) {
        ResourceBundle resources = context.loadResources("com.belbeno.nexpose.report.CSVReportExporter");

        m_pciStatusPass = resources.getString("pciStatusPass");
        m_pciStatusFail = resources.getString("pciStatusFail");
        m_pciStatusNotApplicable = resources.getString("pciStatusNotApplicable");

        m_vulnerable = resources.getString("vulnerable");
        m_vulnerableVersion = resources.getString("vulnerableVersion");
        m_potential = resources.getString("potential");
        m_excludedVulnerable = resources.getString("excludedVulnerable");
        m_excludedVulnerableVersion = resources.getString("excludedVulnerableVersion");
        m_excludedPotential = resources.getString("excludedPotential");
        m_overridden = resources.getString("overridden");
        m_notVulnerable = resources.getString("notVulnerable");
        m_notVulnerableVersion = resources.getString("notVulnerableVersion");
        m_notVulnerableSuperseded = resources.getString("notVulnerableSuperseded");
        m_skippedDOS = resources.getString("skippedDOS");
        m_skippedDisabled = resources.getString("skippedDisabled");
        m_noTest = resources.getString("noTest");
        m_error = resources.getString("error");
        m_unknown = resources.getString("unknown");

        m_vulnerabilityAgeSingular = resources.getString("vulnerabilityAgeSingular");
        m_vulnerabilityAgePlural = resources.getString("vulnerabilityAgePlural");

        m_noviceSkillLevel = resources.getString("noviceSkillLevel");
        m_intermediateSkillLevel = resources.getString("intermediateSkillLevel");
        m_expertSkillLevel = resources.getString("expertSkillLevel");

        m_siteImportanceVeryLow = resources.getString(Site.RiskFactorType.VERY_LOW.getImportanceLevel());
        m_siteImportanceLow = resources.getString(Site.RiskFactorType.LOW.getImportanceLevel());
        m_siteImportanceNormal = resources.getString(Site.RiskFactorType.NORMAL.getImportanceLevel());
        m_siteImportanceHigh = resources.getString(Site.RiskFactorType.HIGH.getImportanceLevel());
        m_siteImportanceVeryHigh = resources.getString(Site.RiskFactorType.VERY_HIGH.getImportanceLevel());

        // TimeZone.getTimeZone returns GMT for an ID it does not recognize, so an unknown
        // configured zone gives GMT dates.
        m_dateFormat.setTimeZone(TimeZone.getTimeZone(context.getReportConfig().getTimezone()));
    }

    /**
     * Checks the config and template before creating any file, so a null config or a non-data
     * template fails with ReportException and writes no output. Any failure while querying or
     * writing rows is wrapped in a ReportException.
     */
    @Override
    public synchronized void export(ILegacyReportCreationContext context)
            throws IOException, ReportException {
        ReportConfig config = context.getReportConfig();
        if (config == null) {
            throw new ReportException("Report configuration cannot be null.");
        }

        ReportTemplate template = config.getTemplate();

        if (template == null || !ReportTemplateType.DATA.equals(template.getType())) {
            throw new ReportException("Invalid report template. Template type should be 'data'.");
        }

        try {
            // The output path comes from the base class. The explicit UTF-8 encoding keeps
            // localized labels and non-ASCII text independent of the platform's default charset.
            m_writer = new CSVWriter(new OutputStreamWriter(new FileOutputStream(getOuputFile(context)), "UTF-8"));

            // write header
            for (ReportAttribute attr : template.getAttributes()) {
                // Header cells use the display name in the report's language and follow the
                // template's attribute order, which writeCSVRow repeats so values line up under
                // their headings.
                ReportAttributeDescriptor descr = attr.getDescriptor(config.getLanguage());
                m_writer.cell(descr.getDisplayName());
            }
            m_writer.endRow();

            try {
                CumulativeReportDataStoreManager dataStoreManager = context.getCumulativeReportDataStoreManager();
                // Each "vuln-status" filter string becomes a VulnerabilityStatusFilter; the set
                // drops repeats, so listing the same status twice changes nothing.
                Iterator<String> vulnStatusFilter = config.getFilterData("vuln-status");
                Set<VulnerabilityStatusFilter> filters = new HashSet<VulnerabilityStatusFilter>();
                while (vulnStatusFilter.hasNext()) {
                    filters.add(VulnerabilityStatusFilter.getFilter(vulnStatusFilter.next()));
                }
                // Only the presence of a "validated-vulns-only" entry matters; its values are
                // never read.
                boolean hasValuesFilter = config.getFilterData("validated-vulns-only").hasNext();
                // try-with-resources closes the scroll even when writing a row throws, before the
                // outer catch wraps the exception.
                try (ScrollableResults scroll = dataStoreManager.customVulnExport(filters, hasValuesFilter)) {
                    while (scroll.hasNext()) {
                        @SuppressWarnings("unchecked")
                        Map<ReportAttribute, Object> row = (Map<ReportAttribute, Object>) scroll.next();
                        writeCSVRow(row, template);
                    }
                }
            } catch (Exception e) {
                // Catching Exception here also wraps IOException, DocumentExportException and
                // ReportInterruptException from writeCSVRow. Callers therefore see a cancelled
                // export as a ReportException carrying that cause.
                throw new ReportException("Error while exporting custom csv report: ", e);
            }
        } finally {
            m_writer.close();
        }
    }

    /**
     * Maximum number of CVE IDs or URLs written in one cell; longer lists are cut, not spread over
     * more cells.
     */
    private static final int CVEID_EXPORT_LIMIT = 10;

    /**
     * Converts one result row into CSV cells in the template's attribute order, then ends the row.
     * A null value gives an empty cell for any attribute. Non-null values are matched against the
     * special attributes first, and otherwise formatted by type.
     */
    private void writeCSVRow(Map<ReportAttribute, Object> row, ReportTemplate template)
            throws IOException, DocumentExportException, ReportInterruptException {
        // Runs once per row, so a cancelled report stops between rows rather than partway through
        // one; the ReportInterruptException propagates to export.
        ReportGenerator.checkInterrupted();
        for (ReportAttribute attr : template.getAttributes()) {
            Object val = row.get(attr);
            if (val == null) {
                m_writer.cell(null);
                continue;
            }

            if (attr.equals(ReportAttribute.VULNERABILITY_DESCRIPTION)) {
                // The value is cast to IVulnerabilityDescription, and its structured document is
                // flattened to plain text with surrounding whitespace trimmed.
                IVulnerabilityDescription description = (IVulnerabilityDescription)val;
                IDocElement descriptionData = description.getDescriptionData();
                m_writer.cell(PlainTextExporter.getPlainText(descriptionData).trim());

            } else if (attr.equals(ReportAttribute.VULNERABILITY_PROOF)) {
                // The proof is stored as markup, which DocumentImporter parses into a document
                // before it is flattened like the description.
                String proof = (String) val;
                DocumentImporter importer = new DocumentImporter();

                // An empty proof gives a single space instead of an empty cell.
                if (proof == null || proof.length() <= 0) {
                    m_writer.cell(" ");
                } else {
                    try (BufferedReader reader = new BufferedReader(new StringReader(proof))) {
                        IDocElement proofDoc = importer.parse(reader);
                        m_writer.cell(PlainTextExporter.getPlainText(proofDoc).trim());
                    } catch (IOException | SAXException ex) {
                        m_writer.cell(" ");
                    }
                }

            } else if (attr.equals(ReportAttribute.VULNERABILITY_PCI_COMPLIANCE_STATUS)) {
                // PCI status depends on the same row's test result code, so the row must carry
                // VULNERABILITY_TEST_RESULT_CODE as a Byte whenever this column is in the
                // template.
                byte result = ((Byte) row.get(ReportAttribute.VULNERABILITY_TEST_RESULT_CODE)).byteValue();
                switch (result) {
                    // vulnerable, vulnerable version, potential
                    case 2:
                    case 3:
                    case 9:
                        // For these vulnerable codes the Boolean value decides: true gives the
                        // pass label, false the fail label.
                        m_writer.cell(((Boolean) val).booleanValue() ? m_pciStatusPass : m_pciStatusFail);
                        break;
                    // excluded vulnerable, excluded vulnerable version, excluded potential
                    case 11:
                    case 12:
                    case 13:
                        // Excluded findings always count as passing, whatever the Boolean value
                        // holds.
                        m_writer.cell(m_pciStatusPass);
                        break;
                    default:
                        // Every other code, including not vulnerable (1) and overridden (14), is
                        // reported as not applicable.
                        m_writer.cell(m_pciStatusNotApplicable);
                }

            } else if (attr.equals(ReportAttribute.VULNERABILITY_RISK_SCORE) || attr.equals(ReportAttribute.ASSET_RISK_SCORE)) {
                // Both risk score columns read the value as a Float and share the formatting in
                // RiskUtils.
                m_writer.cell(RiskUtils.formatRiskScore(((Float) val)));

            } else if (attr.equals(ReportAttribute.VULNERABILITY_CVE_IDs) || attr.equals(ReportAttribute.VULNERABILITY_CVE_URLs)) {
                @SuppressWarnings("unchecked")
				List<String> allCVEs = new ArrayList<String>((Collection<String>) val);
                int count = Math.min(allCVEs.size(), CVEID_EXPORT_LIMIT);
                m_writer.cell(Joiner.on(",").join(allCVEs.subList(0, count)));

            } else if (attr.equals(ReportAttribute.VULNERABILITY_TEST_RESULT_CODE)) {
                // Writes a short fixed code for each result value. Unlike the description column
                // below, these codes do not depend on the report language. Values with no case,
                // such as 10, fall to the default code.
                switch ((Byte) val) {
                    case 1:
                        m_writer.cell("nv");
                        break;
                    case 2:
                        m_writer.cell("ve");
                        break;
                    case 3:
                        m_writer.cell("vv");
                        break;
                    case 4:
                        m_writer.cell("sv");
                        break;
                    case 5:
                        m_writer.cell("sd");
                        break;
                    case 6:
                        m_writer.cell("er");
                        break;
                    case 7:
                        m_writer.cell("ds");
                        break;
                    case 8:
                        m_writer.cell("nt");
                        break;
                    case 9:
                        m_writer.cell("vp");
                        break;
                    case 11:
                        m_writer.cell("ee");
                        break;
                    case 12:
                        m_writer.cell("ev");
                        break;
                    case 13:
                        m_writer.cell("ep");
                        break;
                    case 14:
                        m_writer.cell("ov");
                        break;
                    case 15:
                        m_writer.cell("ss");
                        break;
                    default:
                        m_writer.cell("uk");
                }
            } else if (attr.equals(ReportAttribute.VULNERABILITY_TEST_RESULT_DESCRIPTION)) {
                // Uses the same numeric codes as the column above, but maps them to localized
                // labels; any other value gets the unknown label.
                switch ((Byte) val) {
                    case 1:
                        m_writer.cell(m_notVulnerable);
                        break;
                    case 2:
                        m_writer.cell(m_vulnerable);
                        break;
                    case 3:
                        m_writer.cell(m_vulnerableVersion);
                        break;
                    case 4:
                        m_writer.cell(m_notVulnerableVersion);
                        break;
                    case 5:
                        m_writer.cell(m_skippedDOS);
                        break;
                    case 6:
                        m_writer.cell(m_error);
                        break;
                    case 7:
                        m_writer.cell(m_skippedDisabled);
                        break;
                    case 8:
                        m_writer.cell(m_noTest);
                        break;
                    case 9:
                        m_writer.cell(m_potential);
                        break;
                    case 11:
                        m_writer.cell(m_excludedVulnerable);
                        break;
                    case 12:
                        m_writer.cell(m_excludedVulnerableVersion);
                        break;
                    case 13:
                        m_writer.cell(m_excludedPotential);
                        break;
                    case 14:
                        m_writer.cell(m_overridden);
                        break;
                    case 15:
                        m_writer.cell(m_notVulnerableSuperseded);
                        break;
                    default:
                        m_writer.cell(m_unknown);
                }

            } else if (attr.equals(ReportAttribute.SITE_IMPORTANCE)) {
                // Maps each importance level to the label loaded in initialize; the default branch
                // covers any other constant.
                switch ((Site.RiskFactorType)val) {
                    case VERY_LOW:
                        m_writer.cell(m_siteImportanceVeryLow);
                        break;
                    case LOW:
                        m_writer.cell(m_siteImportanceLow);
                        break;
                    case NORMAL:
                        m_writer.cell(m_siteImportanceNormal);
                        break;
                    case HIGH:
                        m_writer.cell(m_siteImportanceHigh);
                        break;
                    case VERY_HIGH:
                        m_writer.cell(m_siteImportanceVeryHigh);
                        break;
                    default:
                        m_writer.cell(m_siteImportanceUnknown);
                        break;
                }

            } else if (attr.equals(ReportAttribute.VULNERABILITY_AGE)) {
                // An age given as a Long fills the pattern's first argument. An age of 1 uses the
                // singular pattern, while 0 or 30 use the plural one.
                if (val instanceof Long) {
                    long value = ((Long) val).longValue();
                    if (value == 1) {
                        m_writer.cell(MessageFormat.format(m_vulnerabilityAgeSingular, new Object[]{Long.valueOf(value)}));
                    } else {
                        m_writer.cell(MessageFormat.format(m_vulnerabilityAgePlural, new Object[]{Long.valueOf(value)}));
                    }
                }

            } else if (attr.equals(ReportAttribute.EXPLOIT_MINIMUM_SKILL)) {
                // Each recognized skill level is matched with equals and mapped to its localized
                // label.
                if (val instanceof ExploitSkillLevel) {
                    ExploitSkillLevel skill = (ExploitSkillLevel) val;
                    if (ExploitSkillLevel.NOVICE.equals(skill)) {
                        m_writer.cell(m_noviceSkillLevel);
                    } else if (ExploitSkillLevel.INTERMEDIATE.equals(skill)) {
                        m_writer.cell(m_intermediateSkillLevel);
                    } else if (ExploitSkillLevel.EXPERT.equals(skill)) {
                        m_writer.cell(m_expertSkillLevel);
                    }
                }
            } else {
                // Attributes with no special rule are formatted by runtime type. Documents become
                // trimmed plain text, and collections are joined with commas with no limit. Dates
                // use the report-zone date format, and anything else uses toString.
                if (val instanceof IDocElement) {
                    IDocElement docElement = (IDocElement) val;
                    m_writer.cell(PlainTextExporter.getPlainText(docElement).trim());
                } else if (val instanceof Collection<?>) {
                    m_writer.cell(Joiner.on(",").join((Collection<?>)val));
                } else if (val instanceof Date) {
                    m_writer.cell(m_dateFormat.format((Date) val));
                } else {
                    m_writer.cell(val.toString());
                }
            }
        }
        // Ends the record once the attribute loop finishes, so each result row yields one CSV
        // record under the header.
        m_writer.endRow();
    }
}
