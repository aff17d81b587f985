/*
 * Builds the executive summary section of a scan report. build creates a Section, then asks the
 * report data store to replay scan status, statistics, vulnerability, system and service data
 * through callbacks into this object and its anonymous handlers. The handlers either write text,
 * tables and JFreeChart figures straight into m_section, or they collect capped lists and counters
 * that the private add*Statistics methods later turn into charts and summary sentences. These
 * fields are shared between calls, so most counters and lists are reset in build just before the
 * data-store call that fills them, and each add method must run after that call returns. After its
 * own content, build lets every other section implementing IExecutiveSummaryHelper append to the
 * same Section.
 */
package com.belbeno.nexpose.report;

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

/*******************************************************************************
 * Produces the executive summary section of the report.
 ******************************************************************************/
public class ExecutiveSummary extends ReportSection implements IScanStatusHandler, IScanStatisticsHandler,
        IServiceNodeStatisticsHandler, IServiceRiskStatisticsHandler
      , IServiceVulnStatisticsHandler, ISystemNodeStatisticsHandler, ISystemVulnStatisticsHandler {

    /**
     * Other report sections append their executive summary data to this section.
     */
    protected Section m_section;

    // Title at top of section
    protected String m_title;

    // Optional preamble text explaining this section
    protected String m_preamble;

    // Column header for plan name
    protected String m_planNameHeader;

    // Column header for scan start time
    protected String m_startTimeHeader;

    // Column header for scan end time
    protected String m_endTimeHeader;

    // Text that indicates no end time
    protected String m_noEndTime;

    // Time format to use for scan start/end
    protected String m_timeFormat;

    // Column header for total scan time
    protected String m_totalTimeHeader;

    // Days duration text
    protected String m_totalTimeDays;

    // Hours duration text
    protected String m_totalTimeHours;

    // Minutes duration text
    protected String m_totalTimeMinutes;

    /**
     * Sentence for exactly one scanned node that is alive; it is used as is, with no format
     * arguments.
     */
    protected String m_sysOverviewSingleAlive;

    /**
     * Sentence for exactly one scanned node that is not alive; it also takes no arguments.
     */
    protected String m_sysOverviewSingleDead;

    /**
     * Pattern for several scanned nodes with exactly one alive; {0} receives nodesScanned.
     */
    protected String m_sysOverviewMultiOneAlive;

    /**
     * Pattern for several scanned nodes with two or more alive; {0} receives nodesScanned and {1}
     * receives nodesAlive.
     */
    protected String m_sysOverviewMultiManyAlive;

    /**
     * Pattern for scans where no node was alive, whether or not more than one was scanned; {0}
     * receives nodesScanned.
     */
    protected String m_sysOverviewMultiDead;

    /**
     * Appended after a space to the overview sentence when live nodes exist but the three severity
     * counts sum to zero.
     */
    protected String m_allCleanSystems;

    /**
     * Opening of the vulnerability sentence when the severity instances total exactly one.
     */
    protected String m_sysVulnsOne;

    /**
     * Opening of the vulnerability sentence for two or more instances; {0} receives the total.
     */
    protected String m_sysVulnsMulti;

    /**
     * Each severity has a None, One and Multi text, chosen by an instance count of 0, 1 or more;
     * only the Multi patterns get the count as {0}.
     */
    protected String m_sysVulnsCriticalNone;

    protected String m_sysVulnsCriticalOne;

    protected String m_sysVulnsCriticalMulti;

    protected String m_sysVulnsSevereNone;

    protected String m_sysVulnsSevereOne;

    protected String m_sysVulnsSevereMulti;

    protected String m_sysVulnsModerateNone;

    protected String m_sysVulnsModerateOne;

    protected String m_sysVulnsModerateMulti;

    // (Critical definition)
    protected String m_criticalDef;

    // (Severe definition)
    protected String m_severeDef;

    // (Moderate definition)
    protected String m_moderateDef;

    /**
     * Node-count pattern for critical vulnerabilities; {0} receives criticalNodes. It covers one
     * node as well, because m_noCriticalVulns handles zero and there is no separate one-node text.
     */
    protected String m_criticalVulns;

    protected String m_noCriticalVulns;

    /**
     * Severe-node texts follow the None, One and Multi rule, chosen by severeNodes; only Multi
     * takes {0}.
     */
    protected String m_severeVulnsNone;

    protected String m_severeVulnsOne;

    protected String m_severeVulnsMulti;

    /**
     * Moderate-node texts follow the same None, One and Multi rule, chosen by moderateNodes.
     */
    protected String m_moderateVulnsNone;

    protected String m_moderateVulnsOne;

    protected String m_moderateVulnsMulti;

    /**
     * Pattern used only when cleanNodes is above zero; {0} receives that count.
     */
    protected String m_cleanSystems;

    protected String m_noCleanSystems;

    // Critical
    protected String m_critical;

    // Severe
    protected String m_severe;

    // Moderate
    protected String m_moderate;

    // Clean
    protected String m_clean;

    // Chart title.
    protected String m_nodesBySeverityTitle;

    // Vulnerable systems
    protected String m_vulnNodes;

    // Systems
    protected String m_nodes;

    // Vulnerabilities by Severity
    protected String m_vulnSeverityTitle;

    // Vulnerabilities
    protected String m_vulnerabilities;

    // Failure label for a scan results table.
    protected String m_statusFailure;

    // Stopped label for a scan results table.
    protected String m_statusStopped;

    // Success label for a scan results table.
    protected String m_statusSuccess;

    // Unknown label for a scan results table.
    protected String m_statusUnknown;

    // Label describing a failed scan
    protected String m_failureReason;

    // Label describing a stopped scan
    protected String m_clientStopReason;

    // Data used in client stop reason
    protected String m_clientStopReasonData;

    // Label describing a stopped scan
    protected String m_generalStopReason;

    /**
     * Shown alone when the data store reports no services; build then ends before the service
     * charts and the helper sections.
     */
    protected String m_svcNone;

    /**
     * Fixed text for exactly one service; the multi pattern takes the service count as {0}.
     */
    protected String m_svcOne;

    protected String m_svcMulti;

    /**
     * Passed as both single-entry variants to createBarChart, so it gets {0} for the name and {1}
     * for the count, whatever the count is.
     */
    protected String m_svcMostPrevOne;

    /**
     * Passed as both tied variants; it gets {0} for the joined earlier names, {1} for the last
     * tied name and {2} for the count.
     */
    protected String m_svcMostPrevMany;

    /**
     * Single top service, count one. The next three fields are single top with a larger count,
     * tied with count one, and tied with a larger count, in the order createBarChart takes them.
     */
    protected String m_svcOneMostVulnOne;

    protected String m_svcOneMostVulnMany;

    protected String m_svcManyMostVulnOne;

    protected String m_svcManyMostVulnMany;

    protected String m_svcNoVuln;

    // Other services
    protected String m_chartOtherServices;

    // Systems
    protected String m_chartNodes;

    // Vulnerabilities
    protected String m_chartVulnerabilities;

    // Most Prevalent Services
    protected String m_chartMostPrevalentServices;

    // Service Vulnerabilities
    protected String m_chartServiceVulnerabilities;

    /**
     * Shown alone when no systems are reported; build then returns before the system charts, the
     * service content and the helper sections.
     */
    protected String m_sysNone;

    protected String m_sysOne;

    protected String m_sysMulti;

    /**
     * Used for both single-entry variants of the system prevalence summary, so only a tie changes
     * the wording.
     */
    protected String m_sysMostPrevOne;

    protected String m_sysMostPrevMany;

    protected String m_sysOneMostVulnOne;

    protected String m_sysOneMostVulnMany;

    protected String m_sysManyMostVulnOne;

    protected String m_sysManyMostVulnMany;

    protected String m_sysNoVuln;

    // Other systems
    protected String m_chartOtherSystems;

    // Most Prevalent Systems
    protected String m_chartMostPrevalentSystems;

    // Most Prevalent Systems (%)
    protected String m_chartMostPrevalentSystemsPerc;

    // System Vulnerabilities
    protected String m_chartSystemVulnerabilities;

    /**
     * Used for both single-entry variants of the most-prevalent-vulnerability summary;
     * m_vulnMostPrevMany covers both tied variants.
     */
    protected String m_vulnMostPrevOne;

    protected String m_vulnMostPrevMany;

    /**
     * Single-entry summary for the highest-risk chart, where the count placeholder receives a
     * rounded risk score.
     */
    protected String m_vulnMostRiskOne;

    protected String m_vulnMostRiskMany;

    /**
     * Single-entry summary for the vulnerability category chart; m_vcatMostPrevMany is its tied
     * counterpart.
     */
    protected String m_vcatMostPrevOne;

    protected String m_cvssVulnImpact;

    protected String m_cvssVulnLikelihood;

    // Most Prevalent Vulnerabilities
    protected String m_chartMostPrevalentVulns;

    protected String m_vcatMostPrevMany;

    // Highest Risk Vulnerabilities
    protected String m_chartHighRiskVulns;

    // Vulnerabilities by Category
    protected String m_chartVulnCats;

    // Vulnerabilities by Impact/Likelihood
    protected String m_chartCVSSVulns;

    // Risk Score
    protected String m_riskScore;

    // Status label
    protected String m_status;

    // Text used when a client stop reason has no '@' part
    protected String m_nA;

    /**
     * Scan status table. build sets it to null before scanStatus, and handleScanStatus creates it
     * on the first row.
     */
    protected Table m_tabScanStatus;

    /**
     * Count of every service reported, used to choose the none, one or many text; unlike
     * m_svcNodes, it has no cap.
     */
    protected int m_svcCount;

    /**
     * Raised by both handleServiceVulnStatistics and handleServiceRiskStatistics, and reset to
     * zero in build before serviceVulnStatistics.
     */
    protected int m_vulnSvcCount;

    /**
     * Per-service severity totals. Every service reported is kept, ordered by NamedStatComparator.
     */
    protected SortedList<Pair<String, Integer>> m_svcVulns;

    /**
     * Pairs of service name and node count, at most nine, charted with an other-services group.
     */
    protected ArrayList<Pair<String, Integer>> m_svcNodes;

    /**
     * Pairs of service name and risk score, added only while m_vulnSvcCount stays below 10 after
     * its increment.
     */
    protected ArrayList<Pair<String, Double>> m_svcRisk;

    /**
     * Count of every system reported; build uses it to choose the none, one or many text.
     */
    protected int m_sysCount;

    protected int m_vulnSysCount;

    /**
     * Per-system severity totals, with every system kept in comparator order.
     */
    protected SortedList<Pair<String, Integer>> m_sysVulns;

    /**
     * Pairs of combined OS name and node count, at most nine; they feed both the bar chart and the
     * percentage pie.
     */
    protected List<Pair<String, Integer>> m_sysNodes;

    /**
     * Post-incremented by the most-common-vulnerability handler, which keeps an entry only while
     * the old value is below 10.
     */
    protected int m_topVulnCount;

    /**
     * Pairs of vulnerability id and rank, at most ten.
     */
    protected ArrayList<Pair<String, Integer>> m_topVulns;

    protected int m_topVRiskCount;

    /**
     * Pairs of vulnerability id and risk score rounded to an int, at most ten.
     */
    protected ArrayList<Pair<String, Integer>> m_topVRisk;

    protected int m_topVCatCount;

    /**
     * Pairs of category name and count, at most ten; they are charted as a pie of percentages.
     */
    protected ArrayList<Pair<String, Integer>> m_topVCat;

    /**
     * Impact/likelihood points from vulnCVSSDistribution, rebuilt on each build.
     */
    protected CategoryTableXYDataset m_distrCVSS;

    /**
     * Vulnerability counts stored as strings and keyed "impact_likelihood".
     */
    protected Map<String, String> m_distrCVSSLabels;

    /**
     * Returns the name of the report section.
     *
     * @return The name of the report section.
     */
    public String getName() {
        // Also appears in the RuntimeException message thrown by build when the data store raises
        // an SQLException.
        return "Executive Summary";
    }

    /**
     * Initializes the report section from the specified configuration data.
     *
     * @param context The report creation context.
     */
    public void initialize(ILegacyReportCreationContext context) {
        // Load the localization resources.
        ResourceBundle resources  = context.loadResources("com.belbeno.nexpose.report.ExecutiveSummary");
        // A configured "preamble" property takes precedence over the bundled text.
        String         preambleTxt = getProperty("preamble");

        // Configure the preamble.
        if (preambleTxt != null) {
            m_preamble = preambleTxt;
        } else {
            m_preamble = resources.getString("preamble");
        }

        // Either text is a MessageFormat pattern, with {0} set to the product name and {1} to the
        // vendor name, so a custom preamble must quote literal apostrophes and braces the
        // MessageFormat way.
        m_preamble = MessageFormat.format(m_preamble, context.getOEMConfig().getProductName(),
                                          context.getOEMConfig().getVendorName());

        // Configure main section labels.
        m_title              = resources.getString("title");
        // Every label is read eagerly. ResourceBundle.getString throws MissingResourceException
        // for an absent key, so a bundle lacking any of these keys makes initialize fail.
        m_planNameHeader     = resources.getString("planName");
        m_startTimeHeader    = resources.getString("startTime");
        m_endTimeHeader      = resources.getString("endTime");
        m_noEndTime          = resources.getString("noEndTime");
        m_timeFormat         = resources.getString("timeFormat");
        m_totalTimeHeader    = resources.getString("totalTime");
        m_totalTimeDays      = resources.getString("totalTimeDays");
        m_totalTimeHours     = resources.getString("totalTimeHours");
        m_totalTimeMinutes   = resources.getString("totalTimeMinutes");

        m_sysOverviewSingleAlive       = resources.getString("sysOverviewSingleAlive");
        m_sysOverviewSingleDead        = resources.getString("sysOverviewSingleDead");
        m_sysOverviewMultiOneAlive     = resources.getString("sysOverviewMultiOneAlive");
        m_sysOverviewMultiManyAlive    = resources.getString("sysOverviewMultiManyAlive");
        m_sysOverviewMultiDead         = resources.getString("sysOverviewMultiDead");
        m_allCleanSystems              = resources.getString("allCleanSystems");

        m_sysVulnsOne                 = resources.getString("sysVulnsOne");
        m_sysVulnsMulti               = resources.getString("sysVulnsMulti");

        m_sysVulnsCriticalNone        = resources.getString("sysVulnsCriticalNone");
        m_sysVulnsCriticalOne         = resources.getString("sysVulnsCriticalOne");
        m_sysVulnsCriticalMulti       = resources.getString("sysVulnsCriticalMulti");

        m_sysVulnsSevereNone          = resources.getString("sysVulnsSevereNone");
        m_sysVulnsSevereOne           = resources.getString("sysVulnsSevereOne");
        m_sysVulnsSevereMulti         = resources.getString("sysVulnsSevereMulti");

        m_sysVulnsModerateNone        = resources.getString("sysVulnsModerateNone");
        m_sysVulnsModerateOne         = resources.getString("sysVulnsModerateOne");
        m_sysVulnsModerateMulti       = resources.getString("sysVulnsModerateMulti");

        m_criticalDef = resources.getString("criticalDef");
        m_severeDef   = resources.getString("severeDef");
        m_moderateDef = resources.getString("moderateDef");

        m_criticalVulns              = resources.getString("criticalVulns");
        m_noCriticalVulns            = resources.getString("noCriticalVulns");

        m_severeVulnsNone            = resources.getString("severeVulnsNone");
        m_severeVulnsOne             = resources.getString("severeVulnsOne");
        m_severeVulnsMulti           = resources.getString("severeVulnsMulti");

        m_moderateVulnsNone          = resources.getString("moderateVulnsNone");
        m_moderateVulnsOne           = resources.getString("moderateVulnsOne");
        m_moderateVulnsMulti         = resources.getString("moderateVulnsMulti");

        m_cleanSystems               = resources.getString("cleanSystems");
        m_noCleanSystems             = resources.getString("noCleanSystems");

        m_critical                   = resources.getString("critical");
        m_severe                     = resources.getString("severe");
        m_moderate                   = resources.getString("moderate");
        m_clean                      = resources.getString("clean");

        m_nodesBySeverityTitle       = resources.getString("nodesBySeverityTitle");
        m_vulnNodes                  = resources.getString("vulnNodes");
        m_nodes                      = resources.getString("nodes");

        m_vulnSeverityTitle          = resources.getString("vulnSeverityTitle");
        m_vulnerabilities            = resources.getString("vulnerabilities");

        m_statusFailure              = resources.getString("statusFailure");
        m_statusStopped              = resources.getString("statusStopped");
        m_statusSuccess              = resources.getString("statusSuccess");
        m_statusUnknown              = resources.getString("statusUnknown");

        // Configure stopped scan information
        m_failureReason              = resources.getString("failureReason");
        m_clientStopReason           = resources.getString("clientStopReason");
        m_clientStopReasonData       = resources.getString("clientStopReasonData");
        m_generalStopReason          = resources.getString("generalStopReason");
        m_svcNone                    = resources.getString("svcNone");
        m_svcOne                     = resources.getString("svcOne");
        m_svcMulti                   = resources.getString("svcMulti");
        m_svcMostPrevOne             = resources.getString("svcMostPrevOne");
        m_svcMostPrevMany            = resources.getString("svcMostPrevMany");
        m_svcOneMostVulnOne          = resources.getString("svcOneMostVulnOne");
        m_svcOneMostVulnMany         = resources.getString("svcOneMostVulnMany");
        m_svcManyMostVulnOne         = resources.getString("svcManyMostVulnOne");
        m_svcManyMostVulnMany        = resources.getString("svcManyMostVulnMany");
        m_svcNoVuln                  = resources.getString("svcNoVuln");
        m_chartOtherServices         = resources.getString("chartOtherServices");
        m_chartNodes                 = resources.getString("chartNodes");
        m_chartVulnerabilities       = resources.getString("chartVulnerabilities");
        m_chartMostPrevalentServices = resources.getString("chartMostPrevalentServices");
        m_chartServiceVulnerabilities = resources.getString("chartServiceVulnerabilities");

        // Configure system information
        m_sysNone                     = resources.getString("sysNone");
        m_sysOne                      = resources.getString("sysOne");
        m_sysMulti                    = resources.getString("sysMulti");
        m_sysMostPrevOne              = resources.getString("sysMostPrevOne");
        m_sysMostPrevMany             = resources.getString("sysMostPrevMany");
        m_sysOneMostVulnOne           = resources.getString("sysOneMostVulnOne");
        m_sysOneMostVulnMany          = resources.getString("sysOneMostVulnMany");
        m_sysManyMostVulnOne          = resources.getString("sysManyMostVulnOne");
        m_sysManyMostVulnMany         = resources.getString("sysManyMostVulnMany");
        m_sysNoVuln                   = resources.getString("sysNoVuln");
        m_chartOtherSystems           = resources.getString("chartOtherSystems");
        m_chartMostPrevalentSystems   = resources.getString("chartMostPrevalentSystems");
        m_chartMostPrevalentSystemsPerc = resources.getString("chartMostPrevalentSystemsPerc");
        m_chartSystemVulnerabilities  = resources.getString("chartSystemVulnerabilities");

        // Configure vulnerability information
        m_vulnMostPrevOne        = resources.getString("vulnMostPrevOne");
        m_vulnMostPrevMany       = resources.getString("vulnMostPrevMany");
        m_vulnMostRiskOne        = resources.getString("vulnMostRiskOne");
        m_vulnMostRiskMany       = resources.getString("vulnMostRiskMany");
        m_vcatMostPrevOne       = resources.getString("vcatMostPrevOne");
        m_vcatMostPrevMany      = resources.getString("vcatMostPrevMany");
        m_cvssVulnImpact        = resources.getString("cvssVulnImpact");
        m_cvssVulnLikelihood    = resources.getString("cvssVulnLikelihood");
        m_chartMostPrevalentVulns = resources.getString("chartMostPrevalentVulns");
        m_chartHighRiskVulns    = resources.getString("chartHighRiskVulns");
        m_chartVulnCats         = resources.getString("chartVulnCats");
        m_chartCVSSVulns        = resources.getString("chartCVSSVulns");

        // A few uncategorized labels
        m_status                = resources.getString("status");
        m_riskScore             = resources.getString("riskScore");
        m_nA                    = resources.getString("nA");

        // Initialize the statistics lists
        Object entry = null;
        // The lists are created once here and reused across builds. build clears m_svcNodes,
        // m_sysNodes and the three top lists before refilling them; the numbers are only starting
        // capacities.
        m_svcNodes  = new ArrayList<>(10);
        // The SortedList keeps service totals in NamedStatComparator order rather than arrival
        // order; 20 is only the initial capacity of the backing ArrayList.
        m_svcVulns  = new SortedList<>(new ArrayList<Pair<String, Integer>>(20), new NamedStatComparator());
        m_svcRisk   = new ArrayList<>(10);
        m_sysNodes  = new ArrayList<>(10);
        m_sysVulns  = new SortedList<>(new ArrayList<Pair<String, Integer>>(20), new NamedStatComparator());
        m_topVulns  = new ArrayList<>(10);
        m_topVRisk  = new ArrayList<>(10);
        m_topVCat   = new ArrayList<>(10);
    }

    /**
     * Builds the report section.
     *
     * @param context The report creation context.
     * @throws ReportException If an error occurs.
     */
    public void build(ILegacyReportCreationContext context) throws ReportException {
        Document              doc = context.getMainDoc();
        ReportDataStoreManager reportDataStoreManager = context.getDataStoreManager();

        // Set up title
        m_section = new Section(m_title, "ExecutiveSummary");
        m_section.setAttribute("class", "execSummaryTitle");
        doc.addChild(m_section);

        // An empty preamble, whether from the property or the bundle, adds no paragraph.
        if ((m_preamble != null) && (m_preamble.length() > 0)) {
            Paragraph par = new Paragraph();

            m_section.addChild(par);
            par.addChild(new Text(m_preamble));
        }

        try {
            // Reset so that handleScanStatus builds a fresh table on its first row; with no rows,
            // nothing is added. Stop-reason paragraphs go into m_section during the callback, so
            // they come before this table in the section.
            m_tabScanStatus = null;
            reportDataStoreManager.scanStatus(this);

            if (m_tabScanStatus != null) {
                m_section.addChild(m_tabScanStatus);
            }

            // Add scan trend information
            RiskTrendReportSection rtrs = new RiskTrendReportSection(m_section);
            rtrs.initialize(context);
            rtrs.build(context);

            // Drives handleScanStatistics, which writes the overview sentences and the severity
            // charts.
            reportDataStoreManager.scanStatistics(this);

            // The handler's post-increment test keeps the first ten callbacks (old counter values
            // 0 to 9) and only counts the rest.
            m_topVulnCount = 0;
            m_topVulns.clear();
            reportDataStoreManager.mostCommonVulnStatistics(
                new IVulnStatisticsHandler() {
                    public void handleVulnStatistics(ILegacyReportCreationContext context, String vulnId, double riskScore,
                                                     int vulnRank) {
                        if (m_topVulnCount++ < 10) {
                            m_topVulns.add(new Pair<>(vulnId, new Integer(vulnRank)));
                        }
                    }
                });

            m_topVRiskCount = 0;
            m_topVRisk.clear();
            reportDataStoreManager.vulnStatsByCVSSDistribution(
                new IVulnStatisticsHandler() {
                    public void handleVulnStatistics(ILegacyReportCreationContext context, String vulnId, double riskScore,
                                                     int vulnRank) {
                        if (m_topVRiskCount++ < 10) {
                            // Risk scores are rounded to whole numbers for the bar chart;
                            // Math.round maps 7.5 to 8 and 7.49 to 7.
                            m_topVRisk.add(new Pair<>(vulnId, new Integer((int) Math.round(riskScore))));
                        }
                    }
                });

            m_topVCatCount = 0;
            m_topVCat.clear();
            // Same ten-entry cap. Here the id argument carries the category name, and the rank
            // value is later used as that category's vulnerability count for the pie percentages.
            reportDataStoreManager.mostCommonVulnCategoryStatistics(
                new IVulnStatisticsHandler() {
                    public void handleVulnStatistics(ILegacyReportCreationContext context, String vulnId, double riskScore,
                                                     int vulnRank) {
                        if (m_topVCatCount++ < 10) {
                            m_topVCat.add(new Pair<>(vulnId, new Integer(vulnRank)));
                        }
                    }
                });

            // Fresh dataset and label map for each build. For example, impact 3, likelihood 2 with
            // 14 vulnerabilities adds that point and maps "3_2" to "14"; a repeated pair
            // overwrites the earlier label.
            m_distrCVSS = new CategoryTableXYDataset();
            m_distrCVSSLabels = new HashMap<>();
            reportDataStoreManager.vulnCVSSDistribution(
                new IVulnDistributionHandler() {
                    public void handleVulnDistribution(ILegacyReportCreationContext rcd, int impact, int likelihood,
                                                       int vulns) {
                        m_distrCVSS.add(impact, likelihood, "");
                        m_distrCVSSLabels.put(impact + "_" + likelihood, Integer.toString(vulns));
                    }
                });

            // Add vulnerability content
            addVulnStatistics();

            // m_sysCount counts every system callback, while m_sysNodes keeps only the first nine
            // entries.
            m_sysCount = 0;
            m_sysNodes.clear();
            reportDataStoreManager.systemNodeStatistics(this);

            // Returning here skips the system and service charts and also the
            // IExecutiveSummaryHelper loop at the end of build.
            if (m_sysCount == 0) {
                Paragraph paragraph = new Paragraph();

                paragraph.addChild(new Text(m_sysNone));
                m_section.addChild(paragraph);

                return;
            }

            // One system gets the fixed m_sysOne text; two or more get m_sysMulti with the count
            // as {0}.
            if (m_sysCount == 1) {
                Paragraph paragraph = new Paragraph();

                paragraph.addChild(new Text(m_sysOne));
                m_section.addChild(paragraph);
            } else {
                Paragraph paragraph = new Paragraph();

                paragraph.addChild(new Text(MessageFormat.format(m_sysMulti, new Object[]{new Integer(m_sysCount)})));
                m_section.addChild(paragraph);
            }

            m_vulnSysCount = 0;
            // Fills m_sysVulns; addSystemStatistics then charts the m_sysNodes entries collected
            // above.
            reportDataStoreManager.systemVulnStatistics(this);
            addSystemStatistics();

            m_svcCount = 0;
            m_svcNodes.clear();
            reportDataStoreManager.serviceNodeStatistics(this);

            // Zero services ends build the same way as zero systems, without service charts or
            // helper sections.
            if (m_svcCount == 0) {
                Paragraph paragraph = new Paragraph();

                paragraph.addChild(new Text(m_svcNone));
                m_section.addChild(paragraph);

                return;
            }

            if (m_svcCount == 1) {
                Paragraph paragraph = new Paragraph();

                paragraph.addChild(new Text(m_svcOne));
                m_section.addChild(paragraph);
            } else {
                Paragraph paragraph = new Paragraph();

                paragraph.addChild(new Text(MessageFormat.format(m_svcMulti, new Object[]{new Integer(m_svcCount)})));
                m_section.addChild(paragraph);
            }

            m_vulnSvcCount = 0;
            // Fills m_svcVulns, which addServiceStatistics charts beside the service node counts.
            reportDataStoreManager.serviceVulnStatistics(this);
            addServiceStatistics();
        } catch (SQLException e) {
            // SQL failures become an unchecked RuntimeException carrying the section name. Chart
            // failures are caught and logged inside the add methods instead.
            throw new RuntimeException("Error encountered creating section: " + getName(), e);
        }

        /*
         * Let other report sections append to the executive summary.
         */
        Iterator sections = context.getSections();

        // Helpers run in the order context.getSections returns them and write straight into
        // m_section, so their content follows everything above. Other sections are passed over.
        while (sections.hasNext()) {
            IReportSection section = (IReportSection) sections.next();

            if (section instanceof IExecutiveSummaryHelper) {
                ((IExecutiveSummaryHelper) section).addExecutiveSummaryData(context, m_section);
            }
        }
    }

    /**
     * Handles scan status information.
     *
     * @param context The report creation context.
     * @param scanId The unique id of the scan.
     * @param planName The name of the scan.
     * @param siteName The name of the site.
     * @param startTime The starting time of the scan.
     * @param endTime The ending time of the scan, or -1 if it has not ended.
     * @param status The scan status code ('E' failed, 'S' stopped, 'C' completed).
     * @param stopReason The explanation for the scan status.
     */
    public void handleScanStatus(ILegacyReportCreationContext context, long scanId, String planName, String siteName,
                                 long startTime, long endTime, String status, String stopReason) {
        // Add the scan status results
        if (m_tabScanStatus == null) {
            // Created lazily on the first scan row, with columns for plan name, start, end, total
            // time and status.
            m_tabScanStatus = newTable(m_planNameHeader, m_startTimeHeader, m_endTimeHeader, m_totalTimeHeader,
                                       m_status);
        }

        TableRow  row         = addRow(m_tabScanStatus, planName);
        // A formatter is built per row with the report locale and the configured time zone, so
        // times follow the report settings rather than the JVM default zone.
        SimpleDateFormat sdf = new SimpleDateFormat(m_timeFormat, context.getReportLocale());

        sdf.setTimeZone(TimeZone.getTimeZone(context.getReportConfig().getTimezone()));

        addCell(row, sdf.format(new Date(startTime)));

        // An endTime of -1 means the scan has not ended; the end cell and the total-time cell then
        // both show m_noEndTime.
        String  endTimeStr = (endTime == -1) ? m_noEndTime : sdf.format(new Date(endTime));

        addCell(row, endTimeStr);

        if (endTime == -1) {
            addCell(row, m_noEndTime);
        } else {
            TableCell timeCell = new TableCell();
            // Trace for 93,780,000 ms: 1563 whole minutes, of which 3 are shown as minutes; 26
            // hours, of which 2 are shown as hours; and 1 day. Leftover seconds are dropped by
            // integer division.
            long      totalDurationMinutes = ((endTime - startTime) / 60000);
            int       totalDurationMinutesDisp = (int) (totalDurationMinutes % 60);
            long      totalDurationHours = (totalDurationMinutes / 60);
            int       totalDurationHoursDisp = (int) (totalDurationHours % 24);
            int       totalDurationDaysDisp = (int) (totalDurationHours / 24);
            Text      timeText = new Text("");

            // Days appear only when at least one. Hours appear when days or hours are nonzero, so
            // 1 day 0 hours 5 minutes keeps the zero hours, while 45 minutes shows only minutes.
            if (totalDurationDaysDisp > 0) {
                timeText.append(String.valueOf(totalDurationDaysDisp));
                timeText.append(" ");
                timeText.append(m_totalTimeDays);
                timeText.append(" ");
            }

            if ((totalDurationDaysDisp > 0) || (totalDurationHoursDisp > 0)) {
                timeText.append(String.valueOf(totalDurationHoursDisp));
                timeText.append(" ");
                timeText.append(m_totalTimeHours);
                timeText.append(" ");
            }

            timeText.append(String.valueOf(totalDurationMinutesDisp));
            timeText.append(" ");
            timeText.append(m_totalTimeMinutes);

            Paragraph par = new Paragraph();

            par.addChild(timeText);
            timeCell.addChild(par);
            row.addChild(timeCell);
        }

        // Only the first character of status is read, so status must be non-null and non-empty or
        // charAt(0) throws. E, S and C map to failure, stopped and success, and any other code to
        // unknown.
        char statusCode = status.charAt(0);

        if (statusCode == 'E') {
            addCell(row, m_statusFailure);
        } else if (statusCode == 'S') {
            addCell(row, m_statusStopped);
        } else if (statusCode == 'C') {
            addCell(row, m_statusSuccess);
        } else {
            addCell(row, m_statusUnknown);
        }

        // Add reason for stopped scans
        if ((stopReason != null) && (stopReason.length() > 0)) {
            // A reason adds two paragraphs to m_section: a label chosen by status, then the reason
            // text in a paragraph marked preformat.
            Paragraph par = new Paragraph();

            m_section.addChild(par);

            Text par2 = null;

            // For failed scans the raw reason is printed under the failure label, even when it
            // starts with CN=.
            if (statusCode == 'E') {
                par2 = new Text(m_failureReason);
            } else if (stopReason.startsWith("CN=")) {
                // "CN=scanner@hostA" splits at the first '@' into user "CN=scanner" and ip
                // "hostA", both trimmed. With no '@', the whole string is the user and m_nA fills
                // the ip. The formatted m_clientStopReasonData then replaces stopReason as the
                // printed text.
                int atPos = stopReason.indexOf('@');
                String user = (atPos < 0) ? stopReason : stopReason.substring(0, atPos).trim();
                String ip   = (atPos < 0) ? m_nA : stopReason.substring(atPos + 1).trim();

                stopReason = MessageFormat.format(m_clientStopReasonData, new Object[]{user, ip });

                par2 = new Text(m_clientStopReason);
            } else {
                par2 = new Text(m_generalStopReason);
            }

            par.addChild(par2);
            par = new Paragraph();
            par.setAttribute("preformat", "true");
            m_section.addChild(par);
            par.addChild(new Text(stopReason));
        }
    }

    /**
     * Handles scan statistics information.
     *
     * @param context The report creation context.
     * @param nodesScanned The number of nodes scanned.
     * @param nodesAlive  The number of nodes alive.
     * @param criticalNodes The number of nodes with critical vulnerabilities.
     * @param severeNodes The number of nodes with severe vulnerabilities.
     * @param moderateNodes The number of nodes with moderate vulnerabilities.
     * @param cleanNodes The number of nodes free of vulnerability data.
     * @param criticalVulns The number of instances of critical vulnerabilities.
     * @param severeVulns The number of instances of severe vulnerabilities.
     * @param moderateVulns The number of instances of moderate vulnerabilities.
     * @param riskScore The risk score.
     */
    public void handleScanStatistics(ILegacyReportCreationContext context, int nodesScanned, int nodesAlive,
                                     int criticalNodes, int severeNodes, int moderateNodes, int cleanNodes,
                                     int criticalVulns, int severeVulns, int moderateVulns, double riskScore) {
        // Only instance counts are totalled here; the node counts per severity are reported in the
        // second paragraph.
        int   totalVulns = criticalVulns + severeVulns + moderateVulns;
        Paragraph  par = new Paragraph();

        m_section.addChild(par);

        Text msg;

        // One scanned node uses the single texts without arguments. Any other count, zero
        // included, chooses by live nodes 0, 1 or more; for example, 20 scanned and 7 alive
        // formats the many-alive pattern with {0}=20 and {1}=7.
        if (nodesScanned == 1) {
            if (nodesAlive == 0) {
                msg = new Text(m_sysOverviewSingleDead);
            } else {
                msg = new Text(m_sysOverviewSingleAlive);
            }
        } else {
            if (nodesAlive == 0) {
                msg = new Text(MessageFormat.format(m_sysOverviewMultiDead, new Object[]{new Integer(nodesScanned)}));
            } else if (nodesAlive == 1) {
                msg = new Text(MessageFormat.format(m_sysOverviewMultiOneAlive,
                                                    new Object[]{new Integer(nodesScanned)}));
            } else {
                msg = new Text(MessageFormat.format(m_sysOverviewMultiManyAlive,
                                                    new Object[]{new Integer(nodesScanned),
                                                                 new Integer(nodesAlive) }));
            }
        }

        // The all-clean note is appended only when something was alive; with no live nodes the
        // sentence stands alone.
        if ((totalVulns == 0) && (nodesAlive > 0)) {
            msg.append(" ");
            msg.append(m_allCleanSystems);
        }

        par.addChild(msg);

        // With no live nodes, no vulnerability sentence and no charts are written.
        if (nodesAlive == 0) {
            return;
        }

        if (totalVulns > 0) {
            // Built now, but added to the section only after the chart table, so it reads below
            // the charts; with live nodes and zero vulnerabilities this whole block is skipped.
            msg = new Text("");

            if (totalVulns == 1) {
                msg.append(m_sysVulnsOne);
            } else {
                msg.append(MessageFormat.format(m_sysVulnsMulti, new Object[]{new Integer(totalVulns)}));
            }

            msg.append(" ");

            // Each severity chooses its None, One or Multi text and is followed by its definition.
            // For example, 0 critical, 1 severe and 12 moderate give CriticalNone, SevereOne, then
            // ModerateMulti with {0}=12.
            if (criticalVulns == 0) {
                msg.append(m_sysVulnsCriticalNone);
            } else if (criticalVulns == 1) {
                msg.append(m_sysVulnsCriticalOne);
            } else {
                msg.append(MessageFormat.format(m_sysVulnsCriticalMulti, new Object[]{new Integer(criticalVulns)}));
            }

            msg.append(" ");
            msg.append(m_criticalDef);
            msg.append(" ");

            if (severeVulns == 0) {
                msg.append(m_sysVulnsSevereNone);
            } else if (severeVulns == 1) {
                msg.append(m_sysVulnsSevereOne);
            } else {
                msg.append(MessageFormat.format(m_sysVulnsSevereMulti, new Object[]{new Integer(severeVulns)}));
            }

            msg.append(" ");
            msg.append(m_severeDef);
            msg.append(" ");

            if (moderateVulns == 0) {
                msg.append(m_sysVulnsModerateNone);
            } else if (moderateVulns == 1) {
                msg.append(m_sysVulnsModerateOne);
            } else {
                msg.append(MessageFormat.format(m_sysVulnsModerateMulti, new Object[]{new Integer(moderateVulns)}));
            }

            msg.append(" ");
            msg.append(m_moderateDef);
            msg.append(" ");

            //
            // Draw the bar chart
            //
            Table table = new Table(null);

            // The table goes into the section before the paragraphs, so the chart row sits above
            // them. The row is kept so the node-severity chart can join it later.
            table.setAttribute("class", "chartTable");
            m_section.addChild(table);

            TableRow row = new TableRow(null);
            table.addChild(row);

            try {
                LoggerConstants.DEFAULT_LOGGER.debug("Creating \"" + m_vulnSeverityTitle + "\" chart");

                /*---------------------------------------------------------------------------*
                 * BAR CHART
                 *---------------------------------------------------------------------------*/
                DefaultCategoryDataset dataset    = new DefaultCategoryDataset();
                JFreeChart             chart   = null;

                // Each bar uses its label as both row and column key, and the colors are passed in
                // the same order as the three values.
                dataset.addValue(criticalVulns, m_critical, m_critical);
                dataset.addValue(severeVulns, m_severe, m_severe);
                dataset.addValue(moderateVulns, m_moderate, m_moderate);
                chart = createBarChart(m_vulnSeverityTitle, null, m_vulnerabilities, dataset,
                                       new Color[]{ Color.red, Color.yellow, Color.white }, true, true);
                // The chart is drawn at 450 by 254. Any Throwable from charting is logged, and the
                // section goes on without that chart.
                addCell(row, new ChartFigure(chart, 450, 254));
            } catch (Throwable e) {
                LoggerConstants.DEFAULT_LOGGER.error("Could not generate chart image.", e);
            }

            // Add a paragraph to make sure the below paragraph is not
            // appended to the table.
            par = new Paragraph();
            m_section.addChild(par);
            par.addChild(msg);

            // The node-severity paragraph and chart appear only for two or more live nodes;
            // otherwise an empty cell gives the row a second cell.
            if (nodesAlive > 1) {
                par = new Paragraph();
                m_section.addChild(par);

                Text  msg2;

                // Critical nodes have only two forms: zero, or m_criticalVulns with the count as
                // {0}.
                if (criticalNodes == 0) {
                    msg2 = new Text(m_noCriticalVulns);
                } else {
                    msg2 = new Text(MessageFormat.format(m_criticalVulns, new Object[]{new Integer(criticalNodes)}));
                }

                msg2.append(" ");

                if (severeNodes == 0) {
                    msg2.append(m_severeVulnsNone);
                } else if (severeNodes == 1) {
                    msg2.append(m_severeVulnsOne);
                } else {
                    msg2.append(MessageFormat.format(m_severeVulnsMulti, new Object[]{new Integer(severeNodes)}));
                }

                msg2.append(" ");

                if (moderateNodes == 0) {
                    msg2.append(m_moderateVulnsNone);
                } else if (moderateNodes == 1) {
                    msg2.append(m_moderateVulnsOne);
                } else {
                    msg2.append(MessageFormat.format(m_moderateVulnsMulti, new Object[]{new Integer(moderateNodes)}));
                }

                msg2.append(" ");

                // A positive clean count formats m_cleanSystems with {0}; zero uses
                // m_noCleanSystems.
                if (cleanNodes > 0) {
                    msg2.append(MessageFormat.format(m_cleanSystems, new Object[]{new Integer(cleanNodes)}));
                } else {
                    msg2.append(m_noCleanSystems);
                }

                par.addChild(msg2);

                //
                // Draw the bar chart
                //

                try {
                    LoggerConstants.DEFAULT_LOGGER.debug("Creating \"" + m_nodesBySeverityTitle + "\" chart");

                    /*-----------------------------------------------------------------------*
                     * BAR CHART
                     *-----------------------------------------------------------------------*/
                    DefaultCategoryDataset dataset   = new DefaultCategoryDataset();
                    JFreeChart             chart  = null;

                    dataset.addValue(criticalNodes, m_critical, m_critical);
                    dataset.addValue(severeNodes, m_severe, m_severe);
                    dataset.addValue(moderateNodes, m_moderate, m_moderate);
                    dataset.addValue(cleanNodes, m_clean, m_clean);
                    chart = createBarChart(m_nodesBySeverityTitle, null, m_nodes, dataset,
                                           new Color[]{ Color.red, Color.yellow, Color.white, Color.green },
                                           true, true);
                    // Goes into the earlier table's row, beside the vulnerability chart, even
                    // though the node paragraph was added after that table.
                    addCell(row, new ChartFigure(chart, 450, 254));
                } catch (Throwable e) {
                    LoggerConstants.DEFAULT_LOGGER.error("Could not generate chart image.", e);
                }
            } else {
                addCell(row, "");
            }
        }
    }

    /**
     * Handles service node statistics.
     *
     * @param context The report creation context.
     * @param svcName The service name.
     * @param nodeCount The count.
     */
    public void handleServiceNodeStatistics(ILegacyReportCreationContext context, String svcName, int nodeCount) {
        // Pre-increment then the below-10 test: every call counts, but only services numbered 1 to
        // 9 are kept for the chart.
        ++m_svcCount;

        if (m_svcCount < 10) {
            m_svcNodes.add(new Pair<>(svcName, new Integer(nodeCount)));
        }
    }

    /**
     * Handles service vulnerability statistics.
     *
     * @param context The report creation context.
     * @param svcName The service name.
     * @param criticalVulns The count.
     * @param severeVulns The count.
     * @param moderateVulns The count.
     */
    public void handleServiceVulnStatistics(ILegacyReportCreationContext context, String svcName, int criticalVulns,
                                            int severeVulns, int moderateVulns) {
        // Totals the three severities per service. Every service is kept, not capped like the node
        // list.
        Integer          totalVulns  = new Integer(criticalVulns + severeVulns + moderateVulns);
        Pair<String, Integer> svcAndTotal = new Pair<>(svcName, totalVulns);

        m_vulnSvcCount++;
        m_svcVulns.add(svcAndTotal);
    }

    /**
     * Handles service risk statistics.
     *
     * @param context The report creation context.
     * @param svcName The service name.
     * @param riskScore The risk score.
     */
    public void handleServiceRiskStatistics(ILegacyReportCreationContext context, String svcName, double riskScore) {
        // Shares m_vulnSvcCount with handleServiceVulnStatistics and keeps a risk pair only while
        // the incremented value is below 10.
        m_vulnSvcCount++;

        if (m_vulnSvcCount < 10) {
            m_svcRisk.add(new Pair<>(svcName, new Double(riskScore)));
        }
    }

    /**
     * Writes the service statistics
     */
    private void addServiceStatistics() {
        // One Text collects the summary sentences of both createBarChart calls, in call order,
        // joined by the space each call appends.
        Text msg = new Text("");

        try {
            // otherAt 10 merges every service from the tenth onward into one other-services bar.
            // The same pattern goes to both single variants and another to both tied ones, so the
            // wording changes only on a tie.
            JFreeChart chart1 = createBarChart(m_svcNodes, m_chartOtherServices, 10, m_chartMostPrevalentServices,
                                               m_chartNodes, msg, m_svcMostPrevOne, m_svcMostPrevOne, m_svcMostPrevMany,
                                               m_svcMostPrevMany);
            JFreeChart chart2 = createBarChart(m_svcVulns, m_chartOtherServices, 10, m_chartServiceVulnerabilities,
                                               m_chartVulnerabilities, msg, m_svcOneMostVulnOne, m_svcOneMostVulnMany,
                                               m_svcManyMostVulnOne, m_svcManyMostVulnMany);

            // A chart is null when its list has fewer than two entries. With one chart, an empty
            // cell fills the second slot; with none, no table is added, but the summary paragraph
            // still is.
            if ((chart1 != null) || (chart2 != null)) {
                Table table = new Table(null);

                table.setAttribute("class", "chartTable");
                m_section.addChild(table);

                TableRow row = new TableRow(null);
                table.addChild(row);

                if (chart1 != null) {
                    addCell(row, new ChartFigure(chart1, 450, 254));
                }

                if (chart2 != null) {
                    addCell(row, new ChartFigure(chart2, 450, 254));
                }

                if ((chart1 == null) || (chart2 == null)) {
                    addCell(row, "");
                }
            }

            // Add a paragraph to make sure the below paragraph is not
            // appended to the table.
            Paragraph par = new Paragraph();

            // It sits inside the same try, so a charting failure also drops the summary text.
            par.addChild(msg);
            m_section.addChild(par);
        } catch (Throwable e) {
            LoggerConstants.DEFAULT_LOGGER.error("Could not generate chart image.", e);
        }
    }

    /**
     * Handles system node statistics.
     *
     * @param context The report creation context.
     * @param osVersion The operating system version.
     * @param osFamily The operating system family.
     * @param nodeCount The count.
     */
    public void handleSystemNodeStatistics(ILegacyReportCreationContext context, String osVersion, String osFamily,
                                           int nodeCount) {
        // Version and family are merged into one display name, so the bar chart and the pie group
        // by that name.
        String sysName = getSystemString(osVersion, osFamily);

        // Same cap as for services: calls numbered 1 to 9 add an entry, and later calls only
        // count.
        m_sysCount++;

        if (m_sysCount < 10) {
            m_sysNodes.add(new Pair<>(sysName, new Integer(nodeCount)));
        }
    }

    /**
     * Handles system vulnerability statistics.
     *
     * @param rdc The report creation context.
     * @param osVersion The operating system version.
     * @param osFamily The operating system family.
     * @param criticalVulns The count.
     * @param severeVulns The count.
     * @param moderateVulns The count.
     */
    public void handleSystemVulnStatistics(ILegacyReportCreationContext rdc, String osVersion, String osFamily,
                                           int criticalVulns, int severeVulns, int moderateVulns) {
        String           sysName     = getSystemString(osVersion, osFamily);
        Integer          totalVulns  = new Integer(criticalVulns + severeVulns + moderateVulns);
        // Every system's severity total is kept, in comparator order.
        Pair<String, Integer> sysAndTotal = new Pair<>(sysName, totalVulns);

        m_vulnSysCount++;
        m_sysVulns.add(sysAndTotal);
    }

    /**
     * Get a string representing a system.
     *
     * @param osVersion The operating system version, or "<unknown>".
     * @param osFamily The operating system family, or "<unknown>".
     * @return The combined system name, or "<unknown>" if neither part is known.
     */
    private String getSystemString(String osVersion, String osFamily) {
        String sysVersion = null;
        String sysFamily  = null;

        // The literal "<unknown>" is turned into null so the two parts can be combined below.
        if (!"<unknown>".equals(osVersion)) {
            sysVersion = osVersion;
        }

        if (!"<unknown>".equals(osFamily)) {
            sysFamily = osFamily;
        }

        String os = sysVersion;

        // Traces: "10" and "Windows" give "10 Windows", and equal parts give one copy. A known
        // version with an unknown family fails this test and returns the version alone. An unknown
        // version returns the family, or "<unknown>" when both are unknown.
        if ((os == null) || (sysFamily != null)) {
            if ((sysVersion == null) || (sysFamily == null)) {
                os = (sysFamily != null) ? sysFamily : "<unknown>";
            } else if (!sysVersion.equals(sysFamily)) {
                os = sysVersion + " " + sysFamily;
            }
        }

        return os;
    }

    /**
     * Writes the system statistics
     */
    private void addSystemStatistics() {
        Text msg = new Text("");

        try {
            // Bar chart of the kept systems, plus the most-common summary, whose wording changes
            // only on a tie.
            JFreeChart chart1 = createBarChart(m_sysNodes, m_chartOtherSystems, 10, m_chartMostPrevalentSystems,
                                               m_chartNodes, msg, m_sysMostPrevOne, m_sysMostPrevOne, m_sysMostPrevMany,
                                               m_sysMostPrevMany);
            JFreeChart chart2 = null;
            DefaultPieDataset dataset = null;

            // The percentage pie is built only for two or more kept systems, and its total covers
            // only the entries in m_sysNodes.
            if (m_sysNodes.size() > 1) {
                int  totalNodeCount = 0;

                for (Iterator it = m_sysNodes.iterator(); it.hasNext(); ) {
                    Pair  sysNodes     = (Pair) it.next();

                    totalNodeCount += ((Integer) sysNodes.getB()).intValue();
                }

                dataset = new DefaultPieDataset();

                int   sysCount = 0;
                float stdCount = 0f;

                for (Iterator it = m_sysNodes.iterator(); it.hasNext(); ) {
                    Pair    sysNodes = (Pair) it.next();
                    String  name = (String) sysNodes.getA();
                    int     nodeCount = ((Integer) sysNodes.getB()).intValue();
                    // Counts 6, 3 and 1 for "<unknown>" give a total of 10: slices of 60 and 30
                    // percent, with the unknown 10 percent gathered into stdCount.
                    float   percent = (((float) nodeCount) / totalNodeCount) * 100;

                    // Unknown entries never get a named slice. They are summed and shown once as a
                    // literal "Unknown" slice after the named ones, if the ten-slice limit leaves
                    // room.
                    if ("<unknown>".equals(name)) {
                        stdCount += percent;
                    } else if (sysCount < 10) {
                        dataset.setValue(name, percent);
                        ++sysCount;
                    }
                }

                // Unknown systems are collected into a single slice
                if ((stdCount > 0) && (sysCount < 10)) {
                    String  name = "Unknown";

                    dataset.setValue(name, stdCount);
                    ++sysCount;
                }
            }

            if ((chart1 != null) || (dataset != null)) {
                Table table = new Table(null);

                table.setAttribute("class", "chartTable");
                m_section.addChild(table);

                TableRow row = new TableRow(null);
                table.addChild(row);

                if (chart1 != null) {
                    addCell(row, new ChartFigure(chart1, 450, 254));
                }

                if (dataset != null) {
                    // Built only inside this table block, after the bar chart cell, so the bar
                    // chart comes before the pie in the row.
                    chart2 = createPieChart(m_chartMostPrevalentSystemsPerc, dataset, null, true, true, false);
                    addCell(row, new ChartFigure(chart2, 450, 254));
                }

                // With only one chart, an empty cell gives the row a second cell.
                if ((chart1 == null) || (dataset == null)) {
                    addCell(row, "");
                }
            }

            // Add a paragraph to make sure the below paragraph is not
            // appended to the table.
            Paragraph par = new Paragraph();

            par.addChild(msg);
            m_section.addChild(par);
        } catch (Throwable e) {
            LoggerConstants.DEFAULT_LOGGER.error("Could not generate chart image", e);
        }
    }

    /**
     * Writes the vulnerability statistics.
     */
    private void addVulnStatistics() {
        Text msg = new Text("");

        try {
            // otherName is null, so entries past the tenth are left off the chart but still take
            // part in the tie check for the summary.
            JFreeChart chart1 = createBarChart(m_topVulns, null, 10, m_chartMostPrevalentVulns, m_chartVulnerabilities,
                                               msg, m_vulnMostPrevOne, m_vulnMostPrevOne, m_vulnMostPrevMany,
                                               m_vulnMostPrevMany);
            // This call mainly adds the category summary to msg. It returns a chart only for two
            // or more categories, and in that case the pie built below replaces it in chart2.
            JFreeChart chart2 = createBarChart(m_topVCat, null, 10, m_chartVulnCats, m_chartVulnerabilities,
                                               msg, m_vcatMostPrevOne, m_vcatMostPrevOne, m_vcatMostPrevMany,
                                               m_vcatMostPrevMany);

            if (m_topVCat.size() > 1) {
                int  catTotalVulns = 0;

                // Percentages are over the kept categories only; counts 30, 15 and 5 total 50 and
                // give slices of 60, 30 and 10 percent.
                for (int i = 0; i < m_topVCat.size(); ++i) {
                    Pair  vulnCounts = m_topVCat.get(i);
                    int     vulns = ((Integer) vulnCounts.getB()).intValue();

                    catTotalVulns += vulns;
                }

                int                dispVulnCats = 0;
                DefaultPieDataset  dataset = new DefaultPieDataset();

                for (int i = 0; i < m_topVCat.size(); ++i) {
                    Pair    vulnCounts = m_topVCat.get(i);
                    String  vulnCat = (String) vulnCounts.getA();
                    int     vulns = ((Integer) vulnCounts.getB()).intValue();

                    // Ten-slice limit; m_topVCat already holds at most ten entries, so every kept
                    // category gets a slice.
                    if (dispVulnCats < 10) {
                        float percent = (((float) vulns) / catTotalVulns) * 100;

                        dataset.setValue(vulnCat, percent);
                        dispVulnCats++;
                    }
                }

                chart2 = createPieChart(m_chartVulnCats, dataset, null, true, true, false);
            }

            if ((chart1 != null) || (chart2 != null)) {
                // Put both charts side by side in one table.
                Table atri_tableMP = new Table(null);

                atri_tableMP.setAttribute("class", "chartTable");

                TableRow row = new TableRow(null);
                atri_tableMP.addChild(row);

                if (chart1 != null) {
                    addCell(row, new ChartFigure(chart1, 450, 254));
                }

                if (chart2 != null) {
                    addCell(row, new ChartFigure(chart2, 450, 254));
                }

                if ((chart1 == null) || (chart2 == null)) {
                    addCell(row, "");
                }

                // The table is added only after its row is filled; the order within m_section
                // matches the other sections.
                m_section.addChild(atri_tableMP);
            }

            // Add a paragraph to make sure the below paragraph is not appended to
            // the table.
            Paragraph par = new Paragraph();

            // The prevalence summaries follow this table, and the risk chart and its summary come
            // after them.
            par.addChild(msg);
            m_section.addChild(par);

            /*----------------------------*
             * Top Risk Vulnerabilities   *
             *----------------------------*/
            Text msg2 = new Text("");
            // The risk summary goes into its own msg2 so it prints below the risk chart; the
            // values are the rounded risk scores.
            JFreeChart chart = createBarChart(m_topVRisk, null, 10, m_chartHighRiskVulns, m_riskScore, msg2,
                                              m_vulnMostRiskOne, m_vulnMostRiskOne, m_vulnMostRiskMany,
                                              m_vulnMostRiskMany);

            if (chart != null) {
                Table atri_tableMP2 = new Table(null);

                atri_tableMP2.setAttribute("class", "chartTable");

                TableRow row = new TableRow(null);
                atri_tableMP2.addChild(row);

                if (chart != null) {
                    addCell(row, new ChartFigure(chart, 450, 254));

                    // An empty paragraph in a second cell gives the single chart a two-cell row
                    // like the others.
                    Paragraph p = new Paragraph();

                    addCell(row, p);
                }

                m_section.addChild(atri_tableMP2);

                // This paragraph is added only when a risk chart exists; a one-entry list yields
                // no chart and leaves msg2 empty anyway.
                par = new Paragraph();
                par.addChild(msg2);
                m_section.addChild(par);
            }
        } catch (Throwable e) {
            // Any failure skips the rest of the vulnerability content from that point, risk chart
            // included.
            LoggerConstants.DEFAULT_LOGGER.error("Could not generate chart image", e);
        }
    }

    /**
     * Dumps a bar chart for a list of names and values, combining less significant entries
     * into a group, and noting ties for the most significant entry.
     * @param list The list.
     * @param otherName The name to use for the group of other entries, or null for no group.
     * @param otherAt The position from which entries are combined into the group.
     * @param label The name of the chart.
     * @param valueName The name for the value legend.
     * @param summary The text that receives the summary of the most significant entries.
     * @param singleField The text for a single top entry with a count of one.
     * @param singleManyField The text for a single top entry with a larger count.
     * @param tiedField The text for tied top entries with a count of one.
     * @param tiedManyField The text for tied top entries with a larger count.
     * @return The chart, or null if the list has fewer than two entries.
     */
    protected JFreeChart createBarChart(List<Pair<String, Integer>> list, String otherName, int otherAt,
                                          String label, String valueName, Text summary, String singleField,
                                          String singleManyField, String tiedField, String tiedManyField) {
        // An empty list and a one-entry list both return null and leave summary unchanged; only
        // two or more entries produce text and a chart.
        if (list.size() == 0) {
            return null;
        }

        String  bestName = null;
        String  nextName = null;
        int     bestCount   = 0;

        if (list.size() > 1) {
            int                  dispEntries = 0;
            int                  itemCount = 0;
            DefaultCategoryDataset dataset = new DefaultCategoryDataset();

            for (int i = 0; i < list.size(); ++i) {
                Pair  itemCounts = (Pair) list.get(i);
                String  item = (String) itemCounts.getA();
                int     count = ((Integer) itemCounts.getB()).intValue();

                // Entries named "<unknown>" are left out of both the chart and the top-entry
                // check.
                if ("<unknown>".equals(item)) {
                    continue;
                }

                // With otherAt 10, the first nine named entries get their own bars. From the tenth
                // on, counts are summed into one otherName bar, added only when the loop is at the
                // list's last index. The running sum also replaces count for the tie check below.
                if ((otherName != null) && (dispEntries + 1 == otherAt)) {
                    itemCount += count;
                    count = itemCount;
                    item = otherName;

                    if (i + 1 == list.size()) {
                        dataset.addValue(count, item, item);
                    }
                } else if (dispEntries < 10) {
                    // Without an other group, at most ten bars are added, and later entries are
                    // left off the chart.
                    dataset.addValue(count, item, item);
                    dispEntries++;
                }

                // The first counted entry is the top one, and a later entry with exactly the same
                // count is a tie. Counts A=5, B=5, C=5, D=2 end with bestName "A, B", nextName "C"
                // and bestCount 5; D differs and is ignored.
                if (bestName == null) {
                    bestName = item;
                    bestCount = count;
                } else if (bestCount == count) {
                    if (nextName != null) {
                        bestName = bestName + ", " + nextName;
                    }

                    nextName = item;
                }
            }

            // With no tie, the single pattern gets {0}=name and {1}=count, using the Many variant
            // when the count exceeds one. With a tie, the tied pattern gets {0}=the joined earlier
            // names, {1}=the last tied name and {2}=count.
            if (nextName == null) {
                String  baseMsg;

                if (bestCount > 1) {
                    baseMsg = singleManyField;
                } else {
                    baseMsg = singleField;
                }

                summary.append(MessageFormat.format(baseMsg,
                                                    new Object[]{bestName, new Integer(bestCount) }));
            } else {
                String  baseMsg;

                if (bestCount > 1) {
                    baseMsg = tiedManyField;
                } else {
                    baseMsg = tiedField;
                }

                summary.append(MessageFormat.format(baseMsg,
                                                    new Object[]{bestName, nextName, new Integer(bestCount) }));
            }

            // The trailing space lets a later call append its sentence to the same Text.
            summary.append(" ");

            // Hands the collected dataset to the inherited overload used for the severity charts,
            // here with null where those calls pass a color array.
            return createBarChart(label, null, valueName, dataset, null, false, true);
        }

        return null;
    }
}
