/*
 * Builds the executive summary section of a cumulative report: a scan status table, a nested risk
 * trend section, overview sentences with severity bar charts, and then vulnerability, system and
 * service charts, each with a summary sentence. The build method drives the work by calling query
 * methods on the cumulative data store manager. These call back into this object's handler
 * methods, or into anonymous handlers, which fill the transient fields. After each query an
 * add...Statistics method turns those fields into charts and text. The initialize method must run
 * first, because it loads every localized string and creates the lists the handlers append to. The
 * shared createBarChart helper folds a list of name and count pairs into one chart plus a sentence
 * naming the leading entry or the tied entries.
 */
package com.belbeno.nexpose.report.cumulative;

import com.belbeno.doc.ChartFigure;
import com.belbeno.doc.Document;
import com.belbeno.doc.Paragraph;
import com.belbeno.doc.Section;
import com.belbeno.doc.Table;
import com.belbeno.doc.TableCell;
import com.belbeno.doc.TableRow;
import com.belbeno.doc.Text;
import com.belbeno.lang.Pair;
import com.belbeno.log.LoggerConstants;
import com.belbeno.nexpose.report.IExecutiveSummaryHelper;
import com.belbeno.nexpose.report.ILegacyReportCreationContext;
import com.belbeno.nexpose.report.IReportSection;
import com.belbeno.nexpose.report.IScanStatisticsHandler;
import com.belbeno.nexpose.report.IScanStatusHandler;
import com.belbeno.nexpose.report.IServiceRiskStatisticsHandler;
import com.belbeno.nexpose.report.IServiceVulnStatisticsHandler;
import com.belbeno.nexpose.report.ISystemVulnStatisticsHandler;
import com.belbeno.nexpose.report.IVulnDistributionHandler;
import com.belbeno.nexpose.report.IVulnStatisticsHandler;
import com.belbeno.nexpose.report.NamedStatComparator;
import com.belbeno.nexpose.report.ReportException;
import com.belbeno.nexpose.report.ReportSection;
import com.belbeno.util.SortedList;

import java.awt.Color;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.TimeZone;

import org.jfree.chart.JFreeChart;
import org.jfree.data.category.DefaultCategoryDataset;
import org.jfree.data.general.DefaultPieDataset;
import org.jfree.data.xy.CategoryTableXYDataset;

/**
 * This report section focuses on a short management level summary of the scan
 * status, and relevant portions of the systems and services discovered.
 */
public class ExecutiveSummary
extends ReportSection
implements
IScanStatusHandler,
IScanStatisticsHandler,
IServiceAssetStatisticsHandler,
IServiceRiskStatisticsHandler,
IServiceVulnStatisticsHandler,
ISystemAssetStatisticsHandler,
ISystemVulnStatisticsHandler {

    /**
     * The section to contain this report.
     */
    protected Section                 m_section;

    /**
     * Locally stored title information.
     */
    protected String                  m_title;

    //-- translatable text
    protected String                  m_preamble;

    /**
     * Column headers and time strings for the scan status table. m_timeFormat is a
     * SimpleDateFormat pattern. m_noEndTime fills both the end time and total time columns of a
     * scan that is still running.
     */
    protected String                  m_planNameHeader;
    protected String                  m_startTimeHeader;
    protected String                  m_endTimeHeader;
    protected String                  m_noEndTime;
    protected String                  m_timeFormat;
    protected String                  m_totalTimeHeader;
    protected String                  m_totalTimeDays;
    protected String                  m_totalTimeHours;
    protected String                  m_totalTimeMinutes;

    /**
     * Opening sentences, chosen in handleScanStatistics by whether there is one system or several
     * and by how many of them are alive.
     */
    protected String                  m_sysOverviewSingleAlive;
    protected String                  m_sysOverviewSingleDead;
    protected String                  m_sysOverviewMultiOneAlive;
    protected String                  m_sysOverviewMultiManyAlive;
    protected String                  m_sysOverviewMultiDead;
    protected String                  m_allCleanSystems;

    /**
     * Phrases for the total vulnerability count and for each severity. Each severity has a none,
     * one or many variant, and the count is passed as {0} to the many variant.
     */
    protected String                  m_sysVulnsOne;
    protected String                  m_sysVulnsMulti;

    protected String                  m_sysVulnsCriticalNone;
    protected String                  m_sysVulnsCriticalOne;
    protected String                  m_sysVulnsCriticalMulti;

    protected String                  m_sysVulnsSevereNone;
    protected String                  m_sysVulnsSevereOne;
    protected String                  m_sysVulnsSevereMulti;

    protected String                  m_sysVulnsModerateNone;
    protected String                  m_sysVulnsModerateOne;
    protected String                  m_sysVulnsModerateMulti;

    /**
     * Severity definitions, each appended after the matching count phrase in the vulnerability
     * sentence.
     */
    protected String                  m_criticalDef;
    protected String                  m_severeDef;
    protected String                  m_moderateDef;

    /**
     * Phrases about counts of systems per severity. Critical and clean have no singular variant,
     * so a count of one uses the plural pattern with 1.
     */
    protected String                  m_criticalVulns;
    protected String                  m_noCriticalVulns;

    protected String                  m_severeVulnsNone;
    protected String                  m_severeVulnsOne;
    protected String                  m_severeVulnsMulti;

    protected String                  m_moderateVulnsNone;
    protected String                  m_moderateVulnsOne;
    protected String                  m_moderateVulnsMulti;

    protected String                  m_cleanSystems;
    protected String                  m_noCleanSystems;

    /**
     * Bar and series labels for the severity charts. Each label is used as both the row key and
     * the column key.
     */
    protected String                  m_critical;
    protected String                  m_severe;
    protected String                  m_moderate;
    protected String                  m_clean;

    protected String                  m_nodesBySeverityTitle;
    protected String                  m_vulnNodes;
    protected String                  m_nodes;

    protected String                  m_vulnSeverityTitle;
    protected String                  m_vulnerabilities;

    /**
     * Status cell texts, picked from the first character of a scan's status code.
     */
    protected String                  m_statusFailure;
    protected String                  m_statusStopped;
    protected String                  m_statusSuccess;
    protected String                  m_statusUnknown;
    protected String                  m_statusRunning;

    /**
     * Labels placed before a scan's status message. m_clientStopReasonData is a pattern taking {0}
     * for the CN part and {1} for the domain.
     */
    protected String                  m_failureReason;
    protected String                  m_clientStopReason;
    protected String                  m_clientStopReasonData;
    protected String                  m_generalStopReason;

    /**
     * Service sentences. The MostPrev and MostVuln patterns take the leading name(s) and the
     * count, and are filled in by createBarChart.
     */
    protected String                  m_svcNone;
    protected String                  m_svcOne;
    protected String                  m_svcMulti;
    protected String                  m_svcMostPrevOne;
    protected String                  m_svcMostPrevMany;
    protected String                  m_svcOneMostVulnOne;
    protected String                  m_svcOneMostVulnMany;
    protected String                  m_svcManyMostVulnOne;
    protected String                  m_svcManyMostVulnMany;
    protected String                  m_svcNoVuln;

    /**
     * Chart titles and axis labels for the service charts. m_chartOtherServices labels the bar
     * that sums every service past the ninth.
     */
    protected String                  m_chartOtherServices;
    protected String                  m_chartNodes;
    protected String                  m_chartVulnerabilities;
    protected String                  m_chartMostPrevalentServices;
    protected String                  m_chartServiceVulnerabilities;

    /**
     * System sentences, used in the same way as the service ones but fed from the system
     * statistics lists.
     */
    protected String                  m_sysNone;
    protected String                  m_sysOne;
    protected String                  m_sysMulti;
    protected String                  m_sysMostPrevOne;
    protected String                  m_sysMostPrevMany;
    protected String                  m_sysOneMostVulnOne;
    protected String                  m_sysOneMostVulnMany;
    protected String                  m_sysManyMostVulnOne;
    protected String                  m_sysManyMostVulnMany;
    protected String                  m_sysNoVuln;

    protected String                  m_chartOtherSystems;
    protected String                  m_chartMostPrevalentSystems;
    protected String                  m_chartMostPrevalentSystemsPerc;
    protected String                  m_chartSystemVulnerabilities;

    /**
     * Summary patterns for the top vulnerabilities, the highest risk vulnerabilities and the top
     * categories. For each of these the same pattern is passed for both value sizes.
     */
    protected String                  m_vulnMostPrevOne;
    protected String                  m_vulnMostPrevMany;
    protected String                  m_vulnMostRiskOne;
    protected String                  m_vulnMostRiskMany;
    protected String                  m_vcatMostPrevOne;
    protected String                  m_vcatMostPrevMany;

    protected String                  m_cvssVulnImpact;
    protected String                  m_cvssVulnLikelihood;

    /**
     * Remaining chart titles and labels. m_nA stands in for the domain when a client stop message
     * has no '@'.
     */
    protected String                  m_chartMostPrevalentVulns;
    protected String                  m_chartHighRiskVulns;
    protected String                  m_chartVulnCats;
    protected String                  m_chartCVSSVulns;
    protected String                  m_status;
    protected String                  m_riskScore;
    protected String                  m_nA;

    //-- transient report generation elements, for aggregation
    protected Table                   m_tabScanStatus;
    /**
     * Counts every service node callback, while m_svcNodes keeps only the first nine, because the
     * pre-increment makes the stored calls number one to nine. With 12 services, m_svcCount ends
     * at 12 and m_svcNodes holds 9 pairs.
     */
    protected int                     m_svcCount;
    /**
     * Reset to zero before the service vulnerability query. It is incremented by both the service
     * vulnerability handler and the service risk handler, so both share this one count.
     */
    protected int                     m_vulnSvcCount;
    /**
     * Every service vulnerability callback is added here without a cap. The list is backed by an
     * ArrayList and given a NamedStatComparator, and createBarChart trims it to chart size.
     */
    protected SortedList<Pair<String, Integer>>        m_svcVulns;
    protected ArrayList<Pair<String, Integer>>         m_svcNodes;
    protected ArrayList<Pair<String, Double>>          m_svcRisk;
    /**
     * Same scheme as the service fields: m_sysCount counts all system node callbacks, and
     * m_sysNodes holds at most the first nine labelled by getSystemString.
     */
    protected int                     m_sysCount;
    protected int                     m_vulnSysCount;
    protected SortedList<Pair<String, Integer>>        m_sysVulns;
    protected List<Pair<String, Integer>>              m_sysNodes;
    /**
     * Counters and lists for the anonymous vulnerability handlers in build. The post-increment
     * test lets callbacks 0 to 9 through, so each list holds at most ten pairs.
     */
    protected int                     m_topVulnCount;
    protected ArrayList<Pair<String, Integer>>         m_topVulns;
    protected int                     m_topVRiskCount;
    protected ArrayList<Pair<String, Integer>>         m_topVRisk;
    protected int                     m_topVCatCount;
    protected ArrayList<Pair<String, Integer>>         m_topVCat;
    /**
     * CVSS distribution filled in build. Each point is (impact severity, likelihood severity) in a
     * series named with an empty string, and the count for that cell is kept as a string in
     * m_distrCVSSLabels under the key "impact_likelihood".
     */
    protected CategoryTableXYDataset  m_distrCVSS;
    protected Map<String, String>     m_distrCVSSLabels;

    /**
     * Get the name of this section.
     * 
     * @return The section name.
     */
    @Override
    public String getName () {
        return "Executive Summary";
    }

    /**
     * Initialize the report section for use.
     * 
     * @param context
     *            The context associated with this report.
     */
    @Override
    public void initialize (ILegacyReportCreationContext context) {
        // ResourceBundle.getString throws MissingResourceException for any absent key, so every
        // key read below must exist in the loaded bundle or initialization fails.
        ResourceBundle  res = context.loadResources("com.belbeno.nexpose.report.ExecutiveSummary");
        // A "preamble" property set on this section replaces the bundle text. An empty property
        // therefore yields no preamble paragraph at all in build.
        String          tmp = (String)getProperty("preamble");
        if (tmp != null) {
            m_preamble = tmp;
        }else{
            m_preamble = res.getString("preamble");
        }
        // The preamble is run through MessageFormat, with the product name as {0} and the vendor
        // name as {1}. Single quotes in the text follow MessageFormat quoting rules.
        m_preamble = MessageFormat.format(m_preamble,
                                          new Object [] {
                                              context.getOEMConfig().getProductName(),
                                              context.getOEMConfig().getVendorName()
                                          });

        m_title                     = res.getString("title");
        m_planNameHeader            = res.getString("planName");
        m_startTimeHeader           = res.getString("startTime");
        m_endTimeHeader             = res.getString("endTime");
        m_noEndTime                 = res.getString("noEndTime");
        m_timeFormat                = res.getString("timeFormat");
        m_totalTimeHeader           = res.getString("totalTime");
        m_totalTimeDays             = res.getString("totalTimeDays");
        m_totalTimeHours            = res.getString("totalTimeHours");
        m_totalTimeMinutes          = res.getString("totalTimeMinutes");
        m_sysOverviewSingleAlive    = res.getString("sysOverviewSingleAlive");
        m_sysOverviewSingleDead     = res.getString("sysOverviewSingleDead");
        m_sysOverviewMultiOneAlive  = res.getString("sysOverviewMultiOneAlive");
        m_sysOverviewMultiManyAlive = res.getString("sysOverviewMultiManyAlive");
        m_sysOverviewMultiDead      = res.getString("sysOverviewMultiDead");
        m_allCleanSystems           = res.getString("allCleanSystems");
        m_sysVulnsOne               = res.getString("sysVulnsOne");
        m_sysVulnsMulti             = res.getString("sysVulnsMulti");
        m_sysVulnsCriticalNone      = res.getString("sysVulnsCriticalNone");
        m_sysVulnsCriticalOne       = res.getString("sysVulnsCriticalOne");
        m_sysVulnsCriticalMulti     = res.getString("sysVulnsCriticalMulti");
        m_sysVulnsSevereNone        = res.getString("sysVulnsSevereNone");
        m_sysVulnsSevereOne         = res.getString("sysVulnsSevereOne");
        m_sysVulnsSevereMulti       = res.getString("sysVulnsSevereMulti");
        m_sysVulnsModerateNone      = res.getString("sysVulnsModerateNone");
        m_sysVulnsModerateOne       = res.getString("sysVulnsModerateOne");
        m_sysVulnsModerateMulti     = res.getString("sysVulnsModerateMulti");
        m_criticalDef               = res.getString("criticalDef");
        m_severeDef                 = res.getString("severeDef");
        m_moderateDef               = res.getString("moderateDef");
        m_criticalVulns             = res.getString("criticalVulns");
        m_noCriticalVulns           = res.getString("noCriticalVulns");
        m_severeVulnsNone           = res.getString("severeVulnsNone");
        m_severeVulnsOne            = res.getString("severeVulnsOne");
        m_severeVulnsMulti          = res.getString("severeVulnsMulti");
        m_moderateVulnsNone         = res.getString("moderateVulnsNone");
        m_moderateVulnsOne          = res.getString("moderateVulnsOne");
        m_moderateVulnsMulti        = res.getString("moderateVulnsMulti");
        m_cleanSystems              = res.getString("cleanSystems");
        m_noCleanSystems            = res.getString("noCleanSystems");
        m_critical                  = res.getString("critical");
        m_severe                    = res.getString("severe");
        m_moderate                  = res.getString("moderate");
        m_clean                     = res.getString("clean");
        m_nodesBySeverityTitle      = res.getString("nodesBySeverityTitle");
        m_vulnNodes                 = res.getString("vulnNodes");
        m_nodes                     = res.getString("nodes");
        m_vulnSeverityTitle         = res.getString("vulnSeverityTitle");
        m_vulnerabilities           = res.getString("vulnerabilities");
        m_statusFailure             = res.getString("statusFailure");
        m_statusStopped             = res.getString("statusStopped");
        m_statusSuccess             = res.getString("statusSuccess");
        m_statusUnknown             = res.getString("statusUnknown");
        m_statusRunning             = res.getString("statusRunning");
        m_failureReason             = res.getString("failureReason");
        m_clientStopReason          = res.getString("clientStopReason");
        m_clientStopReasonData      = res.getString("clientStopReasonData");
        m_generalStopReason         = res.getString("generalStopReason");
        m_svcNone                   = res.getString("svcNone");
        m_svcOne                    = res.getString("svcOne");
        m_svcMulti                  = res.getString("svcMulti");
        m_svcMostPrevOne            = res.getString("svcMostPrevOne");
        m_svcMostPrevMany           = res.getString("svcMostPrevMany");
        m_svcOneMostVulnOne         = res.getString("svcOneMostVulnOne");
        m_svcOneMostVulnMany        = res.getString("svcOneMostVulnMany");
        m_svcManyMostVulnOne        = res.getString("svcManyMostVulnOne");
        m_svcManyMostVulnMany       = res.getString("svcManyMostVulnMany");
        m_svcNoVuln                 = res.getString("svcNoVuln");
        m_chartOtherServices        = res.getString("chartOtherServices");
        m_chartNodes                = res.getString("chartNodes");
        m_chartVulnerabilities      = res.getString("chartVulnerabilities");
        m_chartMostPrevalentServices = res.getString("chartMostPrevalentServices");
        m_chartServiceVulnerabilities = res.getString("chartServiceVulnerabilities");
        m_sysNone                   = res.getString("sysNone");
        m_sysOne                    = res.getString("sysOne");
        m_sysMulti                  = res.getString("sysMulti");
        m_sysMostPrevOne            = res.getString("sysMostPrevOne");
        m_sysMostPrevMany           = res.getString("sysMostPrevMany");
        m_sysOneMostVulnOne         = res.getString("sysOneMostVulnOne");
        m_sysOneMostVulnMany        = res.getString("sysOneMostVulnMany");
        m_sysManyMostVulnOne        = res.getString("sysManyMostVulnOne");
        m_sysManyMostVulnMany       = res.getString("sysManyMostVulnMany");
        m_sysNoVuln                 = res.getString("sysNoVuln");
        m_chartOtherSystems         = res.getString("chartOtherSystems");
        m_chartMostPrevalentSystems = res.getString("chartMostPrevalentSystems");
        m_chartMostPrevalentSystemsPerc = res.getString("chartMostPrevalentSystemsPerc");
        m_chartSystemVulnerabilities = res.getString("chartSystemVulnerabilities");
        m_vulnMostPrevOne           = res.getString("vulnMostPrevOne");
        m_vulnMostPrevMany          = res.getString("vulnMostPrevMany");
        m_vulnMostRiskOne           = res.getString("vulnMostRiskOne");
        m_vulnMostRiskMany          = res.getString("vulnMostRiskMany");
        m_vcatMostPrevOne           = res.getString("vcatMostPrevOne");
        m_vcatMostPrevMany          = res.getString("vcatMostPrevMany");
        m_cvssVulnImpact            = res.getString("cvssVulnImpact");
        m_cvssVulnLikelihood        = res.getString("cvssVulnLikelihood");
        m_chartMostPrevalentVulns   = res.getString("chartMostPrevalentVulns");
        m_chartHighRiskVulns        = res.getString("chartHighRiskVulns");
        m_chartVulnCats             = res.getString("chartVulnCats");
        m_chartCVSSVulns            = res.getString("chartCVSSVulns");
        m_status                    = res.getString("status");
        m_riskScore                 = res.getString("riskScore");
        m_nA                        = res.getString("nA");

        //-- initialize the data elements
        m_svcNodes       = new ArrayList<Pair<String, Integer>>(10);
        m_svcVulns       = new SortedList<Pair<String, Integer>>(
            new ArrayList<Pair<String, Integer>>(20),
            new NamedStatComparator());
        m_svcRisk        = new ArrayList<Pair<String, Double>>(10);

        m_sysNodes       = new ArrayList<Pair<String, Integer>>(10);
        m_sysVulns       = new SortedList<Pair<String, Integer>>(new ArrayList<Pair<String, Integer>>(20), new NamedStatComparator());

        m_topVulns       = new ArrayList<Pair<String, Integer>>(10);
        m_topVRisk       = new ArrayList<Pair<String, Integer>>(10);
        m_topVCat        = new ArrayList<Pair<String, Integer>>(10);
    }

    /**
     * Generate the report section content.
     * 
     * @param context
     *            The context associated with this report.
     */
    @Override
    public void build (ILegacyReportCreationContext context) throws ReportException {
        Document                          doc  = context.getMainDoc();
        final CumulativeReportDataStoreManager man = context.getCumulativeReportDataStoreManager();

        // The section is attached to the document first, and everything below, including
        // paragraphs that handlers add during callbacks, becomes its children in the order they
        // are added.
        m_section = new Section(m_title, "ExecutiveSummary");
        m_section.setAttribute("class", "execSummaryTitle");
        doc.addChild(m_section);

        // The preamble paragraph appears only when the formatted text is non-empty.
        if ((m_preamble != null) && (m_preamble.length() > 0)) {
            Paragraph prg = new Paragraph();
            m_section.addChild(prg);
            prg.addChild(new Text(m_preamble));
        }

        try {
            // Cleared so that handleScanStatus creates the table lazily on its first callback. If
            // no scans are reported the table stays null and is not added. Status message
            // paragraphs written during the callbacks are added before this table, so they appear
            // above it.
            m_tabScanStatus = null;
            man.scanStatus(this);
            if (m_tabScanStatus != null) {
                m_section.addChild(m_tabScanStatus);
            }

            // The risk trend subsection is initialized and built into this section, and lands
            // after the status table and before the statistics.
            RiskTrendReportSection rts = new RiskTrendReportSection(m_section);
            rts.initialize(context);
            rts.build(context);

            // handleScanStatistics runs during this call and writes the overview sentences and
            // severity charts.
            man.scanStatistics(this);

            //-- vulnerability statistics
            m_topVulnCount = 0;
            m_topVulns.clear();
            // Keeps the names and counts of the first ten callbacks, in whatever order the manager
            // delivers them. The risk score is ignored here.
            man.mostCommonVulnStatistics(new IVulnStatisticsHandler() {
                @Override
                public void handleVulnStatistics (ILegacyReportCreationContext ctx, String name, double riskScore, int count) {
                    if (m_topVulnCount++ < 10) {
                        m_topVulns.add(new Pair<String, Integer>(name, new Integer(count)));
                    }
                }
            });

            m_topVRiskCount = 0;
            m_topVRisk.clear();
            // Keeps the first ten risk scores rounded to whole numbers, because createBarChart
            // charts Integer values. For example 7.5 becomes 8 and 7.49 becomes 7.
            man.vulnStatsByCVSSDistribution(new IVulnStatisticsHandler() {
                @Override
                public void handleVulnStatistics (ILegacyReportCreationContext ctx, String name, double riskScore, int count) {
                    if (m_topVRiskCount++ < 10) {
                        m_topVRisk.add(new Pair<String, Integer>(name, new Integer((int)Math.round(riskScore))));
                    }
                }
            });

            m_topVCatCount = 0;
            m_topVCat.clear();
            // Keeps the first ten categories with their counts. addVulnStatistics draws them as a
            // pie chart when there are at least two.
            man.mostCommonVulnCategoryStatistics(new IVulnStatisticsHandler() {
                @Override
                public void handleVulnStatistics (ILegacyReportCreationContext ctx, String name, double riskScore, int count) {
                    if (m_topVCatCount++ < 10) {
                        m_topVCat.add(new Pair<String, Integer>(name, new Integer(count)));
                    }
                }
            });

            // A fresh dataset and label map each build. A callback with impact 3, likelihood 2 and
            // count 7 adds point (3, 2) and the label "3_2" → "7".
            m_distrCVSS = new CategoryTableXYDataset();
            m_distrCVSSLabels = new HashMap<String, String>();
            man.vulnCVSSDistribution(new IVulnDistributionHandler() {
                @Override
                public void handleVulnDistribution (ILegacyReportCreationContext ctx, int impSeverity, int lklSeverity, int count) {
                    m_distrCVSS.add(impSeverity, lklSeverity, "");
                    m_distrCVSSLabels.put(impSeverity + "_" + lklSeverity, Integer.toString(count));
                }
            });
            // Renders the three vulnerability lists filled above into charts and sentences.
            addVulnStatistics();

            //-- systems statistics
            m_sysCount = 0;
            m_sysNodes.clear();
            man.systemAssetStatistics(this);
            // With no systems the section ends here. The return also skips the system
            // vulnerability charts, every service statistic and the executive summary helper loop
            // at the end of build.
            if (m_sysCount == 0) {
                Paragraph prg = new Paragraph();
                prg.addChild(new Text(m_sysNone));
                m_section.addChild(prg);
                return;
            }
            else if (m_sysCount == 1) {
                Paragraph prg = new Paragraph();
                prg.addChild(new Text(m_sysOne));
                m_section.addChild(prg);
            }
            else {
                Paragraph prg = new Paragraph();
                // MessageFormat formats the count in the default locale, so 1234 may appear as
                // "1,234".
                prg.addChild(new Text(MessageFormat.format(m_sysMulti, new Object[] { new Integer(m_sysCount) })));
                m_section.addChild(prg);
            }

            // handleSystemVulnStatistics increments this and appends to m_sysVulns, then
            // addSystemStatistics draws the charts.
            m_vulnSysCount = 0;
            man.systemVulnStatistics(this);
            addSystemStatistics();

            //-- services statistics
            m_svcCount = 0;
            m_svcNodes.clear();
            man.serviceAssetStatistics(this);
            // Zero services ends the section early and, like the system case, also skips the
            // helper loop below.
            if (m_svcCount == 0) {
                Paragraph prg = new Paragraph();
                prg.addChild(new Text(m_svcNone));
                m_section.addChild(prg);
                return;
            }
            else if (m_svcCount == 1) {
                Paragraph prg = new Paragraph();
                prg.addChild(new Text(m_svcOne));
                m_section.addChild(prg);
            }
            else {
                Paragraph prg = new Paragraph();
                prg.addChild(new Text(MessageFormat.format(m_svcMulti, new Object[] { new Integer(m_svcCount)})));
                m_section.addChild(prg);
            }

            // handleServiceVulnStatistics runs during this query, then addServiceStatistics
            // renders the service charts and sentences.
            m_vulnSvcCount = 0;
            man.serviceVulnStatistics(this);
            addServiceStatistics();
        } catch (SQLException sql_x) {
            // Database failures are rethrown unchecked, with this section's name in the message,
            // rather than as a ReportException.
            throw new RuntimeException("Error encountered creating section: " + getName(), sql_x);
        }

        //-- Handle all of the executive summary helper specs
        Iterator<? extends IReportSection> sections = context.getSections();
        while (sections.hasNext()) {
            IReportSection section = sections.next();
            if (section instanceof IExecutiveSummaryHelper) {
                ((IExecutiveSummaryHelper) section).addExecutiveSummaryData(context, m_section);
            }
        }
    }

    /**
     * Handle the available scan status information.
     * 
     * @param context
     *            The context associated with this report.
     * @param scanId
     *            The id of the scan for which these statistics represent.
     * @param siteName
     *            The name of the site to which this information is associated.
     * @param siteId
     *            The id of the site to which this information is associated.
     * @param startTime
     *            The starting time of this scan in milliseconds.
     * @param endTime
     *            The ending time of this scan in milliseconds (-1 if scan is
     *            still running).
     * @param status
     *            The status code for the scan (E = error/failed, S = stopped,
     *            C = complete, U = running).
     * @param message
     *            The optional status message for the scan.
     */
    @Override
    public void handleScanStatus (ILegacyReportCreationContext context, long scanId, String siteName, String siteId, long startTime, long endTime, String status, String message) {
        // The table gets five columns: plan name, start, end, total time and status. It is created
        // once and shared by every scan reported in this build.
        if (m_tabScanStatus == null) {
            m_tabScanStatus = newTable(m_planNameHeader, m_startTimeHeader, m_endTimeHeader, m_totalTimeHeader, m_status);
        }

        TableRow rw = addRow(m_tabScanStatus, siteName);

        // A new formatter per scan, using the report locale and the report's time zone.
        // TimeZone.getTimeZone falls back to GMT for an unrecognized zone ID.
        SimpleDateFormat fmt = new SimpleDateFormat(m_timeFormat, context.getReportLocale());
        fmt.setTimeZone(TimeZone.getTimeZone(context.getReportConfig().getTimezone()));
        addCell(rw, fmt.format(new Date(startTime)));
        // An end time of -1 marks a running scan, which shows m_noEndTime in both the end and
        // total time columns.
        addCell(rw, (endTime == -1) ? (m_noEndTime) : (fmt.format(new Date(endTime))));

        if (endTime == -1) {
            addCell(rw, m_noEndTime);
        } else {
            TableCell cell = new TableCell();

            // The duration is truncated to whole minutes and then split. For example, 93,780,000
            // ms gives 1563 minutes, which is 3 minutes, 26 hours → 2 hours and 1 day. The cell
            // reads "1 <days> 2 <hours> 3 <minutes>".
            long dur = (endTime - startTime) / 60000l;
            int min = (int) (dur % 60);
            dur /= 60; // Convert to hours
            int hrs = (int) (dur % 24);
            int day = (int) (dur / 24);

            Text txt = new Text("");
            // Days appear only when positive. Hours appear when there are days, even if zero, so a
            // 24 hour scan reads 1 day 0 hours 0 minutes. Minutes always appear.
            if (day > 0) {
                txt.append(String.valueOf(day));
                txt.append(" ");
                txt.append(m_totalTimeDays);
                txt.append(" ");
            }
            if ((day > 0) || (hrs > 0)) {
                txt.append(String.valueOf(hrs));
                txt.append(" ");
                txt.append(m_totalTimeHours);
                txt.append(" ");
            }
            txt.append(String.valueOf(min));
            txt.append(" ");
            txt.append(m_totalTimeMinutes);

            Paragraph prg = new Paragraph();
            prg.addChild(txt);
            cell.addChild(prg);
            rw.addChild(cell);
        }

        // Only the first character is examined, so the status must be non-null and non-empty. Any
        // letter other than the four handled below shows the unknown status text.
        char val = status.charAt(0);
        if (val == 'E') {
            addCell(rw, m_statusFailure);
        } else if (val == 'S') {
            addCell(rw, m_statusStopped);
        } else if (val == 'C') {
            addCell(rw, m_statusSuccess);
        } else if (val == 'U') {
            addCell(rw, m_statusRunning);
        } else {
            addCell(rw, m_statusUnknown);
        }

        // A non-empty message adds a label paragraph and then the message itself as a preformatted
        // paragraph, directly to the section. Status 'E' takes precedence over a message starting
        // with "CN=".
        if ((message != null) && (message.length() > 0)) {
            Paragraph prg = new Paragraph();
            m_section.addChild(prg);
            Text txt;
            if (val == 'E') {
                txt = new Text(m_failureReason);
            } else if (message.startsWith("CN=")) {
                // The message is split at the first '@'. For example "CN=admin @ corp" gives cn
                // "CN=admin" and domain "corp". Without '@' the whole message becomes cn and the
                // domain shows m_nA. The formatted result replaces the message shown below the
                // label.
                int idx = message.indexOf('@');
                String cn, domain;
                if (idx < 0) {
                    cn = message;
                    domain = m_nA;
                } else {
                    cn = message.substring(0, idx).trim();
                    domain = message.substring(idx + 1).trim();
                }
                message = MessageFormat.format(m_clientStopReasonData, cn, domain);
                txt = new Text(m_clientStopReason);
            } else {
                txt = new Text(m_generalStopReason);
            }
            prg.addChild(txt);

            prg = new Paragraph();
            prg.setAttribute("preformat", "true");
            m_section.addChild(prg);
            prg.addChild(new Text(message));
        }
    }

    /**
     * Handle the scan statistics information.
     * 
     * @param context
     *            The context associated with this report.
     * @param systemCount
     *            The total system count.
     * @param aliveCount
     *            The alive system count.
     * @param critCount
     *            The critical alive systems.
     * @param severeCount
     *            The severe alive systems.
     * @param modCount
     *            The moderate alive systems.
     * @param cleanCount
     *            The clean alive systems.
     * @param critVulnCount
     *            The number of vulnerabilities of critical severity.
     * @param severeVulnCount
     *            The number of vulnerabilities of severe severity.
     * @param modVulnCount
     *            The number of vulnerabilities of moderate severity.
     * @param riskScore
     *            The overall risk score.
     */
    @Override
    public void handleScanStatistics (ILegacyReportCreationContext context, int systemCount, int aliveCount, int critCount, int severeCount, int modCount, int cleanCount, int critVulnCount, int severeVulnCount, int modVulnCount, double riskScore) {
        // The total counts vulnerabilities of all three severities and decides whether the
        // vulnerability sentence and charts are produced.
        int vulnCount = (critVulnCount + severeVulnCount + modVulnCount);

        Paragraph prg = new Paragraph();
        m_section.addChild(prg);
        Text txt;
        // A system count of one picks the singular sentences. Any other count, including zero,
        // uses the plural patterns with the count as {0}.
        if (systemCount == 1) {
            if (aliveCount == 0) {
                txt = new Text(m_sysOverviewSingleDead);
            } else {
                txt = new Text(m_sysOverviewSingleAlive);
            }
        } else {
            if (aliveCount == 0) {
                txt = new Text(MessageFormat.format(m_sysOverviewMultiDead, new Object[] { new Integer(systemCount) }));
            } else if (aliveCount == 1) {
                txt = new Text(MessageFormat.format(m_sysOverviewMultiOneAlive, new Object[] { new Integer(systemCount) }));
            } else {
                txt = new Text(MessageFormat.format(m_sysOverviewMultiManyAlive, new Object[] { new Integer(systemCount), new Integer(aliveCount) }));
            }
        }

        // The all-clean remark is added only when some system is alive and no vulnerabilities were
        // found.
        if ((vulnCount == 0) && (aliveCount > 0)) {
            txt.append(" ");
            txt.append(m_allCleanSystems);
        }
        prg.addChild(txt);
        // With no alive systems only the overview sentence is written, with no vulnerability text
        // or charts.
        if (aliveCount == 0) {
            return;
        }

        // The sentence joins the total phrase with a none, one or many phrase and the definition
        // for each severity. For counts 0, 1 and 5 it reads: many(6), criticalNone, criticalDef,
        // severeOne, severeDef, moderateMany(5), moderateDef.
        if (vulnCount > 0) {
            txt = new Text("");
            if (vulnCount == 1) {
                txt.append(m_sysVulnsOne);
            } else {
                txt.append(MessageFormat.format(m_sysVulnsMulti, new Object[] { new Integer(vulnCount) }));
            }
            txt.append(" ");

            if (critVulnCount == 0) {
                txt.append(m_sysVulnsCriticalNone);
            } else if (critVulnCount == 1) {
                txt.append(m_sysVulnsCriticalOne);
            } else {
                txt.append(MessageFormat.format(m_sysVulnsCriticalMulti, new Object[] { new Integer(critVulnCount) }));
            }
            txt.append(" ");
            txt.append(m_criticalDef);
            txt.append(" ");

            if (severeVulnCount == 0) {
                txt.append(m_sysVulnsSevereNone);
            } else if (severeVulnCount == 1) {
                txt.append(m_sysVulnsSevereOne);
            } else {
                txt.append(MessageFormat.format(m_sysVulnsSevereMulti, new Object[] { new Integer(severeVulnCount) }));
            }
            txt.append(" ");
            txt.append(m_severeDef);
            txt.append(" ");

            if (modVulnCount == 0) {
                txt.append(m_sysVulnsModerateNone);
            } else if (modVulnCount == 1) {
                txt.append(m_sysVulnsModerateOne);
            } else {
                txt.append(MessageFormat.format(m_sysVulnsModerateMulti, new Object[] { new Integer(modVulnCount) }));
            }
            txt.append(" ");
            txt.append(m_moderateDef);
            txt.append(" ");

            // The chart table is added before the sentence paragraph, so the charts appear above
            // the text. Its single row takes the severity chart and then either the
            // systems-by-severity chart or a blank cell.
            Table tab = new Table(null);
            tab.setAttribute("class", "chartTable");
            m_section.addChild(tab);
            TableRow rw = new TableRow(null);
            tab.addChild(rw);
            // Chart errors, including Errors, are logged and swallowed, so the sentence is still
            // added. The row then has one cell fewer.
            try {
            	LoggerConstants.DEFAULT_LOGGER.debug("Creating \"" + m_vulnSeverityTitle + "\" chart");
                DefaultCategoryDataset ds = new DefaultCategoryDataset();
                // Each severity is its own row and column key. The color array lists red, yellow
                // and white in the same order as the bars.
                ds.addValue(critVulnCount, m_critical, m_critical);
                ds.addValue(severeVulnCount, m_severe, m_severe);
                ds.addValue(modVulnCount, m_moderate, m_moderate);
                JFreeChart chart = createBarChart(m_vulnSeverityTitle, null, m_vulnerabilities, ds, new Color[] {Color.red, Color.yellow, Color.white}, true, true);
                addCell(rw, new ChartFigure(chart, 450, 254));
            } catch (Throwable th) {
            	LoggerConstants.DEFAULT_LOGGER.error("Could not generate chart image.", th);
            }

            prg = new Paragraph();
            m_section.addChild(prg);
            prg.addChild(txt);

            // A second paragraph on systems per severity is written only when more than one system
            // is alive. It uses the per-system counts rather than the vulnerability counts.
            if (aliveCount > 1) {
                prg = new Paragraph();
                m_section.addChild(prg);
                if (critCount == 0) {
                    txt = new Text(m_noCriticalVulns);
                } else {
                    txt = new Text(MessageFormat.format(m_criticalVulns, new Object[] { new Integer(critCount) }));
                }
                txt.append(" ");

                if (severeCount == 0) {
                    txt.append(m_severeVulnsNone);
                } else if (severeCount == 1) {
                    txt.append(m_severeVulnsOne);
                } else {
                    txt.append(MessageFormat.format(m_severeVulnsMulti, new Object[] { new Integer(severeCount) }));
                }
                txt.append(" ");

                if (modCount == 0) {
                    txt.append(m_moderateVulnsNone);
                } else if (modCount == 1) {
                    txt.append(m_moderateVulnsOne);
                } else {
                    txt.append(MessageFormat.format(m_moderateVulnsMulti, new Object[] { new Integer(modCount) }));
                }
                txt.append(" ");

                // A clean count above zero uses m_cleanSystems with that count. Zero uses the
                // fixed no-clean text.
                if (cleanCount > 0) {
                    txt.append(MessageFormat.format(m_cleanSystems, new Object[] { new Integer(cleanCount) }));
                } else {
                    txt.append(m_noCleanSystems);
                }
                prg.addChild(txt);

                try {
                	LoggerConstants.DEFAULT_LOGGER.debug("Creating \"" + m_nodesBySeverityTitle + "\" chart");
                    DefaultCategoryDataset ds = new DefaultCategoryDataset();
                    ds.addValue(critCount, m_critical, m_critical);
                    ds.addValue(severeCount, m_severe, m_severe);
                    ds.addValue(modCount, m_moderate, m_moderate);
                    ds.addValue(cleanCount, m_clean, m_clean);
                    JFreeChart chart = createBarChart(m_nodesBySeverityTitle, null, m_nodes, ds, new Color[] {Color.red, Color.yellow, Color.white, Color.green}, true, true);
                    addCell(rw, new ChartFigure(chart, 450, 254));
                } catch (Throwable th) {
                	LoggerConstants.DEFAULT_LOGGER.error("Could not generate chart image.", th);
                }
            } else {
                // With a single alive system a blank cell takes the second chart's place, so the
                // row keeps two columns.
                addCell(rw, "");
            }
        }
    }

    /**
     * Handle the service node statistics information.
     * 
     * @param context
     *            The context associated with this report.
     * @param service
     *            The name of the service for which these statistics represent.
     * @param count
     *            The number of virtual nodes that run this service, for the
     *            given scan.
     */
    @Override
    public void handleServiceNodeStatistics (ILegacyReportCreationContext context, String service, int count) {
        // All services are counted, but only callbacks one to nine are stored for the prevalence
        // chart.
        ++m_svcCount;
        if (m_svcCount < 10) {
            m_svcNodes.add(new Pair<String, Integer>(service, new Integer(count)));
        }
    }

    /**
     * Handle the service vulnerability statistics information.
     * 
     * @param context
     *            The context associated with this report.
     * @param service
     *            The name of the service for which these statistics represent.
     * @param critCount
     *            The number of critical vulnerabilities found for this service.
     * @param severeCount
     *            The number of severe vulnerabilities found for this service.
     * @param modCount
     *            The number of moderate vulnerabilities found for this service.
     */
    @Override
    public void handleServiceVulnStatistics (ILegacyReportCreationContext context, String service, int critCount, int severeCount, int modCount) {
        // The chart value for a service is its critical, severe and moderate counts added
        // together, for example 2 + 3 + 4 = 9. Every service is stored, and createBarChart decides
        // how many are drawn.
        Integer cnt = new Integer(critCount + severeCount + modCount);
        Pair<String, Integer> vuln = new Pair<String, Integer>(service, cnt);
        ++m_vulnSvcCount;
        m_svcVulns.add(vuln);
    }

    /**
     * Handle the service risk statistics information.
     * 
     * @param context
     *            The context associated with this report.
     * @param service
     *            The name of the service for which these statistics represent.
     * @param riskScore
     *            The risk score for this service, for the given scan.
     */
    @Override
    public void handleServiceRiskStatistics (ILegacyReportCreationContext context, String service, double riskScore) {
        // This counter is shared with handleServiceVulnStatistics, so a risk pair is stored only
        // while the combined number of vulnerability and risk callbacks since the last reset is
        // nine or fewer.
        ++m_vulnSvcCount;
        if (m_vulnSvcCount < 10) {
            m_svcRisk.add(new Pair<String, Double>(service, new Double(riskScore)));
        }
    }

    /**
     * Add the service statistics to the report section.
     */
    private void addServiceStatistics () {
        // One Text collects both summary sentences, in the order the two charts are built, and is
        // emitted as a single paragraph after the charts.
        Text txt = new Text("");

        try {
            // The same pattern is passed for both single variants and the same for both tied
            // variants, so the prevalence sentence depends only on whether the top count is tied.
            JFreeChart svcChart = createBarChart(m_svcNodes, m_chartOtherServices, 10, m_chartMostPrevalentServices, m_chartNodes, txt, m_svcMostPrevOne, m_svcMostPrevOne, m_svcMostPrevMany, m_svcMostPrevMany);
            JFreeChart vulChart = createBarChart(m_svcVulns, m_chartOtherServices, 10, m_chartServiceVulnerabilities, m_chartVulnerabilities, txt, m_svcOneMostVulnOne, m_svcOneMostVulnMany, m_svcManyMostVulnOne, m_svcManyMostVulnMany);

            // The chart table is added only when at least one chart exists, which needs two or
            // more entries in a list. A blank cell pads the row when only one chart exists.
            if ((svcChart != null) || (vulChart != null)) {
                Table chartTab = new Table(null);
                chartTab.setAttribute("class", "chartTable");
                m_section.addChild(chartTab);
                TableRow rw = new TableRow(null);
                chartTab.addChild(rw);
                if (svcChart != null) {
                    addCell(rw, new ChartFigure(svcChart, 450, 254));
                }
                if (vulChart != null) {
                    addCell(rw, new ChartFigure(vulChart, 450, 254));
                }
                if ((svcChart == null) || (vulChart == null)) {
                    addCell(rw, "");
                }
            }

            // The summary paragraph is added even if both lists were too short to produce a
            // sentence. An exception above skips it.
            Paragraph prg = new Paragraph();
            prg.addChild(txt);
            m_section.addChild(prg);
        } catch (Throwable th) {
        	LoggerConstants.DEFAULT_LOGGER.error("Could not generate chart image.", th);
        }
    }

    /**
     * Handle the system node statistics information.
     * 
     * @param context
     *            The context associated with this report.
     * @param hostname
     *            The host name for which this information represents.
     * @param ipAddress
     *            The ip address for which this information represents.
     * @param count
     *            The number of nodes for this system, for the given scan.
     */
    @Override
    public void handleSystemNodeStatistics (ILegacyReportCreationContext context, String hostname, String ipAddress, int count) {
        // The label comes from getSystemString. Only calls one to nine are stored, while
        // m_sysCount counts every system.
        String sys = getSystemString(hostname, ipAddress);

        ++m_sysCount;
        if (m_sysCount < 10) {
            m_sysNodes.add(new Pair<String, Integer>(sys, new Integer(count)));
        }
    }

    /**
     * Handle the system vulnerability statistics information.
     * 
     * @param context
     *            The context associated with this report.
     * @param hostname
     *            The host name for which this information represents.
     * @param ipAddress
     *            The ip address for which this information represents.
     * @param critCount
     *            The number of critical vulnerabilities found for this system.
     * @param severeCount
     *            The number of severe vulnerabilities found for this system.
     * @param modCount
     *            The number of moderate vulnerabilities found for this system.
     */
    @Override
    public void handleSystemVulnStatistics (ILegacyReportCreationContext context, String hostname, String ipAddress, int critCount, int severeCount, int modCount) {
        // The value is the sum of the three severity counts for this system. Each system is
        // stored, with no cap at this point.
        String sys = getSystemString(hostname, ipAddress);
        Integer cnt = new Integer(critCount + severeCount + modCount);
        Pair<String, Integer> vuln = new Pair<String, Integer>(sys, cnt);
        ++m_vulnSysCount;
        m_sysVulns.add(vuln);
    }

    /**
     * A local helper method that generates system identifier strings from host
     * and ip data.
     * 
     * @param hostname
     *            The host name of the system.
     * @param ipAddress
     *            The ip address of the system.
     * @return The constructed system identifier string.
     */
    private String getSystemString (String hostname, String ipAddress) {
        // The literal "<unknown>" is treated the same as a missing value for both host name and
        // address.
        if ("<unknown>".equals(hostname)) {
            hostname = null;
        }
        if ("<unknown>".equals(ipAddress)) {
            ipAddress = null;
        }

        String sys;
        if ((hostname != null) && (ipAddress != null)) {
            sys = hostname;
            if (!sys.equals(ipAddress)) {
                sys += " " + ipAddress;
            }
        }
        else if (ipAddress != null) {
            sys = ipAddress;
        }
        else if (hostname != null) {
            sys = hostname;
        }
        else {
            sys = "<unknown>";
        }
        return sys;
    }

    /**
     * Add the system statistics to the report section.
     */
    private void addSystemStatistics () {
        Text txt = new Text("");

        try {
            // Same prevalence pattern passing as for services, so the sentence depends only on
            // whether the top count is tied.
            JFreeChart sysChart = createBarChart(m_sysNodes, m_chartOtherSystems, 10, m_chartMostPrevalentSystems, m_chartNodes, txt, m_sysMostPrevOne, m_sysMostPrevOne, m_sysMostPrevMany, m_sysMostPrevMany);

            DefaultPieDataset pds = null;
            // The pie chart is built only from two or more stored systems. Percentages are shares
            // of the stored entries' total, not of every system. Counts 6, 3 and 1 give 60%, 30%
            // and 10%. If all counts are zero, 0f/0 yields NaN percentages.
            if (m_sysNodes.size() > 1) {
                int total = 0;
                Iterator<Pair<String, Integer>> iter = m_sysNodes.iterator();
                while (iter.hasNext()) {
                    Pair<String, Integer> pair = iter.next();
                    total += pair.getB().intValue();
                }
                pds = new DefaultPieDataset();

                int idx = 0;
                float unknownPct = 0;
                iter = m_sysNodes.iterator();
                while (iter.hasNext()) {
                    Pair<String, Integer> pair = iter.next();
                    String site = pair.getA();
                    float count = (float) pair.getB().intValue();
                    float pct = ((count / total) * 100.0f);

                    // "<unknown>" systems are pooled into one slice labelled with the literal
                    // "Unknown", which is added after the named slices while fewer than ten slices
                    // exist.
                    if ("<unknown>".equals(site)) {
                        unknownPct += pct;
                    } else if (idx < 10) {
                        pds.setValue(site, pct);
                        ++idx;
                    }
                }
                if ((unknownPct > 0) && (idx < 10)) {
                    pds.setValue("Unknown", unknownPct);
                    ++idx;
                }
            }

            // The pie chart object is created only here, when its dataset exists. A blank cell
            // pads the row when only one of the two charts is present.
            if ((sysChart != null) || (pds != null)) {
                Table chartTab = new Table(null);
                chartTab.setAttribute("class", "chartTable");
                m_section.addChild(chartTab);
                TableRow rw = new TableRow(null);
                chartTab.addChild(rw);
                if (sysChart != null) {
                    addCell(rw, new ChartFigure(sysChart, 450, 254));
                }
                if (pds != null) {
                    JFreeChart percChart = createPieChart(m_chartMostPrevalentSystemsPerc, pds, null, true, true, false);
                    addCell(rw, new ChartFigure(percChart, 450, 254));
                }
                if ((sysChart == null) || (pds == null)) {
                    addCell(rw, "");
                }
            }

            Paragraph prg = new Paragraph();
            prg.addChild(txt);
            m_section.addChild(prg);
        } catch (Throwable th) {
        	LoggerConstants.DEFAULT_LOGGER.error("Could not generate chart image", th);
        }
    }

    /**
     * Add the vulnerability statistics to the report section.
     */
    private void addVulnStatistics () {
        Text txt = new Text("");

        try {
            // Both calls write their sentences into the same Text, top vulnerabilities first and
            // then categories.
            JFreeChart svcChart = createBarChart(m_topVulns, null, 10, m_chartMostPrevalentVulns, m_chartVulnerabilities, txt, m_vulnMostPrevOne, m_vulnMostPrevOne, m_vulnMostPrevMany, m_vulnMostPrevMany);
            JFreeChart catChart = createBarChart(m_topVCat, null, 10, m_chartVulnCats, m_chartVulnerabilities, txt, m_vcatMostPrevOne, m_vcatMostPrevOne, m_vcatMostPrevMany, m_vcatMostPrevMany);

            // With two or more categories the category bar chart is replaced by a pie chart.
            // createBarChart returns null for fewer than two entries, so the category slot is
            // either empty or a pie chart, and the bar call only contributes its sentence.
            if (m_topVCat.size() > 1) {
                int total = 0;
                for (int i = 0; i < m_topVCat.size(); i++) {
                    Pair<String, Integer> pair = (Pair<String, Integer>) m_topVCat.get(i);
                    total += pair.getB().intValue();
                }

                int idx = 0;
                DefaultPieDataset pds = new DefaultPieDataset();
                // Each slice is a category's share of the total over the stored categories. For
                // example counts 5, 3 and 2 give 50%, 30% and 20%.
                for (int i = 0; i < m_topVCat.size(); i++) {
                    Pair<String, Integer> pair = (Pair<String, Integer>) m_topVCat.get(i);
                    String cat = pair.getA();
                    int count = pair.getB().intValue();

                    if (idx < 10) {
                        pds.setValue(cat, (((float) count) / total) * 100.0f);
                        ++idx;
                    }
                }
                catChart = createPieChart(m_chartVulnCats, pds, null, true, true, false);
            }

            // The chart table is filled before being attached to the section, and a blank cell
            // pads a row holding only one chart.
            if ((svcChart != null) || (catChart != null)) {
                Table chartTab = new Table(null);
                chartTab.setAttribute("class", "chartTable");
                TableRow rw = new TableRow(null);
                chartTab.addChild(rw);
                if (svcChart != null) {
                    addCell(rw, new ChartFigure(svcChart, 450, 254));
                }
                if (catChart != null) {
                    addCell(rw, new ChartFigure(catChart, 450, 254));
                }
                if ((svcChart == null) || (catChart == null)) {
                    addCell(rw, "");
                }
                m_section.addChild(chartTab);
            }

            Paragraph prg = new Paragraph();
            prg.addChild(txt);
            m_section.addChild(prg);

            // The high-risk chart uses its own Text, so its sentence goes in a separate paragraph
            // that follows this chart. Both the chart and the paragraph are skipped when fewer
            // than two risk entries exist.
            Text txt2 = new Text("");
            svcChart = createBarChart(m_topVRisk, null, 10, m_chartHighRiskVulns, m_riskScore, txt2, m_vulnMostRiskOne, m_vulnMostRiskOne, m_vulnMostRiskMany, m_vulnMostRiskMany);
            if (svcChart != null) {
                Table chartTab = new Table(null);
                chartTab.setAttribute("class", "chartTable");
                TableRow rw = new TableRow(null);
                chartTab.addChild(rw);
                if (svcChart != null) {
                    addCell(rw, new ChartFigure(svcChart, 450, 254));
                    // An empty paragraph cell sits beside the risk chart so the row keeps the
                    // two-column layout of the other chart rows.
                    addCell(rw, new Paragraph());
                }
                m_section.addChild(chartTab);

                Paragraph prg2 = new Paragraph();
                prg2.addChild(txt2);
                m_section.addChild(prg2);
            }
        } catch (Throwable th) {
        	LoggerConstants.DEFAULT_LOGGER.error("Could not generate chart image", th);
        }
    }

    /**
     * Create a suitable bar plot for a sequence of statistical values.
     * 
     * @param stats
     *            The statistics list.
     * @param otherLabel
     *            The label for entries beyond the maximum number of labels.
     * @param cnt
     *            The maximum number of labels for the bar chart.
     * @param title
     *            The title for the bar chart.
     * @param valueLabel
     *            The label for the value axis for the bar chart.
     * @param txt
     *            The text block to update with summary statistics.
     * @param singleOne
     *            The message for a single top entry with a value of one.
     * @param singleMany
     *            The message for a single top entry with a larger value.
     * @param tiedOne
     *            The message for tied top entries with a value of one.
     * @param tiedMany
     *            The message for tied top entries with a larger value.
     * @return The chart, or null if there are fewer than two statistics.
     */
    protected JFreeChart createBarChart (List<Pair<String, Integer>> stats, String otherLabel, int cnt, String title, String valueLabel, Text txt, String singleOne, String singleMany, String tiedOne, String tiedMany) {
        // An empty list returns null without touching the text. A list of one entry also returns
        // null with no sentence, through the final return.
        if (stats.size() == 0) {
            return null;
        }

        DefaultCategoryDataset ds = null;

        String name1 = null, name2 = null;
        int val1 = 0;
        if (stats.size() > 1) {
            int idx = 0;
            int other = 0;
            ds = new DefaultCategoryDataset();
            for (int i = 0; i < stats.size(); i++) {
                Pair<String, Integer> pair = (Pair<String, Integer>) stats.get(i);
                String site = pair.getA();
                int count = pair.getB().intValue();

                // "<unknown>" entries are skipped entirely. They add no bar, no "other" amount,
                // and take no part in choosing the leader.
                if ("<unknown>".equals(site)) {
                    continue;
                } else if ((otherLabel != null) && (idx + 1 == cnt)) {
                    other += count;
                    site = otherLabel;
                    count = other;
                    if (i + 1 == stats.size()) {
                        ds.addValue(count, site, site);
                    }
                } else if (idx < 10) {
                    ds.addValue(count, site, site);
                    ++idx;
                }
                // The first counted entry becomes the leader without any magnitude comparison, so
                // the sentence names the real top entry only when the list arrives largest first.
                // Later entries with an equal value join the tie.
                if (name1 == null) {
                    name1 = site;
                    val1 = count;
                } else if (val1 == count) {
                    // For values A=5, B=5, C=5: after B, name1 is "A" and name2 is "B". After C,
                    // name1 becomes "A, B" and name2 becomes "C", so the tied pattern gets "A, B",
                    // "C" and 5.
                    if (name2 != null) {
                        name1 += ", " + name2;
                    }
                    name2 = site;
                }
            }
            if (name2 == null) {
                // A top value above one picks the many pattern, and otherwise the one pattern. The
                // single patterns take {0} name and {1} value. The tied patterns take {0} the
                // earlier names, {1} the last tied name and {2} the value.
                txt.append(MessageFormat.format((val1 > 1) ? (singleMany) : (singleOne), name1, new Integer(val1)));
            } else {
                txt.append(MessageFormat.format((val1 > 1) ? (tiedMany) : (tiedOne), name1, name2, new Integer(val1)));
            }
            txt.append(" ");

            // The dataset goes to the inherited chart builder with a null color array, and the
            // resulting chart is returned to the caller for layout.
            return createBarChart(title, null, valueLabel, ds, null, false, true);
        }
        return null;
    }
}
