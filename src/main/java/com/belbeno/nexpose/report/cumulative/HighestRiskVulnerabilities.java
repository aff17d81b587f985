/*
 * Builds a report section on the riskiest vulnerabilities. build pulls vulnerability statistics
 * from the cumulative data store and keeps the first ten it receives, with risk scores rounded to
 * whole numbers. It draws them as a bar chart in an overview section, then feeds each kept entry
 * back through handleVulnStatistics, which appends a subsection with category, CVSS, risk score
 * and references. handleVulnListing builds fuller subsections that add affected addresses,
 * description and solution, and it merges consecutive listings of one vulnerability. Both handlers
 * lazily create the shared m_section, which build clears at start and end and attaches to the main
 * document when one exists.
 */
package com.belbeno.nexpose.report.cumulative;

import com.belbeno.doc.ChartFigure;
import com.belbeno.doc.Document;
import com.belbeno.doc.IDocElement;
import com.belbeno.doc.Paragraph;
import com.belbeno.doc.Section;
import com.belbeno.doc.Table;
import com.belbeno.doc.TableCell;
import com.belbeno.doc.TableRow;
import com.belbeno.doc.Text;
import com.belbeno.doc.URLLink;
import com.belbeno.doc.XRef;
import com.belbeno.lang.Pair;
import com.belbeno.model.asset.assessment.vulnerability.VulnerabilityNaturalID;
import com.belbeno.net.IAddress;
import com.belbeno.nexpose.plugin.Vulnerability;
import com.belbeno.nexpose.report.ILegacyReportCreationContext;
import com.belbeno.nexpose.report.IVulnStatisticsHandler;
import com.belbeno.nexpose.report.ReportException;
import com.belbeno.nexpose.risk.RiskUtils;
import com.belbeno.vdb.VulnUtils;

import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.ResourceBundle;

import org.jfree.chart.JFreeChart;

/**
 * Report section that lists details of the ten highest risk vulnerabilities.
 * 
 */
public class HighestRiskVulnerabilities extends ExecutiveSummary implements IVulnListingHandler, IVulnStatisticsHandler
{
    public String getName( )
    {
        return "Highest Risk Vulnerability Details";
    }
    
    /**
     * Runs the parent initialize first, then reads this section's labels from its resource bundle;
     * build and both handlers rely on these strings, so this must run before them, and a missing
     * key makes getString throw MissingResourceException.
     */
    public void initialize( ILegacyReportCreationContext ctx )
    {
        super.initialize( ctx );
        
        ResourceBundle res = ctx.loadResources( "com.belbeno.nexpose.report.HighestRiskVulnerabilities" );
        m_title = res.getString( "title" );
        m_category = res.getString( "category" );
        m_description = res.getString( "description" );
        m_solution = res.getString( "solution" );
        m_affects = res.getString( "affects" );
        m_cvssScore = res.getString( "cvssScore" );
        m_references = res.getString( "references" );
        m_riskScore = res.getString( "riskScore" );
        m_executiveOverview = res.getString( "executiveOverview" );
        // Used as a MessageFormat pattern whose arguments are {0} the vulnerability name and {1}
        // its id.
        m_secTitle = res.getString( "secTitle" );
    }
    
    public void build( ILegacyReportCreationContext ctx ) throws ReportException
    {
        Document mainDoc = ctx.getMainDoc( );
        CumulativeReportDataStoreManager ds = ctx.getCumulativeReportDataStoreManager( );

        // reset state
        m_section = null;
        // Clearing here as well as at the end keeps state left by an earlier build that threw from
        // leaking into this one.
        m_lastVulnID = null;
        m_nodeCell = null;
        
        try
        {
            // Holds (vulnerability id, rounded risk score) pairs; the initial capacity matches the
            // ten-entry cap applied in the handler below.
            final ArrayList<Pair<String, Integer>> topVRisk = new ArrayList<Pair<String, Integer>>(10);
            IVulnStatisticsHandler naHandler = new IVulnStatisticsHandler()
            {
                public void handleVulnStatistics(ILegacyReportCreationContext ctx, String vulnId, double riskScore, int count)
                {
                    // Only the first ten statistics delivered are kept and later calls are
                    // ignored, so the chart and listing follow the data store's delivery order;
                    // rounding is half up, e.g. 7.5 becomes 8 and 7.49 becomes 7, and the count
                    // argument is discarded.
                    if (topVRisk.size() < 10)
                    {
                        topVRisk.add(new Pair(vulnId, new Integer((int) Math.round(riskScore))));
                    }
                }
            };
            // Calls the anonymous handler once per statistic; an SQLException here abandons the
            // section through the catch below.
            ds.vulnStatsByCVSSDistribution(naHandler);

            // chart by top vuln risk scores
            Text notice = new Text("");  // the notice message placeholder
            // notice is still empty here; it is handed to createBarChart and is placed in the
            // document only when a chart comes back.
            JFreeChart chart = createBarChart(topVRisk, null, 10, m_chartHighRiskVulns, m_riskScore, notice, m_vulnMostRiskOne, m_vulnMostRiskOne, m_vulnMostRiskMany, m_vulnMostRiskMany);
            // A null chart skips the whole overview section, notice included.
            if (null != chart)
            {
                Section execChartSec = new Section(m_executiveOverview, getSectionPrefix() + "Overview");
                mainDoc.addChild(execChartSec);
                Table t = new Table(null);
                t.setAttribute("class", "chartTable");
                execChartSec.addChild(t);
                // One row with two cells: the chart at 450 by 254 and an empty paragraph beside
                // it.
                TableRow r = new TableRow(null);
                t.addChild(r);
                addCell(r,new ChartFigure(chart,450,254));
                addCell(r,new Paragraph());

                // add the notice below the chart
                Paragraph p = new Paragraph();
                p.addChild(notice);
                execChartSec.addChild(p);
            }

            // detailed listing by top vuln risk scores
            for (Pair stat : topVRisk)
            {
                // Re-enters this class's handleVulnStatistics for each kept entry, passing 0.0 for
                // the ignored double and the rounded score in the int slot, which that method
                // shows as the risk score; e.g. a pair (id, 8) yields a row showing
                // RiskUtils.formatRiskScore(8).
                handleVulnStatistics(ctx, (String) stat.getA(), 0.0, ((Integer) stat.getB()).intValue());
            }
        }
        catch (SQLException e)
        {
            // Database failures are rethrown unchecked with the section name, since build declares
            // only ReportException.
            throw new RuntimeException("Error encountered creating section: " + getName( ),
                                       e);
        }
        // m_section exists only if a handler created it; with no statistics and no listings
        // nothing is added.
        if (m_section != null)
            mainDoc.addChild(m_section);
        // Clears shared state so a later build starts fresh.
        m_section = null;
        m_lastVulnID = null;
        m_nodeCell = null;
    }
    
    /**
     * Adds one listing of a vulnerability at an address. Consecutive calls with an equal vuln only
     * append the address to the current affects cell, so a vulnerability appears once only when
     * its listings arrive together; a repeat after a different vulnerability creates a second
     * subsection.
     */
    public void handleVulnListing( ILegacyReportCreationContext ctx, long assetId, VulnerabilityNaturalID vuln, short port, IAddress<?> address, String protocol, byte resultCode, int count, byte exclusion,
                                   IDocElement proof, byte proofType, String proofKey) throws ReportException
    {
        if (m_section == null)
            m_section = new Section(m_title, "HighestRiskVulnerabilities");

        String s;
        // A null address becomes an empty cross-reference instead of failing.
        if (address == null)
        {
            s = "";
        }
        else
        {
            s = address.toString();
        }

        // same vulnerability as the previous listing: just add the asset
        if (vuln.equals(m_lastVulnID))
        {
            // m_nodeCell is the affects cell of the last subsection built here, so e.g. three
            // listings of one vulnerability at a, b and c render as "a, b, c".
            m_nodeCell.addChild(new Text(", "));
            m_nodeCell.addChild(new XRef(s, s));
            return;
        }

        // Recorded before the lookup and cleared again below if the lookup fails.
        m_lastVulnID = vuln;
        Vulnerability vulnObj = ctx.getVulnerability(vuln);
        if (vulnObj == null)
        {
            // Without this reset, a later listing of the same missing vulnerability would append
            // its address to the previous vulnerability's affects cell.
            m_lastVulnID = null;
            // vulnerability not found: report it and skip
            System.err.println("*** MISSING VULN: " + vuln);
            return;
        }
        String vulnTitle = vulnObj.getName();

        String secTitle = MessageFormat.format(m_secTitle, vulnTitle, vuln);
        // The anchor id is the shared prefix followed by the vuln id's string form.
        Section nodeSec = new Section(secTitle, getSectionPrefix() + vuln);
        m_section.addChild(nodeSec);
        Table t = new Table(null);
        nodeSec.addChild(t);
        
        // create a Category summary section
        TableRow newrow = addRow(t);
        TableCell nc = addCell(newrow,m_category);
        nc.setAttribute("class","summaryHeader");
        nc.setAttribute("width","10");

        try
        {
            CumulativeReportDataStoreManager ds = ctx.getCumulativeReportDataStoreManager( );
            // If the category lookup throws, the row still gets its second cell, holding the
            // not-available label.
            addCell(newrow,ds.pciVulnCategories(vuln));
        }
        catch (SQLException e)
        {
            addCell(newrow,m_nA);
        }

        // Add CVSS score
        float vulCVSSScore = (float) vulnObj.getCVSSScore();
        String vulCVSSVector = vulnObj.getCVSSVector();
        // The CVSS row appears only for a positive score with a vector; the cell shows the float
        // then the vector, e.g. a score of 7.5 gives "7.5 " followed by the vector.
        if (vulCVSSScore > 0 && vulCVSSVector != null )
        {
            newrow = addRow(t);
            nc = addCell(newrow,m_cvssScore);
            nc.setAttribute("class","summaryHeader");
            nc.setAttribute("width","10");
            addCell(newrow, vulCVSSScore + " " + vulCVSSVector );
        }

        // Add affects
        newrow = addRow(t);
        nc = addCell(newrow, m_affects);
        nc.setAttribute("class","summaryHeader");
        nc.setAttribute("width","10");

        // Kept so later listings of the same vulnerability can append their addresses here.
        m_nodeCell = addCell(newrow, new XRef(s, s));

        // Add references
        Iterator refs = vulnObj.getAlternateIds();
        // The references row is added only when at least one alternate id exists, so the loop
        // below always creates refCell.
        if ((refs!=null) && refs.hasNext())
        {
            newrow = addRow(t);
            nc = addCell(newrow, m_references);
            nc.setAttribute("class","summaryHeader");
            nc.setAttribute("width","10");
            TableCell refCell = null;
            while (refs.hasNext())
            {
                Pair r = (Pair)refs.next();
                String vulnType = (String)r.getA();
                String vulnID = (String)r.getB();
                // The cell is created for the first reference and later ones are preceded by a
                // comma, e.g. three references render as "r1, r2, r3".
                if (refCell==null)
                {
                    refCell = new TableCell();
                    newrow.addChild(refCell);
                }
                else
                    refCell.addChild(new Text(", "));
                refCell.addChild(getShorthandVulnLink(vulnType,vulnID));
            }
        }

        // The unnumbered description and solution subsections appear only in listings, not in the
        // statistics subsections.
        Section detailsSec = new Section(m_description);
        detailsSec.setAttribute("noNumbering", "yes");
        nodeSec.addChild(detailsSec);
        detailsSec.addChild(vulnObj.getDescription().getDescriptionData());

        // Add solutions
        Section solutionsSec = new Section(m_solution);
        solutionsSec.setAttribute("noNumbering", "yes");
        nodeSec.addChild(solutionsSec);
        solutionsSec.addChild(VulnerabilityDetailListing.getCombinedSolutionData(ctx, vulnObj, true));
    }

    /**
     * Adds one statistics subsection for a vulnerability id string, with category, optional CVSS,
     * risk score and references but no affects, description or solution. The double argument is
     * ignored and the int is shown as the risk score. It never touches m_lastVulnID or m_nodeCell,
     * so it takes no part in the grouping done by handleVulnListing; an unknown id is logged to
     * standard error and skipped.
     */
    public void handleVulnStatistics(ILegacyReportCreationContext ctx, String vuln, double nA, int riskScore) throws ReportException
    {
        if (m_section == null)
            m_section = new Section(m_title, "HighestRiskVulnerabilities");

        Vulnerability vulnObj = ctx.getVulnerability(new VulnerabilityNaturalID(vuln));
        if (vulnObj == null)
        {
            // vulnerability not found: report it and skip
            System.err.println("*** MISSING VULN: " + vuln);
            return;
        }
        String vulnTitle = vulnObj.getName();

        String s = MessageFormat.format(m_secTitle, vulnTitle, vuln);
        Section nodeSec = new Section(s, getSectionPrefix() + vuln);
        m_section.addChild(nodeSec);
        Table t = new Table(null);
        nodeSec.addChild(t);
        
        // create a Category summary section
        TableRow newrow = addRow(t);
        TableCell nc = addCell(newrow,m_category);
        nc.setAttribute("class","summaryHeader");
        nc.setAttribute("width","10");
        try
        {
            CumulativeReportDataStoreManager ds = ctx.getCumulativeReportDataStoreManager( );
            // Same fallback as in handleVulnListing: a failed category lookup shows the
            // not-available label.
            addCell(newrow,ds.pciVulnCategories(new VulnerabilityNaturalID(vuln)));
        }
        catch (SQLException e)
        {
            addCell(newrow,m_nA);
        }

        // Add CVSS score
        float vulCVSSScore = (float) vulnObj.getCVSSScore();
        String vulCVSSVector = vulnObj.getCVSSVector();
        if (vulCVSSScore > 0 && vulCVSSVector != null )
        {
            newrow = addRow(t);
            nc = addCell(newrow,m_cvssScore);
            nc.setAttribute("class","summaryHeader");
            nc.setAttribute("width","10");
            addCell(newrow, vulCVSSScore + " " + vulCVSSVector );
        }

        newrow = addRow(t);
        nc = addCell(newrow, m_riskScore);
        nc.setAttribute("class","summaryHeader");
        nc.setAttribute("width","10");
        // Formats the whole-number score passed in, such as the rounded value supplied by build.
        addCell(newrow, RiskUtils.formatRiskScore(riskScore) );

        // Add references
        Iterator refs = vulnObj.getAlternateIds();
        if ((refs!=null) && refs.hasNext())
        {
            newrow = addRow(t);
            nc = addCell(newrow, m_references);
            nc.setAttribute("class","summaryHeader");
            nc.setAttribute("width","10");
            TableCell refCell = null;
            while (refs.hasNext())
            {
                Pair r = (Pair)refs.next();
                String vulnType = (String)r.getA();
                String vulnID = (String)r.getB();
                if (refCell==null)
                {
                    refCell = new TableCell();
                    newrow.addChild(refCell);
                }
                else
                    refCell.addChild(new Text(", "));
                refCell.addChild(getShorthandVulnLink(vulnType,vulnID));
            }
        }
    }
    
    /**
     * Prefix for the anchor ids of the overview section and every per-vulnerability subsection;
     * static, so it needs no instance.
     */
    public static String getSectionPrefix()
    {
        return "HighestRiskVulnerabilities_";
    }
    
    /**
     * CVE and MS ids, matched case-insensitively, show only the id; others are tagged with their
     * type, e.g. type BID and id 1234 give "BID: 1234". The result is a link when the advisory URL
     * is non-empty and plain text otherwise.
     */
    public static IDocElement getShorthandVulnLink(String vulnType, String vulnID)
    {
        String url = VulnUtils.getAdvisoryURL(vulnType, vulnID);

        // if this is something other than CVE and MS advisories, tag them
        // with the source of the vuln
        String s = vulnID;
        boolean isCVE = "CVE".equalsIgnoreCase(vulnType);
        boolean isMSB = "MS".equalsIgnoreCase(vulnType);
        if (!isCVE && !isMSB)
        {
            s = vulnType + ": " + vulnID;
        }

        if (url.length()>0)
            return new URLLink(s,url);
        else
            return new Text(s);
    }

    /**
     * Localized labels, all set by initialize.
     */
    private String m_title;
    private String m_category;
    private String m_description;
    private String m_solution;
    private String m_affects;
    private String m_cvssScore;
    private String m_references;
    private String m_riskScore;
    private String m_executiveOverview;
    private String m_secTitle;
    /**
     * Parent of all per-vulnerability subsections; created lazily by either handler, attached by
     * build and reset at both ends of build.
     */
    private Section m_section;
    /**
     * Vulnerability of the latest subsection built by handleVulnListing, or null; each new listing
     * is compared with it to detect repeats.
     */
    private VulnerabilityNaturalID m_lastVulnID;
    /**
     * Affects cell of that subsection, meaningful only while m_lastVulnID is non-null.
     */
    private TableCell m_nodeCell;
}
