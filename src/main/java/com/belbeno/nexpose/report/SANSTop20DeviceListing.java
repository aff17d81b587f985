package com.belbeno.nexpose.report;

import com.belbeno.doc.Document;
import com.belbeno.doc.IDocElement;
import com.belbeno.doc.Paragraph;
import com.belbeno.doc.Section;
import com.belbeno.doc.Table;
import com.belbeno.doc.TableRow;
import com.belbeno.doc.Text;
import com.belbeno.doc.XRef;
import com.belbeno.fingerprint.software.ISoftwareFingerprint;
import com.belbeno.fingerprint.system.ISystemFingerprint;
import com.belbeno.lang.Pair;
import com.belbeno.log.LoggerConstants;
import com.belbeno.model.asset.assessment.vulnerability.VulnerabilityNaturalID;
import com.belbeno.net.IAddress;
import com.belbeno.net.IPPacket;
import com.belbeno.nexpose.plugin.Vulnerability;

import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.ResourceBundle;

/**
 * The device listing section for the SANS Top 20 report.
 */
public class SANSTop20DeviceListing extends SANSTop20Resources implements IVulnListingHandler {
	private String m_title, m_subtitle;
    private String m_subtitleWithNodeName;
	private String m_names, m_mac, m_os, m_sw;
	private String m_category, m_severity, m_name, m_port, m_isConfirmed;
	private String m_yes, m_no;
	private String m_moderate, m_severe, m_critical;
	private String m_portAndProtocol;

	/**
	 * These fields carry state between build and later handleVulnListing calls: the top section,
	 * the node and vulnerability of the previous row, and the table new rows go into.
	 */
	private Section m_section;
	private long m_lastNodeID;
	private VulnerabilityNaturalID m_lastVulnID;
	private Table m_vulnTab;

    /**
     * Constructor.
     */
    public SANSTop20DeviceListing() {
    }

	@Override
	public String getName() {
		return "SANS Top 20 Asset Listing";
	}

    @SuppressWarnings("squid:UselessVariable")
	@Override
	public void initialize(ILegacyReportCreationContext ctx) {
		super.initialize(ctx);
		ResourceBundle bundle = ctx.loadResources("com.belbeno.nexpose.report.SANSTop20DeviceListing");
		m_title = bundle.getString("title");
		m_subtitle = bundle.getString("subtitle");
        m_subtitleWithNodeName = bundle.getString("subtitleWithNodeName");
		m_names = bundle.getString("names");
		m_mac = bundle.getString("mac");
		m_os = bundle.getString("os");
		m_sw = bundle.getString("sw");
		m_category = bundle.getString("category");
		m_severity = bundle.getString("severity");
		m_name = bundle.getString("name");
		m_port = bundle.getString("port");
		m_isConfirmed = bundle.getString("isConfirmed");
		m_yes = bundle.getString("yes");
		m_no = bundle.getString("no");
		m_moderate = bundle.getString("moderate");
		m_severe = bundle.getString("severe");
		m_critical = bundle.getString("critical");
		m_portAndProtocol = bundle.getString("portAndProtocol");
		Object unused = null;
	}

	@Override
	public void build(ILegacyReportCreationContext ctx) throws ReportException {
		String techLevel = getProperty("technicalLevel");
		// Only an exact, case-sensitive "none" suppresses the section; a missing or empty
		// technicalLevel still builds it.
		if (! (techLevel != null && techLevel.length() > 0 && "none".equals(techLevel))) {
			// Build the section only if the tech level is not set to none.
			Document doc = ctx.getMainDoc();
			ReportDataStoreManager dataStoreMgr = ctx.getDataStoreManager();
			m_section = new Section(m_title, "SANSTop20DeviceListing");
			m_section.setAttribute("class", "sectionTitle");
			doc.addChild(m_section);
			try {
				String yearSuffix = getYearSuffix();
				// This object is passed as the handler, so rows arrive through handleVulnListing.
				// A database failure aborts the whole section as an unchecked exception.
				dataStoreMgr.sansReportCard(this, yearSuffix);
			} catch (SQLException ex) {
				throw new RuntimeException("Error encountered creating section: " + getName(), ex);
			}
		}
	}

	/**
	 * Adds at most one row per call. Rows for a node must arrive consecutively, because a change
	 * of nodeID opens a new subsection and vulnerability table, and later rows go into that table.
	 */
	@Override
	public void handleVulnListing(ILegacyReportCreationContext ctx, long nodeID, VulnerabilityNaturalID vulnID, short severity, IAddress<?> address, String addressRange,
		byte portProtocol, int port, byte isConfirmed, IDocElement doc, byte format, String yearSuffix) throws ReportException {
		String confirmable;
		// Only values 2 (yes) and 3 (no) produce anything. Any other value drops the call,
		// including the opening of a node subsection.
		switch (isConfirmed) {
		case 2:
			confirmable = m_yes;
			break;

		case 3:
			confirmable = m_no;
			break;

		default:
			confirmable = null;
			break;
		}
		if (confirmable != null) {
			// We have a confirmable vulnerability
			Section section;
			// A new node always gets a subsection, even when its first vulnID equals the previous
			// node's last one. Within a node, only a repeat of the immediately preceding vulnID is
			// skipped, so the same ID separated by another one gives a second row.
			if (m_lastNodeID != nodeID) {
				String addrStr = address.toString();
				m_lastNodeID = nodeID;
				ReportDataStoreManager dataStoreMgr = ctx.getDataStoreManager();
				String names[] = null;
				String mac = null;
                ISystemFingerprint osFP = null;
				ISoftwareFingerprint[] swFPs = null;
				// A failure in any lookup leaves it and the later ones null. The subsection is
				// still built from whatever loaded before the failure.
				try {
					names = dataStoreMgr.getNodeNames(nodeID);
					mac = dataStoreMgr.getNodeMacAddress(nodeID);
					osFP = dataStoreMgr.chosenSystemFP(nodeID);
					swFPs = dataStoreMgr.softwareFingerprints(nodeID);
				} catch (SQLException ex) {
					LoggerConstants.DEFAULT_LOGGER.error("Failed to load node information for node: " + nodeID + ".", ex);
				}
				String subtitle;
				Object args[];
                if (names != null && names.length > 0 && ctx.isNodeNameEnabled()) 
                {
                    subtitle = m_subtitleWithNodeName;
                    args = new Object[] { addrStr, names[0] };
                }
                else 
                {
                    subtitle = m_subtitle;
                    args = new Object[] { addrStr };
                }
				// The address string is the section id, which is the link target
				// SANSTop20DeviceSynopsis builds from the same address.
				section = new Section(MessageFormat.format(subtitle, args), addrStr);
				section.setAttribute("class", "sectionSubtitle");
				m_section.addChild(section);
				Table tab = new Table(null);
				if (names != null && names.length > 0) {
					// Have node names to add to the table
					TableRow row = addRow(tab);
					addCell(row, m_names).setAttribute("class", "summaryHeader");
					Text txt = new Text(names[0]);
					for (int i = 1; i < names.length; i++) {
						txt.append(", ");
						txt.append(names[i]);
					}
					addCell(row, txt);
				}
				if (mac != null) {
					// Have a mac address to add to the table
					TableRow row = addRow(tab);
					addCell(row, m_mac).setAttribute("class", "summaryHeader");
					addCell(row, mac);
				}
				if (osFP != null) {
					// Have an operating system fingerprint to add to the table
					TableRow row = addRow(tab);
					addCell(row, m_os).setAttribute("class", "summaryHeader");
					addCell(row, osFP.toString());
				}
				if (swFPs != null && swFPs.length > 0) {
					// Have software fingerprints to add to the table
					TableRow row = addRow(tab);
					addCell(row, m_sw).setAttribute("class", "summaryHeader");
					Text txt = new Text(swFPs[0].toString());
					for (int i = 1; i < swFPs.length; i++) {
						txt.append(", ");
						txt.append(swFPs[i].toString());
					}
					addCell(row, txt);
				}
				if (tab.hasChildren()) {
					// There's something to add to the section
					section.addChild(tab);
				}
				
				// Create the table to contain all the vulnerabilities on this
				// IP address.
				Paragraph par = new Paragraph();
				m_vulnTab = new Table(null);
				par.addChild(m_vulnTab);
				section.addChild(par);
				// Every row adds exactly five cells in this header order, so a new column needs a
				// cell in every row.
				TableRow row = addRow(m_vulnTab);
				addHeader(row, m_name).setAttribute("width", "30");
				addHeader(row, m_severity).setAttribute("width", "10");
				addHeader(row, m_category).setAttribute("width", "7");
				addHeader(row, m_port).setAttribute("width", "6");
				addHeader(row, m_isConfirmed).setAttribute("width", "7");
			} else if (vulnID.equals(m_lastVulnID)) {
				// Ignore alternate forms of our vulnerability.  The report card
				// section should have only one table per node.
				return;
			}
			
			// Find the full description and category for the vulnerability.
			m_lastVulnID = vulnID;
			String category = "";
			Vulnerability vuln = ctx.getVulnerability(vulnID);
			String vulnTitle;
			if (vuln != null) {
				// Found the vulnerability description.  Search for the SANS category.
				vulnTitle = vuln.getName();
				Iterator catIt = vuln.getAlternateIds();
				while (catIt.hasNext()) {
					Pair<String, String> pair = (Pair<String, String>) catIt.next();
					// The key is lowercased, so with suffix "07" both "SANS-07..." and
					// "sans-07..." match. The first matching alternate ID supplies the category,
					// and no match leaves it empty.
					if (pair.getA() != null && pair.getA().toLowerCase().startsWith("sans-" + getYearSuffix())) {
						// We found the category.
						category = pair.getB();
						break;
					}
				}
			} else {
				// Not expected.  The vulnerability description could not be
				// found, so fall back to the vulnerability identifier.
				System.err.println("*** MISSING VULN: " + vulnID);
				// The cast throws if the ID is not a String.
				vulnTitle = (String)vulnID.getID();
			}
			TableRow row = addRow(m_vulnTab);
			Map keyMap = new HashMap();
			// The SANS vulnerability index is preferred over the general one. Either link target
			// is that section prefix followed by vulnID as a string.
			if (getKeySections(ctx, keyMap)) {
				if (keyMap.containsKey(SANSTop20VulnerabilityIndex.getSectionPrefix())) {
					// There is a detailed listing for the vulnerability.  Add
					// a link to it in the table.
					String prefix = SANSTop20VulnerabilityIndex.getSectionPrefix();
					addCell(row, new XRef(vulnTitle, prefix + vulnID));
				} else if (keyMap.containsKey(VulnerabilityIndex.getSectionPrefix())) {
					// There is a detailed listing for the vulnerability.  Add
					// a link to it in the table.
					String prefix = VulnerabilityIndex.getSectionPrefix();
					addCell(row, new XRef(vulnTitle, prefix + vulnID));
				} else {
					// There isn't a detailed listing for the vulnerability in
					// this report.  Just display the vulnerability name.
					addCell(row, vulnTitle);
				}
			} else {
				// Key sections are not read.  Just display the vulnerability
				// name.
				addCell(row, vulnTitle);
			}
			String severityStr = Integer.toString(severity);
			// Bands are below 4 moderate, 4 to 7 severe, and 8 and above critical. For example, 7
			// gets the severe text and the number 7.
			if (severity < 4) {
				addCell(row, MessageFormat.format(m_moderate, severityStr)).setAttribute("class", "vulnModerate");
			} else if (severity < 8) {
				addCell(row, MessageFormat.format(m_severe, severityStr)).setAttribute("class", "vulnSevere");
			} else {
				addCell(row, MessageFormat.format(m_critical, severityStr)).setAttribute("class", "vulnCritical");
			}
			addCell(row, category);
			// A port of 0 or less still gets an empty cell, which keeps the five columns aligned.
			if (port > 0) {
				addCell(row, MessageFormat.format(m_portAndProtocol, Integer.toString(port), IPPacket.toProtocolName(portProtocol)));
			} else {
				addCell(row, "");
			}
			addCell(row, confirmable);
		}
	}
}
