/*
 * Builds the baseline comparison part of a cumulative report, which sets the node, vulnerability
 * and service counts of a baseline period against the current period. initialize reads the tech
 * level and loads every localized pattern into fields, but only when the "baselineComparison"
 * property is non-empty. build passes this object to the cumulative data store manager as an
 * IBaselineStatisticsHandler, and handleBaselineStatistics is this class's implementation of that
 * interface. That handler adds a section to the main document and fills it in a fixed order: node,
 * vulnerability and service paragraphs, then trend listings at tech levels 2 and 3. The append
 * methods read the strings and m_techLevel set in initialize, so initialize must run first.
 */
package com.belbeno.nexpose.report.cumulative;

import com.belbeno.doc.ChartFigure;
import com.belbeno.doc.Document;
import com.belbeno.doc.Paragraph;
import com.belbeno.doc.Section;
import com.belbeno.doc.Table;
import com.belbeno.doc.TableRow;
import com.belbeno.doc.Text;
import com.belbeno.log.LoggerConstants;
import com.belbeno.nexpose.report.IBaselineStatisticsHandler;
import com.belbeno.nexpose.report.ILegacyReportCreationContext;
import com.belbeno.nexpose.report.ReportException;
import com.belbeno.nexpose.report.ReportSection;
import com.belbeno.nexpose.report.ServiceListing;

import java.awt.Color;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.ResourceBundle;

import org.jfree.chart.JFreeChart;
import org.jfree.data.category.DefaultCategoryDataset;

/**
 * Baseline Comparison: a comparison of the data selected for the baseline time period against the data selected for
 * the current time period. The goal of this section is to highlight differences such as vulnerabilities discovered and
 * fixed and services or nodes added and removed since the baseline time period.
 */
public class BaselineComparison extends ReportSection implements IBaselineStatisticsHandler
{
    /**
     * Localized patterns and phrases that initialize loads. Those with {n} placeholders are filled
     * by MessageFormat in the append methods, so the argument order each method passes must match
     * the placeholders in the resource bundle.
     */
    private String m_title, m_subtitle, m_critical, m_severe, m_moderate,
        m_vulnOverallSame, m_vulnOverallIncrease, m_vulnOverallDecrease,
        m_vulnChangeSame, m_vulnChangeIncrease, m_vulnChangeDecrease,
        m_overallBetter, m_overallWorse, m_overallSame, m_vulnDisclaimer,
        m_fixVulns, m_svcSame, m_svcOverallSame, m_svcOverallIncrease,
        m_svcOverallDecrease, m_svcNewVulnsSame, m_svcNewVulnsIncrease,
        m_svcOldVulnsDecrease, m_svcNoImpactVulns, m_nodesSame,
        m_nodesNewSingle, m_nodesNewSingleAndMissingSingle,
        m_nodesNewSingleAndMissingMultiple, m_nodesNewMultiple,
        m_nodesNewMultipleAndMissingSingle, m_nodesNewMultipleAndMissingMultiple,
        m_nodesMissingMultiple, m_nodesMissingSingle, m_base, m_now,
        m_vulnTrendBySeverity;

    /**
     * Set by parseTechLevel in initialize and stays 0 if initialize returns early. Values 2 and 3
     * add a subtitled child section and the trend listings; any other value puts only the summary
     * paragraphs directly in the top section.
     */
    private int m_techLevel;

    /* (non-Javadoc)
     * @see com.belbeno.nexpose.report.ReportSection#getName()
     */
    public String getName()
    {
        return "Baseline Comparison";
    }

    /* (non-Javadoc)
     * @see com.belbeno.nexpose.report.ReportSection#initialize(com.belbeno.nexpose.report.ILegacyReportCreationContext)
     */
    public void initialize(ILegacyReportCreationContext context)
    {
        String baselineComparison = getProperty("baselineComparison");
        // A missing or empty property makes initialize return before anything is loaded, leaving
        // every string field null.
        if ((baselineComparison == null) || (baselineComparison.length() == 0))
        {
            return;
        }
        m_techLevel = parseTechLevel(context);

        // ResourceBundle.getString throws MissingResourceException for an absent key, so each key
        // below must exist in this bundle.
        ResourceBundle resources = context
            .loadResources("com.belbeno.nexpose.report.BaselineComparison");
        m_title = resources.getString("title");
        m_subtitle = resources.getString("subtitle");
        m_critical = resources.getString("critical");
        m_severe = resources.getString("severe");
        m_moderate = resources.getString("moderate");
        m_vulnOverallSame = resources.getString("vulnOverallSame");
        m_vulnOverallIncrease = resources.getString("vulnOverallIncrease");
        m_vulnOverallDecrease = resources.getString("vulnOverallDecrease");
        m_vulnChangeSame = resources.getString("vulnChangeSame");
        m_vulnChangeIncrease = resources.getString("vulnChangeIncrease");
        m_vulnChangeDecrease = resources.getString("vulnChangeDecrease");
        m_overallBetter = resources.getString("overallBetter");
        m_overallWorse = resources.getString("overallWorse");
        m_overallSame = resources.getString("overallSame");
        m_vulnDisclaimer = resources.getString("vulnDisclaimer");
        m_fixVulns = resources.getString("fixVulns");
        m_svcSame = resources.getString("svcSame");
        m_svcOverallSame = resources.getString("svcOverallSame");
        m_svcOverallIncrease = resources.getString("svcOverallIncrease");
        m_svcOverallDecrease = resources.getString("svcOverallDecrease");
        m_svcNewVulnsSame = resources.getString("svcNewVulnsSame");
        m_svcNewVulnsIncrease = resources.getString("svcNewVulnsIncrease");
        m_svcOldVulnsDecrease = resources.getString("svcOldVulnsDecrease");
        m_svcNoImpactVulns = resources.getString("svcNoImpactVulns");
        m_nodesSame = resources.getString("nodesSame");
        m_nodesNewSingle = resources.getString("nodesNewSingle");
        m_nodesNewSingleAndMissingSingle = resources.getString("nodesNewSingleAndMissingSingle");
        m_nodesNewSingleAndMissingMultiple = resources.getString("nodesNewSingleAndMissingMultiple");
        m_nodesNewMultiple = resources.getString("nodesNewMultiple");
        m_nodesNewMultipleAndMissingSingle = resources.getString("nodesNewMultipleAndMissingSingle");
        m_nodesNewMultipleAndMissingMultiple = resources
            .getString("nodesNewMultipleAndMissingMultiple");
        m_nodesMissingMultiple = resources.getString("nodesMissingMultiple");
        m_nodesMissingSingle = resources.getString("nodesMissingSingle");
        m_base = resources.getString("base");
        m_now = resources.getString("now");
        m_vulnTrendBySeverity = resources.getString("vulnTrendBySeverity");
    }

    /* (non-Javadoc)
     * @see com.belbeno.nexpose.report.ReportSection#build(com.belbeno.nexpose.report.ILegacyReportCreationContext)
     */
    public void build(ILegacyReportCreationContext context) throws ReportException
    {
        try
        {
            // This object is handed over as the handler, and its handleBaselineStatistics method
            // below is the callback for that interface.
            context.getCumulativeReportDataStoreManager().baselineStatistics(this);
        }
        catch (SQLException se)
        {
            // The SQLException is wrapped in an unchecked RuntimeException naming the section,
            // rather than in the declared ReportException.
            throw new RuntimeException("Error encountered creating section: " + getName(), se);
        }
    }

    /**
     * Receives paired new and missing counts for nodes, for each severity and for services, plus
     * the old and current totals per severity. It renders them into the main document; the
     * per-severity new and missing counts are passed on to appendVulnStats.
     */
    public void handleBaselineStatistics(ILegacyReportCreationContext context,
        int newNodes,
        int missingNodes,
        int commonNodes,
        int newCriticalVulns,
        int missingCriticalVulns,
        int newSevereVulns,
        int missingSevereVulns,
        int newModerateVulns,
        int missingModerateVulns,
        int newOtherVulns,
        int missingOtherVulns,
        int currentCriticalVulnCount,
        int oldCriticalVulnCount,
        int currentSevereVulnCount,
        int oldSevereVulnCount,
        int currentModerateVulnCount,
        int oldModerateVulnCount,
        int newServices,
        int serviceNewVulns,
        int missingServices,
        int serviceMissingVulns,
        int commonServices,
        int commonServiceVulns)
        throws ReportException
    {
        // Missing nodes were present only in the baseline and common nodes were present in both,
        // so both being zero means the baseline held no nodes at all and nothing is added to the
        // document.
        if ((missingNodes == 0) && (commonNodes == 0))
        {
            // There exist no nodes to compare, so no baseline comparison can
            // result.  No section to add.
            return;
        }

        Document doc = context.getMainDoc();
        // The title is passed as both constructor arguments.
        Section baseComparisonSection = new Section(m_title, m_title);
        baseComparisonSection.setAttribute("class", "sectionTitle");
        doc.addChild(baseComparisonSection);

        // At tech levels 2 and 3 the summary goes into a subtitled child section; otherwise it
        // goes directly into the top section.
        Section vulnSection = baseComparisonSection;
        if (m_techLevel == 2 || m_techLevel == 3)
        {
            vulnSection = new Section(m_subtitle);
            vulnSection.setAttribute("class", "sectionTitle");
            baseComparisonSection.addChild(vulnSection);
        }

        // The call order fixes the paragraph order: nodes first, then vulnerabilities with their
        // chart, then services.
        appendNodeStats(context, vulnSection, newNodes, missingNodes, commonNodes);

        appendVulnStats(context, vulnSection, missingCriticalVulns, missingSevereVulns,
            missingModerateVulns, missingOtherVulns, newCriticalVulns, newSevereVulns,
            newModerateVulns, newOtherVulns,
            oldCriticalVulnCount, oldSevereVulnCount, oldModerateVulnCount,
            currentCriticalVulnCount, currentSevereVulnCount, currentModerateVulnCount);

        appendServiceStats(context, vulnSection, newServices, serviceNewVulns, missingServices,
            serviceMissingVulns, commonServices, commonServiceVulns);

        // The listings are attached to the top section, not to vulnSection, so at these levels
        // they follow the summary subsection as its siblings.
        if (m_techLevel == 2 || m_techLevel == 3)
        {
            // Each listing is a fresh object that must be initialized with the same context before
            // its trend data is added.
            SystemOverview sectionSystemOverview = new SystemOverview();
            // Initialize the System Overview and Add Data
            sectionSystemOverview.initialize(context);
            sectionSystemOverview.addTrendAnalysisData(context, baseComparisonSection);

            // Service Listing
            ServiceListing sectionServices = new ServiceListing();
            sectionServices.initialize(context);
            sectionServices.addTrendAnalysisData(context, baseComparisonSection);

            VulnerabilityDetailListing sectionVulns = new VulnerabilityDetailListing();
            sectionVulns.initialize(context);
            sectionVulns.addTrendAnalysisData(context, baseComparisonSection);
        }
    }

    /**
     * Picks one of nine node patterns by crossing the new count (0, 1, more) with the removed
     * count (0, 1, more). n3 is the current node total (new plus shared). For example, new 3,
     * removed 1, shared 10 selects nodesNewMultipleAndMissingSingle with {0}=3 and {1}=13.
     */
    private void appendNodeStats(ILegacyReportCreationContext context,
        Section pn,
        int newAssets,
        int removedAssets,
        int sharedAssets)
    {
        String nodeResult = null;
        Integer n3 = new Integer(newAssets + sharedAssets);
        // No nodes were added or removed, so the plain "same" phrase is used and takes no
        // arguments.
        if ((newAssets == 0) && (removedAssets == 0))
        {
            nodeResult = m_nodesSame;
        }
        else if (newAssets == 1)
        {
            if (removedAssets == 0)
            {
                nodeResult = MessageFormat.format(m_nodesNewSingle, n3);
            }
            else if (removedAssets == 1)
            {
                nodeResult = MessageFormat.format(m_nodesNewSingleAndMissingSingle, n3);
            }
            else
            {
                // With one new node the new count is implied by the pattern, so only the removed
                // count {0} and the current total {1} are passed.
                nodeResult = MessageFormat.format(m_nodesNewSingleAndMissingMultiple, new Integer(
                    removedAssets), n3);
            }
        }
        else if (newAssets > 1)
        {
            if (removedAssets == 0)
            {
                nodeResult = MessageFormat.format(m_nodesNewMultiple, new Integer(newAssets), n3);
            }
            else if (removedAssets == 1)
            {
                nodeResult = MessageFormat.format(m_nodesNewMultipleAndMissingSingle, new Integer(
                    newAssets), n3);
            }
            else
            {
                nodeResult = MessageFormat.format(m_nodesNewMultipleAndMissingMultiple, new Integer(
                    newAssets), new Integer(removedAssets), n3);
            }
        }
        else
        {
            // Reached when no node is new; the case where none was removed either was already
            // handled by the first branch.
            if (removedAssets == 1)
            {
                nodeResult = MessageFormat.format(m_nodesMissingSingle, n3);
            }
            else if (removedAssets > 1)
            {
                nodeResult = MessageFormat.format(m_nodesMissingMultiple, new Integer(
                    removedAssets), n3);
            }
        }

        // The chosen sentence becomes one paragraph of its own.
        Paragraph p = new Paragraph();
        p.addChild(new Text(nodeResult));
        pn.addChild(p);
    }

    /**
     * Writes a paragraph of count changes, a paragraph with the weighted verdict, and a bar chart.
     * The overall totals and the chart cover only critical, severe and moderate vulnerabilities.
     */
    private void appendVulnStats(ILegacyReportCreationContext context,
        Section pn,
        int missingCriticalVulns,
        int missingSevereVulns,
        int missingModerateVulns,
        int missingOtherVulns,
        int newCriticalVulns,
        int newSevereVulns,
        int newModerateVulns,
        int newOtherVulns,
        int oldCriticalVulnCount,
        int oldSevereVulnCount,
        int oldModerateVulnCount,
        int currentCriticalVulnCount,
        int currentSevereVulnCount,
        int currentModerateVulnCount)
    {
        // Heading
        Integer overallBase = new Integer(oldCriticalVulnCount + oldSevereVulnCount +
            oldModerateVulnCount);
        Integer overallNow = new Integer(currentCriticalVulnCount + currentSevereVulnCount +
            currentModerateVulnCount);
        // Overall example: base 2+5+10=17 and now 3+4+10=17 are equal, so vulnOverallSame is used
        // with just {0}=17. The increase and decrease patterns take {0}=base and {1}=now.
        String overallChange = null;
        if (overallBase.intValue() < overallNow.intValue())
        {
            overallChange = MessageFormat.format(m_vulnOverallIncrease, overallBase, overallNow);
        }
        else if (overallBase.intValue() > overallNow.intValue())
        {
            overallChange = MessageFormat.format(m_vulnOverallDecrease, overallBase, overallNow);
        }
        else
        {
            overallChange = MessageFormat.format(m_vulnOverallSame, overallNow);
        }
        Text t = new Text(overallChange);

        // Critical Vulnerability Information
        Integer oldCritVulns = new Integer(oldCriticalVulnCount);
        // The increase and decrease patterns get {0}=lowercased severity label, {1}=old count and
        // {2}=current count. The same pattern gets only the label and the current count. The
        // severe and moderate blocks below repeat this shape.
        Integer newCritVulns = new Integer(currentCriticalVulnCount);
        String critChange = null;
        if (oldCriticalVulnCount < currentCriticalVulnCount)
        {
            critChange = MessageFormat.format(m_vulnChangeIncrease, new Object[] {
                m_critical.toLowerCase(), oldCritVulns, newCritVulns });
        }
        else if (oldCriticalVulnCount > currentCriticalVulnCount)
        {
            critChange = MessageFormat.format(m_vulnChangeDecrease, new Object[] {
                m_critical.toLowerCase(), oldCritVulns, newCritVulns });
        }
        else
        {
            critChange = MessageFormat.format(m_vulnChangeSame, new Object[] {
                m_critical.toLowerCase(), newCritVulns });
        }
        // The per-severity sentences are joined into the one Text with single spaces, after the
        // overall sentence.
        t.append(" ");
        t.append(critChange);

        // Severe Vulnerability Information
        Integer oldSevVulns = new Integer(oldSevereVulnCount);
        Integer newSevVulns = new Integer(currentSevereVulnCount);
        String sevChange = null;
        if (oldSevereVulnCount < currentSevereVulnCount)
        {
            sevChange = MessageFormat.format(m_vulnChangeIncrease, new Object[] {
                m_severe.toLowerCase(), oldSevVulns, newSevVulns });
        }
        else if (oldSevereVulnCount > currentSevereVulnCount)
        {
            sevChange = MessageFormat.format(m_vulnChangeDecrease, new Object[] {
                m_severe.toLowerCase(), oldSevVulns, newSevVulns });
        }
        else
        {
            sevChange = MessageFormat.format(m_vulnChangeSame, new Object[] {
                m_severe.toLowerCase(), newSevVulns });
        }
        t.append(" ");
        t.append(sevChange);

        // Moderate Vulnerability Information
        Integer oldModVulns = new Integer(oldModerateVulnCount);
        Integer newModVulns = new Integer(currentModerateVulnCount);
        String modChange = null;
        if (oldModerateVulnCount < currentModerateVulnCount)
        {
            modChange = MessageFormat.format(m_vulnChangeIncrease, new Object[] {
                m_moderate.toLowerCase(), oldModVulns, newModVulns });
        }
        else if (oldModerateVulnCount > currentModerateVulnCount)
        {
            modChange = MessageFormat.format(m_vulnChangeDecrease, new Object[] {
                m_moderate.toLowerCase(), oldModVulns, newModVulns });
        }
        else
        {
            modChange = MessageFormat.format(m_vulnChangeSame, new Object[] {
                m_moderate.toLowerCase(), newModVulns });
        }
        t.append(" ");
        t.append(modChange);

        Paragraph p = new Paragraph();
        p.addChild(t);
        pn.addChild(p);

        // Critical vulnerabilities count 10 times as much as moderate ones,
        // and severe vulnerabilities 6 times as much.
        t = new Text("");
        // The weighted score is critical times 10, plus severe times 6, plus moderate. Old 3/2/5
        // gives 30+12+5=47.
        int oldScore = (oldCriticalVulnCount * 10) +
            (oldSevereVulnCount * 6) + oldModerateVulnCount;
        int newScore = (currentCriticalVulnCount * 10) +
            (currentSevereVulnCount * 6) + currentModerateVulnCount;
        int totalScore = oldScore + newScore;
        int deltaScore = newScore - oldScore;
        // A change smaller than a tenth of the combined score counts as no change, but only once
        // the combined score reaches 40. With new 3/1/9 = 45 and old 47, the total is 92, the
        // delta is -2 and 92/10 = 9 by integer division. Since |-2| < 9, the delta becomes 0 and
        // the result is overallSame. Below a total of 40, any non-zero delta is reported.
        if (totalScore >= 40 && Math.abs(deltaScore) < (totalScore / 10)) { deltaScore = 0; }
        // The text starts empty and every phrase is preceded by a space, so this paragraph begins
        // with a space. The disclaimer follows "better" only while some weighted score remains.
        if (deltaScore < 0)
        {
            t.append(" ");
            t.append(m_overallBetter);
            if (newScore > 0)
            {
                t.append(" ");
                t.append(m_vulnDisclaimer);
            }
        }
        else if (deltaScore > 0)
        {
            t.append(" ");
            t.append(m_overallWorse);
        }
        else
        {
            t.append(" ");
            t.append(m_overallSame);
        }
        // The advice to fix vulnerabilities is added whenever the current score is positive,
        // whatever the verdict.
        if (newScore > 0)
        {
            t.append(" ");
            t.append(m_fixVulns);
        }
        p = new Paragraph();
        p.addChild(t);
        pn.addChild(p);

        try
        {
            // Each series is a severity and each category is base or now. The colors are listed in
            // the same order as the severity series are added.
            LoggerConstants.DEFAULT_LOGGER.debug("Generating \"Vulnerability Trend by Severity\" chart");
            DefaultCategoryDataset ds = new DefaultCategoryDataset();
            ds.addValue(oldCriticalVulnCount, m_critical, m_base);
            ds.addValue(currentCriticalVulnCount, m_critical, m_now);
            ds.addValue(oldSevereVulnCount, m_severe, m_base);
            ds.addValue(currentSevereVulnCount, m_severe, m_now);
            ds.addValue(oldModerateVulnCount, m_moderate, m_base);
            ds.addValue(currentModerateVulnCount, m_moderate, m_now);
            JFreeChart severityChart = createBarChart(m_vulnTrendBySeverity, null, null, ds,
                new Color[] { Color.RED, Color.YELLOW, Color.WHITE }, true, false);

            // The chart sits in a one-row table: the first cell holds the 450 by 254 figure and
            // the second an empty paragraph.
            Table chartTable = new Table(null);
            chartTable.setAttribute("class", "chartTable");
            pn.addChild(chartTable);
            TableRow tr = new TableRow(null);
            chartTable.addChild(tr);
            addCell(tr, new ChartFigure(severityChart, 450, 254));
            addCell(tr, new Paragraph());
        }
        catch (Throwable th)
        {
            // Any failure while building the chart is logged and swallowed, so the section still
            // gets its text paragraphs.
            LoggerConstants.DEFAULT_LOGGER.error("Could not generate trend chart image.", th);
        }
    }

    /**
     * Describes the change in service totals, where the base total is removed plus shared and the
     * current total is new plus shared. It then adds phrases about vulnerabilities that came with
     * added services or left with removed ones. For example, new 2, removed 0, shared 8 gives
     * svcOverallIncrease with {0}=8 and {1}=10.
     */
    private void appendServiceStats(ILegacyReportCreationContext context,
        Section pn,
        int newServices,
        int newServiceVulns,
        int removedServices,
        int removedServiceVulns,
        int sharedServices,
        int sharedServiceVulns)
    {

        Text t = new Text("");
        if (newServices == removedServices)
        {
            String result;
            // Equal counts of zero mean no service churn, giving svcSame. Equal non-zero counts
            // mean churn with an unchanged total, giving svcOverallSame. Both patterns receive
            // only the current total.
            if (newServices == 0)
            {
                result = m_svcSame;
            }
            else
            {
                result = m_svcOverallSame;
            }
            t.append(MessageFormat.format(result, new Integer(newServices + sharedServices)));
        }
        else if (removedServices < newServices)
        {
            t.append(MessageFormat.format(m_svcOverallIncrease, new Integer(removedServices +
                sharedServices), new Integer(newServices + sharedServices)));
        }
        else
        {
            t.append(MessageFormat.format(m_svcOverallDecrease, new Integer(removedServices +
                sharedServices), new Integer(newServices + sharedServices)));
        }

        // If new services were found, append text about any added vulnerabilities
        if (newServices > 0)
        {
            // Either says the new services brought no vulnerabilities or reports their count as
            // {0}.
            if (newServiceVulns == 0)
            {
                t.append(" ");
                t.append(m_svcNewVulnsSame);
            }
            else
            {
                t.append(" ");
                t.append(MessageFormat.format(m_svcNewVulnsIncrease, new Integer(newServiceVulns)));
            }
        }

        // If vulnerabilities went away with removed services, mention them
        if (removedServiceVulns > 0)
        {
            // The count of vulnerabilities on removed services fills {0}.
            t.append(" ");
            t.append(MessageFormat.format(m_svcOldVulnsDecrease, new Integer(removedServiceVulns)));
        }

        // If no new services were found and no vulnerabilities were removed
        if (newServices == 0 && removedServiceVulns == 0)
        {
            // For non-negative counts, this phrase appears exactly when neither of the two
            // preceding phrases was added.
            t.append(" ");
            t.append(m_svcNoImpactVulns);
        }

        // The whole service summary forms one paragraph, placed after the vulnerability paragraphs
        // and the chart table.
        Paragraph p = new Paragraph();
        p.addChild(t);
        pn.addChild(p);
    }
}
