/*
 * Builds a report section that lists the users and groups discovered on each scanned node.
 * initialize loads the localized labels and the attribute formatter, and it must run before any
 * rows are written. populate asks the data store manager to stream listings back through the two
 * handler callbacks. Each callback updates the service and node context and skips a name equal to
 * the one just listed. It then adds id attributes and passes the entry to addEntry, which appends
 * a row to the table that prepareForNewNode created for the current node.
 */
package com.belbeno.nexpose.report.cumulative;

import com.belbeno.doc.Section;
import com.belbeno.doc.Table;
import com.belbeno.doc.TableCell;
import com.belbeno.doc.TableRow;
import com.belbeno.doc.UnorderedList;
import com.belbeno.net.IAddress;
import com.belbeno.nexpose.report.ILegacyReportCreationContext;
import com.belbeno.nexpose.report.ReportException;

import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.Iterator;
import java.util.Map;
import java.util.ResourceBundle;

/**
 * Section showing the discovered user and group listing information.
 */
public class UserGroupListing extends ResourceListing implements IUserListingHandler, IGroupListingHandler
{
	@Override
	public String getName()
	{
		return "Discovered Users and Groups";
	}

	@Override
	public void initialize(ILegacyReportCreationContext context)
	{
		super.initialize(context);

		ResourceBundle res = context.loadResources("com.belbeno.nexpose.report.UserGroupListing");

		m_title  = res.getString("title");
		m_name = res.getString("name");
		m_type = res.getString("type");
		m_typeUser = res.getString("typeUser");
		m_typeGroup = res.getString("typeGroup");
		m_moreInfo = res.getString("moreInfo");
		m_nothingFound = res.getString("nothingFound");

		m_attributeFormat = res.getString("attributeFormat");
		// The formatter uses the report locale, so numbers or dates substituted into the attribute
		// pattern follow that locale.
		m_attributeFormatter = new MessageFormat(m_attributeFormat, context.getReportLocale());

	    @SuppressWarnings("unused")
        Object oCheck = null;
	}

	@Override
	public void build(ILegacyReportCreationContext context) throws ReportException
	{
	       buildContent(context, m_title, m_nothingFound);
	}

	@Override
	protected void populate(ILegacyReportCreationContext context) throws ReportException
	{
        try
	    {
            CumulativeReportDataStoreManager mgr = context.getCumulativeReportDataStoreManager();

	        // A scan-based report reads node listings and any other report reads asset listings;
	        // this object acts as both the user and the group handler.
	        if (mgr.isReportScanBased())
	        {
	            mgr.nodeUserGroupListing(this, this);
	        }
	        else
	        {
	            mgr.assetUserGroupListing(this, this);
	        }


        } catch (SQLException e)
        {
            // SQLException is checked, so it is wrapped unchecked with the section name for
            // context.
            throw new RuntimeException("Error encountered creating section: " + getName(), e);
        }
	}

	@Override
	protected void prepareForNewNode(ILegacyReportCreationContext context, Section section)
	{
		// Each node gets a fresh table, so rows never mix across nodes; the header widths 33, 10
		// and 57 add up to 100.
		m_table = new Table(null);

		TableRow row = addRow(m_table);
		addHeader(row, m_name).setAttribute("width", "33");
		addHeader(row, m_type).setAttribute("width", "10");
		addHeader(row, m_moreInfo).setAttribute("width", "57");

		section.addChild(m_table);

	}
	
	@Override
	protected void onService(ILegacyReportCreationContext context, String serviceName)
	{
	    // A null or different m_lastSvc clears m_lastName, so a name repeated under another
	    // service is listed again.
	    if (m_lastSvc == null || !m_lastSvc.equals(serviceName))
	    {
	        m_lastName  = null;
	    }
	    
	    super.onService(context, serviceName);
	}
	
    @Override
    protected void onNode(ILegacyReportCreationContext context, long nodeID, String address) throws ReportException {
    	
	    // Likewise, a change of node address clears the duplicate check.
	    if (m_lastNode == null || !m_lastNode.equals(address))
	    {
	        m_lastName  = null;
	    }
    	
    	super.onNode(context, nodeID, address);
    }

	@Override
	public void handleUserListing(ILegacyReportCreationContext context, long nodeId, String service, IAddress<?> address, int id,
			String name, String full, Map<String, String> u) throws ReportException {

	if(name == null) { return; }
		
		String addrStr = address == null ? "" : address.toString();
		onService(context, service);
		onNode(context, nodeId, addrStr);
		
		// Only the immediately previous name is compared, so the sequence alice, bob, alice lists
		// alice twice.
		if (name.equals(m_lastName))
		{
		    return;
		}

		m_lastName = name;
		
		// The full name is added to the caller's map only when it adds information beyond the
		// login name.
		if(full != null && !name.equals(full))
		{
			u.put("full-name", full);
		}

		// Ids of zero or below are left out of the attributes.
		if(id > 0)
		{
			u.put("user-id", Integer.toString(id));
		}

		addEntry(name, m_typeUser, u);
	}

	@Override
	public void handleGroupListing(ILegacyReportCreationContext context, long nodeId, String service, IAddress<?> address, int id,
			String name, Map<String, String> u) throws ReportException {

		if(name == null) { return; }
		
		String addrStr = address == null ? "" : address.toString();
		onService(context, service);
		onNode(context, nodeId, addrStr);

		if (name.equals(m_lastName))
		{
		    return;
		}

		m_lastName = name;
		
		if(id > 0)
		{
			u.put("group-id", Integer.toString(id));
		}

		addEntry(name, m_typeGroup, u);
	}

	/**
	 * Adds an entry to the table, e.g., a single user or group.
	 */
	protected void addEntry(String name, String type,
			Map<String, String> props)
	{
		// With no attributes the third cell is empty; otherwise each key and value fill arguments
		// 0 and 1 of the attribute pattern, one list item per entry.
		if(props.size() > 0)
		{
			TableRow row = addRow(m_table, name, type);
			TableCell cell = new TableCell();
			row.addChild(cell);

			UnorderedList l = new UnorderedList();
			l.setAttribute("class", "compactList");
			cell.addChild(l);

			Iterator<String> it = props.keySet().iterator();
			while(it.hasNext())
			{
				String k = it.next();
				String v = props.get(k);
				newListItem(l, m_attributeFormatter.format(new Object[] { k, v }));
			}
		}
		else
		{
			addRow(m_table, name, type, "");
		}
	}

	private Table m_table;
	private String m_title;

	private String m_name;
	private String m_type;
	private String m_typeUser;
	private String m_typeGroup;
	private String m_moreInfo;

	private String m_nothingFound;

	private String m_attributeFormat;
	private MessageFormat m_attributeFormatter;

	/**
	 * Shared by both handlers, so a group named like the user just before it is skipped.
	 */
	private String m_lastName;
}
