/*
 * Lists the database names found on each scanned node as a discovered-resources report section.
 * populate has the cumulative data store manager pass database rows to handleDatabaseListing. Each
 * row first hands its service and node address to the base listing, then adds the database name to
 * the bulleted list that prepareForNewNode created most recently.
 */
package com.belbeno.nexpose.report.cumulative;

import com.belbeno.doc.Section;
import com.belbeno.doc.UnorderedList;
import com.belbeno.net.IAddress;
import com.belbeno.nexpose.report.ILegacyReportCreationContext;
import com.belbeno.nexpose.report.ReportException;

import java.sql.SQLException;
import java.util.ResourceBundle;

public class DatabaseListing extends ResourceListing
                             implements IDatabaseListingHandler
{
	private String        m_title;
    private String        m_nothingFound;
    private UnorderedList m_list;

	@Override
	public String getName()
	{
		return "Discovered Databases";
	}

	@Override
	public void initialize(ILegacyReportCreationContext context)
	{
		ResourceBundle      resources;

		super.initialize(context);

		resources = context.loadResources("com.belbeno.nexpose.report.DatabaseListing");

		m_title = resources.getString("title");
	    m_nothingFound = resources.getString("nothingFound");

		resources = null;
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
			context.getCumulativeReportDataStoreManager().databaseListing(this);
		}
		catch (SQLException ex)
		{
			throw new RuntimeException("Error encountered creating section: " + getName(), ex);
		}
	}

	@Override
	protected void prepareForNewNode(ILegacyReportCreationContext context, Section section)
	{
		// A fresh list is attached to the given section, and m_list keeps it so
		// handleDatabaseListing appends there until the next call here.
		m_list = new UnorderedList();
		section.addChild(m_list);
	}

	@Override
	public void handleDatabaseListing(ILegacyReportCreationContext context, long nodeId, String service,
	                                  IAddress<?> ip, int port, String database, String schema)
	                                  throws ReportException
	{
		super.onService(context, service);
		// A null address is passed to the base class as an empty string.
		super.onNode(context, nodeId, ip == null ? "" : ip.toString());

		newListItem(m_list, database);
	}
}
