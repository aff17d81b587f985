/*
 * Builds the PCI special notes section, one table per host listing directory browsing findings and
 * remote access services. build hands this object to pci12ReportCard as its IVulnExportHandler.
 * handleVulnExport groups directory browsing results into m_sortedSpecialNotes by address and then
 * by port. build then fills the sorted IP set and the per-IP remote service map, and passes all
 * three structures to loadSpecialNotesTable, which renders them. initialize must run first,
 * because every label and column width used while rendering is read from the resource bundle
 * there.
 */
package com.belbeno.nexpose.report.cumulative;

import com.belbeno.doc.IDocElement;
import com.belbeno.doc.Paragraph;
import com.belbeno.doc.Section;
import com.belbeno.doc.Table;
import com.belbeno.doc.TableRow;
import com.belbeno.doc.Text;
import com.belbeno.fingerprint.system.ISystemFingerprint;
import com.belbeno.framework.plugin.vulnck.VulnStatusUtils;
import com.belbeno.model.asset.assessment.vulnerability.VulnerabilityNaturalID;
import com.belbeno.net.IPAddress;
import com.belbeno.net.IPPacket;
import com.belbeno.net.InvalidAddressException;
import com.belbeno.nex.system.silo.SiloServiceException;
import com.belbeno.nexpose.plugin.Vulnerability;
import com.belbeno.nexpose.report.ILegacyReportCreationContext;
import com.belbeno.nexpose.report.PCIRemoteServiceSpecialNotes;
import com.belbeno.nexpose.report.ReportException;

import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.TreeSet;

/**
 * Holds the collected notes between the handler callbacks and the final render, so one instance
 * serves a single report build.
 */
public class PCISpecialNotesV12 extends BasePCIReportSection implements IVulnExportHandler
{
	/**
	 * All of these labels and widths stay null until initialize loads them from the resource
	 * bundle.
	 */
	private String m_title;
	private String m_ipAddressCol;
	private String m_noteCol;
	private String m_itemNotedCol;
	private String m_scanDeclaration;
	private String m_scanDescription;
	private String m_dirBrowsingNote;
	private String m_dirBrowsingItem;
	private String m_specialNotesAddressColumnWidth;
	private String m_dirBrowsingNoteRef;
	private String m_specialNotesItemColumnWidth;
	private String m_specialNotesNoteColumnWidth;
	private String m_specialNotesDeclarationColumnWidth;
	private String m_remoteSoftwareItem;
	private String m_remoteSoftwareNoteRef;
	private String m_remoteSoftwareNote;
	private String m_posNote;
	private String m_service;
	private String m_runningOn;
	private String m_customerNote;

	//for the IPs - sorted
	private Set<IPAddress> m_sortedIPSet = new TreeSet<IPAddress>();
	//for remote service, split by IP
	private Map<String, Set<PCIRemoteServiceSpecialNotes>> m_remoteServicesMap = new LinkedHashMap<String, Set<PCIRemoteServiceSpecialNotes>>();
	//for the directory browsing notes, split by IP and then by port
	private final Map<String, Map<Integer, SpecialNote>> m_sortedSpecialNotes = new LinkedHashMap<String, Map<Integer, SpecialNote>>();

	/**
	 * Only vulnerabilities carrying this tag become directory browsing notes; other vulnerable
	 * results passed to handleVulnExport are ignored here.
	 */
	private final static String VULN_TAG_DIR_BROWSING = "Directory Browsing";
	/**
	 * Stays true unless the SectionNumber property is set; when false, numbering is switched off
	 * on the main section and on every host subsection.
	 */
	private boolean m_useSectionNumbers;

	public PCISpecialNotesV12()
	{
	}

	@Override
	public void initialize(ILegacyReportCreationContext context) throws SiloServiceException
	{
		// The base class is initialized before this class reads its own bundle.
		super.initialize(context);

		ResourceBundle resBundle = context.loadResources(PCISpecialNotesV12.class.getName());

		// This is the default title, used when no SectionNumber property is supplied.
		m_title = resBundle.getString("title");

		String oldTitle = resBundle.getString("sectionTitle");
		// When this property is present, the title becomes the sectionTitle pattern with the
		// number filled in through MessageFormat.
		String sectionNumber = getProperty("SectionNumber");

		m_useSectionNumbers = true;
		if (sectionNumber != null)
		{
			m_title = MessageFormat.format(oldTitle, sectionNumber);
			m_useSectionNumbers = false;
		}

		// ResourceBundle.getString throws MissingResourceException for an absent key, so every key
		// below must exist in the bundle.
		m_ipAddressCol = resBundle.getString("ipAddressCol");
		m_noteCol = resBundle.getString("note");
		m_itemNotedCol = resBundle.getString("itemNoted");
		m_scanDeclaration = resBundle.getString("scanDeclaration");
		m_scanDescription = resBundle.getString("scanDescription");
		m_dirBrowsingNote = resBundle.getString("dirBrowsingNote");
		m_dirBrowsingItem = resBundle.getString("dirBrowsingItem");
		m_specialNotesAddressColumnWidth = resBundle.getString("specialNotesAddressColumnWidth");
		m_dirBrowsingNoteRef = resBundle.getString("dirBrowsingNoteRef");
		m_specialNotesItemColumnWidth = resBundle.getString("specialNotesItemColumnWidth");
		m_specialNotesNoteColumnWidth = resBundle.getString("specialNotesNoteColumnWidth");
		m_specialNotesDeclarationColumnWidth = resBundle.getString("specialNotesDeclarationColumnWidth");
		m_remoteSoftwareItem = resBundle.getString("remoteAccessSoftwareItem");
		m_remoteSoftwareNoteRef = resBundle.getString("remoteAccessSoftwareNoteRef");
		m_remoteSoftwareNote = resBundle.getString("remoteAccessSoftwareNote");
		m_posNote = resBundle.getString("pointOfSaleNote");
		m_customerNote = resBundle.getString("customerNote");
		m_service = resBundle.getString("service");
		m_runningOn = resBundle.getString("runningOn");
	}

	@Override
	public void finish(ILegacyReportCreationContext context)
	{
		// Adds nothing beyond the base class cleanup.
		super.finish(context);
	}

	@Override
	public void build(ILegacyReportCreationContext context) throws ReportException
	{
		try
		{
			// The order matters: the report card pass fills the directory browsing notes, then the
			// host list and remote services are loaded, and only then is the table rendered from
			// all three.
			CumulativeReportDataStoreManager dsMgr = context.getCumulativeReportDataStoreManager();
			//this will add the special notes database to the memory structure
			dsMgr.pci12ReportCard(this, true);

			// Every address goes into the set, including hosts with no notes, but only hosts that
			// produce at least one row get a subsection later.
			for (String ip : dsMgr.getAllIPs())
			{
				// Null addresses are skipped because they cannot be turned into an IPAddress.
				if (ip == null)
					continue;

				//add all the IPs (even those without special notes)
				m_sortedIPSet.add(new IPAddress(ip));
			}

			//get the remote services
			m_remoteServicesMap = dsMgr.pciRemoteServices();
		}
		catch(SQLException e)
		{
			// SQL and address parsing failures are both rethrown as ReportException with the same
			// message.
			throw new ReportException("Error while building dataset for the special notes", e);
		}
		catch(InvalidAddressException e)
		{
			throw new ReportException("Error while building dataset for the special notes", e);
		}

		// Rendering happens only after all data is collected, because loadSpecialNotesTable reads
		// the finished maps.
		context.getMainDoc().addChild(loadSpecialNotesTable(context));
	}

	@Override
	public String getName()
	{
		return "Payment Card Industry (PCI) Special Notes";
	}

	@Override
	public void handleVulnExport(ILegacyReportCreationContext context, long scanId, long deviceId, VulnerabilityNaturalID vulnKey, short siteID, String deviceName, String vulnName, byte protocol, int port, byte severity, IDocElement result, byte status, String nexposeName, long timestamp, String proof, String guid)
			throws ReportException
	{
		// A result with exception status is processed even when its severity is not in a
		// vulnerable class.
		boolean exception = isExceptionStatus(status);

		//check if we need to compute the notes for this vulnerability
		if (VulnStatusUtils.isVulnerableClass(severity) || exception)
		{
			// A null device name becomes the key "", so such results are still grouped under one
			// entry.
			Vulnerability curVuln = context.getVulnerability(vulnKey);
			String ipAddress = deviceName;
			if (ipAddress == null)
				ipAddress = "";

			//check if the vuln is a directory_browsing
			if (curVuln.hasTag(VULN_TAG_DIR_BROWSING))
			{
				//special case here. There can be more than one instance of the vulnerability (one instance per directory browsing reported)
				//for the special notes we need to report this as only one vulnerability with many items noted.
				Map<Integer, SpecialNote> existingPorts = m_sortedSpecialNotes.get(ipAddress);

				// The per-host port map is created the first time a host is seen. LinkedHashMap
				// keeps ports in the order they first arrived.
				if (existingPorts == null)
				{
					existingPorts = new LinkedHashMap<Integer, SpecialNote>();
					m_sortedSpecialNotes.put(ipAddress, existingPorts);
				}

				// All instances on one address and port share a single note, so repeated directory
				// findings become one row.
				SpecialNote specialNote = existingPorts.get(port);

				//let's check if it was already added to the memory structure
				if (specialNote == null)
				{
					//let's add the request port
					String address = ipAddress + "\n" + MessageFormat.format(m_protocolLabel, IPPacket.toProtocolName(protocol)) + "\n" + MessageFormat.format(m_portLabel, String.valueOf(port));
					// The address cell spans three lines: host, formatted protocol, formatted
					// port. Because the port is passed as a String, MessageFormat does not group
					// digits, so port 8080 prints as 8080 rather than 8,080.
					specialNote = new SpecialNote(address, m_dirBrowsingNoteRef);
					existingPorts.put(port, specialNote);

				}

				// Proofs are kept in a HashSet, so duplicates collapse into one and their printed
				// order is not fixed.
				specialNote.addItemNoted(proof);
			}
		}
	}

	/**
	 * Returns the whole special notes section: a single blank table when nothing was found,
	 * otherwise one subsection per host with rows, followed by the note descriptions.
	 */
	private IDocElement loadSpecialNotesTable(ILegacyReportCreationContext context) throws ReportException
	{
		Section mainSection = new Section(m_title, "PCISpecialNotes");
		if (!m_useSectionNumbers)
			mainSection.setUsingSectionNumbers(false);
		// The sectionPageBreak attribute is set to "0" on the main section.
		mainSection.setAttribute("sectionPageBreak","0");

		// A blank row under the headers is shown only when there are no notes and no remote
		// services. In that case the note description paragraphs are not added.
		if (m_sortedSpecialNotes.isEmpty() && m_remoteServicesMap.isEmpty())
		{
			Table emptyTable = newTable(new String[]{m_ipAddressCol, m_noteCol, m_itemNotedCol, m_scanDeclaration, m_scanDescription}, true);
			emptyTable.setAttribute("template", "PCI_V12");
			TableRow emptyRow = addRow(emptyTable);
			// Widths go on the first four columns only; the last column keeps its default width.
			addCell(emptyRow, "").setAttribute("width", m_specialNotesAddressColumnWidth);
			addCell(emptyRow, "").setAttribute("width", m_specialNotesNoteColumnWidth);
			addCell(emptyRow, "").setAttribute("width", m_specialNotesItemColumnWidth);
			addCell(emptyRow, "").setAttribute("width", m_specialNotesDeclarationColumnWidth);
			addCell(emptyRow, "");
			mainSection.addChild(emptyTable);
		}
		else
		{
			// Hosts are visited in the set's sorted order, and each one is matched to both maps by
			// its string form.
			for (IPAddress curIP : m_sortedIPSet)
			{
				String ipAddress = curIP.toString();
				// Set when at least one row is added. A host table with no rows is built but then
				// discarded.
				boolean foundOne = false;

				Table hostTable = newTable(new String[]{m_ipAddressCol, m_noteCol, m_itemNotedCol, m_scanDeclaration, m_scanDescription}, true);
				hostTable.setAttribute("template", "PCI_V12");

				//check first if the host has any directory browsing note
				if (m_sortedSpecialNotes.get(ipAddress) != null)
				{
					// Each note gives one row, one per port.
					for (SpecialNote specialNote : m_sortedSpecialNotes.get(ipAddress).values())
					{

						TableRow curRow = addRow(hostTable);
						Text noteAddress = new Text(specialNote.getAddress());
						noteAddress.setCollapsingWhitespace(false);
						addCell(curRow, noteAddress).setAttribute("width", m_specialNotesAddressColumnWidth);
						addCell(curRow, specialNote.getNoteRef()).setAttribute("width", m_specialNotesNoteColumnWidth);
						// Every proof is prefixed with a newline. For proofs p1 and p2 the cell
						// reads label, then ":", then p1 and p2 on their own lines.
						StringBuffer sb = new StringBuffer();
						for (String proof : specialNote.getItemNoted())
						{
							sb.append("\n" + proof);
						}
						Text itemNoted = new Text(m_dirBrowsingItem + ":" + sb.toString());
						itemNoted.setCollapsingWhitespace(false);
						addCell(curRow, itemNoted).setAttribute("width", m_specialNotesItemColumnWidth);
						addCell(curRow, "").setAttribute("width", m_specialNotesDeclarationColumnWidth);
						addCell(curRow, "");
						foundOne = true;
					}
				}

				//check if there are any remote services
				Set<PCIRemoteServiceSpecialNotes> remoteServices = m_remoteServicesMap.get(ipAddress);
				if (remoteServices != null)
				{
					for (PCIRemoteServiceSpecialNotes remoteService : remoteServices)
					{
						String serviceName = remoteService.getServiceName();
						String osName = remoteService.getDeviceType();

						//first check if it is a service that is in the list of remote access services
						if (((Set<?>)context.getParam("remoteAccessServices")).contains(serviceName))
						{
							// The name is used, with the fingerprint appended in parentheses when
							// present. For example, "SSH" with fingerprint "X 1.0" gives "SSH (X
							// 1.0)".
							String description = remoteService.getServiceName();
							String fp = remoteService.getServiceFingerPrint();
							if (fp != null && !fp.isEmpty())
								description += " (" + fp + ")";
							addRemoteSoftwareSpecialNote(hostTable, remoteService, description);
							foundOne = true;
						}
						//only if it is a HTTP or HTTPS service, we check the fingerprint if in the HTTP remote software list
						else if (serviceName.equalsIgnoreCase("HTTP") || serviceName.equalsIgnoreCase("HTTPS"))
						{
							String sfp = remoteService.getServiceFingerPrint();
							// A missing HTTP fingerprint skips the fingerprint match and falls
							// through to the embedded device check.
							if (sfp != null && ((Set<?>)context.getParam("httpRemoteAccessServices")).contains(sfp))
							{
								String dispName = remoteService.getServiceDisplayName();
								addRemoteSoftwareSpecialNote(hostTable, remoteService, dispName);
								foundOne = true;
							}
							else if (osName != null && ((Set<?>)context.getParam("embeddedDevices")).contains(osName))
							{
								List<ISystemFingerprint> osFps = null;
								//check the system FP, for embedded devices
								try
								{
									// Scan based reports read node fingerprints and other reports
									// read asset fingerprints, both by the service's node ID.
									if (context.getCumulativeReportDataStoreManager().isReportScanBased())
										osFps = context.getCumulativeReportDataStoreManager().nodeSystemFingerprints(remoteService.getNodeID());
									else
										osFps = context.getCumulativeReportDataStoreManager().assetSystemFingerprints(remoteService.getNodeID());
									if (osFps != null && !osFps.isEmpty())
									{
										for (ISystemFingerprint fp : osFps)
										{
											// Only a certainty strictly above 0.69 counts, so 0.70
											// passes and 0.69 does not. The break keeps it to at
											// most one note per service.
											if (fp.getCertainty() > 0.69)
											{
												// Builds name, service label, optional fingerprint
												// in parentheses, then the runningOn label and
												// device type. For example: "HTTP <service> (fp)
												// <runningOn> <device>".
												String itemNoted = remoteService.getServiceName() + " " + m_service;
												if (sfp != null && !sfp.isEmpty())
													itemNoted += " (" + sfp + ")";
												if (osName != null && !osName.isEmpty())
													itemNoted += " " + m_runningOn + " " + osName;
												addRemoteSoftwareSpecialNote(hostTable, remoteService, itemNoted);
												foundOne = true;
												break;
											}
										}
									}
								}
								catch (SQLException e)
								{
									// A fingerprint lookup failure aborts the whole section.
									throw new ReportException("Problem while loading the system FP for the special notes", e);
								}

							}
						}
					}
				}

				if (foundOne)
				{
					// The host address serves as both the subsection title and its identifier.
					Section subSection = new Section(ipAddress, ipAddress);
					subSection.addChild(hostTable);
					if (!m_useSectionNumbers)
						subSection.setUsingSectionNumbers(false);
					mainSection.addChild(subSection);
				}
			}

			// The four note descriptions follow all host subsections, always in this order.
			addNoteDescription(mainSection, m_dirBrowsingNote);
			addNoteDescription(mainSection, m_remoteSoftwareNote);
			addNoteDescription(mainSection, m_posNote);
			addNoteDescription(mainSection, m_customerNote);
		}

		return mainSection;
	}

	/**
	 * Adds a remote access row with the same five-column layout as a directory browsing row. Here
	 * the host and protocol come from the service record, and the protocol is used as given rather
	 * than converted from a protocol number.
	 */
	private void addRemoteSoftwareSpecialNote(Table table, PCIRemoteServiceSpecialNotes remoteService, String description)
	{
		TableRow curRow = addRow(table);
		String hostAddress = remoteService.getIPAddress() + "\n" + MessageFormat.format(m_protocolLabel, remoteService.getProtocol()) + "\n" + MessageFormat.format(m_portLabel, String.valueOf(remoteService.getPort()));
		Text hostAddressText = new Text(hostAddress);
		hostAddressText.setCollapsingWhitespace(false);
		addCell(curRow, hostAddressText).setAttribute("width", m_specialNotesAddressColumnWidth);
		addCell(curRow, m_remoteSoftwareNoteRef).setAttribute("width", m_specialNotesNoteColumnWidth);
		// The item label and the description are separated by a line break.
		Text itemNoted = new Text(m_remoteSoftwareItem + ":\n" + description);
		itemNoted.setCollapsingWhitespace(false);
		addCell(curRow, itemNoted).setAttribute("width", m_specialNotesItemColumnWidth);
		addCell(curRow, "").setAttribute("width", m_specialNotesDeclarationColumnWidth);
		addCell(curRow, "");
	}

	/**
	 * Each description becomes its own paragraph, and the leading newline puts space before the
	 * text.
	 */
	private void addNoteDescription(Section mainSection, String desc)
	{
		Paragraph parag = new Paragraph();
		mainSection.addChild(parag);
		Text t = new Text("\n" + desc);
		t.setCollapsingWhitespace(false);
		parag.addChild(t);
	}

	/**
	 * One directory browsing row for an address and port. The proof set is created lazily, so
	 * getItemNoted returns null until addItemNoted is called; handleVulnExport always adds a proof
	 * right after creating a note.
	 */
	private static class SpecialNote {

		private String m_address;
		private String m_noteRef;
		private Set<String> m_itemNoted; //the proofs reported for this note

		public SpecialNote (String address, String noteRef)
		{
			m_address = address;
			m_noteRef = noteRef;
		}

		public String getAddress()
		{
			return m_address;
		}

		public String getNoteRef()
		{
			return m_noteRef;
		}

		public Set<String> getItemNoted()
		{
			return m_itemNoted;
		}

		public void addItemNoted(String itemNoted)
		{
			if (m_itemNoted == null)
			{
				m_itemNoted = new HashSet<String>();
			}

			m_itemNoted.add(itemNoted);
		}

	}
}
