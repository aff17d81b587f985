/*
 * Builds the PCI asset and vulnerability compliance section of a cumulative report: a pie chart of
 * compliant versus non-compliant assets, plus bar charts of vulnerability counts and estimated
 * remediation hours by severity, each split into exploitable and non-exploitable. initialize loads
 * localized strings and seeds the per-severity maps with zeroed pairs. build then fetches all IPs
 * and the exploitable-vulnerability set from the data store, runs the PCI report card with this
 * section as the export handler so that handleVulnExport fills the asset and count maps, and runs
 * the nested remediation plan to fill the hour totals. Only after all of that does it render the
 * charts into the main document.
 */
package com.belbeno.nexpose.report.cumulative;

import com.belbeno.doc.ChartFigure;
import com.belbeno.doc.IDocElement;
import com.belbeno.doc.Section;
import com.belbeno.doc.Table;
import com.belbeno.doc.TableCell;
import com.belbeno.doc.TableRow;
import com.belbeno.doc.Text;
import com.belbeno.fingerprint.IFingerprint;
import com.belbeno.framework.plugin.vulnck.VulnStatusUtils;
import com.belbeno.lang.Pair;
import com.belbeno.model.asset.assessment.vulnerability.VulnerabilityNaturalID;
import com.belbeno.nex.system.silo.SiloServiceException;
import com.belbeno.nexpose.plugin.Vulnerability;
import com.belbeno.nexpose.report.ILegacyReportCreationContext;
import com.belbeno.nexpose.report.RemediationGroup;
import com.belbeno.nexpose.report.ReportException;
import com.belbeno.nexpose.vuln.solution.IVulnerabilitySolutionManager;
import com.belbeno.nexpose.vuln.solution.VulnerabilitySolution;
import com.belbeno.util.TimeUtils;

import java.awt.Color;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;

import org.jfree.chart.JFreeChart;
import org.jfree.data.category.DefaultCategoryDataset;
import org.jfree.data.general.DefaultPieDataset;

public class PCIAssetVulnerabilitiesComplianceOverviewV12 extends BasePCIReportSection implements IVulnExportHandler
{
    /*
     * i18n strings
     */
    private String m_title;
    private String m_assetCompliance;
    private String m_vulnBySeverity;
    private String m_remediationTime;
    private String m_nonCompliantAssets;
    private String m_compliantAssets;
    private String m_exploitableVuln;
    private String m_nonExploitableVuln;
    private String m_nonExploitableRemediationEffort;
    private String m_exploitableRemediationEffort;
    private String m_remediationNote;
    private String m_remediationEffort;
    private String m_numberOfVulns;
    private String m_low;
    private String m_medium;
    private String m_high;
    private String m_reportException;

    /**
     * Nested remediation plan whose only job is to add estimated fix hours into m_vulnRemediations
     * during build.
     */
    private RemediationEffort m_solnProcessor;
    private boolean           m_useSectionNumbers;

    /**
     * IPs not yet seen in the vulnerability export; each exported record removes its address, so
     * whatever remains at chart time is counted as compliant.
     */
    private List<String> m_ipList;
    /**
     * Maps each exported IP to its compliance flag, kept in insertion order; once an IP is false
     * it never returns to true.
     */
    private Map<String, Boolean> m_assetStatusMap = new LinkedHashMap<String, Boolean>();
    /**
     * Maps a severity label to a pair of counts, A being exploitable and B being non-exploitable.
     */
    private Map<String, Pair<Long, Long>> m_vulns = new LinkedHashMap<String, Pair<Long, Long>>();
    /**
     * Maps a severity label to a pair of estimated remediation hours, A being exploitable and B
     * being non-exploitable.
     */
    private Map<String, Pair<Float, Float>> m_vulnRemediations = new LinkedHashMap<String, Pair<Float,Float>>();
    /**
     * May stay null, in which case isExploitable treats every vulnerability as non-exploitable.
     */
    private Set<VulnerabilityNaturalID> m_exploitableVulns;
    
    @Override
    public void initialize(ILegacyReportCreationContext rcc) throws SiloServiceException
    {
        super.initialize(rcc);

        ResourceBundle resources = rcc.loadResources(PCIAssetVulnerabilitiesComplianceOverviewV12.class.getName());
        m_title = resources.getString("title");
        // Numbered sections are the default; a configured SectionNumber replaces that numbering
        // with a formatted title.
        m_useSectionNumbers = true;
        String format = resources.getString("sectionTitle");
        String sectionNumber = getProperty("SectionNumber");
        if (sectionNumber != null)
        {
            m_title = MessageFormat.format(format, sectionNumber);
            m_useSectionNumbers = false;
        }
                
        m_assetCompliance = resources.getString("assetCompliance");
        m_vulnBySeverity = resources.getString("vulnBySeverity");
        m_remediationTime = resources.getString("remediationTime");
        m_nonCompliantAssets = resources.getString("nonCompliantAssets");
        m_compliantAssets = resources.getString("compliantAssets");
        m_exploitableVuln = resources.getString("exploitableVuln");
        m_nonExploitableVuln = resources.getString("nonExploitableVuln");
        m_nonExploitableRemediationEffort = resources.getString("nonExploitableRemediationEffort");
        m_exploitableRemediationEffort = resources.getString("exploitableRemediationEffort");
        m_remediationEffort = resources.getString("remediationEffort");
        m_numberOfVulns = resources.getString("numberOfVulns");
        m_low = resources.getString("low");
        m_medium = resources.getString("medium");
        m_high = resources.getString("high");
        m_reportException = resources.getString("reportException");
        m_remediationNote = resources.getString("remediationNote");

        m_solnProcessor = new RemediationEffort();
        m_solnProcessor.initialize(rcc);      
        
        // Seeding all three severity labels with zeroes means handleVulnExport finds a pair for
        // these labels, and every bar chart shows a low, medium and high category even with no
        // data.
        m_vulns.put(m_lowSeverityLabel, new Pair<Long, Long>(0L, 0L));
        m_vulns.put(m_mediumSeverityLabel, new Pair<Long, Long>(0L, 0L));
        m_vulns.put(m_highSeverityLabel, new Pair<Long, Long>(0L, 0L));
        m_vulnRemediations.put(m_lowSeverityLabel, new Pair<Float, Float>(0F, 0F));
        m_vulnRemediations.put(m_mediumSeverityLabel, new Pair<Float, Float>(0F, 0F));
        m_vulnRemediations.put(m_highSeverityLabel, new Pair<Float, Float>(0F, 0F));
    }
    
    @Override
    public void finish(ILegacyReportCreationContext rcc)
    {
        super.finish(rcc);
    }
    
    @Override
    public void build(ILegacyReportCreationContext rcc) throws ReportException
    {
        try
        {
            CumulativeReportDataStoreManager cumulativeReportDataStoreManager = rcc.getCumulativeReportDataStoreManager();
            m_ipList = cumulativeReportDataStoreManager.getAllIPs();
            m_exploitableVulns = cumulativeReportDataStoreManager.getExploitableVulns();
            // Passes this section as the handler, which is how handleVulnExport receives records;
            // it has to run after getAllIPs and getExploitableVulns, because the handler uses
            // both.
            cumulativeReportDataStoreManager.pci12ReportCard(this, true);
            // Fills m_vulnRemediations; it runs before loadPCICharts so the remediation chart sees
            // the totals.
            m_solnProcessor.build(rcc);
        }
        catch (SQLException e)
        {
            // The SQL failure is wrapped with the localized message and the section adds nothing
            // to the document.
            throw new ReportException(m_reportException, e);
        }
        
        IDocElement pciCharts = loadPCICharts();
        rcc.getMainDoc().addChild(pciCharts);
    }
    
    @Override
    public String getName()
    {
        // Fixed English name, not taken from the resource bundle.
        return "Payment Card Industry (PCI) Asset and Vulnerabilities Compliance Overview";
    }
    
    @Override   
    public void handleVulnExport(ILegacyReportCreationContext rcc, long reportID, long reportTime, VulnerabilityNaturalID vulnID,
                                 short siteID, String primaryAddress, String hostname, byte os, int dtStatus, byte vulnResultStatus,
                                 IDocElement affectedItems, byte status, String svcKey, long svcPort,
                                 String proof, String svcPrimID) throws ReportException
    {
        //Remove the IP from m_ipList since we have seen it in the vuln export
        m_ipList.remove(primaryAddress);
        // Exception or invalid statuses make the record count as compliant and keep it out of the
        // severity tallies.
        boolean excptionOrInvalidStatus = isExceptionStatus(status);
        // A non-vulnerable result only registers the IP as compliant if it is new; an existing
        // false entry is left alone.
        if (!VulnStatusUtils.isVulnerableClass(vulnResultStatus) && !excptionOrInvalidStatus)
        {
            //Update asset status map for this IP.
            if(!m_assetStatusMap.containsKey(primaryAddress))
                m_assetStatusMap.put(primaryAddress, true);
            return;
        }
        Vulnerability vuln = rcc.getVulnerability(vulnID);
        // Despite its name, this local is true when the vulnerability does not fail PCI
        // compliance.
        boolean failsPCICompliance = !failsPCICompliance(vuln);
        // For example, a failing vulnerability with a normal status gives isCompliant false, which
        // marks the asset non-compliant from then on.
        boolean isCompliant = failsPCICompliance || excptionOrInvalidStatus;
        //Update asset status map for this IP.
        if(!m_assetStatusMap.containsKey(primaryAddress))
            m_assetStatusMap.put(primaryAddress, isCompliant);
        else if(m_assetStatusMap.get(primaryAddress) && !isCompliant)
            m_assetStatusMap.put(primaryAddress, false);

        //IP is compliant, nothing to do further
        if(excptionOrInvalidStatus)
            return;
        // The severity label must be one of the keys seeded in initialize for the lookup below to
        // return a pair.
        String severity = getPCISeverity(vuln);
        Pair<Long, Long> countPair = m_vulns.get(severity);
        long exploitableVulns = countPair.getA();
        long nonExploitableVulns = countPair.getB();
        if(isExploitable(vulnID))
        {
            exploitableVulns++;
        }
        else
        {
            nonExploitableVulns++;
        }
        // Pair is replaced rather than mutated, with the incremented count in its own slot.
        m_vulns.put(severity, new Pair<Long, Long>(exploitableVulns, nonExploitableVulns));
    }
    
    private IDocElement loadPCICharts() throws ReportException
    {
        Section pciCharts = new Section(m_title, "PCIAssetVulnerabilitiesComplianceOverview");
        // Turns section numbering off only when a SectionNumber property produced the title.
        if (!m_useSectionNumbers)
            pciCharts.setUsingSectionNumbers(false);
        pciCharts.setAttribute("sectionPageBreak", "0");

        // Single table: the first row holds up to three chart cells and the second row holds the
        // note.
        Table table = new Table(null);
        TableRow row = new TableRow(null);
        table.setAttribute("class", "chartTable");
        table.addChild(row);
        createAssetComplianceChart(row);
        createVulnSeverityChart(row);
        createRemediationTimeChart(row);        
        row = new TableRow(null);
        // The leading spaces survive because whitespace collapsing is disabled on the next line.
        Text rn = new Text("  " + m_remediationNote);
        rn.setCollapsingWhitespace(false);
        rn.setAttribute("class", "chartNote");
        TableCell tabCell = addCell(row, rn);
        // Spans the note across the three chart columns of the first row.
        tabCell.setAttribute("colspan","3");
        tabCell.setAttribute("align","left");
        table.addChild(row);
        
        pciCharts.addChild(table);
        return pciCharts;
    }
    
    private void createAssetComplianceChart(TableRow row)
    {
        // With no exported assets the pie chart is skipped entirely and the row gets no cell for
        // it.
        if(!m_assetStatusMap.isEmpty())
        {
            DefaultPieDataset pieDataset = new DefaultPieDataset();
            long compliantIPs = 0, nonCompliantIPs = 0;
            for(Boolean status : m_assetStatusMap.values())
            {
                if(status)
                {
                    compliantIPs++;
                }
                else
                {
                    nonCompliantIPs++;
                }
            }
            // IPs never seen in the export count as compliant; for example, 3 compliant and 1
            // non-compliant mapped IPs plus 1 unseen IP give 4 of 5, so 80% and 20%.
            compliantIPs += m_ipList.size();        
            // Total is at least 1 here because the map is non-empty, so the divisions below cannot
            // divide by zero.
            long total = compliantIPs + nonCompliantIPs;
            pieDataset.setValue(m_compliantAssets, ((float)compliantIPs/total) * 100); 
            pieDataset.setValue(m_nonCompliantAssets, ((float)(nonCompliantIPs)/total) * 100);
            
            Color colors[] = new Color [] { new Color(52, 105, 32), new Color(254, 100, 40)};
            boolean showToolTips = false;
            boolean urls = true;
            boolean legend = true;
            JFreeChart chart = createPieChart(m_assetCompliance, pieDataset, colors, showToolTips, legend, urls);
            addCell(row, new ChartFigure(chart, 400, 225));
        }
    }
    
    /**
     * Orders severity labels from high to low: low ranks 0, medium ranks 1 and any other label
     * ranks 2, and comparing second against first reverses the order.
     */
    private class SeverityComparator implements Comparator<Object>
    {
        public int compare(Object o1, Object o2)
        {
            String sev1 = (String)o1;
            String sev2 = (String)o2;
            // For example, comparing the low and high labels gives ranks 0 and 2, so
            // 2.compareTo(0) is positive and high sorts ahead of low.
            Integer first = new Integer(sev1.equals(m_lowSeverityLabel)?0:(sev1.equals(m_mediumSeverityLabel)?1:2));
            Integer second = new Integer(sev2.equals(m_lowSeverityLabel)?0:(sev2.equals(m_mediumSeverityLabel)?1:2));
            return (second.compareTo(first));
        }
    }
    private void createVulnSeverityChart(TableRow row)
    {
        DefaultCategoryDataset barChartDataset = new DefaultCategoryDataset();
        long totalExploitableVulns = 0, totalNonExploitableVulns = 0;
        // Copies the keys so they can be sorted without touching the map's insertion order.
        List<?> severities = new LinkedList<Object>(m_vulns.keySet());
        Collections.sort(severities, new SeverityComparator());        
        for (Object his : severities)
        {
            Pair<Long, Long> vuln = m_vulns.get((String)his);
            Long exVulns = vuln.getA();
            Long nonExVulns = vuln.getB();
            // Translates the internal severity label into its localized display text; any label
            // other than low or medium is shown as high.
            Object key = his.equals(m_lowSeverityLabel)?m_low:(his.equals(m_mediumSeverityLabel)?m_medium:m_high);
            // For each severity, the non-exploitable series is added before the exploitable one.
            barChartDataset.addValue(nonExVulns, m_nonExploitableVuln, (Comparable<?>) key);
            barChartDataset.addValue(exVulns, m_exploitableVuln, (Comparable<?>) key);
        }
        
        boolean tooltips = true;
        boolean urls = false;
        boolean legend = true;
        Color colors[] = new Color [] {new Color(0xFFCC00), new Color(0xFF0000)};
        JFreeChart chart = createBarChart(m_vulnBySeverity, null, m_numberOfVulns, barChartDataset, colors, false, tooltips, legend, urls);
        addCell(row, new ChartFigure(chart, 400, 225));
    }
    
    private void createRemediationTimeChart(TableRow row)
    {
        DefaultCategoryDataset barChartDataset = new DefaultCategoryDataset();
        double totalExploitableVulns = 0, totalNonExploitableVulns = 0;
        // Same sorting and label mapping as the count chart, but over the summed remediation
        // hours.
        List<?> severities = new LinkedList<Object>(m_vulnRemediations.keySet());
        Collections.sort(severities, new SeverityComparator());
        for (Object his : severities)
        {
            Pair<Float, Float> vuln = m_vulnRemediations.get((String)his);
            // Float totals are widened to double for the dataset.
            double exVulns = vuln.getA();
            double nonExVulns = vuln.getB();
            Object key = his.equals(m_lowSeverityLabel)?m_low:(his.equals(m_mediumSeverityLabel)?m_medium:m_high);
            barChartDataset.addValue(nonExVulns, m_nonExploitableRemediationEffort, (Comparable<?>) key);
            barChartDataset.addValue(exVulns, m_exploitableRemediationEffort, (Comparable<?>) key);
        }
        
        boolean tooltips = true;
        boolean urls = false;
        boolean legend = true;
        Color colors[] = new Color [] {new Color(0xFFCC00), new Color(0xFF0000)};
        JFreeChart chart = createBarChart(m_remediationTime, null, m_remediationEffort, barChartDataset, colors, false, tooltips, legend, urls);
        addCell(row, new ChartFigure(chart, 400, 225));
    }
    
    /**
     * Reuses the base remediation plan's plan creation, but disables initialize and processFixes
     * and returns a null name, so it only collects times and renders nothing itself.
     */
    private class RemediationEffort extends BaseRemediationPlan
    {
        public RemediationEffort()
        {
        }
        
        @Override
        public String getName()
        {
            return null;
        }
        
        @Override
        public void initialize(ILegacyReportCreationContext rcc)
        {       
        }
        
        @Override
        public void build(ILegacyReportCreationContext rcc) throws ReportException
        {
            // Runs the base class's plan creation, which is how the addRemediationStep overload
            // below receives each vulnerability and solution.
            super.createPlans(rcc);
        }
        
        @Override
        protected void addRemediationStep(Vulnerability vuln, String vulnName, String fixDesc,
                VulnerabilitySolution soln, IVulnerabilitySolutionManager solnMgr, IFingerprint tech)
        {
            // Severity label from the base class, used as the key into m_vulnRemediations.
            String severity = getPCISeverity(vuln);
            float exploitableVulnRemediationTime = 0.0F;
            float nonExploitableVulnRemediationTime = 0.0F;
            Pair<Float, Float> vuln2 = m_vulnRemediations.get(severity);
            // A label missing from the seeded map starts at zero, and the put below then adds it
            // as a new entry.
            if(vuln2 != null)
            {
                exploitableVulnRemediationTime = vuln2.getA();
                nonExploitableVulnRemediationTime = vuln2.getB();
            }
            // Converts the best solution's seconds to hours; the float cast keeps fractions, so
            // 5400 seconds gives 1.5 rather than 1.
            float estTime = ((float)solnMgr.getBestSolution(soln).getTimeSeconds()) / TimeUtils.SECONDS_IN_HOUR;
            if(isExploitable(vuln.getID()))
            {
                exploitableVulnRemediationTime += estTime;
            }
            else
            {
                nonExploitableVulnRemediationTime += estTime;
            }
            // Stores a new pair holding the updated exploitable and non-exploitable totals for
            // this severity.
            m_vulnRemediations.put(severity, new Pair<Float, Float>(exploitableVulnRemediationTime, nonExploitableVulnRemediationTime));
        }
        
        /**
         * Left empty so the base plan's fix grouping produces no output for this section.
         */
        @Override
        public void processFixes(ILegacyReportCreationContext rcc,long deviceId,String displayId, Map<String, RemediationGroup> fixes,Map<String, RemediationGroup> unmatchedFixes) throws ReportException
        {
        }
    }
    
    /**
     * Returns true only when the exploitable set was loaded and contains this ID.
     */
    private boolean isExploitable(VulnerabilityNaturalID vulnID)
    {
        if (m_exploitableVulns != null)
        {
            if(m_exploitableVulns.contains(vulnID)) {
                return true;
            }
            else
            {
                return false;
            }
        }
        return false;
    }
}
