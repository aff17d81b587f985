package com.belbeno.nexpose.nsc.controller;

import com.belbeno.io.BufferedFormattedWriter;
import com.belbeno.log.LoggerConstants;
import com.belbeno.nex.system.paging.Page;
import com.belbeno.nex.system.paging.PageCriteria;
import com.belbeno.nex.system.user.UserPreferences;
import com.belbeno.nexpose.nsc.http.dyntable.RiskModelSynopsisExporter;
import com.belbeno.nexpose.risk.RiskService;
import com.belbeno.nexpose.risk.service.RiskServiceException;

import java.io.IOException;
import java.util.Locale;
import java.util.Objects;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.sf.json.JSONObject;
import net.sf.json.JsonConfig;

import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * Controller for handling risk-specific requests.
 */
@PrivateAPI
public class RiskController extends BaseTableController
{
	/**
	 * Backend service used by every endpoint here. It must be injected before the first request,
	 * because no handler checks it for null.
	 */
	private RiskService m_riskService;

	/**
	 * Sets the backend risk service (injected)
	 * 
	 * @param riskService
	 *            The backend risk service. Cannot be null.
	 */
	public void setRiskService(RiskService riskService)
	{
		// Rejecting null here makes a missing service fail at wiring time instead of on the first
		// request.
		m_riskService = Objects.requireNonNull(riskService, "The risk service parameter cannot be null");
	}

	/**
	 * Method for handling risk model requests. Writes the risk model synopsis
	 * as XML to the response.
	 * 
	 * @param request
	 *            The HTTP request
	 * @param response
	 *            The HTTP response
	 * @param locale
	 *            The user's locale
	 * @param tableID
	 *            The ID of the table
	 * @throws IOException
	 *             An error occurred reading the file/stream
	 * @throws RiskServiceException
	 *             An error occurred communicating with the back-end service.
	 */
	@RequestMapping(value = "/risk/model", method =
	{ RequestMethod.GET, RequestMethod.HEAD })
	public void getRiskModel(HttpServletRequest request, HttpServletResponse response, Locale locale,
			@RequestParam(value = "tableID", required = false) String tableID) throws IOException, RiskServiceException
	{
		// Set before getWriter() is called, because the servlet container fixes the response
		// encoding once the writer has been obtained.
		response.setContentType("text/xml");
		// tableID is optional and may be null. It is passed to the exporter unchanged.
		new RiskModelSynopsisExporter(m_riskService, locale).export(new BufferedFormattedWriter(response.getWriter()), tableID);
	}

	/**
	 * Returns the current status of the risk score calculation service.
	 *
	 * @return The status of risk score calc service as {@link String}.
	 */
	@RequestMapping(value = "/risk/calculation/status", method =
	{ RequestMethod.GET, RequestMethod.HEAD })
	@ResponseBody
	public String getRiskCalculationStatus()
	{
		// The status string is written to the response body as is.
		return m_riskService.getRiskScoreCalculationStatus();
	}

	/**
	 * Method for handling requests for risk score calculation history table in
	 * the admin page. This gets initiated by yui datatable. Contains parameters
	 * to fetch a "page" of information based on criteria. The criteria includes
	 * sortColumn (can be null), startIndex (current page number), dir(direction
	 * - ASC/DESC), results(number of rows on a page)
	 *
	 * @param locale
	 *            The locale
	 * @param dir
	 *            The sort direction
	 * @param results
	 *            The number of results
	 * @param startIndex
	 *            The start index
	 * @param sort
	 *            The sort column
	 * @return The data grid UI for the risk score calculation history
	 */
	@RequestMapping(value = "/risk/calculations", method = RequestMethod.POST)
	@ResponseBody
	public String fetchRiskScoreCalculationHistory(Locale locale, @RequestParam("dir") String dir, @RequestParam("results") int results,
			@RequestParam("startIndex") int startIndex, @RequestParam("sort") String sort)
	{
		// verify direction before doing anything else
		if (dir.isEmpty() || sort.isEmpty())
		{
			// An empty direction or sort column answers with a localized error message as the
			// body, not an HTTP error status. The table gets this text in place of JSON.
			return m_messageSource.getMessage("dataTransferPrevented.error", null, locale);
		}
		UserPreferences prefs = new UserPreferences();
		// Zero or negative page sizes fall back to the rows per page of a fresh preferences
		// object, for example results=0 becomes prefs.getRowsPerPage().
		if (results <= 0)
		{
			results = prefs.getRowsPerPage();
		}
		// The calculation table reuses the strategy usage mappings. A front-end name such as
		// "startDate" becomes "start_date", and an unknown name gives null.
		String fSort = fromFrontEndToBackEnd(sort, RiskStrategyUsageColumnMappings.values());
		if (fSort == null)
		{
			// An unrecognized column is sent on as "-1", the marker these controllers also use for
			// "no usable paging value".
			fSort = "-1";
		}

		// The table's default sort, "start_date:-1", and its name come from the enum rather than
		// from the request.
		PageCriteria criteria = buildPageCriteria(dir, results, startIndex, fSort,
				RiskStrategyUsageColumnSort.RISK_SCORE_CALCULATION_TABLE.getDefaultColumnSort(),
				RiskStrategyUsageColumnSort.RISK_SCORE_CALCULATION_TABLE.getTableName());
		return getRiskScoreCalculationHistory(criteria, locale, RiskStrategyUsageColumnSort.RISK_SCORE_CALCULATION_TABLE.getTableName(), prefs);
	}

	/**
	 * This method returns the risk strategy usage table data and
	 * pagination-specific information gathered from the page criteria fields.
	 *
	 * @param locale
	 *            Locale of the User making the request.
	 * @param dir
	 *          The direction typically indicated as ASC or DESC
	 * @param results
	 *          The number of results
	 * @param startIndex
	 *          The start index
	 * @param sort
	 *          The sort column
	 * @return The data grid UI for the risk strategy usage table
	 */
	@RequestMapping(value = "/risk/usage", method = RequestMethod.POST)
	@ResponseBody
	public String fetchRiskStrategyUsageHistory(Locale locale, @RequestParam("dir") String dir, @RequestParam("results") int results,
			@RequestParam("startIndex") int startIndex, @RequestParam("sort") String sort)
	{
		// verify direction before doing anything else
		if (dir.isEmpty() || sort.isEmpty())
		{
			return m_messageSource.getMessage("dataTransferPrevented.error", null, locale);
		}
		UserPreferences prefs = new UserPreferences();
		if (results <= 0)
		{
			results = prefs.getRowsPerPage();
		}
		String fSort = fromFrontEndToBackEnd(sort, RiskStrategyUsageColumnMappings.values());
		if (fSort == null)
		{
			fSort = "-1";
		}
		PageCriteria criteria = buildPageCriteria(dir, results, startIndex, fSort,
				RiskStrategyUsageColumnSort.RISK_STRATEGY_USAGE_TABLE.getDefaultColumnSort(),
				RiskStrategyUsageColumnSort.RISK_STRATEGY_USAGE_TABLE.getTableName());
		return getRiskStrategyUsageHistory(criteria, locale, RiskStrategyUsageColumnSort.RISK_STRATEGY_USAGE_TABLE.getTableName(), prefs);
	}
	/**
	 * This method returns the risk score calculation history table data and
	 * pagination-specific information gathered from the page criteria fields.
	 * 
	 * @param pageCriteria
	 *            The criteria for retrieving the page information
	 * @param locale
	 *            Locale of the User making the request.
	 * @param tableName
	 *            The name of the data table
	 * @param prefs
	 *            The user preferences for this table
	 * @return JSON String containing the risk calculation history table data.
	 */
	protected String getRiskScoreCalculationHistory(PageCriteria pageCriteria, Locale locale, String tableName, UserPreferences prefs)
	{
		try
		{
			// The total is the unpaged row count, while the rows are only the requested page. Page
			// needs both to report pagination.
			Page page = Page.buildPage(m_riskService.getRiskScoreCalculationHistoryCount(),
					m_riskService.getRiskScoreCalculationHistory(pageCriteria), pageCriteria);
			// The sort column is translated back to its front-end name so the table can mark the
			// sorted column.
			page.setSortColumn(fromBackEndToFrontEnd(page.getSortColumn(), RiskStrategyUsageColumnMappings.values()));
			return JSONObject.fromObject(page, new JsonConfig()).toString();
		}
		catch (Exception e)
		{
			// Any failure, including JSON conversion, is logged and turned into a localized
			// message, so the caller always receives a string. tableName and prefs are not read
			// here.
			LoggerConstants.DEFAULT_LOGGER.error("Error retrieving data from database", e);
			return m_messageSource.getMessage("populatingTablePrevented.error", null, locale);
		}
	}

	/**
	 * This method returns the risk strategy usage history table data and
	 * pagination-specific information gathered from the page criteria fields.
	 *
	 * @param pageCriteria
	 *            The criteria for retrieving the page information
	 * @param locale
	 *            User's locale
	 * @param tableName
	 *            The name of the data table
	 * @param prefs
	 *            The user preferences for this table
	 * @return A JSON-formatted string to display.
	 */
	protected String getRiskStrategyUsageHistory(PageCriteria pageCriteria, Locale locale, String tableName, UserPreferences prefs)
	{
		try
		{
			// The total is the unpaged usage count, while the rows are only the requested page.
			Page page = Page.buildPage(m_riskService.getRiskStrategyUsageHistoryCount(),
					m_riskService.getRiskStrategyUsageHistory(pageCriteria), pageCriteria);
			// The column is mapped back to its front-end name for the table.
			page.setSortColumn(fromBackEndToFrontEnd(page.getSortColumn(), RiskStrategyUsageColumnMappings.values()));
			return JSONObject.fromObject(page, new JsonConfig()).toString();
		}
		catch (Exception e)
		{
			// Errors are logged and answered with a localized message instead of being propagated.
			LoggerConstants.DEFAULT_LOGGER.error("Error retrieving data from database", e);
			return m_messageSource.getMessage("populatingTablePrevented.error", null, locale);
		}
	}
}
