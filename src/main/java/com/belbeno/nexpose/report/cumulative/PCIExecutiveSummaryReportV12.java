/*
 * Builds the PCI executive summary section of a cumulative report: a scan information table, a
 * pass/fail compliance table per IP, per-host vulnerability tables with remediation plans, and a
 * special notes table. initialize must run first; it loads the localized labels and prepares the
 * remediation synopsis helper. build reads every IP from the cumulative store. It then hands this
 * object to the store's report-card query as the vulnerability export handler, so handleVulnExport
 * fills the per-IP status, vulnerability and special-note maps. The remediation helper fills the
 * per-host remediation sections, and only then are the four document sections rendered from that
 * shared state.
 */
package com.belbeno.nexpose.report.cumulative;

import com.google.common.collect.Iterators;
import com.belbeno.doc.Document;
import com.belbeno.doc.IDocElement;
import com.belbeno.doc.Paragraph;
import com.belbeno.doc.Section;
import com.belbeno.doc.Table;
import com.belbeno.doc.TableRow;
import com.belbeno.doc.Text;
import com.belbeno.fingerprint.system.ISystemFingerprint;
import com.belbeno.framework.plugin.vulnck.VulnStatusUtils;
import com.belbeno.lang.Pair;
import com.belbeno.model.asset.assessment.vulnerability.VulnerabilityNaturalID;
import com.belbeno.net.IPPacket;
import com.belbeno.nex.system.silo.SiloServiceException;
import com.belbeno.nexpose.plugin.Vulnerability;
import com.belbeno.nexpose.report.ILegacyReportCreationContext;
import com.belbeno.nexpose.report.PCIRemoteServiceSpecialNotes;
import com.belbeno.nexpose.report.RemediationGroup;
import com.belbeno.nexpose.report.ReportException;

import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;

/**
 * Is a report section and a vulnerability export handler, and depends on the inherited PCI helpers
 * for labels, images, severity and exception text.
 */
@Deprecated
public class PCIExecutiveSummaryReportV12 extends BasePCIReportSection implements IVulnExportHandler
{
	/**
	 * Localized title with the PCI ASV or vendor name already substituted in initialize.
	 */
	private String m_mainTitle;
	private String m_tableHeader1;
	private String m_tableHeader2;
	private String m_ipLabel;
	private String m_tableHeader3;
	private String m_ipAddressCol;
	private String m_vulnNotedCol;
	private String m_severityCol;
	private String m_cvssScoreCol;
	private String m_undefinedCVE;
	private String m_compliance;
	private String m_exceptionClause;
	private String m_consolidationHeader;
	private String m_tableHeader4;
	private String m_noteCol;
	private String m_itemNotedCol;
	private String m_scanDeclaration;
	private String m_scanDescription;
	private String m_cveColumnWidth;
	private String m_vulnExceptionColumnWidth;
	private String m_dosExceptionClause;
	private String m_dirBrowsingNote;
	private String m_dirBrowsingItem;
	private String m_specialNotesAddressColumnWidth;
	private String m_dirBrowsingNoteRef;
	private String m_remoteSoftwareNoteRef;
	private String m_remoteSoftwareNote;
	private String m_remoteSoftwareItem;
	private String m_specialNotesItemColumnWidth;
	private String m_specialNotesNoteColumnWidth;
	private String m_specialNotesDeclarationColumnWidth;
	private String m_notedBy;

	/**
	 * True means the IP passes PCI and false means it fails; insertion order decides the order of
	 * the compliance table rows.
	 */
	private Map<String,Boolean>	m_assetStatusMap = new LinkedHashMap<String, Boolean>();
	/**
	 * Holds, per IP, pairs of PCI-adjusted CVSS score and noted vulnerability, kept in arrival
	 * order and sorted by score only when rendered.
	 */
	private final Map<String,List<Pair<Double,VulnNotedObject>>> m_sortedVulnsData = new LinkedHashMap<String,List<Pair<Double,VulnNotedObject>>>();

	/**
	 * Starts as every IP from the store and shrinks as handleVulnExport removes each IP it sees,
	 * so what remains are hosts with no exported results.
	 */
	private List<String> m_ipList;
	/**
	 * Unaffected copy of the full IP list, used to order the per-host subsections of the special
	 * notes table.
	 */
	private List<String> m_allIPList;

	private PCIRemediationSynopsis	m_solnProcessor;
	/**
	 * Filled by PCIRemediationSynopsis.processFixes keyed by host address, and read by IP in
	 * loadVulnNotesElement.
	 */
	private Map<String,Section> m_assetRemediationMap = new LinkedHashMap<String, Section>();

	/**
	 * Maps IP to port to directory browsing note; the inner LinkedHashMap keeps ports in the order
	 * they were first seen.
	 */
	private final Map<String,Map<Integer,SpecialNote>> m_sortedSpecialNotes = new LinkedHashMap<String,Map<Integer,SpecialNote>>();
	private static final String VULN_TAG_DIR_BROWSING = "Directory Browsing";

	/**
	 * Replaced in build with the store's remote service data, keyed by IP.
	 */
	private Map<String,Set<PCIRemoteServiceSpecialNotes>> m_remoteServicesMap = new LinkedHashMap<String, Set<PCIRemoteServiceSpecialNotes>>();


	/**
	 * Must run before build, because build and the export callback use the labels and the
	 * remediation helper set up here.
	 */
	@Override
	public void initialize(ILegacyReportCreationContext context) throws SiloServiceException
	{
		super.initialize(context);
		ResourceBundle resourceBundle;
		String vendor;

		resourceBundle = context.loadResources( PCIExecutiveSummaryReportV12.class.getName());

		final String text = resourceBundle.getString( "mainTitle" );
		// Prefers the configured PCI ASV name and falls back to the vendor name when it is null.
		vendor = context.getOEMConfig().getPCIASVName();
		if (vendor==null)
			vendor = context.getOEMConfig().getVendorName();
		m_mainTitle = MessageFormat.format( text, vendor);
		m_tableHeader1 = resourceBundle.getString( "tableHeader1" );
		m_tableHeader2 = resourceBundle.getString( "tableHeader2" );
		m_ipLabel = resourceBundle.getString( "ipAddress" );
		m_ipAddressCol = resourceBundle.getString( "ipAddressCol" );

		m_tableHeader3 = resourceBundle.getString( "tableHeader3" );
		m_vulnNotedCol = resourceBundle.getString( "vulnNoted" );
		m_severityCol = resourceBundle.getString( "severity" );
		m_cvssScoreCol = resourceBundle.getString( "cvssScore" );
		m_compliance = resourceBundle.getString( "compliance");
		m_exceptionClause = resourceBundle.getString( "exceptionsClause" );
		m_consolidationHeader = resourceBundle.getString("consolidation");

		m_tableHeader4 = resourceBundle.getString( "tableHeader4" );
		m_noteCol = resourceBundle.getString( "note" );
		m_itemNotedCol = resourceBundle.getString( "itemNoted" );
		m_scanDeclaration = resourceBundle.getString( "scanDeclaration" );
		m_scanDescription = resourceBundle.getString( "scanDescription" );
		m_undefinedCVE = resourceBundle.getString("undefinedCVE");
		m_cveColumnWidth = resourceBundle.getString("cveColumnWidth");
		m_vulnExceptionColumnWidth = resourceBundle.getString("vulnExceptionColumnWidth");
		m_dosExceptionClause = resourceBundle.getString("dosExceptionClause");
		m_notedBy = resourceBundle.getString("notedBy");
		m_dirBrowsingNote = resourceBundle.getString("dirBrowsingNote");
		m_dirBrowsingItem = resourceBundle.getString("dirBrowsingItem");
		m_specialNotesAddressColumnWidth = resourceBundle.getString("specialNotesAddressColumnWidth");
		m_dirBrowsingNoteRef = resourceBundle.getString("dirBrowsingNoteRef");
		m_specialNotesItemColumnWidth = resourceBundle.getString("specialNotesItemColumnWidth");
		m_specialNotesNoteColumnWidth = resourceBundle.getString("specialNotesNoteColumnWidth");
		m_specialNotesDeclarationColumnWidth = resourceBundle.getString("specialNotesDeclarationColumnWidth");
		m_remoteSoftwareItem = resourceBundle.getString("remoteAccessSoftwareItem");
		m_remoteSoftwareNoteRef = resourceBundle.getString("remoteAccessSoftwareNoteRef");
		m_remoteSoftwareNote = resourceBundle.getString("remoteAccessSoftwareNote");

		// The helper gets the same context here and is built later in build, after the
		// vulnerability export.
		m_solnProcessor = new PCIRemediationSynopsis();
		m_solnProcessor.initialize(context);
	}

	@Override
	public void finish(ILegacyReportCreationContext context)
	{
		super.finish( context );
	}

	@Override
	public void build(ILegacyReportCreationContext context) throws ReportException
	{
		try
		{
			CumulativeReportDataStoreManager cumulativeStore = context.getCumulativeReportDataStoreManager();
			m_ipList = cumulativeStore.getAllIPs();
			// Copies the list before the export query runs, because handleVulnExport removes
			// entries from m_ipList and the special notes table still needs every IP.
			m_allIPList = new ArrayList<String> (m_ipList);
			// m_ipList must be assigned before this call, since handleVulnExport removes IPs from
			// it.
			cumulativeStore.pci12ReportCard(this, true);
			m_remoteServicesMap = cumulativeStore.pciRemoteServices();
			// Builds the remediation plans, which fills m_assetRemediationMap through the
			// processFixes override.
			m_solnProcessor.build(context);
			buildScanStatusData(context);
		} catch (SQLException e) {
			throw new ReportException("Problem building dataset for the executive summary", e);
		}

		final Document mainDoc = context.getMainDoc();
		// The main document gets an empty title, and m_mainTitle goes on the section instead.
		mainDoc.setTitle("");
		Section mainSection = new Section( m_mainTitle );
		mainSection.setUsingSectionNumbers( false );
		// All data collection above must finish first; the sections are then added in this fixed
		// order.
		mainSection.addChild(loadScanInfoTable());
		mainSection.addChild(loadComplianceTable());
		mainSection.addChild(loadVulnNotesElement(context));
		mainSection.addChild(loadSpecialNotesTable(context));
		mainDoc.addChild( mainSection );
	}

	@Override
	public String getName()
	{
		return "Payment Card Industry (PCI) Executive Summary";
	}

	@Override
	public void handleVulnExport(ILegacyReportCreationContext context, long scanID, long assetID,
			VulnerabilityNaturalID nxpVulnID, short osFamily, final String ipAddress,
			final String site, byte proto, final int port, byte status,
			final IDocElement vulnDetails, final byte exception, final String exceptionReason,
			long adjustedCVSSScore, final String vkey, final String reviewer) throws ReportException
	{
		// Remove the found ip address from the vulnerable ip's list
		m_ipList.remove(ipAddress);

		// An exception status counts like a pass for both the asset status and the
		// per-vulnerability compliance cell.
		boolean vulnExcepted = isExceptionStatus(exception);

		if(!VulnStatusUtils.isVulnerableClass(status) && !vulnExcepted)
		{
			// Non-vulnerable results only mark an asset as passing if nothing is known about it yet
			if( !m_assetStatusMap.containsKey(ipAddress) )
			{
				// An existing status is never overwritten here, so an IP already marked failing
				// stays failing after a later clean result.
				m_assetStatusMap.put(ipAddress, true);
			}
		}
		else
		{
			final Vulnerability vuln = context.getVulnerability( nxpVulnID );
			// This score becomes the sort key and the value shown in the CVSS column of the
			// vulnerability table.
			double score = vuln.getPCIAdjustedCVSSScore();

			// Asset level status is determined based on PCI Compliance
			// Pass : For any vuln: If !failsPCI || vulnExcepted => true
			// Fail : For 1 vuln: If failsPCI && !vulnExcepted => false
			boolean assetPCIPass = !failsPCICompliance(vuln) || vulnExcepted;

			// Status only moves from pass to fail. For example, results of pass, fail, pass for
			// one IP give true, then false, then stay false.
			if( !m_assetStatusMap.containsKey(ipAddress) )
			{
				m_assetStatusMap.put(ipAddress, assetPCIPass);
			}
			else if( m_assetStatusMap.get(ipAddress) && !assetPCIPass )
			{
				m_assetStatusMap.put(ipAddress, false);
			}

			// CVE Idents as a comma delimited list.
			String cveIdent;

			// Begin with the info we can be certain about
			Iterator<String> idIter = Iterators.concat(vuln.getAlternateIds("CVE"), vuln.getAlternateIds("NVD"));

			StringBuilder buffer = new StringBuilder();
			if ( idIter != null )
			{
				while ( idIter.hasNext() )
				{
					if ( buffer.length() != 0 )
					{
						buffer.append( ", " );
					}
					buffer.append( idIter.next().toString() );
				}
			}

			// If we still have nothing, provide defaults for the content types below
			if ( buffer.length() == 0 )
			{
				// With no identifier at all, the localized undefined-CVE text stands in, so the
				// cell is never just the title.
				buffer.append( m_undefinedCVE );
			}

			// Append the vulnerability title to the CVE string
			buffer.append( ", " );
			buffer.append( vuln.getName() );

			cveIdent = buffer.toString();
			VulnNotedObject object = new VulnNotedObject(nxpVulnID, cveIdent, exception, exceptionReason, port, proto, vkey, reviewer);

			Pair<Double, VulnNotedObject> vulnPair = new Pair<Double,VulnNotedObject>(score, object);
			// The per-IP list is created lazily on the first vulnerable or excepted result for
			// that IP.
			List<Pair<Double,VulnNotedObject>> vulnList = m_sortedVulnsData.get(ipAddress);
			if( vulnList == null )
			{
				vulnList = new ArrayList<Pair<Double,VulnNotedObject>>();
				m_sortedVulnsData.put(ipAddress, vulnList);
			}
			vulnList.add(vulnPair);

			// add the DIR_BROWSING special notes
			if (vuln.hasTag(VULN_TAG_DIR_BROWSING))
			{
				// Directory browsing notes are grouped per port. Several vulnerability keys on the
				// same IP and port go into one note, whose address reads "ip:port".
				Map<Integer,SpecialNote> specialNotes = m_sortedSpecialNotes.get(ipAddress);
				if( specialNotes == null )
				{
					specialNotes = new LinkedHashMap<Integer,SpecialNote>();
					m_sortedSpecialNotes.put(ipAddress, specialNotes);
				}

				SpecialNote specialNote = specialNotes.get(port);
				if (specialNote == null)
				{
					// the note has not been created yet so we create it and set the default values
					specialNote = new SpecialNote(ipAddress + ":" + port, m_dirBrowsingNoteRef);
					specialNotes.put(port, specialNote);
				}
				// Every note gets an item right after it is created, so its item set is non-null
				// by the time it is rendered.
				specialNote.addItemNoted(vkey);
			}
		}
	}


	/**
	 * Builds two rows of two cells each: merchant and ASV company names, then completion and
	 * expiration dates. The labels are inherited from the base section.
	 */
	private IDocElement loadScanInfoTable()
	{
		// An empty name is used when the merchant or QSA info is absent, so the formatted label
		// still renders.
		String merchantName = "";
		String qsaName = "";
		String startDate;
		String endDate;

		Section scanTableSection = new Section( m_tableHeader1 );
		scanTableSection.setUsingSectionNumbers( false );
		Table scanTable = new Table( null );
		TableRow scanRow1 = addRow(scanTable);
		if(getMerchantInfo() != null)
		{
			merchantName = getMerchantInfo().getCompanyName().toString();
		}
		if (getQSAInfo() != null)
		{
			qsaName = getQSAInfo().getCompanyName().toString();
		}
		addCell(scanRow1, MessageFormat.format(m_scanCustomerLabel, merchantName));
		addCell(scanRow1, MessageFormat.format(m_asvCustomerLabel, qsaName));

		TableRow scanRow2 = addRow(scanTable);
		startDate = getDateCompletedString();
		addCell(scanRow2,MessageFormat.format(m_dateCompletedLabel, startDate));
		endDate = getDateExpiredString();
		addCell(scanRow2,MessageFormat.format(m_scanExpirationLabel, endDate));

		scanTableSection.addChild(scanTable);
		return scanTableSection;
	}

	private IDocElement loadComplianceTable() throws ReportException
	{
		Section compTableSection = new Section( m_tableHeader2 );
		Table compTable;
		compTable = new Table( null );
		compTableSection.setUsingSectionNumbers( false );

		// Hosts without any exported vulnerability results pass
		for( String ip : m_ipList )
		{
			TableRow compRow2 = addRow(compTable);
			addCell( compRow2, MessageFormat.format( m_ipLabel, ip ) );
			addCell( compRow2, loadImage( ImageType.PASS_CHECKED ) );
			addCell( compRow2, loadImage( ImageType.FAIL_UNCHECKED ));
		}
		// Then each IP that produced results, in first-seen order, with checked or unchecked pass
		// and fail images chosen by its status.
		for( Map.Entry<String,Boolean> entry: m_assetStatusMap.entrySet())
		{
			TableRow compRow1 = addRow(compTable);
			addCell( compRow1, MessageFormat.format( m_ipLabel, entry.getKey() ) );
			// Add images
			if( entry.getValue() )
			{
				addCell( compRow1, loadImage( ImageType.PASS_CHECKED ) );
				addCell( compRow1, loadImage( ImageType.FAIL_UNCHECKED ));
			}
			else
			{
				addCell( compRow1, loadImage( ImageType.PASS_UNCHECKED ) );
				addCell( compRow1, loadImage( ImageType.FAIL_CHECKED ));
			}
		}

		compTableSection.addChild(compTable);
		return compTableSection;
	}


	/**
	 * Details of all vulnerabilities associated with a given host IP address.
	 */
	private IDocElement loadVulnNotesElement(ILegacyReportCreationContext context)
	{
		// Each IP gets its own table with the same six headers, followed by that host's
		// remediation section when one exists.
		Section vulnNotesSection = new Section( m_tableHeader3 );
		vulnNotesSection.setUsingSectionNumbers( false );

		// With no noted vulnerabilities, a single blank row keeps the table and its headers in the
		// report.
		if( m_sortedVulnsData.isEmpty() )
		{
			// Create a dummy table header
			Table vulnTable = newTable( new String[] { m_ipAddressCol, m_vulnNotedCol, m_severityCol, m_cvssScoreCol, m_compliance, m_exceptionClause},
					true );
			TableRow vulnRow = addRow( vulnTable );
			addCell( vulnRow, "" );
			addCell( vulnRow, "" ).setAttribute( "width", m_cveColumnWidth );
			addCell( vulnRow, "" );
			addCell( vulnRow, "" );
			addCell( vulnRow, "" );
			addCell( vulnRow, "" ).setAttribute( "width", m_vulnExceptionColumnWidth);
			vulnNotesSection.addChild(vulnTable);
		}
		else
		{
			for( Map.Entry<String,List<Pair<Double,VulnNotedObject>>> entry: m_sortedVulnsData.entrySet())
			{
				Table vulnTable = newTable( new String[] { m_ipAddressCol, m_vulnNotedCol, m_severityCol, m_cvssScoreCol, m_compliance, m_exceptionClause},
						true );

				String ip = entry.getKey().toString();
				List<Pair<Double,VulnNotedObject>> vulnList = entry.getValue();
				// Sort vulns by decreasing order of CVSS severity
				Collections.sort(vulnList, new Comparator<Pair<Double,VulnNotedObject>>() {
					@Override
					public int compare(Pair<Double,VulnNotedObject> v1,Pair<Double,VulnNotedObject> v2) {
						return Double.compare(v2.getA(), v1.getA());
					}});
				for(Pair<Double,VulnNotedObject> vulnPair : vulnList)
				{
					Vulnerability vuln = context.getVulnerability(vulnPair.getB().getVulnID());
					addVulnRow( vulnPair, vulnTable, vuln, ip );
				}
				vulnNotesSection.addChild(vulnTable);

				// The remediation section appears only if processFixes recorded one for this exact
				// address string.
				Section resolutionSection = m_assetRemediationMap.get(ip);
				if( resolutionSection != null )
				{
					vulnNotesSection.addChild(resolutionSection);
				}
			}
		}
		return vulnNotesSection;
	}

	/**
	 * Adds a row describing one vulnerability found on the given host.
	 * @param vulnPair the PCI adjusted CVSS score and the vulnerability details
	 * @param vulnTable the table to add the row to
	 * @param vuln the vulnerability
	 * @param ip the host address
	 */
	public void addVulnRow(Pair<Double,VulnNotedObject> vulnPair, Table vulnTable, Vulnerability vuln, String ip)
	{
		// Columns in order are host, identifiers and title, PCI severity, score, pass/fail, and
		// exception text.
		TableRow vulnRow = addRow(vulnTable);

		VulnNotedObject data = vulnPair.getB();
		// Uses the same pass rule as the asset status, but applies it to this single
		// vulnerability.
		boolean assetPass = !failsPCICompliance(vuln) || isExceptionStatus(data.getException());
		int port = data.getPort();
        Text vSet;
		// For port 0 the cell shows only the IP, with no protocol or port lines.
		if( port == 0 )
		{
            // Port 0 and protocol 0 are just a general host vulnerability section.
			vSet = new Text( ip );
		}
		else
		{
            // Otherwise the IP, protocol name and port each go on their own line, using labels
            // inherited from the base section.
            vSet = new Text(ip + '\n' + MessageFormat.format(m_protocolLabel, data.getProtocol()) + '\n'
                    + MessageFormat.format(m_portLabel, String.valueOf(port)));
        }

		String vkey = data.getVulnKey();
		if( vkey != null && !vkey.isEmpty())
		{
			// A non-empty vulnerability key adds an instance line below.
			vSet.append('\n' + MessageFormat.format( m_instanceLabel, vkey));
		}

		// Whitespace collapsing is turned off so the embedded newlines survive rendering.
		vSet.setCollapsingWhitespace(false);
		addCell( vulnRow, vSet);
		addCell( vulnRow, data.getCVEIdent()).setAttribute( "width", m_cveColumnWidth );
		addCell( vulnRow, getPCISeverity(vuln));
		addCell( vulnRow, String.valueOf(vulnPair.getA()));
		addCell( vulnRow, (assetPass ? m_passLabel : m_failLabel));
		// A non-empty exception pattern is filled with the noted-by label, the reviewer and the
		// reason. Without one, a denial-of-service-only CVSS vector gets the DoS clause, and
		// otherwise the cell stays empty.
		String except = getException(data.getException());
		String exceptionReason = data.getExceptionReason();
		if(!except.isEmpty())
		{
			except = MessageFormat.format(except, m_notedBy, data.getReviewer(), exceptionReason);
		} else if (Vulnerability.isDenialOfServiceOnly(vuln.getCVSSMatrix())) {
			except = m_dosExceptionClause;
		}
		addCell( vulnRow, except).setAttribute( "width", m_vulnExceptionColumnWidth );
	}

	private IDocElement loadSpecialNotesTable(ILegacyReportCreationContext context) throws ReportException
	{
		Section specialNotesSection = new Section( m_tableHeader4 );
		specialNotesSection.setUsingSectionNumbers( false );

		// A single blank placeholder row is shown only when there are neither directory browsing
		// notes nor remote services.
		if( m_sortedSpecialNotes.isEmpty() && m_remoteServicesMap.isEmpty())
		{
			// Create a dummy table header
			Table specialNotesTable = newTable( new String[] { m_ipAddressCol, m_noteCol, m_itemNotedCol, m_scanDeclaration, m_scanDescription},
					true );
			TableRow specialNotesRow = addRow( specialNotesTable );
			addCell( specialNotesRow, "" ).setAttribute("width", m_specialNotesAddressColumnWidth);
			addCell( specialNotesRow, "" ).setAttribute("width", m_specialNotesNoteColumnWidth);
			addCell( specialNotesRow, "" ).setAttribute("width", m_specialNotesItemColumnWidth);
			addCell( specialNotesRow, "" ).setAttribute("width", m_specialNotesDeclarationColumnWidth);
			addCell( specialNotesRow, "" );
			specialNotesSection.addChild(specialNotesTable);
		}
		else
		{
			// Loop through all the IP addresses
			for( String ip: m_allIPList)
			{
				Table specialNotesTable = newTable( new String[] { m_ipAddressCol, m_noteCol, m_itemNotedCol, m_scanDeclaration, m_scanDescription},
						true );

				Map<Integer,SpecialNote> specialNoteMap = m_sortedSpecialNotes.get(ip);
				if( specialNoteMap != null )
				{
					for(SpecialNote specialNote: specialNoteMap.values())
					{
						TableRow specialNotesRow = addRow( specialNotesTable );
						addCell( specialNotesRow, specialNote.getAddress()).setAttribute("width", m_specialNotesAddressColumnWidth);
						addCell( specialNotesRow, specialNote.getNoteRef()).setAttribute("width", m_specialNotesNoteColumnWidth);

						// Each noted item goes on its own line after the item label. The order
						// follows the HashSet, not insertion.
						StringBuffer sb = new StringBuffer();
						Set<String> notedItemList = specialNote.getItemNoted();
						for(String note : notedItemList)
						{
							sb.append('\n' + note);
						}
						Text itemNoted = new Text( m_dirBrowsingItem + ":" + sb.toString());
						itemNoted.setCollapsingWhitespace(false);
						addCell( specialNotesRow, itemNoted).setAttribute("width", m_specialNotesItemColumnWidth);
						addCell( specialNotesRow, "").setAttribute("width", m_specialNotesDeclarationColumnWidth);;
						addCell( specialNotesRow, "" );
					}
				}

				// Add Remote service notes
				Set<PCIRemoteServiceSpecialNotes> remoteServiceSet = m_remoteServicesMap.get(ip);
				if ( null != remoteServiceSet )
				{
					for (PCIRemoteServiceSpecialNotes rsNote : remoteServiceSet)
					{
						String serviceName = rsNote.getServiceName();
						String serviceFP = rsNote.getServiceFingerPrint();
						String deviceType = rsNote.getDeviceType();
						// The service name corresponds to the service port, that is 22 SSH etc.
						// Get the remote access service in the list
						@SuppressWarnings("unchecked")
						Set<String> services = (Set<String>)context.getParam("remoteAccessServices");
						if ( services.contains(serviceName) )
						{
							addRemoteSoftwareSpecialNote(specialNotesTable,rsNote);
						}
						else if ( serviceName.equalsIgnoreCase("HTTP") )
						{
							// do further examination on the fingerprint, if any
							@SuppressWarnings("unchecked")
							Set<String> httpRemoteServices = (Set<String>)context.getParam("httpRemoteAccessServices");
							if ( null != serviceFP && httpRemoteServices.contains(serviceFP) )
							{
								addRemoteSoftwareSpecialNote(specialNotesTable,rsNote);
							}
							else if ( deviceType != null )
							{
								// Now let's check if the device type is one of the devices we are looking for
								@SuppressWarnings("unchecked")
								Set<String> embeddedDevices = (Set<String>)context.getParam("embeddedDevices");
								// For a listed embedded device type, the node's system
								// fingerprints are loaded from the cumulative store.
								if ( embeddedDevices.contains(deviceType) )
								{
									try
									{
										@SuppressWarnings("unchecked")
										List<ISystemFingerprint> fpList = (List<ISystemFingerprint>)context.getCumulativeReportDataStoreManager().assetSystemFingerprints(rsNote.getNodeID());
										if ( null != fpList && !fpList.isEmpty() )
										{
											for (ISystemFingerprint fp : fpList)
											{
												// One row is added as soon as any fingerprint's
												// certainty exceeds 0.69, and break stops
												// duplicates. Certainties of 0.5, 0.8 and 0.9 yield
												// a single row at 0.8.
												if ( fp.getCertainty() > 0.69 )
												{
													addRemoteSoftwareSpecialNote(specialNotesTable,rsNote);
													break;
												}
											}
										}
									} catch (SQLException e)
									{
										throw new ReportException("Problem while loading the system FP for the executive summary", e);
									}
								}
							}
						}
					}
				}

				// Each host's table is wrapped in its own unnumbered section, titled with the IP.
				Section section = new Section(ip,ip);
				section.addChild(specialNotesTable);
				section.setUsingSectionNumbers( false );

				specialNotesSection.addChild(section);
			}

			// Both note descriptions are appended once, after all hosts, and only when there was
			// something to list.
			addNoteDescription(specialNotesSection, m_dirBrowsingNote);
			addNoteDescription(specialNotesSection, m_remoteSoftwareNote);
		}
		return specialNotesSection;
	}

	/**
	 * Adds one five-column row, matching the special notes headers, for a remote access service.
	 */
	private void addRemoteSoftwareSpecialNote(Table specialNotesTable, PCIRemoteServiceSpecialNotes rsNote)
	{
		TableRow remoteRow = addRow(specialNotesTable);
		addCell(remoteRow,rsNote.getIPAddress().toString()).setAttribute("width", m_specialNotesAddressColumnWidth);
		addCell(remoteRow,m_remoteSoftwareNoteRef).setAttribute("width", m_specialNotesNoteColumnWidth);
		String fp = rsNote.getServiceFingerPrint();
		// Shows the service fingerprint, or the service name when the fingerprint is null or
		// empty.
		Text text = new Text( m_remoteSoftwareItem + ":" + '\n' + (fp==null || fp.isEmpty() ? rsNote.getServiceName() : fp ));
		text.setCollapsingWhitespace(false);
		addCell(remoteRow, text).setAttribute("width", m_specialNotesItemColumnWidth);
		addCell(remoteRow, "").setAttribute("width", m_specialNotesDeclarationColumnWidth);
		addCell(remoteRow, "" );
	}

	private void addNoteDescription(Section section, String text)
	{
		Paragraph paragraph = new Paragraph();
		section.addChild( paragraph );

		// A leading newline, kept because collapsing is off, separates each description from the
		// content above it.
		Text note = new Text("\n" + text);
		note.setCollapsingWhitespace(false);
		paragraph.addChild( note );
	}

	/*
	 * Helper class to load up consolidation data from a different source and
	 * load it up into a document.
	 */
	private class PCIRemediationSynopsis extends RemediationSynopsis
	{
		/**
		 * Is a non-static inner class so processFixes can write into the outer
		 * m_assetRemediationMap.
		 */
		@Override
		public void initialize(ILegacyReportCreationContext context)
		{
			super.initialize( context );
		}

		@Override
		public void build(ILegacyReportCreationContext context) throws ReportException
		{
			// Building only creates the plans; the processFixes callback turns them into per-host
			// sections.
			super.createPlans(context);
		}

		@Override
		public void processFixes(ILegacyReportCreationContext context, long deviceId, String hostAddress, Map<String,RemediationGroup> osPlans, Map<String,RemediationGroup> genericPlans)
				throws ReportException
		{
			// Creates one consolidation section per host address, replacing any earlier one for
			// that address. OS-specific plans are added before generic ones.
			Section section = new Section(m_consolidationHeader);
			section.setUsingSectionNumbers(false);
			m_assetRemediationMap.put(hostAddress, section);
			processFixes(section,osPlans, false, true);
			processFixes(section,genericPlans, true, true);
		}
	}

	/*
	 * Holds the details of a vulnerability noted on a host.
	 */
	private static class VulnNotedObject {
		/**
		 * Immutable record of one noted vulnerability. Only the score is kept beside it, in the
		 * enclosing pair.
		 */
		private final String m_cveIdent;
		private final String m_exceptionReason;
		private final VulnerabilityNaturalID m_nxpVulnID;
		private final byte	m_exception;
		private final byte	m_protocol;
		private final int	m_port;
		private final String m_vkey;
		private final String m_reviewer;

		public VulnNotedObject( VulnerabilityNaturalID nxpVulnID, String cveIdent,
				byte status, String exceptionReason, int port, byte protocol, String vkey, String reviewer )
		{
			m_nxpVulnID	= nxpVulnID;
			m_cveIdent	= cveIdent;
			m_exception = status;
			m_port = port;
			m_protocol = protocol;
			m_vkey = vkey;
			m_reviewer = reviewer;
			// A null reason is stored as an empty string, so the exception clause formats with
			// blank text.
			if ( null != exceptionReason)
			{
				m_exceptionReason = exceptionReason;
			}
			else
			{
				m_exceptionReason = "";
			}
		}

		public String getCVEIdent()
		{
			return m_cveIdent;
		}
		public byte getException()
		{
			return m_exception;
		}
		public int getPort()
		{
			return m_port;
		}
		/**
		 * The stored protocol byte is turned into a name only when it is read.
		 */
		public String getProtocol()
		{
			return IPPacket.toProtocolName(m_protocol);
		}
		public String getVulnKey()
		{
			return m_vkey;
		}
		public VulnerabilityNaturalID getVulnID()
		{
			return m_nxpVulnID;
		}
		public String getReviewer()
		{
			return m_reviewer;
		}
		public String getExceptionReason()
		{
			return m_exceptionReason;
		}
	}
	/*
	 * Holds a special note for an address and the items noted for it.
	 */
	private static class SpecialNote {
		/**
		 * Formatted "ip:port" address for the note.
		 */
		private String m_address;
		private String m_noteRef;
		/**
		 * Created lazily by the first addItemNoted call, and null until then; duplicate items
		 * collapse.
		 */
		private Set<String> m_itemNoted;

		public SpecialNote(String address, String note)
		{
			m_address = address;
			m_noteRef = note;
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
