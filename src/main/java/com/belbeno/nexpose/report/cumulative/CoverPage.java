/*
 * Builds the cover page section of a cumulative report. initialize reads localized labels and the
 * template's "contents" property into two parallel arrays of row names and row contents. build
 * asks the cumulative data store manager for scan status, which calls back handleScanStatus for
 * the scans; that callback collects distinct scan dates and an audit count into shared fields.
 * build then fills a variable map with report name, title, ASV and customer names, dates and audit
 * totals, expands the $(...) variables in each text row, and adds one paragraph per row under a
 * single unnumbered section. initialize must run before build, because build reads the arrays and
 * formatters it creates.
 */
package com.belbeno.nexpose.report.cumulative;

import com.belbeno.doc.DocElement;
import com.belbeno.doc.Document;
import com.belbeno.doc.ImageFile;
import com.belbeno.doc.Paragraph;
import com.belbeno.doc.Section;
import com.belbeno.doc.Text;
import com.belbeno.multitenant.task.AdminGlobalTask;
import com.belbeno.nex.nsc.silo.Silo;
import com.belbeno.nex.nsc.silo.tenant.PCIInfo;
import com.belbeno.nexpose.legacy.NexsharedAvoidUsingMeBeanProvider;
import com.belbeno.nexpose.report.ILegacyReportCreationContext;
import com.belbeno.nexpose.report.IScanStatusHandler;
import com.belbeno.nexpose.report.ReportException;
import com.belbeno.nexpose.report.ReportSection;
import com.belbeno.nexpose.report.service.ReportImageServiceException;
import com.belbeno.nexpose.site.SiteOrganization;
import com.belbeno.util.StringUtils;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TimeZone;

public class CoverPage extends ReportSection
                       implements IScanStatusHandler
{
	/**
	 * Once more distinct scan dates than this are collected, the ScanDate row shows a start-to-end
	 * range label instead of the list of dates.
	 */
	public static final int MAX_AUDIT_DATES_TO_LIST        = 4;

	private String          m_title;
	private String          m_runDate;
	private String          m_runDateRange;
	private String          m_reportDate;
	private String          m_failedImageLoad;
	private String          m_customerNamePlaceHolder;
	/**
	 * m_sectionNames and m_sectionData are parallel: index i of each describes the same cover row,
	 * and both are built from lists that grow together, so their lengths match.
	 */
	private String[]        m_sectionNames;
	private Object[]        m_sectionData;
	/**
	 * Variable values keyed by the bare name without the $( and ) wrapper, filled partly by
	 * handleScanStatus and partly by build, then used to expand each text row.
	 */
	private Map<String, Object>        m_params;
	private DateFormat      m_df;
	private DateFormat      m_tf;
	/**
	 * One entry per distinct day, as formatted in the report time zone, on which a scan started,
	 * kept in callback order.
	 */
	private List<Date>      m_scanDates;
	/**
	 * Counts every scan status callback, including scans on a day already listed, so it can exceed
	 * the number of stored dates.
	 */
	private int             m_noOfAudits;
	private String          m_asvNamePlaceHolder;

	@Override
	public String getName()
	{
		return "Cover Page";
	}

	/**
	 * Each token of the contents property, split on spaces, commas or semicolons, names a row. If
	 * a property with that token's name has a value, that value is the content and the name
	 * becomes first letter uppercase, rest lowercase, so "reportName" becomes "Reportname".
	 * Otherwise only title, reportName/planName, sessionDate/scanDate, reportDate and customerInfo
	 * are accepted, each mapped to a fixed name and default content; any other token throws
	 * IllegalArgumentException.
	 */
	@Override
	public void initialize(ILegacyReportCreationContext context)
	{
		ResourceBundle      resources;
		String              contentTypes;
		String              contentType;
		String              content;
		List<String>        sectionNames;
		List<Object>        sectionData;
		StringTokenizer     st;

		resources = context.loadResources("com.belbeno.nexpose.report.CoverPage");

		//Get pre-defined label place-holders
		m_title = resources.getString("title");
		m_runDate = resources.getString("runDate");
		m_runDateRange = resources.getString("runDateRange");
		m_reportDate = resources.getString("reportDate");
		m_failedImageLoad = resources.getString("failedImageLoad");
		m_customerNamePlaceHolder = resources.getString("customerNamePlaceHolder");
		m_asvNamePlaceHolder = resources.getString("asvNamePlaceHolder");

		resources = null;

		//Initialize data structures for storing content
		m_params = new HashMap<String, Object>();
		m_scanDates = new ArrayList<Date>();

		// Dates use the long style and times the medium style of the report locale, both set to
		// the report's configured time zone, so the same-day check in handleScanStatus matches the
		// dates printed.
		m_df = DateFormat.getDateInstance(DateFormat.LONG, context.getReportLocale());
		m_df.setTimeZone(TimeZone.getTimeZone(context.getReportConfig().getTimezone()));

		m_tf = DateFormat.getTimeInstance(DateFormat.MEDIUM, context.getReportLocale());
		m_tf.setTimeZone(TimeZone.getTimeZone(context.getReportConfig().getTimezone()));

		contentTypes = getProperty("contents");
		sectionNames = new ArrayList<String>();
		sectionData = new ArrayList<Object>();

		// A title supplied by the context replaces the resource default before the token loop, so
		// the Title row picks up the override.
		if (context.getReportTitle() != null) {
			m_title = context.getReportTitle();
		}

		//Iterate through the delimited list of content types for each new line
		if (contentTypes != null)
		{
			for (st = new StringTokenizer(contentTypes, " ,;"); st.hasMoreTokens();)
			{
			    contentType = st.nextToken();
			    content = getProperty(contentType);
	
			    if (content != null && content.length() != 0)
			    {
			        if (contentType.length() > 1)
			        {
			        	contentType = Character.toUpperCase(contentType.charAt(0)) + contentType.substring(1).toLowerCase();
			        }
			        else
			        {
			        	contentType = contentType.toUpperCase();
			        }
			    }
			    else if (contentType.equalsIgnoreCase("title"))
			    {
			    	contentType = "Title";
			    	content = m_title;
			    }
			    else if (contentType.equalsIgnoreCase("reportName") || contentType.equalsIgnoreCase("planName"))
			    {
			    	contentType = "ReportName";
			    	content = "$(report_name)";
			    }
			    else if (contentType.equalsIgnoreCase("sessionDate") || contentType.equalsIgnoreCase("scanDate"))
			    {
			    	contentType = "ScanDate";
			    	content = m_runDate;
			    }
			    else if (contentType.equalsIgnoreCase("reportDate"))
			    {
			    	contentType = "ReportDate";
			    	content = m_reportDate;
			    }
			    else if (contentType.equalsIgnoreCase("customerInfo"))
			    {
			        // customerInfo keeps its token spelling as the row name and gets empty
			        // content, so it adds a paragraph with empty text.
			        content = "";
			    }
			    else
			    {
			    	throw new IllegalArgumentException("Invalid content tag specified: " + contentType);
			    }
	
			    sectionNames.add(contentType);
	
			    // Content starting with "image:" names a report image; the six-character prefix is
			    // stripped, so "image:logo.png" looks up "logo.png". A lookup failure becomes a
			    // text row with the failed-image label and the name instead of stopping the
			    // report.
			    if (content.startsWith("image:"))
			    {
			        try
			        {
			        	sectionData.add(context.getReportImageFile(content.substring(6)));
			        }
			        catch (ReportImageServiceException ex)
			        {
			        	sectionData.add(new Text(m_failedImageLoad + " " + content.substring(6)));
			        }
			    }
			    else
			    {
			    	sectionData.add(content);
			    }
			}
		}

		//Default the content for all sections if none are found in the template
		if (sectionNames.size() == 0)
		{
			sectionNames.add("Title");
			sectionData.add(m_title);
			sectionNames.add("ReportName");
			sectionData.add("$(report_name)");
			sectionNames.add("ScanDate");
			sectionData.add(m_runDate);
			sectionNames.add("ReportDate");
			sectionData.add(m_reportDate);
		}

		m_sectionNames = new String[sectionNames.size()];
		sectionNames.toArray(m_sectionNames);
		m_sectionData = new Object[sectionData.size()];
		sectionData.toArray(m_sectionData);
	}

	@Override
	public void build(ILegacyReportCreationContext context) throws ReportException
	{
		Document           d;
		Paragraph          paragraph;
		Section            section;
		CumulativeReportDataStoreManager m;
        Set<SiteOrganization> siteOrganization = null;
		String             name;
		Object             value;
		String             customerName;
		Date               startScanDate = null;
		Date               endScanDate = null;
		Date               scanDate;
		Date               reportDate;
		String             reportSetDate;

		d = context.getMainDoc();
		m_params.clear();
		m = null;

		try
		{
			// Passing this as the handler makes the data store call handleScanStatus, which must
			// happen before m_scanDates and the date variables are read below; m_params is cleared
			// first so variables from an earlier build are dropped.
			m = context.getCumulativeReportDataStoreManager();
			m.scanStatus(this);
			siteOrganization = m.getSiteOrganization();
		}
		catch (SQLException ex)
		{
			throw new RuntimeException("Error encountered creating section: " + getName(), ex);
		}

		//For convenience set up the variables that will be set up as parameters
		m_params.put(getVarName("$(report_name)"), context.getReportName());
		m_params.put(getVarName("$(report_title)"), m_title);

        PCIInfo pciInfo = null;

        pciInfo = getPCIInfo(context);

        // The ASV name comes from the QSA company in the silo's PCI settings, then from the OEM
        // configuration, and finally from the localized placeholder when both are absent.
        if (pciInfo != null && pciInfo.getQSAInfo() != null) {
            customerName = pciInfo.getQSAInfo().getCompanyName().toString();
        } else {
            customerName = context.getOEMConfig().getPCIASVName();
        }

        if (customerName == null) {
            customerName = m_asvNamePlaceHolder;
        }
        m_params.put(getVarName("$(asv_name)"), customerName);

		customerName = getCustomerName(context, siteOrganization);
		m_params.put(getVarName("$(customer_name)"), customerName);

		reportDate = new Date();

		//Set up audit cycle information
		if (m_scanDates.size() > MAX_AUDIT_DATES_TO_LIST)
		{
			for (int i = 0, count = m_scanDates.size(); i < count; i ++)
			{
				scanDate = m_scanDates.get(i);
				
				if (startScanDate == null)
				{
					startScanDate = scanDate;
				}
				
				if (endScanDate == null)
				{
					endScanDate = scanDate;
				}
				
				if (startScanDate.after(scanDate))
				{
					startScanDate = scanDate;
				}
				
				if (endScanDate.before(scanDate))
				{
					endScanDate = scanDate;
				}
			}

			m_params.put(getVarName("$(date_start)"), m_df.format(startScanDate));
			m_params.put(getVarName("$(date_end)"), m_df.format(endScanDate));
			m_params.put(getVarName("$(audit_times)"), new Integer(m_noOfAudits));
		}

		// A reportSetDate parameter, already a string, replaces the formatted current date.
		reportSetDate = (String)context.getParam("reportSetDate");

		if (reportSetDate == null) {
			reportSetDate = m_df.format(reportDate);
		}

		m_params.put(getVarName("$(report_date)"), reportSetDate);
		m_params.put(getVarName("$(report_time)"), reportSetDate);

		// Each row's paragraph gets the class coverPage followed by the row name, for example
		// coverPageTitle.
		section = new Section(null);
		section.setAttribute("class", "coverPage");
		section.setAttribute("noNumbering", "yes");
		d.addChild(section);

		//Set up each item on the cover page
		for (int i = 0; i < m_sectionNames.length; i ++)
		{
			name = m_sectionNames[i];
			value = m_sectionData[i];

			// File values come from image lookups in initialize; they are loaded and centered
			// here, and an image whose getImage is null or whose load throws IOException becomes
			// the failed-image text with the file name.
			if (value instanceof File)
			{
				File file = (File)value;

				try
				{
					ImageFile image = new ImageFile(file);

					if (image.getImage() == null)
					{
						value = new Text(m_failedImageLoad + " " + file.getName());
					}
					else
					{
						value = image;
						((DocElement)value).setAttribute("align", "center");
					}
				}
				catch (IOException ex)
				{
					value = new Text(m_failedImageLoad + " " + file.getName());
				}
			}
			else
			{
				String str = value.toString();
				// When there are too many dates to list, the ScanDate row's text is swapped for
				// the range label before expansion so it can use date_start and date_end.
				if (name.equals("ScanDate") && m_scanDates.size() > MAX_AUDIT_DATES_TO_LIST) {
					str = m_runDateRange;
				}
				str = StringUtils.expandVariables(str, m_params);
				value = new Text(str);

				// The expanded text of the Title row also becomes the document title.
				if (name.equalsIgnoreCase("Title"))
				{
					d.setTitle((String)str);
				}
			}

			paragraph = new Paragraph();
			section.addChild(paragraph);
			paragraph.setAttribute("class", "coverPage" + name);
			paragraph.addChild((DocElement)value);
		}
	}

	/**
	 * The scan start time is formatted as a date, and a date already in m_scanDates, compared as
	 * formatted strings, is not added again. The first scan sets both the date and time variables;
	 * each later scan on a new day appends ", " and its date and drops the time variable, since
	 * one time no longer fits several dates. Scans on Jan 5 at 09:00, Jan 5 at 14:00 and Jan 6
	 * leave date as the two days joined by a comma, no time, and an audit count of 3.
	 */
	@Override
	public void handleScanStatus(ILegacyReportCreationContext context, long scanId, String planname, String siteName, long startTime, long endTime, String status, String stopReason)
	{
		String			str;
		String			scanDateParam;
		String			scanTimeParam;
		String			scanDate;
		String			scanTime;
		Date            scanDateTime;
		boolean			foundScanDate;

		//Keep a count of the number of audits in this report
		m_noOfAudits++;

		//Store in a temporary variable the unique audit reference for this scan
		scanDateParam = getVarName("$(date)");
		scanTimeParam = getVarName("$(time)");
		scanDateTime = new Date(startTime);
		scanDate = m_df.format(scanDateTime);

		//For each scan, add the dates that will be presented onto the report cover as a param in a comma delimited list
		str = (String)m_params.get(scanDateParam);

		if (str != null)
		{
			foundScanDate = false;

			for (int i = 0; i < m_scanDates.size(); i ++)
			{
				if (scanDate.equals(m_df.format(m_scanDates.get(i))))
				{
					foundScanDate = true;
				}
			}

			//Only add the audit date param if the date is not present
			if (!foundScanDate)
			{
				m_scanDates.add(scanDateTime);
				m_params.put(scanDateParam, str + ", " + scanDate);
				m_params.remove(scanTimeParam);
			}
		}
		else
		{
			m_scanDates.add(scanDateTime);
			m_params.put(scanDateParam, scanDate);
			m_params.put(scanTimeParam, m_tf.format(scanDateTime));
		}
	}

	/**
	 * Strips the first two characters and the last one, turning "$(report_name)" into
	 * "report_name", matching the keys stored in m_params.
	 */
	private String getVarName(String name)
	{
		return name.substring(2, name.length() - 1);
	}

	/**
	 * Joins distinct site organization names with ", ", skipping null names and treating names
	 * that differ only in case as one, keeping the first spelling seen. If no name is found, it
	 * falls back to the merchant company name from the PCI settings and then to the localized
	 * placeholder.
	 */
	private String getCustomerName(ILegacyReportCreationContext context, Set<SiteOrganization> org)
	{
		HashSet<String> customerList = new HashSet<>();
		StringBuffer result = new StringBuffer();
		PCIInfo pciInfo = null;
		for(SiteOrganization organization : org) {
			String customerName = organization.getName();
			if(customerName != null) {
				if(customerList.add(customerName.toLowerCase())) {
					if(!result.toString().isEmpty()){
						result.append(", ");
					}
					result.append(customerName);
				}
			}
		}

		if (result.toString().isEmpty())
        {
            pciInfo = getPCIInfo(context);
            if (pciInfo != null && pciInfo.getMerchantInfo() != null) {
                return pciInfo.getMerchantInfo().getCompanyName().toString();
            } else {
                return m_customerNamePlaceHolder;
            }
        }
        return result.toString();
	}

	/**
	 * Looks up the silo for the report configuration's silo ID inside an AdminGlobalTask run
	 * synchronously, returning null when no silo is found; any Throwable is rethrown as a
	 * RuntimeException naming this section.
	 */
	private PCIInfo getPCIInfo(final ILegacyReportCreationContext context) {
        try {
            return (PCIInfo) new AdminGlobalTask("getPciInfo", () -> {
                final Silo silo =
                        NexsharedAvoidUsingMeBeanProvider.getLegacySiloService()
                        .getSilo(context.getReportConfig().getID().getSiloID());

                return silo != null ? silo.getPCIInfo() : null;
            }).runSynchronously();
        } catch (final Throwable t) {
            throw new RuntimeException("Error while retrieving PCI info : " + getName(), t);
        }
	 }
}
