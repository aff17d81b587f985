/*
 * Builds the deprecated PCI vulnerability details section. build computes scan status, adds the
 * customer, ASV and date tables plus an empty details section, then hands this object to
 * pci12ReportCard as its export handler. Each handleVulnExport or handleVulnListing call adds one
 * row to the current table and starts a new table whenever the vulnerability key differs from the
 * previous one. Rows for the same vulnerability therefore share a table only when they arrive one
 * after another. If no row arrives, a single blank table is added.
 */
package com.belbeno.nexpose.report.cumulative;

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
import com.belbeno.nexpose.report.ILegacyReportCreationContext;
import com.belbeno.nexpose.report.ReportException;

import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.Iterator;
import java.util.ResourceBundle;

/**
 * The last key and the current table are shared by both handler methods and carry grouping state
 * from one call to the next.
 */
@Deprecated
public class PCIVulnDetailsReportV12 extends BasePCIReportSection implements IVulnExportHandler
{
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
	 * Created in loadInfoTables; addNewVulnTable appends to it, so no row can be added before
	 * build has run loadInfoTables.
	 */
	private Section m_vulnDetailsSection;
	/**
	 * Null at the start, and a non-null key never equals null, so the first row always opens a
	 * table.
	 */
	private VulnerabilityNaturalID m_lastVulnID;
	/**
	 * Stays null until the first table is made; build treats null as meaning no findings were
	 * delivered.
	 */
	private Table m_currentVulnTable;

	public PCIVulnDetailsReportV12()
	{
	}

	@Override
	public void initialize(ILegacyReportCreationContext context) throws SiloServiceException
	{
		super.initialize(context);

		ResourceBundle resBundle = context.loadResources(PCIVulnDetailsReportV12.class.getName());

		String mainTitle = resBundle.getString("mainTitle");
		// When no ASV name is configured, the vendor name goes into the main title instead.
		String asvName = context.getOEMConfig().getPCIASVName();
		if (asvName == null)
			asvName = context.getOEMConfig().getVendorName();
		m_mainTitle = MessageFormat.format(mainTitle, asvName);
		m_tableHeader1 = resBundle.getString("tableHeader1");
		m_tableHeader2 = resBundle.getString("tableHeader2");
		m_addressCol = resBundle.getString("affected");
		m_cveCol = resBundle.getString("cve");
		m_vulnCol = resBundle.getString("vuln");
		m_cvssCol = resBundle.getString("cvss");
		m_severityCol = resBundle.getString("severity");
		m_complianceCol = resBundle.getString("compliance");
		m_detailsCol = resBundle.getString("details");
		m_vulnDescTableWidth = resBundle.getString("vulnDescTableWidth");
		m_unknownLabel = resBundle.getString("unknown");
		m_undefinedLabel = resBundle.getString("undefined");
	}

	@Override
	public void build(ILegacyReportCreationContext context) throws ReportException
	{
		this.buildScanStatusData(context);

		Document mainDoc = context.getMainDoc();
		// The document title is cleared; the main section carries the heading instead.
		mainDoc.setTitle("");

		Section mainSection = new Section(m_mainTitle);
		mainSection.setUsingSectionNumbers(false);
		loadInfoTables(mainSection);

		mainDoc.addChild(mainSection);

		try
		{
			CumulativeReportDataStoreManager cumulativeReportDataStoreManager = context.getCumulativeReportDataStoreManager();
			cumulativeReportDataStoreManager.pci12ReportCard(this, false);

			// With no findings, one table with an empty row is added so the column headers still
			// appear.
			if (m_currentVulnTable == null)
			{
				addNewVulnTable();
				Text emptyTxt = new Text("");
				addVulnDetailsRow(emptyTxt, "", "", "", "", "", new Text(""));
			}
		}
		catch (SQLException e)
		{
			// SQL failures surface as an unchecked exception that names this section, not as
			// ReportException.
			throw new RuntimeException("Error encountered creating section: " + this.getName(), e);
		}
	}

	@Override
	public String getName()
	{
		return "Payment Card Industry (PCI) Vulnerability Details";
	}

	@Override
	public void handleVulnExport(ILegacyReportCreationContext context, long scanId, long deviceID, VulnerabilityNaturalID vulnKey, short siteID, String deviceName, String vulnName, byte protocol, int port, byte severity, IDocElement description, byte status, String nexposeName, long timestamp, String proof, String guid)
			throws ReportException
	{
		// Results with no vulnerability key are skipped and add no row.
		if (vulnKey == null)
			return;

		//check that the vuln ID is different
		if (!vulnKey.equals(m_lastVulnID))
		{
			addNewVulnTable();
			m_lastVulnID = vulnKey;
		}

		Vulnerability curVuln = context.getVulnerability(vulnKey);
		//for CVE
		Iterator<String> cveIter = curVuln.getAlternateIds("CVE");
		
		// CVE IDs are joined with ", ". Two IDs give "id1, id2", and none gives the undefined
		// label.
		StringBuilder cveBuilder = new StringBuilder();
		while (cveIter.hasNext())
		{
			if (cveBuilder.length() != 0)
				cveBuilder.append(", ");
			cveBuilder.append(cveIter.next().toString());
		}

		//set some default text in case of no CVE
		if (cveBuilder.length() == 0)
			cveBuilder.append(m_undefinedLabel);

		Text text;
		// Port 0 shows only the device name. Any other port adds protocol and port lines.
		if (port == 0)
			text = new Text(deviceName);
		else
		{
			text = new Text(deviceName + "\n" + MessageFormat.format(m_protocolLabel, IPPacket.toProtocolName(protocol)) + "\n" + MessageFormat.format(m_portLabel, String.valueOf(port)));
		}

		// A non-empty proof is added as a further line through the instance label.
		if (proof != null && !proof.isEmpty())
			text.append("\n" + MessageFormat.format(m_instanceLabel, proof));

		text.setCollapsingWhitespace(false);

		String vulnName2 = curVuln.getName();
		if (vulnName2 == null || vulnName2.isEmpty())
			vulnName2 = m_unknownLabel;

		// A result fails only when the vulnerability fails PCI compliance and its status is not an
		// exception; an exception status always shows as pass.
		String complianceStatus = failsPCICompliance(curVuln) && !isExceptionStatus(status) ? m_failLabel : m_passLabel;

		// The score is printed through String.valueOf, so 5 appears as "5.0".
		double pciCVSS = curVuln.getPCIAdjustedCVSSScore();

		IDocElement desc = curVuln.getDescription().getDescriptionData();
		addVulnDetailsRow(text, cveBuilder.toString(), vulnName2, String.valueOf(pciCVSS), getPCISeverity(curVuln),
				complianceStatus, desc);
	}

	/**
	 * Customer and ASV names default to empty when their info objects are null. The details
	 * section is created here, ready for the row handlers.
	 */
	private void loadInfoTables(Section mainSection)
	{
		String customer = "", asv = "";

		Section localSection = new Section(m_tableHeader1);
		localSection.setUsingSectionNumbers(false);

		Table dateTable = new Table(null);
		localSection.addChild(dateTable);

		TableRow row1 = addRow(dateTable);
		if (getMerchantInfo() != null)
			customer = getMerchantInfo().getCompanyName().toString();
		if (getQSAInfo() != null)
			asv = getQSAInfo().getCompanyName().toString();

		addCell(row1, MessageFormat.format(m_scanCustomerLabel, customer));
		addCell(row1, MessageFormat.format(m_asvCustomerLabel, asv));

		// Add table with date row.
		TableRow row = addRow(dateTable);

		Text text = new Text(m_dateCompletedLabel);
		text.setAttribute("class", "boldDefault");
		addCell(row, MessageFormat.format(m_dateCompletedLabel, getDateCompletedString()));
		addCell(row, MessageFormat.format(m_scanExpirationLabel, getDateExpiredString()));

		//this section will hold all the tables for the different  vulnerabilities
		m_vulnDetailsSection = new Section(m_tableHeader2);
		m_vulnDetailsSection.setUsingSectionNumbers(false);

		// Info tables come before the details section in the main section.
		mainSection.addChild(localSection);
		mainSection.addChild(m_vulnDetailsSection);
	}

	/**
	 * The cells follow the header order set in addNewVulnTable, and only the description cell gets
	 * a fixed width. m_currentVulnTable must already exist.
	 */
	private void addVulnDetailsRow(Text hostCell, String text, String vulnName2, String pciCVSS, String severity, String complianceStatus, IDocElement desc)
	{
		TableRow row = addRow(m_currentVulnTable);
		addCell(row, hostCell);
		addCell(row, text);
		addCell(row, vulnName2);
		addCell(row, pciCVSS);
		addCell(row, severity);
		addCell(row, complianceStatus);
		addCell(row, desc).setAttribute("width", m_vulnDescTableWidth);
	}

	/**
	 * Each new table is appended to the details section and becomes the target for the rows that
	 * follow.
	 */
	private void addNewVulnTable()
	{
		Table table = newTable(new String[]{m_addressCol, m_cveCol, m_vulnCol, m_cvssCol, m_severityCol, m_complianceCol, m_detailsCol}, true);
		m_vulnDetailsSection.addChild(table);
		m_currentVulnTable = table;
	}

	/**
	 * Works like handleVulnExport, but there is no null key check and no proof line in the address
	 * cell.
	 */
	public void handleVulnListing(ILegacyReportCreationContext context, long scanID, VulnerabilityNaturalID vulnKey, short siteID, String deviceName, String vulnName, byte protocol, int port, byte severity, IDocElement description, byte status, String nexposeName)
			throws ReportException
	{
		//check that the vuln ID is different
		if (!vulnKey.equals(m_lastVulnID))
		{
			addNewVulnTable();
			m_lastVulnID = vulnKey;
		}

		Vulnerability curVuln = context.getVulnerability(vulnKey);
		//for CVE
		Iterator<String> cveIter = curVuln.getAlternateIds("CVE");
		StringBuilder cveBuilder = new StringBuilder();
		while (cveIter.hasNext())
		{
			if (cveBuilder.length() != 0)
				cveBuilder.append(", ");
			cveBuilder.append(cveIter.next().toString());
		}

		//set some default text in case of no CVE
		if (cveBuilder.length() == 0)
			cveBuilder.append(m_undefinedLabel);

		Text text;
		if (port == 0)
			text = new Text(deviceName);
		else
		{
			text = new Text(deviceName + "\n" + MessageFormat.format(m_protocolLabel, IPPacket.toProtocolName(protocol)) + "\n" + MessageFormat.format(m_portLabel, String.valueOf(port)));
		}

		text.setCollapsingWhitespace(false);

		String vulnName2 = curVuln.getName();
		if (vulnName2 == null || vulnName2.isEmpty())
			vulnName2 = m_unknownLabel;

		double pciCVSS = curVuln.getPCIAdjustedCVSSScore();

		String complianceStatus = failsPCICompliance(curVuln) && !isExceptionStatus(status) ? m_failLabel : m_passLabel;

		IDocElement previewDesc = curVuln.getDescription().getDescriptionData();
		addVulnDetailsRow(text, cveBuilder.toString(), vulnName2, String.valueOf(pciCVSS), getPCISeverity(curVuln), complianceStatus, previewDesc);
	}

}
