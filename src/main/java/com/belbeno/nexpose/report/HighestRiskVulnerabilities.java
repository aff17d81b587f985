/*
 * Builds the highest risk vulnerabilities part of an executive report. build first collects up to
 * ten pairs of vulnerability ID and rounded CVSS score from the data store. When a chart can be
 * made, it draws them as a bar chart in an overview section, and it then turns each pair into a
 * detail subsection. The subsections collect in a shared section field that the handler methods
 * create when first needed and that build appends to the document after the overview. For this
 * reason build clears that field, the last vulnerability ID and the affects cell both before and
 * after its work. handleVulnListing writes a fuller entry with description and solution, and
 * merges consecutive listings of one vulnerability into a single affects cell.
 */
package com.belbeno.nexpose.report;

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
import com.belbeno.nexpose.risk.RiskUtils;
import com.belbeno.vdb.VulnUtils;

import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.ResourceBundle;

import org.jfree.chart.JFreeChart;

public class HighestRiskVulnerabilities extends ExecutiveSummary implements IVulnListingHandler, IVulnStatisticsHandler
{
	private String m_title;				// Section title
	private String m_category;			// PCI Category
	private String m_description;		// Description
	private String m_solution;			// Solution
	private String m_affects;			// Affects
	private String m_cvssScore;			// CVSS Score
	private String m_references;		// References
	private String m_riskScore;			// Risk Score
	private String m_executiveOverview;	// Executive Overview
	private String m_secTitle;			// Vulnerability section title

	/**
	 * Parent section for all vulnerability subsections; null until the first handler call creates
	 * it.
	 */
	private Section m_section;
	/**
	 * ID of the vulnerability that handleVulnListing described most recently; a following listing
	 * with the same ID only adds its node to m_nodeCell.
	 */
	private VulnerabilityNaturalID m_lastVulnID;
	/**
	 * Affects cell of the last described vulnerability, appended to while consecutive listings
	 * share its ID.
	 */
	private TableCell m_nodeCell;
	
	public String getName()
	{
		return "Highest Risk Vulnerability Details";
	}

	public void initialize(ILegacyReportCreationContext context)
	{
		super.initialize(context);

		// The bundle is named after this class; every key read below must exist, or getString
		// throws MissingResourceException and initialize fails.
		ResourceBundle res = context.loadResources(HighestRiskVulnerabilities.class.getName());
		m_title = res.getString("title");
        m_category = res.getString("category");
        m_description = res.getString("description");
        m_solution = res.getString("solution");
        m_affects = res.getString("affects");
        m_cvssScore = res.getString("cvssScore");
        m_references = res.getString("references");
        m_riskScore = res.getString("riskScore");
        m_executiveOverview = res.getString("executiveOverview");
		m_secTitle = res.getString("secTitle");
		res = null;
	}

	public void build(ILegacyReportCreationContext context) throws ReportException
	{
		Document document = context.getMainDoc();
		ReportDataStoreManager dms = context.getDataStoreManager();

		// Reset the section and temporary vulnerability info
		m_section = null;
		m_lastVulnID = null;
		m_nodeCell = null;

		// Build the highest risk vulnerability table

		try
		{
			// Holds Pair(vulnerability ID, Integer) entries; the 10 is only an initial capacity,
			// and the cap of ten comes from the size check in the callback.
			final ArrayList topVRisk = new ArrayList(10);

			dms.vulnStatsByCVSSDistribution(new IVulnStatisticsHandler() {
				public void handleVulnStatistics(
					ILegacyReportCreationContext context,
					String vulnerabilityID,
					double cvssScore,
					int riskScore
					) {
					// Only the first ten statistics delivered are kept and later ones are ignored,
					// so the order in which the data store delivers them decides which appear; a
					// CVSS score of 7.6 is stored as 8.
					if (topVRisk.size() < 10)
						topVRisk.add(
							new Pair(vulnerabilityID, 
							new Integer((int) Math.round(cvssScore))));
				}
			});

			Text chartNotes = new Text("");

			// The chart is built from the collected pairs, passing 10; when it returns null no
			// overview section is written, but the detail subsections below are still produced.
			JFreeChart chart = createBarChart(
													topVRisk,
													null,
													10,
													m_chartHighRiskVulns,
													m_riskScore,
													chartNotes,
													m_vulnMostRiskOne,
													m_vulnMostRiskOne,
													m_vulnMostRiskMany,
													m_vulnMostRiskMany
											);

			// Create a Graph Section
			if (chart != null)
			{
				Section section = new Section(m_executiveOverview,
												"HighestRiskVulnerabilities_Overview");
				document.addChild(section);

				// Create a table to hold the chart

				Table table = new Table(null);
				table.setAttribute("class", "chartTable");
				section.addChild(table);
				TableRow row = new TableRow(null);
				table.addChild(row);

				// Add the Chart
				addCell(row,
											new ChartFigure(chart, 450, 254));

				// Add a blank paragraph
				addCell(row, new Paragraph());

				// The Text handed to createBarChart is placed in its own paragraph below the chart
				// table.
				Paragraph p = new Paragraph();
				p.addChild(chartNotes);
				section.addChild(p);
			}
			
			// Each kept pair becomes a detail subsection through this class's own
			// handleVulnStatistics, with 0 as the CVSS argument and the rounded CVSS value as the
			// risk score argument.
			for (Iterator iterator = topVRisk.iterator(); iterator.hasNext();)
			{
				Pair pair = (Pair) iterator.next();
				handleVulnStatistics(context, (String) pair.getA(), 0, ((Integer) pair.getB()).intValue());
			}		

		} catch (SQLException sqle) {
			// A data store failure aborts the whole section with an unchecked exception that names
			// this section.
			throw new RuntimeException("Error encountered creating section: " + getName(), sqle);
		}
		
		// Close the section and reset the section and temporary vulnerability info
		if (m_section != null)
			document.addChild(m_section);
		// Clearing state lets a later build or later handler calls start a fresh section instead
		// of extending this one.
		m_section = null;
		m_lastVulnID = null;
		m_nodeCell = null;
	}

	/**
	 * Adds one vulnerable node to the report, and merging depends on listings arriving grouped by
	 * vulnerability: with listings A on h1, A on h2, then B on h1, A gets one subsection whose
	 * affects cell holds h1, h2 and B gets its own, while a later A after B would create a second
	 * A subsection.
	 */
	public void handleVulnListing(
										    ILegacyReportCreationContext context, 
										    long recordID, 
										    VulnerabilityNaturalID vulnID,
										    short port, 
										    IAddress<?> address, 
										    String svc, 
										    byte proto,
										    int vulnRiskScr, 
										    byte basicRiskScr, 
										    IDocElement instances,
										    byte riskFactor,
										    String exploitLink
									    ) throws ReportException
	{
		// Create our section if we don't have one
		if (m_section == null)
		{
			m_section = new Section(m_title, "HighestRiskVulnerabilities");
		}

		String nodeName = address.toString();

		if (vulnID.equals(m_lastVulnID))
		{
			// This is the same vulnerability - we are not going to re-describe the vulnerability in the report.
			m_nodeCell.addChild(new Text(", "));
			m_nodeCell.addChild(new XRef(nodeName, nodeName));
			return;
		}

		m_lastVulnID = vulnID;

		Vulnerability vuln = context.getVulnerability(vulnID);
		if (vuln == null)
		{
			// TODO: DO WE FAIL????
			System.err.println("*** MISSING VULN: " + vulnID);
			// Clearing the last ID stops a following listing with this same unknown ID from
			// appending its node to the previous vulnerability's affects cell.
			m_lastVulnID = null;
			return;
		}

		// m_secTitle is formatted with this name as argument 0 and the vulnerability ID as
		// argument 1, and the subsection anchor is the shared prefix followed by the ID.
		String vulnTitle = vuln.getName();

		// Create a subsection for this vulnerability
		Section vulnSection = new Section(MessageFormat.format(m_secTitle,
																	new Object[]{vulnTitle, vulnID}),
																	getSectionPrefix() + vulnID);

		m_section.addChild(vulnSection);

		// All vulnerability data will be displayed in a table

		Table table = new Table(null);
		vulnSection.addChild(table);
		TableRow row = addRow(table);
		// Every label cell gets the summaryHeader class and width 10, and its value cell follows
		// in the same row.
		TableCell cell = addCell(row, m_category);
		cell.setAttribute("class", "summaryHeader");
		cell.setAttribute("width", "10");

		// Add pci
		try {
			// PCI categories come from the data store; a SQL failure puts m_nA in the cell instead
			// of failing the section.
			addCell(row, context.getDataStoreManager().pciVulnCategories(vulnID));
		} catch (SQLException sqle) {
			addCell(row, m_nA);
		}
		
		float cvssScore = (float)vuln.getCVSSScore();
		String cvssVector = vuln.getCVSSVector();
		// The CVSS row is written only when the score is positive and a vector exists, so 7.5 with
		// a vector shows as 7.5, a space, then the vector.
		if (cvssScore > 0 && cvssVector != null)
		{
			// Add the cvssScore
			row = addRow(table);
			cell = addCell(row, m_cvssScore);
			cell.setAttribute("class", "summaryHeader");
			cell.setAttribute("width", "10");
			addCell(row, cvssScore + " " + cvssVector);
		}

		row = addRow(table);
		cell = addCell(row, m_affects);
		cell.setAttribute("class", "summaryHeader");
		cell.setAttribute("width", "10");
		// Kept in m_nodeCell so that later listings of this vulnerability can append their nodes
		// here.
		m_nodeCell = addCell(row, new XRef(nodeName, nodeName));

		Iterator iter = vuln.getAlternateIds();

		// A null or empty alternate ID iterator means no References row is written; each element
		// is a Pair of source and ID strings.
		if (iter != null && iter.hasNext())
		{
			row = addRow(table);
			cell = addCell(row, m_references);
			cell.setAttribute("class", "summaryHeader");
			cell.setAttribute("width", "10");

			TableCell refCell = null;

			while (iter.hasNext())
			{
				Pair pair = (Pair) iter.next();

				String source = (String) pair.getA();
				String ID = (String) pair.getB();

				// The cell is created on the first reference, and each later one is preceded by a
				// comma, so three references read as a, b, c.
				if (refCell == null)
				{
					refCell = new TableCell();
					row.addChild(refCell);
				}
				else
				{
					refCell.addChild(new Text(", "));
				}

				refCell.addChild(getShorthandVulnLink(source, ID));
			}
		}

		// Add the description of the vulnerability to the overall document.
		Section dSection = new Section(m_description);
		// Description and solution are unnumbered sections nested under the vulnerability's
		// subsection.
		dSection.setAttribute("noNumbering", "yes");
		vulnSection.addChild(dSection);
		dSection.addChild(vuln.getDescription().getDescriptionData());

		// Add the solutions for the vulnerability to the report
		Section sSection = new Section(m_solution);
		sSection.setAttribute("noNumbering", "yes");
		vulnSection.addChild(sSection);
		sSection.addChild(VulnerabilityDetailListing.getCombinedSolutionData(context, vuln, true));
	}
	
	/**
	 * Writes a shorter subsection from a vulnerability ID string, with category, optional CVSS, a
	 * risk score row and references but no affects cell, description or solution; repeated IDs are
	 * not merged.
	 */
	public void handleVulnStatistics(
										ILegacyReportCreationContext context,
										String vulnID, 
										double cvssScore,
										int riskScore
									) throws ReportException
	{
		// Create our section if we don't have one
		if (m_section == null)
		{
			m_section = new Section(m_title, "HighestRiskVulnerabilities");
		}

		Vulnerability vuln = context.getVulnerability(new VulnerabilityNaturalID(vulnID));

		if (vuln == null)
		{
			// TODO: DO WE FAIL????
			System.err.println("*** MISSING VULN: " + vulnID);
			return;
		}

		String vulnTitle = vuln.getName();

		// Create a subsection for this vulnerability
		Section vulnSection = new Section(MessageFormat.format(m_secTitle,
																new Object[]{vulnTitle, vulnID}),
																getSectionPrefix() + vulnID);

		m_section.addChild(vulnSection);

		// All vulnerability data will be displayed in a table

		Table table = new Table(null);
		vulnSection.addChild(table);
		TableRow row = addRow(table);
		TableCell cell = addCell(row, m_category);
		cell.setAttribute("class", "summaryHeader");
		cell.setAttribute("width", "10");

		// Add pci
		try {
			addCell(row, context.getDataStoreManager().pciVulnCategories(new VulnerabilityNaturalID(vulnID)));
		} catch (SQLException sqle) {
			addCell(row, m_nA);
		}
		
		float cCVvssScore = (float)vuln.getCVSSScore();
		String cvssVector = vuln.getCVSSVector();
		if (cCVvssScore > 0 && cvssVector != null)
		{
			// Add the cvssScore
			row = addRow(table);
			cell = addCell(row, m_cvssScore);
			cell.setAttribute("class", "summaryHeader");
			cell.setAttribute("width", "10");
			addCell(row, cCVvssScore + " " + cvssVector);
		}

		row = addRow(table);
		cell = addCell(row, m_riskScore);
		cell.setAttribute("class", "summaryHeader");
		cell.setAttribute("width", "10");
		// Shows whatever risk score the caller passes, formatted by RiskUtils.
		addCell(row, RiskUtils.formatRiskScore(riskScore));
			
		Iterator iter = vuln.getAlternateIds();

		if (iter != null && iter.hasNext())
		{
			row = addRow(table);
			cell = addCell(row, m_references);
			cell.setAttribute("class", "summaryHeader");
			cell.setAttribute("width", "10");

			TableCell refCell = null;

			while (iter.hasNext())
			{
				Pair pair = (Pair) iter.next();

				String source = (String) pair.getA();
				String ID = (String) pair.getB();

				if (refCell == null)
				{
					refCell = new TableCell();
					row.addChild(refCell);
				}
				else
				{
					refCell.addChild(new Text(", "));
				}

				refCell.addChild(getShorthandVulnLink(source, ID));
			}
		}
	}
	
	/**
	 * Anchor prefix shared by the overview's detail subsections, each of which appends its
	 * vulnerability ID.
	 */
	public static String getSectionPrefix()
	{
		return "HighestRiskVulnerabilities_";
	}

	/**
	 * Labels keep CVE and MS IDs bare and prefix other sources, compared ignoring case: source XYZ
	 * with ID 1234 gives XYZ: 1234, while source cve with ID 1234 gives 1234.
	 */
	public static IDocElement getShorthandVulnLink(String source, String id)
	{
		// CVE and MS identifiers are shown as they are; all others get their source as a prefix.
		String id2 = VulnUtils.getAdvisoryURL(source, id);
        if (!"CVE".equalsIgnoreCase(source) && !"MS".equalsIgnoreCase(source))
        {
		    id = source + ": " + id;
		}

		// An empty advisory URL falls back to plain text; otherwise the label links to that URL.
		if (id2.length() > 0)
        {
            return new URLLink(id, id2);
		}
		else
        {
            return new Text(id);
		}

	}
}
