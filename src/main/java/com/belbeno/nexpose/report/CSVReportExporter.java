/*
 * Writes a data-type report template to a UTF-8 CSV file: first a header row of attribute display
 * names, then one row per record streamed from the data store. The records are filtered by the
 * vulnerability-status and validated-only settings in the report config. initialize must run
 * before export, because it loads the localized labels from a resource bundle and sets the date
 * format's time zone. writeCSVRow then turns each raw value into text according to its attribute,
 * using those labels for the status, PCI, importance, age and skill columns. Cells follow the
 * template's attribute order, so every data row lines up with the header.
 */
package com.belbeno.nexpose.report;

import com.google.common.base.Joiner;
import com.belbeno.csv.CSVWriter;
import com.belbeno.doc.DocumentExportException;
import com.belbeno.doc.DocumentImporter;
import com.belbeno.doc.IDocElement;
import com.belbeno.doc.PlainTextExporter;
import com.belbeno.model.vulnerability.exploit.ExploitSkillLevel;
import com.belbeno.nexpose.plugin.IVulnerabilityDescription;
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

public class CSVReportExporter extends ReportExporter {
   /**
    * These label fields hold localized text that initialize fills in; until initialize has run
    * they are null, and the cells that use them get no text.
    */
   private String m_pciStatusPass;
   private String m_pciStatusFail;
   private String m_pciStatusNotApplicable;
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
   private String m_siteImportanceVeryLow;
   private String m_siteImportanceLow;
   private String m_siteImportanceNormal;
   private String m_siteImportanceHigh;
   private String m_siteImportanceVeryHigh;
   private String m_siteImportanceUnknown;
   private String m_vulnerabilityAgeSingular;
   private String m_vulnerabilityAgePlural;
   private String m_noviceSkillLevel;
   private String m_intermediateSkillLevel;
   private String m_expertSkillLevel;
   /**
    * A new writer is created on each export call and closed in that call's finally block;
    * writeCSVRow writes through it, so it is only usable while export is running.
    */
   private CSVWriter m_writer;
   /**
    * Dates are printed as year-month-day only. initialize switches the format to the report's time
    * zone, so the same instant can print as a different day under different configs.
    * SimpleDateFormat is not thread-safe; export being synchronized keeps its use serial.
    */
   private DateFormat m_dateFormat = new SimpleDateFormat("yyyy-MM-dd");
   private static final int CVEID_EXPORT_LIMIT = 10;

   @Override
   public void initialize(ILegacyReportCreationContext context) {
      // ResourceBundle.getString throws MissingResourceException for an absent key, so a bundle
      // that lacks any one of these labels makes initialize fail.
      ResourceBundle bundle = context.loadResources("com.belbeno.nexpose.report.CSVReportExporter");
      this.m_pciStatusPass = bundle.getString("pciStatusPass");
      this.m_pciStatusFail = bundle.getString("pciStatusFail");
      this.m_pciStatusNotApplicable = bundle.getString("pciStatusNotApplicable");
      this.m_vulnerable = bundle.getString("vulnerable");
      this.m_vulnerableVersion = bundle.getString("vulnerableVersion");
      this.m_potential = bundle.getString("potential");
      this.m_excludedVulnerable = bundle.getString("excludedVulnerable");
      this.m_excludedVulnerableVersion = bundle.getString("excludedVulnerableVersion");
      this.m_excludedPotential = bundle.getString("excludedPotential");
      this.m_overridden = bundle.getString("overridden");
      this.m_notVulnerable = bundle.getString("notVulnerable");
      this.m_notVulnerableVersion = bundle.getString("notVulnerableVersion");
      this.m_notVulnerableSuperseded = bundle.getString("notVulnerableSuperseded");
      this.m_skippedDOS = bundle.getString("skippedDOS");
      this.m_skippedDisabled = bundle.getString("skippedDisabled");
      this.m_noTest = bundle.getString("noTest");
      this.m_error = bundle.getString("error");
      this.m_unknown = bundle.getString("unknown");
      this.m_vulnerabilityAgeSingular = bundle.getString("vulnerabilityAgeSingular");
      this.m_vulnerabilityAgePlural = bundle.getString("vulnerabilityAgePlural");
      this.m_noviceSkillLevel = bundle.getString("noviceSkillLevel");
      this.m_intermediateSkillLevel = bundle.getString("intermediateSkillLevel");
      this.m_expertSkillLevel = bundle.getString("expertSkillLevel");
      // The site-importance keys come from each RiskFactorType's importance level, not from fixed
      // strings, so the bundle keys must match those values.
      this.m_siteImportanceVeryLow = bundle.getString(Site.RiskFactorType.VERY_LOW.getImportanceLevel());
      this.m_siteImportanceLow = bundle.getString(Site.RiskFactorType.LOW.getImportanceLevel());
      this.m_siteImportanceNormal = bundle.getString(Site.RiskFactorType.NORMAL.getImportanceLevel());
      this.m_siteImportanceHigh = bundle.getString(Site.RiskFactorType.HIGH.getImportanceLevel());
      this.m_siteImportanceVeryHigh = bundle.getString(Site.RiskFactorType.VERY_HIGH.getImportanceLevel());
      // TimeZone.getTimeZone falls back to GMT for an unrecognized zone id instead of failing.
      this.m_dateFormat.setTimeZone(TimeZone.getTimeZone(context.getReportConfig().getTimezone()));
   }

   @Override
   public synchronized void export(ILegacyReportCreationContext context) throws IOException, ReportException {
      ReportConfig reportConfig = context.getReportConfig();
      if (reportConfig == null) {
         throw new ReportException("Report configuration cannot be null.");
      } else {
         ReportTemplate template = reportConfig.getTemplate();
         // Only DATA templates are exported; a null template also reaches the else branch and
         // raises a ReportException.
         if (template != null && ReportTemplateType.DATA.equals(template.getType())) {
            try {
               // FileOutputStream truncates any existing output file. UTF-8 is named explicitly so
               // that the localized labels do not depend on the platform's default encoding.
               this.m_writer = new CSVWriter(new OutputStreamWriter(new FileOutputStream(this.getOuputFile(context)), "UTF-8"));

               // Header names are taken in the report's language, in template attribute order;
               // writeCSVRow walks the same list, which keeps the columns aligned.
               for (ReportAttribute reportAttribute : template.getAttributes()) {
                  ReportAttributeDescriptor descriptor = reportAttribute.getDescriptor(reportConfig.getLanguage());
                  this.m_writer.cell(descriptor.getDisplayName());
               }

               this.m_writer.endRow();

               try {
                  ReportDataStoreManager dataStoreManager = context.getDataStoreManager();
                  // Each "vuln-status" filter value is a string that is converted by
                  // VulnerabilityStatusFilter.getFilter and collected into a set.
                  Iterator statuses = reportConfig.getFilterData("vuln-status");
                  Set<VulnerabilityStatusFilter> vulnerabilityStatusFilters = new HashSet();

                  while (statuses.hasNext()) {
                     vulnerabilityStatusFilters.add(VulnerabilityStatusFilter.getFilter((String)statuses.next()));
                  }

                  // The flag is true when the "validated-vulns-only" filter has at least one
                  // value, whatever that value is.
                  boolean validatedVulnsOnly = reportConfig.getFilterData("validated-vulns-only").hasNext();

                  // Rows come from a scrollable result rather than a full list, so each row is
                  // converted and written before the next one is read.
                  ScrollableResults scroll = dataStoreManager.customVulnExport(vulnerabilityStatusFilters, validatedVulnsOnly);
                  Throwable t = null;

                  // Both paths close the scroll; if the loop threw, a failure from close is
                  // attached to the original error as suppressed instead of replacing it.
                  try {
                     while (scroll.hasNext()) {
                        // Each row maps a ReportAttribute to its raw value; an attribute missing
                        // from the map reads as null.
                        Map<ReportAttribute, Object> row = (Map)scroll.next();
                        this.writeCSVRow(row, template);
                     }
                  } catch (Throwable t1) {
                     t = t1;
                     throw t1;
                  } finally {
                     if (scroll != null) {
                        if (t != null) {
                           try {
                              scroll.close();
                           } catch (Throwable t1) {
                              t.addSuppressed(t1);
                           }
                        } else {
                           scroll.close();
                        }
                     }

                  }
               } catch (Exception e) {
                  // Any Exception raised while reading the filters, streaming, or writing rows is
                  // wrapped in a ReportException; this includes an interruption thrown by
                  // checkInterrupted.
                  throw new ReportException("Error while exporting custom csv report: ", e);
               }

               return;
            } finally {
               // The writer is closed on success and on any failure that occurs after it was
               // created.
               this.m_writer.close();
            }
         } else {
            throw new ReportException("Invalid report template. Template type should be 'data'.");
         }
      }
   }

   /**
    * Writes one cell per template attribute, in order, then ends the row. It checks for
    * interruption first, so a cancelled report stops between rows. The branches pick a conversion
    * by attribute first, and by runtime value type only for attributes that have no special
    * handling.
    */
   private void writeCSVRow(Map<ReportAttribute, Object> row, ReportTemplate reportTemplate) throws IOException, DocumentExportException, ReportInterruptException {
      ReportGenerator.checkInterrupted();

      for(ReportAttribute attribute : reportTemplate.getAttributes()) {
          Object value = row.get(attribute);
         // A null value gives a null cell for any attribute, before any of the casts below is
         // attempted.
         if (value == null) {
            this.m_writer.cell((String)null);
         } else if (attribute.equals(ReportAttribute.VULNERABILITY_DESCRIPTION)) {
             // Description values are document trees; they are flattened to plain text and
             // trimmed.
             IDocElement desc = ((IVulnerabilityDescription)value).getDescriptionData();
            this.m_writer.cell(PlainTextExporter.getPlainText(desc).trim());
         } else if (attribute.equals(ReportAttribute.VULNERABILITY_PROOF)) {
            // The proof string is parsed by DocumentImporter into a document tree, then flattened
            // and trimmed. An empty proof, or one whose parse throws IOException or SAXException,
            // becomes a single-space cell rather than an empty one.
            String proof = (String)value;
            DocumentImporter documentImporter = new DocumentImporter();
            if (proof != null && proof.length() > 0) {
               try {
                  BufferedReader reader = new BufferedReader(new StringReader(proof));
                  Throwable t = null;

                  // As with the scroll in export, a failure from closing the reader is added as
                  // suppressed to any parse error.
                  try {
                     IDocElement element = documentImporter.parse(reader);
                     this.m_writer.cell(PlainTextExporter.getPlainText(element).trim());
                  } catch (Throwable t1) {
                     t = t1;
                     throw t1;
                  } finally {
                     if (reader != null) {
                        if (t != null) {
                           try {
                              reader.close();
                           } catch (Throwable t1) {
                              t.addSuppressed(t1);
                           }
                        } else {
                           reader.close();
                        }
                     }

                  }
               } catch (IOException | SAXException parseException) {
                  this.m_writer.cell(" ");
               }
            } else {
               this.m_writer.cell(" ");
            }
         } else if (attribute.equals(ReportAttribute.VULNERABILITY_PCI_COMPLIANCE_STATUS)) {
             // The PCI cell depends on the row's test result code as well as on its own boolean.
             // For codes 2, 3 and 9 the boolean chooses pass or fail; codes 11, 12 and 13 always
             // pass; any other code is not applicable. For example, code 3 with a false value
             // writes the fail label. The row must carry VULNERABILITY_TEST_RESULT_CODE for the
             // unboxing to succeed.
             byte result = (Byte)row.get(ReportAttribute.VULNERABILITY_TEST_RESULT_CODE);
             switch (result) {
               case 2:
               case 3:
               case 9:
                  this.m_writer.cell(((Boolean)value).booleanValue() ? this.m_pciStatusPass : this.m_pciStatusFail);
                  break;
               case 11:
               case 12:
               case 13:
                  this.m_writer.cell(this.m_pciStatusPass);
                  break;
               default:
                  this.m_writer.cell(this.m_pciStatusNotApplicable);
            }
         } else if (!attribute.equals(ReportAttribute.VULNERABILITY_RISK_SCORE) && !attribute.equals(ReportAttribute.ASSET_RISK_SCORE)) {
            if (!attribute.equals(ReportAttribute.VULNERABILITY_CVE_IDs) && !attribute.equals(ReportAttribute.VULNERABILITY_CVE_URLs)) {
               if (attribute.equals(ReportAttribute.VULNERABILITY_TEST_RESULT_CODE)) {
                  // The result code is written as a two-letter code; 10 and any unlisted code both
                  // write "uk".
                  switch ((Byte)value) {
                     case 1:
                        this.m_writer.cell("nv");
                        break;
                     case 2:
                        this.m_writer.cell("ve");
                        break;
                     case 3:
                        this.m_writer.cell("vv");
                        break;
                     case 4:
                        this.m_writer.cell("sv");
                        break;
                     case 5:
                        this.m_writer.cell("sd");
                        break;
                     case 6:
                        this.m_writer.cell("er");
                        break;
                     case 7:
                        this.m_writer.cell("ds");
                        break;
                     case 8:
                        this.m_writer.cell("nt");
                        break;
                     case 9:
                        this.m_writer.cell("vp");
                        break;
                     case 10:
                     default:
                        this.m_writer.cell("uk");
                        break;
                     case 11:
                        this.m_writer.cell("ee");
                        break;
                     case 12:
                        this.m_writer.cell("ev");
                        break;
                     case 13:
                        this.m_writer.cell("ep");
                        break;
                     case 14:
                        this.m_writer.cell("ov");
                        break;
                     case 15:
                        this.m_writer.cell("ss");
                  }
               } else if (attribute.equals(ReportAttribute.VULNERABILITY_TEST_RESULT_DESCRIPTION)) {
                  // The same result codes are mapped to localized labels; for example, 1 writes
                  // the not-vulnerable label and 9 the potential label. 10 and any unlisted code
                  // write the unknown label.
                  switch ((Byte)value) {
                     case 1:
                        this.m_writer.cell(this.m_notVulnerable);
                        break;
                     case 2:
                        this.m_writer.cell(this.m_vulnerable);
                        break;
                     case 3:
                        this.m_writer.cell(this.m_vulnerableVersion);
                        break;
                     case 4:
                        this.m_writer.cell(this.m_notVulnerableVersion);
                        break;
                     case 5:
                        this.m_writer.cell(this.m_skippedDOS);
                        break;
                     case 6:
                        this.m_writer.cell(this.m_error);
                        break;
                     case 7:
                        this.m_writer.cell(this.m_skippedDisabled);
                        break;
                     case 8:
                        this.m_writer.cell(this.m_noTest);
                        break;
                     case 9:
                        this.m_writer.cell(this.m_potential);
                        break;
                     case 10:
                     default:
                        this.m_writer.cell(this.m_unknown);
                        break;
                     case 11:
                        this.m_writer.cell(this.m_excludedVulnerable);
                        break;
                     case 12:
                        this.m_writer.cell(this.m_excludedVulnerableVersion);
                        break;
                     case 13:
                        this.m_writer.cell(this.m_excludedPotential);
                        break;
                     case 14:
                        this.m_writer.cell(this.m_overridden);
                        break;
                     case 15:
                        this.m_writer.cell(this.m_notVulnerableSuperseded);
                  }
               } else if (attribute.equals(ReportAttribute.SITE_IMPORTANCE)) {
                  // Each importance constant writes its label loaded in initialize; the default
                  // branch covers any other constant.
                  switch ((Site.RiskFactorType)value) {
                     case VERY_LOW:
                        this.m_writer.cell(this.m_siteImportanceVeryLow);
                        break;
                     case LOW:
                        this.m_writer.cell(this.m_siteImportanceLow);
                        break;
                     case NORMAL:
                        this.m_writer.cell(this.m_siteImportanceNormal);
                        break;
                     case HIGH:
                        this.m_writer.cell(this.m_siteImportanceHigh);
                        break;
                     case VERY_HIGH:
                        this.m_writer.cell(this.m_siteImportanceVeryHigh);
                        break;
                     default:
                        this.m_writer.cell(this.m_siteImportanceUnknown);
                  }
               } else if (attribute.equals(ReportAttribute.VULNERABILITY_AGE)) {
                  // The age is passed to MessageFormat as argument 0. Exactly 1 uses the singular
                  // pattern; any other count, including 0, uses the plural one. For example, age 5
                  // formats the plural pattern with 5.
                  if (value instanceof Long) {
                      long age = (Long)value;
                     if (age == 1L) {
                        this.m_writer.cell(MessageFormat.format(this.m_vulnerabilityAgeSingular, age));
                     } else {
                        this.m_writer.cell(MessageFormat.format(this.m_vulnerabilityAgePlural, age));
                     }
                  }
               } else if (attribute.equals(ReportAttribute.EXPLOIT_MINIMUM_SKILL)) {
                  // The three known skill levels map to their localized labels.
                  if (value instanceof ExploitSkillLevel) {
                      ExploitSkillLevel skillLevel = (ExploitSkillLevel)value;
                     if (ExploitSkillLevel.NOVICE.equals(skillLevel)) {
                        this.m_writer.cell(this.m_noviceSkillLevel);
                     } else if (ExploitSkillLevel.INTERMEDIATE.equals(skillLevel)) {
                        this.m_writer.cell(this.m_intermediateSkillLevel);
                     } else if (ExploitSkillLevel.EXPERT.equals(skillLevel)) {
                        this.m_writer.cell(this.m_expertSkillLevel);
                     }
                  }
               } else if (value instanceof IDocElement) {
                  this.m_writer.cell(PlainTextExporter.getPlainText((IDocElement)value).trim());
               } else if (value instanceof Collection) {
                  this.m_writer.cell(Joiner.on(",").join((Collection)value));
               } else if (value instanceof Date) {
                  this.m_writer.cell(this.m_dateFormat.format((Date)value));
               } else {
                  this.m_writer.cell(value.toString());
               }
            } else {
                // CVE ids and URLs are copied into a list and cut to the first ten in the
                // collection's iteration order before being joined with commas. For example, 14
                // ids write the first 10, and 3 ids write all 3.
                Collection<String> cveIDList= (Collection)value;
                List<String> cveIDs = new ArrayList<>(cveIDList);
                int newLimit = Math.min(cveIDs.size(), 10);
               this.m_writer.cell(Joiner.on(",").join(cveIDs.subList(0, newLimit)));
            }
         } else {
            // The score is unboxed from a Float and formatted by RiskUtils.formatRiskScore.
            this.m_writer.cell(RiskUtils.formatRiskScore((Float)value));
         }
      }

      // The row is ended only after every attribute of the template has been handled.
      this.m_writer.endRow();
   }
}
