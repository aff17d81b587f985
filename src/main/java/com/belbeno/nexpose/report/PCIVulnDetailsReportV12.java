/*
 * Builds a PCI vulnerability-details section directly in the main document. build gathers scan
 * status data, then loadInfoTables adds a header table with merchant and ASV names plus the
 * completion and expiry dates, and creates the details sub-section. build then passes itself to
 * pci12ReportCard, and handleVulnExport or handleVulnListing turn each finding into a seven-cell
 * row. Consecutive findings with the same vulnerability ID share one table, and a change of ID
 * starts a new one, so the grouping depends on arrival order. If no table was created, one table
 * with a blank row is added.
 */
package com.belbeno.nexpose.report;

import com.belbeno.doc.Document;
import com.belbeno.doc.IDocElement;
import com.belbeno.doc.Section;
import com.belbeno.doc.Table;
import com.belbeno.doc.TableRow;
import com.belbeno.doc.Text;
import com.belbeno.model.asset.assessment.vulnerability.VulnerabilityNaturalID;
import com.belbeno.net.IPPacket;
import com.belbeno.nex.system.silo.SiloServiceException;
import com.belbeno.nexpose.plugin.Vulnerability;

import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.Iterator;
import java.util.ResourceBundle;

@Deprecated
public class PCIVulnDetailsReportV12 extends BasePCIReportSection implements IVulnExportHandler
{
	// Localized strings for this report.
	private String m_mainTitle;
	private String m_tableHeader1;
	private String m_tableHeader2;
	private String m_addressCol;
	private String m_cveCol;
	private String m_vulnCol;
	private String m_cvssCol;
	private String m_severityCol;
	private String m_complianceCol;
	private String m_detailsCol;
	private String m_vulnDescTableWidth;
	private String m_unknownLabel;
	private String m_undefinedLabel;
	
	/**
	 * Created in loadInfoTables and parent of every vulnerability table, so it must exist before
	 * any row is added.
	 */
	private Section m_vulnDetailsSection;
	/**
	 * Null until the first finding; vulnID.equals(null) is then false, so the first finding always
	 * opens a table.
	 */
	private VulnerabilityNaturalID m_lastVulnID;
	private Table m_currentVulnTable;

	public void initialize(ILegacyReportCreationContext reportCreator) throws SiloServiceException
	{
		super.initialize(reportCreator);
		
		ResourceBundle bundle = reportCreator.loadResources(com.belbeno.nexpose.report.PCIVulnDetailsReportV12.class.getName());
		
		final String mainTitleFormat = bundle.getString("mainTitle");
		// The ASV name fills the mainTitle pattern; when it is null, the vendor name is used
		// instead.
		String pciascName = reportCreator.getOEMConfig().getPCIASVName();
		if (pciascName == null)
		{
			pciascName = reportCreator.getOEMConfig().getVendorName();
		}
		m_mainTitle = MessageFormat.format(mainTitleFormat, pciascName);
		m_tableHeader1 = bundle.getString("tableHeader1");
		m_tableHeader2 = bundle.getString("tableHeader2");
		m_addressCol = bundle.getString("affected");
		m_cveCol = bundle.getString("cve");
		m_vulnCol = bundle.getString("vuln");
		m_cvssCol = bundle.getString("cvss");
		m_severityCol = bundle.getString("severity");
		m_complianceCol= bundle.getString("compliance");
		m_detailsCol = bundle.getString("details");
		m_vulnDescTableWidth = bundle.getString("vulnDescTableWidth");
		m_unknownLabel = bundle.getString("unknown");
		m_undefinedLabel = bundle.getString("undefined");
	}
	
	/**
	 * loadInfoTables has to run before pci12ReportCard, because addNewVulnTable attaches its
	 * tables to the sub-section that loadInfoTables creates.
	 */
	public void build(ILegacyReportCreationContext reportCreator) throws ReportException
	{
		// Build the scan status page stuff
		buildScanStatusData(reportCreator);
		
		// This section directly adds to the main doc section rather then returning a section that is later added.
		Document doc = reportCreator.getMainDoc();
		doc.setTitle("");
		Section vulnDetailsSection = new Section(m_mainTitle);
		vulnDetailsSection.setUsingSectionNumbers(false);
		loadInfoTables(vulnDetailsSection);
		
		doc.addChild(vulnDetailsSection);
		
		try
		{
			ReportDataStoreManager dataStoreManager = reportCreator.getDataStoreManager();
			dataStoreManager.pci12ReportCard(this, false);
			// Add an empty table when no vulnerabilities were exported.
			if (m_currentVulnTable == null)
			{
				addNewVulnTable();
				addVulnDetailsRow(new Text(""), "", "", "", "", "", new Text(""));
			}
		}
		catch (SQLException e)
		{
			// Wrapped in an unchecked RuntimeException that names the section, not in
			// ReportException.
			throw new RuntimeException("Error encountered creating section: " + getName(), e);
		}
	}

	public String getName()
	{
		return "Payment Card Industry (PCI) Vulnerability Details";
	}
	
	public void handleVulnExport(ILegacyReportCreationContext reportCreator, long asvDBID, long assetID, VulnerabilityNaturalID vulnID, short certTypeID, String ipAddress, String hostName, byte protocol, int port, byte status, IDocElement instanceData, byte nexposeExceptionScope, String command, long scanID, String primaryKey, String proof) throws ReportException
	{
		// A finding without a vulnerability ID adds no row and leaves the current table unchanged.
		if (vulnID == null)
		{
			return; // Nothing to do if there is no vuln id.
		}
		if (!vulnID.equals(m_lastVulnID))
		{
			addNewVulnTable();
			m_lastVulnID = vulnID;
		}
		
		Vulnerability vuln = reportCreator.getVulnerability(vulnID);
		
		// CVE IDs are joined with ", ". For example, two IDs A and B give "A, B"; with none, the
		// undefined label is shown.
		Iterator iter = vuln.getAlternateIds("CVE");
		StringBuilder cveBuf = new StringBuilder();
		while (iter.hasNext())
		{
			if (cveBuf.length() != 0)
			{
				cveBuf.append(", ");
			}
			String cveID = iter.next().toString();
			cveBuf.append(cveID);
		}
		if (cveBuf.length() == 0)
		{
			cveBuf.append(m_undefinedLabel);
		}
		
		Text affectedCell;
		// Port 0 shows the address alone. Any other port adds protocol and port lines, and a
		// non-empty primary key adds an instance line.
		if(port == 0)
		{
			affectedCell = new Text(ipAddress);
		}
		else
		{
			String protoStr = IPPacket.toProtocolName(protocol);
			affectedCell = new Text(ipAddress + "\n" + MessageFormat.format(m_protocolLabel, protoStr) + "\n" + MessageFormat.format(m_portLabel, String.valueOf(port)));
		}
		if (primaryKey != null && !primaryKey.isEmpty())
		{
			affectedCell.append("\n" + MessageFormat.format(m_instanceLabel, primaryKey));
		}
		affectedCell.setCollapsingWhitespace(false);
		
		// Construct the vuln name, cvss, severity, pci goup and description cells
		String vulnTitle = vuln.getName();
		if (vulnTitle == null || vulnTitle.isEmpty())
		{
			vulnTitle = m_unknownLabel;
		}
		String pciCompliance;
		// The row is marked failing only when the vulnerability fails PCI compliance and the
		// finding is not under an exception scope; every other case passes.
		if (failsPCICompliance(vuln) && !isExceptionStatus(nexposeExceptionScope))
		{
			pciCompliance = m_failLabel;
		}
		else
		{
			pciCompliance = m_passLabel;
		}
		
		// Rendered with String.valueOf(double), so a score of 10 appears as "10.0".
		double pciCvss = vuln.getPCIAdjustedCVSSScore();
		IDocElement vulnDescription = vuln.getDescription().getDescriptionData();
		
		addVulnDetailsRow(affectedCell, cveBuf.toString(), vulnTitle, String.valueOf(pciCvss), getPCISeverity(vuln), pciCompliance, vulnDescription);
	}
		
	/**
	 * Builds document elements and inserts them into the target section
	 * @param vulnDetailsSection
	 */
    private void loadInfoTables(Section vulnDetailsSection) 
    {
		// Both names stay empty strings when the merchant or QSA info is absent.
		String merchantName = "";
		String asvName = "";
		
		Section doneTable = new Section(m_tableHeader1);
		doneTable.setUsingSectionNumbers(false);

		Table mainTable = new Table(null);
		
		doneTable.addChild(mainTable);
		
		TableRow r1 = addRow(mainTable);

		if (getMerchantInfo() != null) {
			merchantName = getMerchantInfo().getCompanyName().toString();
		}

		if (getQSAInfo() != null) {
			asvName = getQSAInfo().getCompanyName().toString();
		}

		addCell(r1, MessageFormat.format(m_scanCustomerLabel, merchantName));
		addCell(r1, MessageFormat.format(m_asvCustomerLabel, asvName));
		
		TableRow r2 = addRow(mainTable);
		Text dateCompletedText = new Text(m_dateCompletedLabel);
		dateCompletedText.setAttribute("class", "boldDefault");
		addCell(r2, MessageFormat.format(m_dateCompletedLabel, getDateCompletedString()));
		addCell(r2, MessageFormat.format(m_scanExpirationLabel, getDateExpiredString()));
		
		m_vulnDetailsSection = new Section(m_tableHeader2);
		m_vulnDetailsSection.setUsingSectionNumbers(false);
		
		vulnDetailsSection.addChild(doneTable);
		vulnDetailsSection.addChild(m_vulnDetailsSection);
	} 
	
    /**
     * Cells follow the header order of addNewVulnTable; m_currentVulnTable must already be set.
     */
    private void addVulnDetailsRow(Text affectedCell, String cveString, String vulnTitle, String pciCvss, String severity, String pciCompliance, IDocElement vulnDescription)
    {
		TableRow r = addRow(m_currentVulnTable);
		addCell(r, affectedCell);
		addCell(r, cveString);
		addCell(r, vulnTitle);
		addCell(r, pciCvss);
		addCell(r, severity);
		addCell(r, pciCompliance);
		addCell(r, vulnDescription).setAttribute("width", m_vulnDescTableWidth);	
    }
    
    /**
     * Makes the new table current, so every later row goes into it until the vulnerability ID
     * changes.
     */
    private void addNewVulnTable()
    {
    	final String[] tableColumnHeader = new String[] {	m_addressCol,
    											m_cveCol,  
    											m_vulnCol,  
    											m_cvssCol,  
    											m_severityCol,
    											m_complianceCol,
    											m_detailsCol };
		Table table = newTable(tableColumnHeader, true);
    	m_vulnDetailsSection.addChild(table);
    	m_currentVulnTable = table;
    }
    
    /**
     * Builds the same row as handleVulnExport, but dereferences vulnID without a null check and
     * never adds an instance line.
     */
    public void handleVulnListing(ILegacyReportCreationContext reportCreator, long asvDBID, VulnerabilityNaturalID vulnID, short vulnClass, String ipAddress, String hostName, byte protocol, int port, byte status, IDocElement instanceData, byte nexposeExceptionStatus, String p) throws ReportException
	{
    	if (!vulnID.equals(m_lastVulnID))
		{
			addNewVulnTable();
			m_lastVulnID = vulnID;
		}
		
		Vulnerability vuln = reportCreator.getVulnerability(vulnID);
		
		Iterator iter = vuln.getAlternateIds("CVE");
		StringBuilder cveBuf = new StringBuilder();
		while (iter.hasNext())
		{
			if (cveBuf.length() != 0)
			{
				cveBuf.append(", ");
			}
			String cveID = iter.next().toString();
			cveBuf.append(cveID);
		}
		if (cveBuf.length() == 0)
		{
			cveBuf.append(m_undefinedLabel);
		}

		Text affectedCell;
		if(port == 0)
		{
			affectedCell = new Text(ipAddress);
		}
		else
		{
			String protoStr = IPPacket.toProtocolName(protocol);
			affectedCell = new Text(ipAddress + "\n" + MessageFormat.format(m_protocolLabel, protoStr) + "\n" + MessageFormat.format(m_portLabel, String.valueOf(port)));
		}
		affectedCell.setCollapsingWhitespace(false);
		
		// Construct the vuln name, cvss, severity, pci goup and description cells
		String vulnTitle = vuln.getName();
		if (vulnTitle == null || vulnTitle.isEmpty())
		{
			vulnTitle = m_unknownLabel;
		}
		
		double pciCvss = vuln.getPCIAdjustedCVSSScore();
		String pciCompliance;
		if (failsPCICompliance(vuln) && !isExceptionStatus(nexposeExceptionStatus))
		{
			pciCompliance = m_failLabel;
		}
		else
		{
			pciCompliance = m_passLabel;
		}
		
		IDocElement vulnDescription = vuln.getDescription().getDescriptionData();
		
		addVulnDetailsRow(affectedCell, cveBuf.toString(), vulnTitle, String.valueOf(pciCvss), getPCISeverity(vuln), pciCompliance, vulnDescription);
	}
}
