/*
 * Reports the files and directories found on each scanned node, one table per node. populate has
 * the cumulative data store manager call handleFileListing for each entry. prepareForNewNode
 * starts a new three-column table of name, type and attributes and resets the duplicate check;
 * each entry then appends one row to the current table. Attributes are shown as a compact bulleted
 * list whose items use a localized pattern.
 */
package com.belbeno.nexpose.report.cumulative;

import com.belbeno.doc.Paragraph;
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
import java.util.Map;
import java.util.ResourceBundle;

public class FileSystemListing extends ResourceListing
                               implements IFileSystemListingHandler
{
	private String                  m_title;
	private String                  m_name;
	private String                  m_attribs;
	private String                  m_type;
	private String                  m_typeDir;
	private String                  m_typeFile;
	private String                  m_nothingFound;
	private String                  m_attributeFormat;
	/**
	 * Built from the localized attributeFormat pattern, with the attribute name as argument 0 and
	 * its value as argument 1.
	 */
	private MessageFormat           m_attributeFormatter;
	private Table                   m_table;
	/**
	 * Path of the row last added to the current table, used to drop consecutive repeats.
	 */
	private String                  m_lastFile;

	@Override
	public String getName()
	{
		return "Discovered Files and Directories";
	}

	@Override
	public void initialize(ILegacyReportCreationContext context)
	{
		ResourceBundle	resources;

		super.initialize(context);

		resources = context.loadResources("com.belbeno.nexpose.report.FileSystemListing");

		m_title = resources.getString("title");
		m_name = resources.getString("name");
		m_attribs = resources.getString("attribs");
		m_type = resources.getString("type");
		m_typeDir = resources.getString("typeDir");
		m_typeFile = resources.getString("typeFile");
		m_nothingFound = resources.getString("nothingFound");
		m_attributeFormat = resources.getString("attributeFormat");
		m_attributeFormatter = new MessageFormat(m_attributeFormat, context.getReportLocale());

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
			context.getCumulativeReportDataStoreManager().fileSystemListing(this);
		}
		catch (SQLException ex)
		{
			throw new RuntimeException("Error encountered creating section: " + getName(), ex);
		}
	}

	@Override
	protected void prepareForNewNode(ILegacyReportCreationContext context, Section section)
	{
		TableRow row;

		m_table = new Table(null);
		m_lastFile = null;

		row = addRow(m_table);
		// Column widths 40, 14 and 46 sum to 100.
		addHeader(row, m_name).setAttribute("width", "40");
		addHeader(row, m_type).setAttribute("width", "14");
		addHeader(row, m_attribs).setAttribute("width", "46");

		section.addChild(m_table);
	}

	@Override
	public void handleFileListing(ILegacyReportCreationContext context, long nodeId, IAddress<?> ip, String fullPath, boolean isDir,
	                              long size, int flags, boolean isHidden, Map<String, String> attributes)
	                              throws ReportException
	{
		TableRow           row;
		TableCell          cell;
		UnorderedList      list;
		String             name;
		String             value;

		super.onNode(context, nodeId, ip == null ? "" : ip.toString());

		//Do not output a row that duplicates the last name
		if (fullPath.equals(m_lastFile))  {
			return;
		}

		m_lastFile = fullPath;

		//Add the file size as an attribute
		if (size != -1)
		{
			attributes.put("size", Long.toString(size));
		}

		row = addRow(m_table, fullPath, isDir ? m_typeDir : m_typeFile);

		//Add the file/directory attributes
		if (attributes.size() > 0)
		{
			cell = new TableCell();
			row.addChild(cell);

			list = new UnorderedList();
			list.setAttribute("class", "compactList");
			cell.addChild(list);

			// Items appear in the map's iteration order.
			for (String key : attributes.keySet()) {
				name = key;
				value = attributes.get(key);
				newListItem(list, m_attributeFormatter.format(new Object[] {name, value}));
			}
		}
		else
		{
			// An empty paragraph fills the attributes column when there are no attributes, so
			// every row has three cells.
			addCell(row, new Paragraph()); //So that the table is always filled
		}
	}
}
