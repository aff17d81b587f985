/*
 * Builds a PCI report section of three charts: asset compliance, vulnerability counts by PCI
 * severity and remediation hours by severity, each split into exploitable and non-exploitable
 * parts. initialize loads the localized labels and seeds both severity maps with zero pairs, so it
 * must run before build. build loads every report IP and the exploitable-vulnerability set, then
 * hands this section to pci12ReportCard as its IVulnExportHandler, which handleVulnExport serves
 * by filling the asset-status map and count pairs. The inner remediation plan then adds hours
 * through addRemediationStep, and only after that does loadPCICharts turn the shared maps into a
 * table of charts.
 */
package com.belbeno.nexpose.report;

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

/**
 * This section covers the assets and vulnerabilities that fall under PCI.
 */
public class PCIAssetVulnerabilitiesComplianceOverviewV12 extends BasePCIReportSection implements IVulnExportHandler
{
    /**
     * Localized labels, all read from the resource bundle in initialize.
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
     * Inner remediation plan whose only job here is to add solution hours into m_vulnRemediations.
     */
    private RemediationEffort          m_solnProcessor;
    /**
     * Stays true unless a SectionNumber property is supplied, in which case the number is written
     * into the title instead.
     */
    private boolean                    m_useSectionNumbers;
    
    //Map of assets to compliance status
    private Map<String, Boolean> m_assetStatusMap = new LinkedHashMap<String, Boolean>();
    
    //A list of all assets in the report, to determine which have been scanned / we have no data on
    private List<String> m_ipList;
    
    //A map of severity to exploitable and non-exploitable vulns
    private Map<String, Pair<Long, Long>> m_vulns = new LinkedHashMap<String, Pair<Long, Long>>();

	//A map of severity to the remediation time needed to fix all vulns of that severity
	private Map<String, Pair<Float, Float>> m_vulnRemediations = new LinkedHashMap<String, Pair<Float, Float>>();
	
	/**
	 * Filled in build before any callback; while null, isExploitable reports false for every
	 * vulnerability.
	 */
	private Set<VulnerabilityNaturalID> m_exploitableVulns;
	
    
    @Override
    public void initialize(ILegacyReportCreationContext context) throws SiloServiceException
    {
    	// The severity labels used as map keys below are inherited fields, so the base
    	// initialization comes first.
    	super.initialize(context);
   		ResourceBundle res = context.loadResources(PCIAssetVulnerabilitiesComplianceOverviewV12.class.getName());

        m_title         = res.getString("title");
        m_useSectionNumbers = true;
        String sectionTitle = res.getString("sectionTitle");
        //For PCI reports
        String sectionNum = getProperty("SectionNumber");
        // With SectionNumber "3", any {0} in the sectionTitle pattern becomes "3" and automatic
        // section numbering is turned off.
        if (sectionNum != null)
        {
            m_title = MessageFormat.format(sectionTitle, sectionNum);
            m_useSectionNumbers = false;
        }
		m_assetCompliance = res.getString("assetCompliance");
		m_vulnBySeverity = res.getString("vulnBySeverity");
		m_remediationTime = res.getString("remediationTime");
		m_nonCompliantAssets = res.getString("nonCompliantAssets");
		m_compliantAssets = res.getString("compliantAssets");
		m_exploitableVuln = res.getString("exploitableVuln");
		m_nonExploitableVuln = res.getString("nonExploitableVuln");
		m_nonExploitableRemediationEffort = res.getString("nonExploitableRemediationEffort");
		m_exploitableRemediationEffort = res.getString("exploitableRemediationEffort");
		m_remediationEffort = res.getString("remediationEffort");
		m_numberOfVulns = res.getString("numberOfVulns");
		m_low = res.getString("low");
		m_medium = res.getString("medium");
		m_high = res.getString("high");
		m_reportException = res.getString("reportException");
		m_remediationNote = res.getString("remediationNote");

        // The plan gets the same context as this section, and its build runs later, from this
        // section's build.
        m_solnProcessor = new RemediationEffort();
        m_solnProcessor.initialize(context);

        //Initialize map of severity -> exploitable, non-exploitable vuln
        m_vulns.put(m_lowSeverityLabel, new Pair<Long, Long>(0L, 0L));
        m_vulns.put(m_mediumSeverityLabel, new Pair<Long, Long>(0L, 0L));
        m_vulns.put(m_highSeverityLabel, new Pair<Long, Long>(0L, 0L));

        //Initialize map of severity -> exploitable, non-exploitable vulns remediation times
        m_vulnRemediations.put(m_lowSeverityLabel, new Pair<Float, Float>(0f, 0f));
        m_vulnRemediations.put(m_mediumSeverityLabel, new Pair<Float, Float>(0f, 0f));
        m_vulnRemediations.put(m_highSeverityLabel, new Pair<Float, Float>(0f, 0f));
    }
    
    @Override
    public void finish(ILegacyReportCreationContext context)
    {
    	super.finish(context);
    }

    
    @Override
    public void build(ILegacyReportCreationContext context) throws ReportException
    {
		try
		{
		    ReportDataStoreManager db = context.getDataStoreManager();
		    // Hosts still in this list after all callbacks had no findings and are later counted
		    // as compliant.
		    m_ipList = db.getAllIPs(); //initial list of assets is assumed to be compliant, until a vuln results in failing score
		    m_exploitableVulns = db.getExploitableVulns();
		    db.pci12ReportCard(this, true);
		    // Runs after the report card so that m_exploitableVulns is loaded before hours are
		    // split by exploitability.
		    m_solnProcessor.build(context);
		}
		catch (SQLException xcp)
		{
		    // A database failure stops the section before any chart is added to the document.
		    throw new ReportException(m_reportException, xcp);
		}
		
		// Charts are built only once both the vulnerability counts and the remediation hours are
		// complete.
		IDocElement charts = loadPCICharts();
		context.getMainDoc().addChild(charts);
    }
    
    @Override
    public String getName()
    {
        return "Payment Card Industry (PCI) Asset and Vulnerabilities Compliance Overview";
    }
    
    @Override
    public void handleVulnExport(ILegacyReportCreationContext context, long deviceId, long scanId, VulnerabilityNaturalID vulnId, short port, String host, String protocol, byte cvssScore, int severity, byte status, IDocElement solution, byte exceptionStatus, String proof, long lastScanDate, String report, String info) throws ReportException
    {
    	//Our initial assumption is that the assets found are fully compliant
    	m_ipList.remove(host);
    	boolean isVulnException = isExceptionStatus(exceptionStatus);
        // A finding counts toward PCI only if its status is in the vulnerable class or it carries
        // an exception status.
        if ( VulnStatusUtils.isVulnerableClass(status) || isVulnException)
        {
        	Vulnerability vuln = context.getVulnerability(vulnId);
        	//If vuln is an exception, then it IS compliant
            boolean isAssetCompliant = !failsPCICompliance(vuln) || isVulnException;
            if (!m_assetStatusMap.containsKey(host))
            {
            	m_assetStatusMap.put(host, isAssetCompliant);
            }
            else
            {
            	//Fail compliance - and fail it only once
            	if (m_assetStatusMap.get(host) && !isAssetCompliant)
            	{
            		m_assetStatusMap.put(host, false);
            	}
            }
            // Excepted findings affect asset compliance but are left out of the severity counts.
            if (!isVulnException)
            {
            	//Update asset->vuln map to reflect new data
            	String pciSeverity = getPCISeverity(vuln);
            	Pair<Long, Long> thisPair = m_vulns.get(pciSeverity);
            	long exploitable = thisPair.getA();
            	long nonExploitable = thisPair.getB();
            	if (isExploitable(vulnId))
            	{
            		exploitable++;
            	}
            	else
            	{
            		nonExploitable++;
            	}
            	// The pair is replaced with a new one holding the incremented counts rather than
            	// changed in place.
            	m_vulns.put(pciSeverity, new Pair<Long, Long>(exploitable, nonExploitable));
            }
        }
        else
        {
        	//Vuln does not match PCI guidelines - but it is SAFE
            if (!m_assetStatusMap.containsKey(host))
            {
            	m_assetStatusMap.put(host, true);
            }
        }
    }
	
    /**
     * Lays out one section holding a two-row table, with chart cells in the first row and the
     * remediation note in the second.
     */
    private IDocElement loadPCICharts() throws ReportException
    {
    	Section s = new Section(m_title, "PCIAssetVulnerabilitiesComplianceOverview");
    	if (!m_useSectionNumbers)
    	{
    	    s.setUsingSectionNumbers(false);
    	}
        s.setAttribute("sectionPageBreak", "0");	
        Table t = new Table(null);
    	TableRow r1 = new TableRow(null);
    	t.setAttribute("class", "chartTable");
    	t.addChild(r1);
    	// Cells are appended in this order, but the compliance cell is skipped when no host was
    	// recorded, leaving two charts.
    	createAssetComplianceChart(r1);
    	createVulnSeverityChart(r1);
    	createRemediationTimeChart(r1);
    	//Row 2 is a free-floating note, that doesn't fit neatly into the above table layout
        TableRow r2 = new TableRow(null);
		// Collapsing is turned off so the two leading spaces survive as an indent.
		Text remediationNote = new Text("  " + m_remediationNote);
        remediationNote.setCollapsingWhitespace(false);
		remediationNote.setAttribute("class", "chartNote");
        TableCell noteCell = addCell(r2, remediationNote);
        // The note spans the three chart columns of the first row.
        noteCell.setAttribute("colspan", "3");
        noteCell.setAttribute("align", "left");
    	t.addChild(r2);
    	s.addChild(t);
    	return s;
    }
    
    private void createAssetComplianceChart(TableRow r1)
    {
    	// A non-empty map guarantees totalAssCount is at least one, so the divisions below never
    	// divide by zero.
    	if (!m_assetStatusMap.isEmpty() )
    	{
    		DefaultPieDataset p = new DefaultPieDataset();
	    	//Count the compliant and non-compliant assets
    		long compliantAssCount = 0;
    		long nonCompliantAssCount = 0;
	    	for (Boolean assetCompliant : m_assetStatusMap.values())
	    	{
	    		if (assetCompliant)
	    		{
	    			compliantAssCount++;
	    		}
	    		else
	    		{
	    			nonCompliantAssCount++;
	    		}
	    	}
	    	//Compliant assets include ones we've never seen
	    	compliantAssCount += m_ipList.size();
	    	long totalAssCount = compliantAssCount + nonCompliantAssCount;
	        p.setValue(m_compliantAssets, ((float)compliantAssCount / (float)totalAssCount) * 100);
	    	p.setValue(m_nonCompliantAssets, ((float)nonCompliantAssCount / (float)totalAssCount) * 100);
	    	Color [] pColors = {new Color(52, 105, 32), new Color(254, 100, 40)};
	    	JFreeChart jfc = createPieChart(m_assetCompliance, p, 
	    			pColors, false, true, true);
	    	IDocElement chart = new ChartFigure(jfc, 400, 225);
		    addCell(r1, chart);
    	}
    }
    
    private void createVulnSeverityChart(TableRow r1)
    {
    	DefaultCategoryDataset v = new DefaultCategoryDataset() ;
    	
    	long totalExploitable = 0;
    	long totalNonExploitable = 0;
    	
    	List<String> severityList = new LinkedList<String>(m_vulns.keySet());
    	// Sorted high, medium, low, so bars appear in descending severity.
    	Collections.sort(severityList, new SeverityComparator());
    	for (String thisSeverity : severityList)
    	{
    		Pair<Long, Long> c = m_vulns.get(thisSeverity);
	        long exploitable = c.getA();
	        long nonExploitable = c.getB();
	        // Any key other than the low or medium label is shown with the high label.
	        String seviStr = thisSeverity.equals(m_lowSeverityLabel)?m_low:(thisSeverity.equals(m_mediumSeverityLabel)?m_medium:m_high);
	        // Non-exploitable values are added before exploitable ones, fixing the series order
	        // that the two colours follow.
	        v.addValue(nonExploitable, m_nonExploitableVuln, seviStr);
    	    v.addValue(exploitable, m_exploitableVuln, seviStr);
    	}
        Color [] vColors = {new Color(255, 204, 0), new Color(255, 0, 0)};
    	JFreeChart JFC3 = createBarChart(m_vulnBySeverity, null, m_numberOfVulns, v, vColors, false, true, true, false);
    	IDocElement chart3 = new ChartFigure(JFC3, 400, 225);
	    addCell(r1, chart3);
    }
    
    private void createRemediationTimeChart(TableRow r1)
    {
    	DefaultCategoryDataset r = new DefaultCategoryDataset();
    	
    	double totalExploitable = 0;
    	double totalNonExploitable = 0;
    	
    	List<String> severityList = new LinkedList<String>(m_vulnRemediations.keySet());
    	// Same descending order as the count chart, so the two bar charts line up.
    	Collections.sort(severityList, new SeverityComparator());
    	for (String thisSeverity : severityList)
    	{
    		Pair<Float, Float> c = m_vulnRemediations.get(thisSeverity);
    		// Float hours are widened to double for the dataset.
    		double exploitable = c.getA();
    		double nonExploitable = c.getB();
	        String seviStr = thisSeverity.equals(m_lowSeverityLabel)?m_low:(thisSeverity.equals(m_mediumSeverityLabel)?m_medium:m_high);
	        r.addValue(nonExploitable, m_nonExploitableRemediationEffort, seviStr);
    	    r.addValue(exploitable, m_exploitableRemediationEffort, seviStr);
    	}
    	
        Color [] rColors = {new Color(255, 204, 0), new Color(255, 0, 0)};
    	JFreeChart JFC4 = createBarChart(m_remediationTime, null, m_remediationEffort, r, rColors, false, true, true, false);
    	IDocElement chart4 = new ChartFigure(JFC4, 400, 225);
	    addCell(r1, chart4);
    }
    
	/**
	 * Ranks low as 0, medium as 1 and anything else as 2, then compares in reverse; for example,
	 * high against low yields a negative value, so high sorts first.
	 */
	private class SeverityComparator implements Comparator<Object>
	{
		@Override
		public int compare(Object arg0, Object arg1)
		{
			String s0 = (String)arg0;
			String s1 = (String)arg1;
			Integer i0 = s0.equals(m_lowSeverityLabel)?0:(s0.equals(m_mediumSeverityLabel)?1:2);
			Integer i1 = s1.equals(m_lowSeverityLabel)?0:(s1.equals(m_mediumSeverityLabel)?1:2);
			//This comparator works to sort in descending order - reverse order of integers
			return i1.compareTo(i0);
		}
	}
    
    private boolean isExploitable(VulnerabilityNaturalID vulnId)
    {
		// Returns false when the exploitable set has not been loaded.
		return m_exploitableVulns != null && m_exploitableVulns.contains(vulnId);
    }
    
    /**
     * Remediation plan subclass used only to collect per-severity fix times; its per-asset output
     * and name are not used.
     */
    private class RemediationEffort extends BaseRemediationPlan
    {

        /**
         * Default Constructor
         */
        public RemediationEffort()
        {
        }

        @Override
        public void build(ILegacyReportCreationContext context) throws ReportException
        {
            // Delegates to the base class plan building, whose results reach this section through
            // the overrides below.
            createPlans(context);
        }

        @Override
        protected void processFixes(ILegacyReportCreationContext context, long nodeId, String ipAddress, Map<String, RemediationGroup> fixes, Map<String, RemediationGroup> unknowns) throws ReportException
        {
        }
        
        @Override
        protected void addRemediationStep(Vulnerability vuln, String steps, String estimate, VulnerabilitySolution solution, IVulnerabilitySolutionManager solnMgr, IFingerprint fingerprint)
        {
        	//Get the amount of time needed to fix the vuln
			String pciSeverity = getPCISeverity(vuln);
			float totalNonExpoITTimeInHours = 0;
			float totalExpoITTimeInHours = 0;
			
			Pair<Float, Float> c = m_vulnRemediations.get(pciSeverity);
			if (c != null)
			{
				totalExpoITTimeInHours = c.getA();
				totalNonExpoITTimeInHours = c.getB();
			}
			
			// The cast forces floating-point division: a solution of 5400 seconds becomes 5400 /
			// 3600 = 1.5 hours.
			float itTimeInHours = (float) solnMgr.getBestSolution(solution).getTimeSeconds() / TimeUtils.SECONDS_IN_HOUR;

			// Exploitable hours go in the first slot and the rest in the second, matching the pair
			// order in m_vulns.
			if (isExploitable(vuln.getID()))
			{
				totalExpoITTimeInHours += itTimeInHours;
			}
			else
			{
				totalNonExpoITTimeInHours += itTimeInHours;
			}
			// A new pair replaces the old one, creating the entry if the severity key was missing.
			m_vulnRemediations.put(pciSeverity, new Pair<Float, Float>(totalExpoITTimeInHours, totalNonExpoITTimeInHours));
        }

		@Override
		public String getName()
		{
			// The plan has no name of its own.
			return null;
		}

		@Override
		public void initialize(ILegacyReportCreationContext context)
		{
		}
    }
}
