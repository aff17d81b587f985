package com.belbeno.nexpose.nsc.controller;

import com.belbeno.csv.CSVBuilder;
import com.belbeno.csv.CSVProcessingException;
import com.belbeno.csv.ICSVColumnNameMapper;
import com.belbeno.nex.nsc.asset.software.SoftwareService;
import com.belbeno.nex.nsc.asset.software.SoftwareSynopsis;
import com.belbeno.nex.system.paging.Page;
import com.belbeno.nex.system.paging.PageCriteria;

import java.io.IOException;
import java.util.Locale;

import javax.servlet.http.HttpServletResponse;

import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * Controller handling requests for software inventory.
 */
@PrivateAPI
public class SoftwareController extends BaseTableController
{
	/**
	 * Prefix for software CSV column message keys
	 */
	private static final String SOFTWARE_CSV_PREFIX_ = "software.csv.";

	/**
	 * Setter for property 'SoftwareService'.
	 * 
	 * @param softwareService Value to set.
	 */
	public void setSoftwareService(SoftwareService softwareService)
	{
		m_softwareService = softwareService;
	}

	/**
	 * Handler for GET requests for software inventory.
	 * 
	 * @param dir The direction of the sort. e.g. "ASC" or "DESC"
	 * @param results The number of search results or -1
	 * @param startIndex The starting index or -1
	 * @param sort The sort key. e.g. "program"
	 * @return {@link Page} of {@link SoftwareSynopsis} instances.
	 */
	@RequestMapping(value = "/software", method = {RequestMethod.GET, RequestMethod.HEAD, RequestMethod.POST})
	@ResponseBody 
	public Page<SoftwareSynopsis> getSoftware(@RequestParam(value = "dir", defaultValue = "-1", required = false) String dir,
			@RequestParam(value = "results", defaultValue = "-1", required = false) int results,
			@RequestParam(value = "startIndex", defaultValue = "-1", required = false) int startIndex,
			@RequestParam(value = "sort", defaultValue = "program", required = false) String sort)
	{
		// The "-1" defaults for dir, results and startIndex are passed on unchanged;
		// "program:DESC" and "software" go to buildPageCriteria alongside them.
		PageCriteria criteria = buildPageCriteria(dir, results, startIndex, sort, "program:DESC", "software");

		return m_softwareService.getSoftware(criteria);
	}

	/**
	 * Handler return the software search results as CSV.
	 * 
	 * @param response The http response.
	 * @param locale The user's locale.
	 * @param tableId The table ID, also used as the CSV file name.
	 * @throws IOException
	 * @throws CSVProcessingException
	 */
	@RequestMapping(value = "/software/csv", method = {RequestMethod.GET, RequestMethod.HEAD})
	public void getSoftwareCSV(HttpServletResponse response, final Locale locale, @RequestParam(value = "table-id", defaultValue = "software", required = false) String tableId) throws IOException, CSVProcessingException
	{
		// Create a criteria to collect all possible software results.
		PageCriteria criteria = getCSVCriteriaForTable(tableId);

		// The query runs before prepareResponseForCSV, so a failed lookup throws before any CSV
		// response setup is applied.
		Page<SoftwareSynopsis> searchResults = m_softwareService.getSoftware(criteria);

		prepareResponseForCSV(response, locale, tableId + ".csv");

		// Each column header is looked up as prefix plus property name; for example, a property
		// "name" uses the key "software.csv.name".
		new CSVBuilder().buildCSV(SoftwareSynopsis.class, searchResults.getRecords(), response.getWriter(), new ICSVColumnNameMapper()
		{
			@Override
			public String mapColumnName(String propertyName)
			{
				// This getMessage overload has no default text, so a property without a matching
				// key makes the MessageSource throw instead of producing a header.
				return m_messageSource.getMessage(SOFTWARE_CSV_PREFIX_ + propertyName, null, locale);
			}
		});
	}
	
	private SoftwareService m_softwareService;
}
