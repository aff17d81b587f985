package com.belbeno.nexpose.report;

import com.belbeno.doc.Paragraph;
import com.belbeno.doc.Section;
import com.belbeno.doc.Table;
import com.belbeno.doc.TableCell;
import com.belbeno.doc.TableRow;
import com.belbeno.doc.UnorderedList;
import com.belbeno.net.IAddress;

import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.Map;
import java.util.ResourceBundle;

/** Report section listing the files and directories discovered on each node */
public class FileSystemListing extends ResourceListing implements IFileSystemListingHandler
{
	// Abstract class implementation
	
	@Override
	public String getName() { return "Discovered Files and Directories"; }
	
	// ReportSection implementation

	/**
	 * Initialize this section
	 * @param context Report creation context.
	 */
	@Override public void initialize(ILegacyReportCreationContext context)
	{
		super.initialize(context);

		// get localization resources
		ResourceBundle rb =
			context.loadResources("com.belbeno.nexpose.report.FileSystemListing");

		// retrieve labels
		m_title = rb.getString("title");
		m_name = rb.getString("name");
		m_attribs = rb.getString("attribs");
		m_type = rb.getString("type");
		m_typeDir = rb.getString("typeDir");
		m_typeFile = rb.getString("typeFile");
		m_nothingFound = rb.getString("nothingFound");

		// create attribute formatter
		m_attributeFormat = rb.getString("attributeFormat");
		// Built once with the report locale and reused for every row. MessageFormat is not
		// synchronized.
		m_attributeFormatter =
			new MessageFormat(m_attributeFormat, context.getReportLocale());
		
		// release the resource bundle reference
		rb = null;
	}

	/**
	 * Build the content for this section.
	 * @param context Report creation context.
	 */
	@Override public void build(ILegacyReportCreationContext context)
		throws ReportException
	{
		buildContent(context, m_title, m_nothingFound);
	}	
	
	// ResourceListing implementation
	
	/**
	 * Populate the section with the details of all discovered file system
	 * resources.
	 * @param context Report creation context.
	 */
	@Override protected void populate(ILegacyReportCreationContext context)
		throws ReportException
	{
		try
		{
			// The data store calls back into handleFileListing once per file, so rows are added
			// while this call is running.
			context.getDataStoreManager().fileSystemListing(this);
		}
		catch(SQLException e)
		{
			// populate may only throw ReportException, so the SQLException is wrapped in an
			// unchecked exception that keeps the cause and names the section.
			throw new RuntimeException("Error encountered creating section: " +
				getName(), e);
		}
	}

	/**
	 * A new node is being scanned. Build a new table.
	 * @param context Report generation context.
	 * @param section Section to which table will be added.
	 */
	@Override protected void prepareForNewNode(
		ILegacyReportCreationContext context, Section section)
	{
		// Each node gets its own table, and later rows go into the most recent one.
		m_table = new Table(null);
		m_lastFile = null;
		TableRow row = addRow(m_table);
		TableCell cell = addHeader(row, m_name);
		// Column widths 40, 14 and 46 add up to 100.
		cell.setAttribute("width", "40");
		cell = addHeader(row, m_type);
		cell.setAttribute("width", "14");
		cell = addHeader(row, m_attribs);
		cell.setAttribute("width", "46");
		section.addChild(m_table);
	}

	// IFileSystemListingHandler implementation

	/**
	 * Handle a file listing
	 * @param context Report creation context
	 * @param nodeId Database identifier of the node with the file discovered.
	 * @param address node address
	 * @param fileName discovered file name
	 * @param isDirectory Is it a directory or file
	 * @param size File size, or -1 if unknown.
	 * @param permissions The type of permissions that the file has.
	 * @param hidden Is the file hidden.
	 * @param attributes additional file attributes
	 */
	@Override public void handleFileListing(ILegacyReportCreationContext context,
		long nodeId, IAddress<?> address, String fileName, boolean isDirectory,
		long size, int permissions, boolean hidden, Map<String,String> attributes)
		throws ReportException
	{
		// notify the base class of the current node
		super.onNode(context, nodeId, address.toString());

		// skip file name if it was just processed
		if(fileName.equals(m_lastFile)) return;
		// Only a name equal to the one just before it in the same node is skipped.
		m_lastFile = fileName;

        // add size to arguments
        if(size != -1) attributes.put("size", Long.toString(size));
        	
        // add row to table
        TableRow row =
			addRow(m_table, fileName, isDirectory? m_typeDir : m_typeFile);

		// check if file contains attributes
		if(attributes.size() > 0)
		{
			// Every row needs a third cell to fill the attributes column. When there are no
			// attributes, an empty paragraph keeps the row at three cells.
			TableCell cell = new TableCell();
			row.addChild(cell);

			UnorderedList attribList = new UnorderedList();
			attribList.setAttribute("class", "compactList");
			cell.addChild(attribList);

			// Items follow the key order of the supplied map. Each item is the key as {0} and the
			// value as {1}, so a pattern such as "{0}: {1}" gives "size: 1024".
			for(String key : attributes.keySet())
			{
				String attribValue = attributes.get(key);
				newListItem(attribList,
					m_attributeFormatter.format(new Object[] {key, attribValue}));
			}
		}
		else addCell(row, new Paragraph());
	}			

	// Data members --------------------------------------------------------

	/** Report title */
	private String m_title;

	/** Column labels */
	private String m_name, m_attribs, m_type;
	
	/** File type strings for different types of file system resources */
	private String m_typeDir, m_typeFile;
	
	/** String to put in a section that doesn't have any file listings */
	private String m_nothingFound;

	/** Attribute format strings */
	private String m_attributeFormat;

	/** Attribute message format */
	private MessageFormat m_attributeFormatter;
	
	/** Table of file listings */
	private Table m_table;

	/** Last file name processed */
	private String m_lastFile;	
}
