/*
 * Builds the report section on discovered services. build reads the technicalLevel property,
 * creates a top-level section and passes this object to the data store manager, and each
 * handleServiceListing call adds a table row under a subsection for its service name. Rows are
 * grouped by comparing each service name with the previous one in m_lastSvcName, which also shows
 * whether any row arrived. addTrendAnalysisData runs the same handler path twice, for new and for
 * missing services, pointing m_allSection at a fresh subsection before each pass. initialize has
 * to run first, since every heading comes from the strings it loads.
 */
package com.belbeno.nexpose.report;

import com.belbeno.config.IConfiguration;
import com.belbeno.doc.Document;
import com.belbeno.doc.Paragraph;
import com.belbeno.doc.Section;
import com.belbeno.doc.Table;
import com.belbeno.doc.TableCell;
import com.belbeno.doc.TableRow;
import com.belbeno.doc.Text;
import com.belbeno.doc.UnorderedList;
import com.belbeno.fingerprint.service.IServiceFingerprint;
import com.belbeno.log.LoggerConstants;
import com.belbeno.net.IAddress;
import com.belbeno.net.IPPacket;
import com.belbeno.nexpose.plugin.ServiceInfo;

import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.Iterator;
import java.util.ResourceBundle;

/**
 * Lists the service instances discovered on the network and calls out any security
 * issues associated with them.
 */
public class ServiceListing extends ReportSection implements IServiceListingHandler, ITrendAnalysisHelper
{
	private String m_title;
	private String m_node;
	private String m_nodeAddress;
	private String m_nodeAddressWithNodeName;
	private String m_protocol;
	private String m_port;
	private String m_vulnerabilities;
	private String m_moreInfo;
	private String m_blTitle;
	private String m_blOld;
	private String m_blOldDescription;
	private String m_blNew;
	private String m_blNewDescription;
	private String m_blNoneInCategory;
	private String m_securityIssues;
	private String m_serviceInstances;

	/**
	 * True when a fifth column listing fingerprints and configuration is written; build sets it
	 * from technicalLevel, and addTrendAnalysisData forces it false and leaves it false for later
	 * rows.
	 */
	private boolean m_displayConfig;

	/**
	 * Parent for new per-service subsections; it is replaced by a new subsection before each trend
	 * pass.
	 */
	private Section m_allSection;
	/**
	 * Table of the current service; rows go here until the service name changes.
	 */
	private Table m_svcTable;

	// the service we are currently working on
	private String m_lastSvcName;

	/**
	 * Context kept for handleServiceListing, which reads service info through it rather than
	 * through its own cxt argument.
	 */
	private ILegacyReportCreationContext m_cxt;

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getName()
	{
		return "Discovered Services";
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void initialize(ILegacyReportCreationContext cxt)
	{
		ResourceBundle b;
		// getString throws MissingResourceException for any absent key, so initialize must succeed
		// before build can use these headings.
		b = cxt.loadResources("com.belbeno.nexpose.report.ServiceListing");
		m_title = b.getString("title");
		m_node = b.getString("node");
		m_nodeAddress = b.getString("nodeAddress");
		m_nodeAddressWithNodeName = b.getString("nodeAddressWithNodeName");
		m_protocol = b.getString("protocol");
		m_port = b.getString("port");
		m_vulnerabilities = b.getString("vulnerabilities");
		m_moreInfo = b.getString("moreInfo");
		m_blTitle = b.getString("blTitle");
		m_blOld = b.getString("blOld");
		m_blOldDescription = b.getString("blOldDescription");
		m_blNew = b.getString("blNew");
		m_blNewDescription = b.getString("blNewDescription");
		m_blNoneInCategory = b.getString("blNoneInCategory");
		m_securityIssues = b.getString("securityIssues");
		m_serviceInstances = b.getString("serviceInstances");
		b = null;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void build(ILegacyReportCreationContext cxt) throws ReportException
	{
		// determine the technical level of the report - technicalLevel == none means do not display section
		String technicalLevel = getProperty("technicalLevel");
		
		// A level of none drops the section entirely; any other value, or no property at all,
		// starts with configuration shown.
		if (technicalLevel != null && technicalLevel.length() > 0 && "none".equals(technicalLevel))
			return;
		else
			m_displayConfig = true;
		
		//   determine if we want to show configuration details of the services
		if (technicalLevel != null && technicalLevel.length() > 0)
		{	//   low = 0,1
			// Only low can reach these branches and hide configuration; for example medium or a
			// missing property keeps the five-column table.
			if ("none".equals(technicalLevel))
				m_displayConfig = false;  
			else if ("low".equals(technicalLevel))
				m_displayConfig = false;
		}

		Document d = cxt.getMainDoc();
		ReportDataStoreManager m = cxt.getDataStoreManager();

		// Create the section elements. Simply add to these elements as you get content.
		m_allSection = new Section(m_title, "ServiceListing");
		m_allSection.setAttribute("class", "sectionTitle");
		
		// When vulnerability filters are configured, a description of them heads the section,
		// built by a VulnerabilityDetailListing initialized here only to produce it.
		if (cxt.getReportConfig().hasVulnerabilityFilters())
		{
			VulnerabilityDetailListing holder = new VulnerabilityDetailListing();
			holder.initialize(cxt);
			m_allSection.addChild(holder.createVulnerabilityFilterSection(cxt));
		}
		
		// Get the content of the section
		m_cxt = cxt;
		// Reset so the first row always opens a new service subsection and the emptiness check
		// after the query reflects this run only.
		m_lastSvcName = null;
		try
		{
			// A SQLException here is rethrown unchecked with the section name attached, so no
			// partial section is added.
			m.serviceListing(this);
		}
		catch (SQLException e)
		{
			// add error information to the document
			throw new RuntimeException("Error encountered creating section: " + getName(), e);
		}

		// If at least one item was added to the section, then add the
		// section to the main doc.
		if (m_lastSvcName != null)
			d.addChild(m_allSection);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override 
	public void handleServiceListing(ILegacyReportCreationContext cxt,
										long assetid,
										String svcname,
										IAddress<?> addr,
										byte protocol,
										int port,
										int flaw_cnt, 
										int vuln_cnt,
										int exploit_cnt,
										IServiceFingerprint[] fingerprints,
										IConfiguration cfg)
											throws ReportException
	{
		// Only consecutive rows share a subsection, so rows must arrive grouped by service name; a
		// name that reappears after another one gets a second subsection and table.
		if ((m_lastSvcName == null) || (!m_lastSvcName.equals(svcname)))
		{
			// new service name - create a new section for the service
			m_lastSvcName = svcname;
			Section svcSec = new Section(svcname);
			svcSec.setAttribute("class", "sectionSubtitle");
			m_allSection.addChild(svcSec);

			// add description of service if available
			ServiceInfo serviceInfo = m_cxt.getServiceInfo(svcname);
			// Services without registered info get only the instance table, with no description or
			// issues.
			if (serviceInfo != null)
			{
				String svcDescription = serviceInfo.getDescription();
				if (svcDescription != null)
				{
					Paragraph p = new Paragraph();
					p.addChild(new Text(svcDescription));
					svcSec.addChild(p);
				}

				if (m_displayConfig)
				{
					// The security-issues heading is added only when the iterator has at least one
					// element, so an empty issue list leaves no bare heading.
					Iterator<?> issues = serviceInfo.getSecurityIssues();
					if (issues.hasNext())
					{
						Section svcSecIssues = new Section(m_securityIssues);
						svcSec.addChild(svcSecIssues);
						while (issues.hasNext())
						{
							ServiceInfo.SecurityIssue issue = (ServiceInfo.SecurityIssue)issues.next();

							Section svcSecIssue = new Section(issue.getTitle());
							svcSecIssues.addChild(svcSecIssue);

							Paragraph p = new Paragraph();
							svcSecIssue.addChild(p);
							p.addChild(new Text(issue.getDescription()));
						}
					}
				}
			}
			
			Section svcListSec = new Section(m_serviceInstances);
			svcSec.addChild(svcListSec);

			// Create the table object that will be used in the section
			m_svcTable = new Table(null);

			// Add the header row to the table
			TableRow headerRow = addRow(m_svcTable);

			// Column widths add up to 100 in both layouts: 35+10+10+15+30 with the configuration
			// column, 40+20+20+20 without it.
			if (m_displayConfig)
			{
				addHeader(headerRow, m_node).setAttribute("width", "35");
				addHeader(headerRow, m_protocol).setAttribute("width", "10");
				addHeader(headerRow, m_port).setAttribute("width", "10");
				addHeader(headerRow, m_vulnerabilities).setAttribute("width", "15");
				addHeader(headerRow, m_moreInfo).setAttribute("width", "30");
			}
			else
			{
				addHeader(headerRow, m_node).setAttribute("width", "40");
				addHeader(headerRow, m_protocol).setAttribute("width", "20");
				addHeader(headerRow, m_port).setAttribute("width", "20");
				addHeader(headerRow, m_vulnerabilities).setAttribute("width", "20");
			}
			
			svcListSec.addChild(m_svcTable);
		}

		// get names for node
		String[] names = null;
		// A failed name lookup is only logged; names stays null and the row falls back to the
		// address-only format.
		if (cxt.isNodeNameEnabled())
		{
			try
			{
				names = cxt.getDataStoreManager().getNodeNames(assetid);
			}
			catch (SQLException e)
			{
				LoggerConstants.DEFAULT_LOGGER.error("Failed to load node information for node " + assetid + ".", e);
			}
		}

		// add data rows
		String stringAddr = (addr == null) ? "" : addr.toString();
		String nodeAddressFormat;
		Object[] address;
		// Only the first node name is shown, as the second MessageFormat argument of the
		// nodeAddressWithNodeName pattern; a null address formats as an empty string.
		if ((names != null) && (names.length > 0) && cxt.isNodeNameEnabled())
		{
			nodeAddressFormat = m_nodeAddressWithNodeName;
			address = new Object[] { stringAddr, names[0] };
		}
		else
		{
			nodeAddressFormat = m_nodeAddress;
			address = new Object[] { stringAddr };
		}
		TableRow row;
		// The vulnerabilities column is the sum of the three counts, e.g. 2 flaws, 3
		// vulnerabilities and 1 exploit give 6.
		row = addRow(m_svcTable,
				MessageFormat.format(nodeAddressFormat, address),
				IPPacket.toProtocolName(protocol),
				Integer.toString(port),
				Integer.toString(flaw_cnt + vuln_cnt + exploit_cnt));

		if (m_displayConfig)
		{
			TableCell cell = new TableCell();
			row.addChild(cell);

			UnorderedList list = new UnorderedList();
			list.setAttribute("class", "compactList");
			// Fingerprint descriptions come first, then one "name: value" item per configuration
			// entry, with a null value written as an empty string.
			if (fingerprints != null)
			{
				for (int ix = 0; ix < fingerprints.length; ++ix)
					newListItem(list, fingerprints[ix].getDescription());
			}
			if (cfg != null)
			{
				for (Iterator<?> itfg = cfg.getNames(); itfg.hasNext(); /* */)
				{
					String name = (String)itfg.next();
					String value = cfg.get(name);
					if (value == null)
						value = "";
					newListItem(list, name + ": " + value);
				}
			}
			// An empty paragraph keeps the extra cell present when there is nothing to list, so
			// each row still has as many cells as the five-column header.
			if (list.hasChildren())
				cell.addChild(list);
			else
			{
				Paragraph p = new Paragraph();
				cell.addChild(p);
				p.addChild(new Text(""));
			}
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void addTrendAnalysisData(ILegacyReportCreationContext cxt, Section parent)
		throws ReportException
	{
		// Create the section elements. Simply add to these elements as you get content.
		Section baseSection = new Section(m_blTitle);
		baseSection.setAttribute("class", "sectionSubtitle");
		parent.addChild(baseSection);

		try
		{
			ReportDataStoreManager m = cxt.getDataStoreManager();

			// NEW SERVICES - new services matching the filtering criteria.
			m_displayConfig = false;
			m_allSection = new Section(m_blNew);
			m_allSection.setAttribute("class", "sectionSubtitle");
			Paragraph p = new Paragraph();
			p.addChild(new Text(m_blNewDescription));
			m_allSection.addChild(p);
			baseSection.addChild(m_allSection);

			// Get the content of the section
			m_cxt = cxt;
			m_lastSvcName = null;
			// Rows land under the new-services subsection; a null m_lastSvcName afterwards means
			// no row arrived, which adds the none-in-category note.
			m.newServiceListing(this);

			if (m_lastSvcName == null)
			{
				Paragraph p1 = new Paragraph();
				p1.addChild(new Text(m_blNoneInCategory));
				m_allSection.addChild(p1);
			}

			// REMOVED SERVICES - services that have disappeared since the last audit
			m_displayConfig = false;
			m_allSection = new Section(m_blOld);
			m_allSection.setAttribute("class", "sectionSubtitle");
			Paragraph p2 = new Paragraph();
			p2.addChild(new Text(m_blOldDescription));
			m_allSection.addChild(p2);
			baseSection.addChild(m_allSection);

			// Get the content of the section
			m_cxt = cxt;
			m_lastSvcName = null;
			// Resetting m_lastSvcName before this pass keeps the previous pass's last service name
			// from merging its rows into an old table.
			m.missingServiceListing(this);

			if (m_lastSvcName == null)
			{
				Paragraph p2b = new Paragraph();
				p2b.addChild(new Text(m_blNoneInCategory));
				m_allSection.addChild(p2b);
			}

		}
		catch (SQLException e)
		{
			// add error information to the document
			throw new RuntimeException("Error encountered creating trend section: " + getName(), e);
		}
	}
}
