package com.belbeno.nexpose.report;

import com.belbeno.doc.ChartFigure;
import com.belbeno.doc.Document;
import com.belbeno.doc.Paragraph;
import com.belbeno.doc.Section;
import com.belbeno.doc.Table;
import com.belbeno.doc.TableRow;
import com.belbeno.doc.Text;
import com.belbeno.log.LoggerConstants;

import java.awt.Color;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.ResourceBundle;

import org.jfree.chart.JFreeChart;
import org.jfree.data.category.DefaultCategoryDataset;

/**
 * Report section comparing the current scan against a baseline. build asks the data store for the
 * statistics, and the store calls back into handleBaselineStatistics, which writes node,
 * vulnerability and service summaries into the main document.
 */
public class BaselineComparison extends ReportSection implements IBaselineStatisticsHandler
{
    /**
     * Localized templates and labels, all loaded in initialize. When the section is not configured
     * they stay null.
     */
    private String  m_title;
    private String  m_subtitle;
    private String  m_critical;
    private String  m_severe;
    private String  m_moderate;
    private String  m_vulnOverallSame;
    private String  m_vulnOverallIncrease;
    private String  m_vulnOverallDecrease;
    private String  m_vulnChangeSame;
    private String  m_vulnChangeIncrease;
    private String  m_vulnChangeDecrease;
    private String  m_overallBetter;
    private String  m_overallWorse;
    private String  m_overallSame;
    private String  m_vulnDisclaimer;
    private String  m_fixVulns;
    private String  m_svcSame;
    private String  m_svcOverallSame;
    private String  m_svcOverallIncrease;
    private String  m_svcOverallDecrease;
    private String  m_svcNewVulnsSame;
    private String  m_svcNewVulnsIncrease;
    private String  m_svcOldVulnsDecrease;
    private String  m_svcNoImpactVulns;
    private String  m_nodesSame;
    private String  m_nodesNewSingle;
    private String  m_nodesNewSingleAndMissingSingle;
    private String  m_nodesNewSingleAndMissingMultiple;
    private String  m_nodesNewMultiple;
    private String  m_nodesNewMultipleAndMissingSingle;
    private String  m_nodesNewMultipleAndMissingMultiple;
    private String  m_nodesMissingMultiple;
    private String  m_nodesMissingSingle;
    private String  m_base;
    private String  m_now;
    private String  m_vulnTrendBySeverity;
    /**
     * Set in initialize. Only 2 and 3 add the subsection and the trend data from other sections;
     * other values get only the summary paragraphs.
     */
    private int     m_techLevel;

    @Override
    public String getName()
    {
        // Also used in the message of the exception thrown by build.
        return "Baseline Comparison";
    }

    @Override
    public void initialize(ILegacyReportCreationContext context)
    {
        // Only set up the baseline comparison section if it is configured
        final String baselineProperty = getProperty("baselineComparison");

        // An absent or empty property leaves every string field null and m_techLevel at 0.
        if ((baselineProperty == null) || (baselineProperty.length() == 0))
        {
            return;
        }

        // Retain technical level for later
        m_techLevel = parseTechLevel(context);
        // Load the localized string used by this section
        ResourceBundle rb = context.loadResources("com.belbeno.nexpose.report.BaselineComparison");
        // ResourceBundle.getString throws MissingResourceException for an absent key, so every key
        // below must exist in the bundle.
        m_title = rb.getString("title");
        m_subtitle = rb.getString("subtitle");
        m_critical = rb.getString("critical");
        m_severe = rb.getString("severe");
        m_moderate = rb.getString("moderate");
        m_vulnOverallSame = rb.getString("vulnOverallSame");
        m_vulnOverallIncrease = rb.getString("vulnOverallIncrease");
        m_vulnOverallDecrease = rb.getString("vulnOverallDecrease");
        m_vulnChangeSame = rb.getString("vulnChangeSame");
        m_vulnChangeIncrease = rb.getString("vulnChangeIncrease");
        m_vulnChangeDecrease = rb.getString("vulnChangeDecrease");
        m_overallBetter = rb.getString("overallBetter");
        m_overallWorse = rb.getString("overallWorse");
        m_overallSame = rb.getString("overallSame");
        m_vulnDisclaimer = rb.getString("vulnDisclaimer");
        m_fixVulns = rb.getString("fixVulns");
        m_svcSame = rb.getString("svcSame");
        m_svcOverallSame = rb.getString("svcOverallSame");
        m_svcOverallIncrease = rb.getString("svcOverallIncrease");
        m_svcOverallDecrease = rb.getString("svcOverallDecrease");
        m_svcNewVulnsSame = rb.getString("svcNewVulnsSame");
        m_svcNewVulnsIncrease = rb.getString("svcNewVulnsIncrease");
        m_svcOldVulnsDecrease = rb.getString("svcOldVulnsDecrease");
        m_svcNoImpactVulns = rb.getString("svcNoImpactVulns");
        m_nodesSame = rb.getString("nodesSame");
        m_nodesNewSingle = rb.getString("nodesNewSingle");
        m_nodesNewSingleAndMissingSingle = rb.getString("nodesNewSingleAndMissingSingle");
        m_nodesNewSingleAndMissingMultiple = rb.getString("nodesNewSingleAndMissingMultiple");
        m_nodesNewMultiple = rb.getString("nodesNewMultiple");
        m_nodesNewMultipleAndMissingSingle = rb.getString("nodesNewMultipleAndMissingSingle");
        m_nodesNewMultipleAndMissingMultiple = rb.getString("nodesNewMultipleAndMissingMultiple");
        m_nodesMissingMultiple = rb.getString("nodesMissingMultiple");
        m_nodesMissingSingle = rb.getString("nodesMissingSingle");
        m_base = rb.getString("base");
        m_now = rb.getString("now");
        m_vulnTrendBySeverity = rb.getString("vulnTrendBySeverity");
    }

    @Override
    public void build(ILegacyReportCreationContext context) throws ReportException
    {
        try
        {
            // The statistics come back through the handleBaselineStatistics callback on this
            // object, not as a return value.
            context.getDataStoreManager().baselineStatistics(this);
        }
        catch (final SQLException ex)
        {
            // SQLException is wrapped unchecked rather than as ReportException.
            throw new RuntimeException("Error encountered creating section: " + this.getName(), ex);
        }
    }

    @Override
    public void handleBaselineStatistics(ILegacyReportCreationContext context, int newNodes, int missingNodes,
            int sameNodes, int currentMetric1, int baseMetric1, int currentMetric2, int baseMetric2,
            int currentMetric3, int baseMetric3, int currentMetric4, int baseMetric4, int critical,
            int base_critical, int severe, int base_severe, int moderate, int base_moderate, int newServices,
            int newVulns, int missingServices, int missingVulns, int sameServices, int sameVulns)
            throws ReportException
    {
        // If no nodes are either missing or the same, a baseline comparison is pointless (no nodes in common).
        if ((missingNodes == 0) && (sameNodes == 0))
        {
            // Returning here adds nothing to the document, not even the title. New nodes alone do
            // not count as overlap.
            return;
        }

        Document mainDoc = context.getMainDoc();
        Section rootSection = new Section(m_title, m_title);
        rootSection.setAttribute("class", "sectionTitle");
        // The root section is attached before its children are built, so it appears in document
        // order ahead of the trend sections added below.
        mainDoc.addChild(rootSection);

        Section parentSection = rootSection;

        // Technical levels 2 and 3 get a subsection and detailed trend data
        if ((m_techLevel == 2) || (m_techLevel == 3))
        {
            // At these levels the summary paragraphs go under this subsection, while the trend
            // data further down still attaches to rootSection.
            final Section nodeSubSection = new Section(m_subtitle);
            nodeSubSection.setAttribute("class", "sectionTitle");
            rootSection.addChild(nodeSubSection);
            parentSection = nodeSubSection;
        }

        // Append statistics on the node, vulnerability and service comparison
        this.appendNodeStats(context, parentSection, newNodes, missingNodes, sameNodes);
        this.appendVulnStats(context, parentSection, baseMetric1, baseMetric2, baseMetric3, baseMetric4,
            currentMetric1, currentMetric2, currentMetric3, currentMetric4, base_critical, base_severe,
            base_moderate, critical, severe, moderate);
        this.appendServiceStats(context, parentSection, newServices, newVulns, missingServices, missingVulns,
            sameServices, sameVulns);

        // Add trend analysis data from the related sections
        if ((m_techLevel == 2) || (m_techLevel == 3))
        {
            // Each helper section is created and initialized against the same context just to
            // contribute its trend data here. The calls run after the summaries, so that data
            // follows them.
            final SystemOverview overview = new SystemOverview();
            overview.initialize(context);
            overview.addTrendAnalysisData(context, rootSection);

            final ServiceListing serviceListing = new ServiceListing();
            serviceListing.initialize(context);
            serviceListing.addTrendAnalysisData(context, rootSection);

            final VulnerabilityDetailListing vulnListing = new VulnerabilityDetailListing();
            vulnListing.initialize(context);
            vulnListing.addTrendAnalysisData(context, rootSection);
        }
    }

    /**
     * Generates node trend stats.
     * 
     * @param context
     *            Report creation context to present new report entities in.
     * @param section
     *            Parent segment to append the new entities beneath.
     * @param newNodes
     *            The number of new nodes.
     * @param missingNodes
     *            The number of missing nodes.
     * @param sameNodes
     *            The number of common nodes.
     */
    private void appendNodeStats(ILegacyReportCreationContext context, Section section, int newNodes,
            int missingNodes, int sameNodes)
    {
        // Despite the name, this is the current node count (new plus common), not the baseline
        // count. For example, 3 new and 5 common nodes give 8.
        Integer base = new Integer(newNodes + sameNodes);
        String nodeComparison = null;

        // Counts of exactly 1 select the singular templates and counts above 1 select the plural
        // ones. Argument order differs per template, so the placeholder indices in each localized
        // string must match the call below it.
        if ((newNodes == 0) && (missingNodes == 0))
        {
            nodeComparison = m_nodesSame;
        }
        else if (newNodes == 1)
        {
            if (missingNodes == 0)
            {
                nodeComparison = MessageFormat.format(m_nodesNewSingle, base);
            }
            else if (missingNodes == 1)
            {
                nodeComparison = MessageFormat.format(m_nodesNewSingleAndMissingSingle, base);
            }
            else
            {
                // {0} is the missing count and {1} the current node total.
                nodeComparison = MessageFormat.format(m_nodesNewSingleAndMissingMultiple,
                    new Integer(missingNodes), base);
            }
        }
        else if (newNodes > 1)
        {
            if (missingNodes == 0)
            {
                nodeComparison = MessageFormat.format(m_nodesNewMultiple, new Integer(newNodes), base);
            }
            else if (missingNodes == 1)
            {
                nodeComparison = MessageFormat.format(m_nodesNewMultipleAndMissingSingle, new Integer(newNodes),
                    base);
            }
            else
            {
                // {0} is the new count, {1} the missing count and {2} the current node total.
                nodeComparison = MessageFormat.format(m_nodesNewMultipleAndMissingMultiple,
                    new Integer(newNodes), new Integer(missingNodes), base);
            }
        }
        else if (missingNodes == 1)
        {
            nodeComparison = MessageFormat.format(m_nodesMissingSingle, base);
        }
        else if (missingNodes > 1)
        {
            nodeComparison = MessageFormat.format(m_nodesMissingMultiple, new Integer(missingNodes), base);
        }

        Paragraph para = new Paragraph();
        para.addChild(new Text(nodeComparison));
        section.addChild(para);
    }

    /**
     * Generates vulnerability trend stats.
     * 
     * @param context
     *            Report creation context to present new report entities in.
     * @param section
     *            Parent segment to append the new entities beneath.
     * @param baseMetric1
     *            Additional baseline statistic (not used here).
     * @param baseMetric2
     *            Additional baseline statistic (not used here).
     * @param baseMetric3
     *            Additional baseline statistic (not used here).
     * @param baseMetric4
     *            Additional baseline statistic (not used here).
     * @param currentMetric1
     *            Additional current statistic (not used here).
     * @param currentMetric2
     *            Additional current statistic (not used here).
     * @param currentMetric3
     *            Additional current statistic (not used here).
     * @param currentMetric4
     *            Additional current statistic (not used here).
     * @param base_critical
     *            The number of critical vulnerabilities discovered during the base, or original, baseline.
     * @param base_severe
     *            The number of severe vulnerabilities discovered during the base, or original, baseline.
     * @param base_moderate
     *            The number of moderate vulnerabilities discovered during the base, or original, baseline.
     * @param critical
     *            The number of critical vulnerabilities discovered during this baseline.
     * @param severe
     *            The number of severe vulnerabilities discovered during this baseline.
     * @param moderate
     *            The number of moderate vulnerabilities discovered during this baseline.
     */
    private void appendVulnStats(ILegacyReportCreationContext context, Section section, int baseMetric1,
            int baseMetric2, int baseMetric3, int baseMetric4, int currentMetric1, int currentMetric2,
            int currentMetric3, int currentMetric4, int base_critical, int base_severe, int base_moderate,
            int critical, int severe, int moderate)
    {
        // The overall figure is the unweighted sum of the three severities. The weighted score
        // comes later.
        final int baseOverallVulns = base_critical + base_severe + base_moderate;
        final int currentOverallVulns = critical + severe + moderate;
        String comparison = null;

        if (baseOverallVulns < currentOverallVulns)
        {
            comparison = MessageFormat.format(m_vulnOverallIncrease, new Integer(baseOverallVulns),
                new Integer(currentOverallVulns));
        }
        else if (baseOverallVulns > currentOverallVulns)
        {
            comparison = MessageFormat.format(m_vulnOverallDecrease, new Integer(baseOverallVulns),
                new Integer(currentOverallVulns));
        }
        else
        {
            comparison = MessageFormat.format(m_vulnOverallSame, new Integer(currentOverallVulns));
        }

        final Text overallComparison = new Text(comparison);
        String criticalComparison = null;

        if (base_critical < critical)
        {
            // Change templates take {0} the lowercased severity label, {1} the baseline count and
            // {2} the current count. The "same" template takes only the label and the count.
            criticalComparison = MessageFormat.format(m_vulnChangeIncrease, m_critical.toLowerCase(),
                new Integer(base_critical), new Integer(critical));
        }
        else if (base_critical > critical)
        {
            criticalComparison = MessageFormat.format(m_vulnChangeDecrease, m_critical.toLowerCase(),
                new Integer(base_critical), new Integer(critical));
        }
        else
        {
            criticalComparison = MessageFormat.format(m_vulnChangeSame, m_critical.toLowerCase(),
                new Integer(critical));
        }

        // The overall sentence and the three per-severity sentences are joined with single spaces
        // into one paragraph.
        overallComparison.append(" ");
        overallComparison.append(criticalComparison);
        String severeComparison = null;

        if (base_severe < severe)
        {
            severeComparison = MessageFormat.format(m_vulnChangeIncrease, m_severe.toLowerCase(), new Integer(
                base_severe), new Integer(severe));
        }
        else if (base_severe > severe)
        {
            severeComparison = MessageFormat.format(m_vulnChangeDecrease, m_severe.toLowerCase(), new Integer(
                base_severe), new Integer(severe));
        }
        else
        {
            severeComparison = MessageFormat.format(m_vulnChangeSame, m_severe.toLowerCase(), new Integer(severe));
        }

        overallComparison.append(" ");
        overallComparison.append(severeComparison);
        String moderateComparison = null;

        if (base_moderate < moderate)
        {
            moderateComparison = MessageFormat.format(m_vulnChangeIncrease, m_moderate.toLowerCase(), new Integer(
                base_moderate), new Integer(moderate));
        }
        else if (base_moderate > moderate)
        {
            moderateComparison = MessageFormat.format(m_vulnChangeDecrease, m_moderate.toLowerCase(), new Integer(
                base_moderate), new Integer(moderate));
        }
        else
        {
            moderateComparison = MessageFormat.format(m_vulnChangeSame, m_moderate.toLowerCase(),
                new Integer(moderate));
        }

        overallComparison.append(" ");
        overallComparison.append(moderateComparison);

        Paragraph para = new Paragraph();
        para.addChild(overallComparison);
        section.addChild(para);
        // Determine if overall aggregate vulnerability risk improved, stayed the same or got worse
        Text comment = new Text("");
        // Weighted score: critical counts 10, severe 6 and moderate 1. For example, 2/3/4 gives 20
        // + 18 + 4 = 42.
        final int base = base_critical * 10 + base_severe * 6 + base_moderate;
        final int current = critical * 10 + severe * 6 + moderate;
        final int sum = base + current;
        int delta = current - base;

        // If the difference between the two attack scores is less than 10%, consider it unchanged.
        if ((sum >= 40) && (Math.abs(delta) < (sum / 10)))
        {
            delta = 0;
        }

        // Describe differently based on whether vulnerability footprint has improved
        if (delta < 0)
        {
            // The comment text begins with a space because every part is appended with a leading
            // separator.
            comment.append(" ");
            comment.append(m_overallBetter);

            // Counts are non-negative and all weights positive, so current > 0 means at least one
            // vulnerability remains.
            if (current > 0)
            {
                comment.append(" ");
                comment.append(m_vulnDisclaimer);
            }
        }
        // Describes the baseline comparison differently if the overall vulnerability footprint has gotten worse
        else if (delta > 0)
        {
            comment.append(" ");
            comment.append(m_overallWorse);
        }
        // Describes the baseline comparison differently if the overall vulnerability footprint stayed the same
        else
        {
            comment.append(" ");
            comment.append(m_overallSame);
        }

        // Now lastly encourage users to continue fixing vulnerabilities
        if (current > 0)
        {
            comment.append(" ");
            comment.append(m_fixVulns);
        }

        para = new Paragraph();
        para.addChild(comment);
        section.addChild(para);

        try
        {
            LoggerConstants.DEFAULT_LOGGER.debug("Generating \"Vulnerability Trend by Severity\" chart");
            final DefaultCategoryDataset trendDataset = new DefaultCategoryDataset();
            // Rows are the severity labels, not lowercased, and columns are the base and now
            // labels. Insertion order fixes the series order that the three colours below are
            // matched against.
            trendDataset.addValue(base_critical, m_critical, m_base);
            trendDataset.addValue(critical, m_critical, m_now);
            trendDataset.addValue(base_severe, m_severe, m_base);
            trendDataset.addValue(severe, m_severe, m_now);
            trendDataset.addValue(base_moderate, m_moderate, m_base);
            trendDataset.addValue(moderate, m_moderate, m_now);

            Color[] colorScheme = new Color[] { Color.red, Color.yellow, Color.white };
            final JFreeChart chart = this.createBarChart(m_vulnTrendBySeverity, null, null, trendDataset,
                colorScheme, true, false);
            // The table joins the section before the chart cell is added, so a failure after this
            // point leaves an empty table behind.
            final Table table = new Table(null);
            table.setAttribute("class", "chartTable");
            section.addChild(table);
            final TableRow row = new TableRow(null);
            table.addChild(row);
            this.addCell(row, new ChartFigure(chart, 450, 254));
            this.addCell(row, new Paragraph());
        }
        catch (Throwable t)
        {
            LoggerConstants.DEFAULT_LOGGER.error("Could not generate trend chart image.", t);
        }
    }

    /**
     * Generates service trend stats.
     * 
     * @param context
     *            Report creation context to present new report entities in.
     * @param section
     *            Parent segment to append the new entities beneath.
     * @param newServices
     *            The number of new services.
     * @param newVulns
     *            The number of new vulnerabilities discovered on existing services.
     * @param missingServices
     *            The number of missing services.
     * @param missingVulns
     *            The number of missing vulnerabilities discovered on existing services.
     * @param sameServices
     *            The number of common services.
     * @param sameVulns
     *            The number of common vulnerabilities discovered on existing services.
     */
    private void appendServiceStats(ILegacyReportCreationContext context, Section section, int newServices,
            int newVulns, int missingServices, int missingVulns, int sameServices, int sameVulns)
    {
        // Do an overall comparison on services
        Text comment = new Text("");

        if (newServices == missingServices)
        {
            // With no net change, {0} is the current service count. When nothing is new, the
            // plainer svcSame text is used.
            comment.append(MessageFormat.format((newServices == 0) ? m_svcSame : m_svcOverallSame, new Integer(
                newServices + sameServices)));
        }
        else if (missingServices < newServices)
        {
            // {0} is the baseline service count (missing plus common) and {1} the current count
            // (new plus common). For example, 2 missing, 10 common and 5 new give 12 and 15.
            comment.append(MessageFormat.format(m_svcOverallIncrease, new Integer(missingServices + sameServices),
                new Integer(newServices + sameServices)));
        }
        else
        {
            comment.append(MessageFormat.format(m_svcOverallDecrease, new Integer(missingServices + sameServices),
                new Integer(newServices + sameServices)));
        }

        // Only added when new services exist; newVulns alone does not trigger it.
        if (newServices > 0)
        {
            if (newVulns == 0)
            {
                comment.append(" ");
                comment.append(m_svcNewVulnsSame);
            }
            else
            {
                comment.append(" ");
                comment.append(MessageFormat.format(m_svcNewVulnsIncrease, new Integer(newVulns)));
            }
        }

        if (missingServices > 0)
        {
            comment.append(" ");
            comment.append(MessageFormat.format(m_svcOldVulnsDecrease, new Integer(missingVulns)));
        }

        // This joins the svcSame sentence when no service was added or removed.
        if ((newServices == 0) && (missingServices == 0))
        {
            comment.append(" ");
            comment.append(m_svcNoImpactVulns);
        }

        Paragraph para = new Paragraph();
        para.addChild(comment);
        section.addChild(para);
    }
}
