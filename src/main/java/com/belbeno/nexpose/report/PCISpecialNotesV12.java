/*
 * Builds the PCI special-notes report section, which lists directory-browsing findings and
 * remote-access services per address. initialize loads the localized labels and column widths.
 * build then passes this object to pci12ReportCard as the export handler, and handleVulnExport
 * groups directory-browsing findings by address and port in m_sortedSpecialNotes. build also
 * collects every address into a sorted set and loads the remote-service map; loadSpecialNotesTable
 * then turns both into one table per address. When neither collection holds anything, a single
 * table with one empty row is emitted and the note descriptions are left out.
 */
package com.belbeno.nexpose.report;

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

import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.TreeSet;

public class PCISpecialNotesV12 extends BasePCIReportSection implements IVulnExportHandler 
{
	// Localized strings for this report.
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
	/**
	 * Ordered by IPAddress's natural ordering, so the per-address sections come out in that order;
	 * it is filled from the data store in build.
	 */
	private Set<IPAddress> m_sortedIPSet = new TreeSet<IPAddress>();
	/**
	 * Looked up with IPAddress.toString(), so its keys must use that same text form. build
	 * replaces the whole map before the table is built.
	 */
	private Map<String,Set<PCIRemoteServiceSpecialNotes>> m_remoteServicesMap = new LinkedHashMap<String,Set<PCIRemoteServiceSpecialNotes>>();
	
	// Keyed by IP address, then port
	private final Map<String, Map<Integer, SpecialNote>> m_sortedSpecialNotes = new LinkedHashMap<String, Map<Integer, SpecialNote>>();
	
	/**
	 * Tag text matched through Vulnerability.hasTag to pick out directory-browsing findings.
	 */
	private final static String VULN_TAG_DIR_BROWSING = "Directory Browsing";
	/**
	 * Stays true unless the SectionNumber property is set; in that case the number is formatted
	 * into the title and automatic numbering is turned off for the section and every per-address
	 * sub-section.
	 */
	private boolean m_useSectionNumbers;
	
	/**
	 * Every key is read with ResourceBundle.getString, which throws MissingResourceException if
	 * the bundle lacks it, so each key below must be present.
	 */
	public void initialize(ILegacyReportCreationContext reportCreator) throws SiloServiceException
	{
		super.initialize(reportCreator);
		
		ResourceBundle bundle = reportCreator.loadResources(com.belbeno.nexpose.report.PCISpecialNotesV12.class.getName());
		m_title = bundle.getString("title");
		m_useSectionNumbers = true;
		
		final String sectionTitleFormat = bundle.getString("sectionTitle");
		String sectionNumber = this.getProperty("SectionNumber");
		if (sectionNumber != null)
		{
			// MessageFormat substitutes the property value for {0}, so a SectionNumber of "3" puts
			// "3" where the pattern's placeholder is.
			m_title = MessageFormat.format(sectionTitleFormat, sectionNumber);
			m_useSectionNumbers = false;
		}
		m_ipAddressCol = bundle.getString("ipAddressCol");
		m_noteCol = bundle.getString("note");
		m_itemNotedCol = bundle.getString("itemNoted");
		m_scanDeclaration =  bundle.getString("scanDeclaration");
		m_scanDescription = bundle.getString("scanDescription");
		m_dirBrowsingNote = bundle.getString("dirBrowsingNote");
		m_dirBrowsingItem = bundle.getString("dirBrowsingItem");
		m_specialNotesAddressColumnWidth = bundle.getString("specialNotesAddressColumnWidth");
		m_dirBrowsingNoteRef = bundle.getString("dirBrowsingNoteRef");
		m_specialNotesItemColumnWidth = bundle.getString("specialNotesItemColumnWidth");
		m_specialNotesNoteColumnWidth = bundle.getString("specialNotesNoteColumnWidth");
		m_specialNotesDeclarationColumnWidth = bundle.getString("specialNotesDeclarationColumnWidth");
		m_remoteSoftwareItem = bundle.getString("remoteAccessSoftwareItem");
		m_remoteSoftwareNoteRef = bundle.getString("remoteAccessSoftwareNoteRef");
		m_remoteSoftwareNote = bundle.getString("remoteAccessSoftwareNote");
		m_posNote = bundle.getString("pointOfSaleNote");
		m_customerNote = bundle.getString("customerNote");
		m_service = bundle.getString("service");
		m_runningOn = bundle.getString("runningOn");
	}
	
	public void finish(ILegacyReportCreationContext reportCreator)
	{
		super.finish(reportCreator);
	}
	
	public void build(ILegacyReportCreationContext reportCreator) throws ReportException
	{
		try
		{
			ReportDataStoreManager dataStoreManager = reportCreator.getDataStoreManager();
			// Passes this object as the handler, so m_sortedSpecialNotes is filled here, before
			// any document element is built.
			dataStoreManager.pci12ReportCard(this, true);
			for (String ipStr: dataStoreManager.getAllIPs()) {
				// Each stored address is parsed; a malformed one raises InvalidAddressException,
				// which is wrapped in ReportException just like a SQL failure.
				m_sortedIPSet.add(new IPAddress(ipStr));
			}
			m_remoteServicesMap = dataStoreManager.pciRemoteServices();
		}
		catch (SQLException e)
		{
			throw new ReportException("Error while building dataset for the special notes", e);
		} catch (InvalidAddressException e) {
			throw new ReportException("Error while building dataset for the special notes", e);
		} 
		
		// Document
		IDocElement pciResultsPage = loadSpecialNotesTable(reportCreator);
		reportCreator.getMainDoc().addChild(pciResultsPage);
		
	}

	public String getName()
	{
		return "Payment Card Industry (PCI) Special Notes";
	}
	
	/**
	 * Keeps only findings whose status is in the vulnerable class or whose scope is an exception,
	 * and only those tagged as directory browsing. Findings are grouped by address and then port.
	 * For example, two findings on port 80 with keys "/a" and "/b" yield one note listing both
	 * items.
	 */
	public void handleVulnExport(ILegacyReportCreationContext reportCreator, long asvDBID, long assetID, VulnerabilityNaturalID vulnID, short certTypeID, String ipAddress, String hostName, byte protocol, int port, byte status, IDocElement instanceData, byte nexposeExceptionScope, String command, long scanID, String primaryKey, String proof) throws ReportException
	{
		boolean exception = isExceptionStatus(nexposeExceptionScope);
		
		if (VulnStatusUtils.isVulnerableClass(status) || exception)
		{
			Vulnerability vuln = reportCreator.getVulnerability(vulnID);
			if (vuln.hasTag(VULN_TAG_DIR_BROWSING))
			{
				Map<Integer, SpecialNote> portEntry = m_sortedSpecialNotes.get(ipAddress);
				if (portEntry == null)
				{
					portEntry = new LinkedHashMap<Integer, PCISpecialNotesV12.SpecialNote>();
					m_sortedSpecialNotes.put(ipAddress, portEntry);
				}
				
				// The port alone is the inner key, so findings on the same port under different
				// protocols share one note that shows the first finding's protocol.
				SpecialNote part = portEntry.get(port);
				if (part == null)
				{
					
					StringBuilder address = new StringBuilder();
					address.append(ipAddress);
					address.append("\n");
					String protoStr = IPPacket.toProtocolName(protocol);
					// m_protocolLabel and m_portLabel come from the base class; each is a
					// MessageFormat pattern that receives the value as {0}.
					address.append(MessageFormat.format(m_protocolLabel, protoStr));
					address.append("\n");
					address.append(MessageFormat.format(m_portLabel, String.valueOf(port)));
					part = new SpecialNote(address.toString(), m_dirBrowsingNoteRef);
					portEntry.put(port, part);
				}
				// The items are a set, so a repeated primary key for the same address and port is
				// listed only once.
				part.addItemNoted(primaryKey);
			}
		}
	}
	
	private IDocElement loadSpecialNotesTable(ILegacyReportCreationContext reportCreator) throws ReportException
	{
		Section pciResultsSection = new Section(m_title, "PCISpecialNotes");
		// Only false when the SectionNumber property was given in initialize.
		if (!m_useSectionNumbers)
		{
			pciResultsSection.setUsingSectionNumbers(false);
		}
		pciResultsSection.setAttribute("sectionPageBreak", "0");
		
		// Initialize the tables to be added
		if (m_sortedSpecialNotes.isEmpty() && m_remoteServicesMap.isEmpty())
		{
			Table pciResultsTable = newTable(new String[] {m_ipAddressCol, m_noteCol, m_itemNotedCol, m_scanDeclaration, m_scanDescription}, true);
			pciResultsTable.setAttribute("template", "PCI_V12");
			TableRow tableRow = addRow(pciResultsTable);
			addCell(tableRow, "").setAttribute("width", m_specialNotesAddressColumnWidth);
			addCell(tableRow, "").setAttribute("width", m_specialNotesNoteColumnWidth);
			addCell(tableRow, "").setAttribute("width", m_specialNotesItemColumnWidth);
			addCell(tableRow, "").setAttribute("width", m_specialNotesDeclarationColumnWidth);
			// The fifth column has no width attribute in any row.
			addCell(tableRow, "");
			pciResultsSection.addChild(pciResultsTable);
		}
		else
		{
			// Create a section for each IP address
			for (IPAddress addr : m_sortedIPSet) {
				String ipAddress = addr.toString();
				boolean isSectionNeeded = false;
				
				Table pciResultsTable = newTable(new String[] {m_ipAddressCol, m_noteCol, m_itemNotedCol, m_scanDeclaration, m_scanDescription}, true);
				pciResultsTable.setAttribute("template", "PCI_V12");
				
				// Lookup uses the address's toString(), so it finds a match only when that matches
				// the ipAddress text passed to handleVulnExport.
				if(m_sortedSpecialNotes.get(ipAddress) != null )
				{
					Collection<SpecialNote> assetSpecialNotes = m_sortedSpecialNotes.get(ipAddress).values();
					for (SpecialNote part : assetSpecialNotes)
					{
						TableRow tableRow = addRow(pciResultsTable);
						
						Text addressCell = new Text(part.getAddress());
						// Whitespace is kept so that the newlines between address, protocol and
						// port lines are preserved.
						addressCell.setCollapsingWhitespace(false);
						addCell(tableRow, addressCell).setAttribute("width", m_specialNotesAddressColumnWidth);
						
						addCell(tableRow, part.getNoteRef()).setAttribute("width", m_specialNotesNoteColumnWidth);
						
						StringBuffer itemNotedStr = new StringBuffer();
						// Each item goes on its own line after the label. For example, items "/a"
						// and "/b" give "label:\n/a\n/b"; because the set is a HashSet, the order
						// of the items is not fixed.
						for (String text : part.getItemNoted())
						{
							itemNotedStr.append("\n" + text);
						}
						Text itemNotedCell = new Text(m_dirBrowsingItem + ":" + itemNotedStr.toString());
						itemNotedCell.setCollapsingWhitespace(false);
						addCell(tableRow, itemNotedCell).setAttribute("width", m_specialNotesItemColumnWidth);
						
						addCell(tableRow, "").setAttribute("width", m_specialNotesDeclarationColumnWidth);
						addCell(tableRow, "");
						isSectionNeeded = true;
					}
				}
				
				Set<PCIRemoteServiceSpecialNotes> remoteServicesSet = m_remoteServicesMap.get(ipAddress);
				if (remoteServicesSet != null)
				{
					for (PCIRemoteServiceSpecialNotes remoteService : remoteServicesSet)
					{
						String serviceName = remoteService.getServiceName();
						String deviceType = remoteService.getDeviceType();
						
						// The context must supply remoteAccessServices as a Set<String>. A service
						// named there always gets a row, with its fingerprint in parentheses when
						// that is non-empty, e.g. "SSH (X 1.0)".
						if(((Set<String>)reportCreator.getParam("remoteAccessServices")).contains(serviceName))
						{
							isSectionNeeded = true;
							String serviceDisplayName = remoteService.getServiceName();
							String serviceFingerPrint = remoteService.getServiceFingerPrint();
							if(serviceFingerPrint != null && !serviceFingerPrint.isEmpty())
							{
								serviceDisplayName += " (" + serviceFingerPrint + ")" ; 
							}
							addRemoteSoftwareSpecialNote(pciResultsTable, remoteService,serviceDisplayName);
							
						}
						else if (serviceName.equalsIgnoreCase("HTTP") || serviceName.equalsIgnoreCase("HTTPS") )
						{
							String serviceFingerPrint = remoteService.getServiceFingerPrint();
							
							if(serviceFingerPrint != null && ((Set<String>)reportCreator.getParam("httpRemoteAccessServices")).contains(serviceFingerPrint))
							{
								addRemoteSoftwareSpecialNote(pciResultsTable, remoteService,remoteService.getServiceDisplayName());
								isSectionNeeded = true;
							}
							else if(deviceType != null && ((Set<String>)reportCreator.getParam("embeddedDevices")).contains(deviceType))
							{
									try
									{
										ReportDataStoreManager dataStoreManager;
										dataStoreManager = reportCreator.getDataStoreManager();
										// One data-store query per matching service; a
										// SQLException is rethrown as ReportException.
										ISystemFingerprint[] sysFps = dataStoreManager.systemFingerprints(remoteService.getNodeID());
										
										if(sysFps!=null && sysFps.length != 0)
										{
											for(ISystemFingerprint sysFp : sysFps)
											{
												// Certainty must be strictly above 0.69, so 0.70
												// passes and 0.69 does not. The first fingerprint
												// that passes adds exactly one row, and the break
												// stops further rows for this service.
												if(sysFp.getCertainty()>0.69)
												{
													String serviceDisplayName = remoteService.getServiceName();
													serviceDisplayName += " " + m_service;
													
													if(serviceFingerPrint != null && !serviceFingerPrint.isEmpty())
													{
														serviceDisplayName += " (" + serviceFingerPrint + ")" ; 
													}
													if(deviceType != null && !deviceType.isEmpty())
													{
														// Assembled text, for example: name + " " + service
														// label + " (fingerprint)" + " " + running-on label
														// + " " + device type.
														serviceDisplayName += " " + m_runningOn +  " "  + deviceType;
													}
													addRemoteSoftwareSpecialNote(pciResultsTable, remoteService, serviceDisplayName);
													isSectionNeeded = true;
													break;
												}
											}
										}
									}
									catch (SQLException e)
									{
										throw new ReportException("Problem while loading the system FP for the special notes", e);
									}
									
							}
						}
					}
				}
				
				if (isSectionNeeded) {
					// The address string serves as both the sub-section's title and its
					// identifier.
					Section ipSection = new Section(ipAddress, ipAddress);
					ipSection.addChild(pciResultsTable);
					if (!m_useSectionNumbers)
					{
						ipSection.setUsingSectionNumbers(false);
					}
					pciResultsSection.addChild(ipSection);
				}
			}
			
			// In this branch all four descriptions are appended, whichever kinds of note actually
			// appeared.
			addNoteDescription(pciResultsSection, m_dirBrowsingNote);
			addNoteDescription(pciResultsSection, m_remoteSoftwareNote);
			addNoteDescription(pciResultsSection, m_posNote);
			addNoteDescription(pciResultsSection, m_customerNote);
		}
		
		return pciResultsSection;
	}

	/**
	 * Uses the same five-column layout as the directory-browsing rows. The protocol text is taken
	 * from the service as given, without conversion from a number, and the item cell is the label
	 * followed by a newline and the software text.
	 */
	private void addRemoteSoftwareSpecialNote(Table special_notes_table, PCIRemoteServiceSpecialNotes remoteService, String remote_software) 
	{
		TableRow tableRow = addRow(special_notes_table);
		
		StringBuilder address = new StringBuilder();
		address.append(remoteService.getIPAddress());
		address.append("\n");
		String protoStr = remoteService.getProtocol();
		address.append(MessageFormat.format(m_protocolLabel, protoStr));
		address.append("\n");
		address.append(MessageFormat.format(m_portLabel, String.valueOf(remoteService.getPort())));
		
		Text addressCell = new Text(address.toString());
		addressCell.setCollapsingWhitespace(false);
		addCell(tableRow, addressCell).setAttribute("width", m_specialNotesAddressColumnWidth);
		
		addCell(tableRow, m_remoteSoftwareNoteRef).setAttribute("width", m_specialNotesNoteColumnWidth);
		
		
		Text itemNotedCell = new Text(m_remoteSoftwareItem + ":\n" + remote_software);
		itemNotedCell.setCollapsingWhitespace(false);
		addCell(tableRow, itemNotedCell).setAttribute("width", m_specialNotesItemColumnWidth);
		
		addCell(tableRow, "").setAttribute("width", m_specialNotesDeclarationColumnWidth);
		addCell(tableRow, "");
		
	}

	private void addNoteDescription(Section pciResultsSection, String noteText) 
	{
		Paragraph para = new Paragraph();
		pciResultsSection.addChild(para);
		
		// The leading newline, kept by disabling whitespace collapsing, separates each description
		// from what comes before it.
		Text description = new Text("\n" + noteText);
		description.setCollapsingWhitespace(false);
		para.addChild(description);
	}
	
	/**
	 * One table row for an address and port: preformatted address text, a note reference, and the
	 * set of noted items.
	 */
	private static class SpecialNote
	{
		private String m_address;
		private String m_noteRef;
		private Set<String> m_itemNoted;
		
		public SpecialNote(String address, String noteRef)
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
			// The set is created on first use; handleVulnExport always adds an item straight after
			// constructing a note, so stored notes never return a null set.
			if (m_itemNoted == null)
			{
				m_itemNoted = new HashSet<String>();
			}
			m_itemNoted.add(itemNoted);
		}
	}

}
