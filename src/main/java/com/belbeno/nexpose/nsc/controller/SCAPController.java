package com.belbeno.nexpose.nsc.controller;

import com.belbeno.assessment.policy.OvalContentSource;
import com.belbeno.assessment.policy.PolicyBenchmark;
import com.belbeno.assessment.policy.service.PolicyServiceException;
import com.belbeno.log.LoggerConstants;
import com.belbeno.multitenant.silo.ISiloIDProvider;
import com.belbeno.nex.domain.policy.PolicyCheckID;
import com.belbeno.nex.system.paging.Page;
import com.belbeno.nex.system.paging.PageCriteria;
import com.belbeno.nex.system.user.UserPreferences;
import com.belbeno.nexpose.license.PolicyLicenseManager;
import com.belbeno.nexpose.nsc.controller.dto.SCAPMetadata;
import com.belbeno.nexpose.policy.PolicyService;
import com.belbeno.nexpose.policy.service.PolicyCheckSourceService;
import com.belbeno.nexpose.scap.cce.CCEDictionary;
import com.belbeno.nexpose.scap.cce.service.CCEService;
import com.belbeno.nexpose.scap.cce.service.CCEServiceException;
import com.belbeno.spring.mvc.mapping.OverrideTypeRequestMapping;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.activation.MimetypesFileTypeMap;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import net.sf.json.JSONObject;
import net.sf.json.JsonConfig;
import net.sf.json.processors.JsonBeanProcessor;

import org.springframework.core.io.Resource;
import org.springframework.util.FileCopyUtils;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Controller for handling SCAP requests.
 */
@PrivateAPI
public class SCAPController extends BaseTableController
{
	/**
	 * The three services below must be injected before requests arrive; their setters reject null.
	 */
	private PolicyService m_policyService;
	private CCEService m_cceService;
	private ISiloIDProvider m_siloIDProvider;
	/**
	 * Read on every date lookup. A new input stream is opened and the document parsed again each
	 * time.
	 */
	private Resource m_scapResource;

	/**
	 * Sets the back end CCE service (injected)
	 *
	 * @param cceService
	 *            Cannot be null.
	 */
	public void setCceService(CCEService cceService)
	{
		m_cceService = Objects.requireNonNull(cceService, "The cceService parameter cannot be null");
	}

	/**
	 * Sets the silo ID provider (injected)
	 *
	 * @param siloIDProvider
	 *            Cannot be null.
	 */
	public void setSiloIDProvider(ISiloIDProvider siloIDProvider)
	{
		m_siloIDProvider = Objects.requireNonNull(siloIDProvider, "The silo ID provider parameter cannot be null");
	}

	/**
	 * Sets the backend policy service (injected)
	 * 
	 * @param policyService
	 *            Cannot be null.
	 */
	public void setPolicyService(PolicyService policyService)
	{
		m_policyService = Objects.requireNonNull(policyService, "The policyService parameter cannot be null");
	}

	/**
	 * This method forwards the users to the SCAP content page. It populates SCAP metadata into the request for viewing.
	 * 
	 * @param request
	 *            The {@link HttpServletRequest}.
	 * @return The path to the SCAP page.
	 */
	@OverrideTypeRequestMapping
	@RequestMapping("/admin/scap.jsp")
	public String forwardSCAP(HttpServletRequest request) throws CCEServiceException
	{
		// CPE, CVE and CVSS dates come from the SCAP resource. CCE dates come from the CCE service
		// and are listed only under a policy engine v2 license.
		List<SCAPMetadata> scapMetadatas = new ArrayList<>();
		scapMetadatas.add(getMetadata("CPE 2.2"));
		scapMetadatas.add(getMetadata("CPE 2.3"));
		scapMetadatas.add(getMetadata("CVE"));
		scapMetadatas.add(getMetadata("CVSS"));
		if (PolicyLicenseManager.getInstance().isLicensedForPolicyEngineV2(m_siloIDProvider.getID()))
		{
			SCAPMetadata cceMetadata = getCCEMetadata();
			scapMetadatas.add(cceMetadata);
		}
		request.setAttribute("scapMetadata", scapMetadatas);
		return "admin/scap";
	}

	/**
	 * Retrieves the OVAL content source information for the data table to render.
	 * 
	 * @param locale
	 *            User's locale
	 * @param direction
	 *            The order in which to sort the results
	 * @param rowsPerPage
	 *            The number of rows to retrieve
	 * @param startIndex
	 *            The page index
	 * @param sort
	 *            The column to sort by
	 * @return A JSON string used for rendering the table
	 */
	@OverrideTypeRequestMapping
	@RequestMapping(value = "/admin/ovalcontent.jsp", method = RequestMethod.POST)
	@ResponseBody
	public String fetchOvalContent(Locale locale, @RequestParam("dir") String direction, @RequestParam("results") int rowsPerPage,
			@RequestParam("startIndex") int startIndex, @RequestParam("sort") String sort)
	{
		// An empty direction or sort column is not supported
		if (direction.isEmpty() || sort.isEmpty())
		{
			return m_messageSource.getMessage("dataTransferPrevented.error", null, locale);
		}

		// Retrieve the user preferences in case the results or sort columns are "-1"
		UserPreferences prefs = new UserPreferences();
		// A "-1" in any of the four parameters marks the whole paging request as unusable. Row
		// count and start index are then both passed as -1.
		boolean pagingInfoInvalid = ("-1".equals(direction) || rowsPerPage == -1 || startIndex == -1 || "-1".equals(sort));

		boolean ascending = true;
		PageCriteria pageCriteria = new PageCriteria(pagingInfoInvalid ? -1 : rowsPerPage,
				pagingInfoInvalid ? (long) -1 : (long) startIndex);
		// Only a row count of -1 skips recording the column preference. A "-1" direction or sort
		// with a valid row count still records one.
		if (rowsPerPage != -1)
		{
			// Either "DESC" or "yui-dt-desc" means descending, ignoring case. Any other value,
			// including "-1", sorts ascending.
			if ("DESC".equalsIgnoreCase(direction) || "yui-dt-desc".equalsIgnoreCase(direction))
				ascending = false;

			// Set the criteria to use
			prefs.addNewColumnPreference(fromFrontEndToBackEnd(sort, OvalColumnMappings.values()), ascending, true);
			prefs.setRowsPerPage(rowsPerPage);
		}

		// This must run before findColumnMapping, which reads the first column preference from
		// pageCriteria.
		synchronizeUserPreferences(pageCriteria, OvalColumnSort.OVAL_FILE_TABLE, prefs);
		OvalColumnMappings columns = findColumnMapping(pageCriteria);

		// Retrieve the results based on the criteria fed into the web service
		PolicyCheckSourceService pcss = new PolicyCheckSourceService(m_siloIDProvider.getID());
		// Each benchmark's check IDs need a separate service call, so the cost grows with the
		// number of benchmarks.
		final Collection<PolicyBenchmark> policyBenchmarks = m_policyService.getPolicyBenchmarks();
		Map<PolicyBenchmark, Collection<PolicyCheckID>> policyBenchmarksChecks = new HashMap<>();
		for (PolicyBenchmark benchmark : policyBenchmarks)
		{
			policyBenchmarksChecks.put(benchmark, m_policyService.getPolicyCheckIDs(benchmark.getTypedID()));
		}
		List<OvalContentSource> allOvalContent = pcss.getCheckSourceReferences(policyBenchmarksChecks);

		// We need to sort manually, using a comparator and paginate the list
		Collections.sort(allOvalContent, columns.getComparator(locale, ascending));
		// startIndex is a row offset, not a page number. It is narrowed from the criteria's long.
		List<OvalContentSource> ovalContent = getPagedResults(allOvalContent, pageCriteria.getRowsPerPage(), (int) pageCriteria.getStartIndex());
		// The page reports the unpaged total so the table can compute page counts.
		Page<OvalContentSource> page = Page.buildPage(allOvalContent.size(), ovalContent, pageCriteria);
		page.setSortColumn(columns.getFrontEndColumnName());

		// {ovalName, relativePath, lastGenerated, lastUpdated}
		JsonConfig jsonConfig = new JsonConfig();
		// This processor decides the four JSON fields each row carries. Without it the full bean
		// would be serialized.
		jsonConfig.registerJsonBeanProcessor(OvalContentSource.class, new OvalContentBeanProcessor());
		return JSONObject.fromObject(page, jsonConfig).toString();
	}

	/**
	 * Retrieves the Policy content source information for the data table to render.
	 *
	 * @param locale
	 *            User's locale
	 * @param direction
	 *            The order in which to sort the results
	 * @param rowsPerPage
	 *            The number of rows to retrieve
	 * @param startIndex
	 *            The page index
	 * @param sort
	 *            The column to sort by
	 * @return A JSON string used for rendering the table
	 */
	@OverrideTypeRequestMapping
	@RequestMapping(value = "/admin/policycontent.jsp", method = RequestMethod.POST)
	@ResponseBody
	public String fetchPolicyContent(Locale locale, @RequestParam("dir") String direction, @RequestParam("results") int rowsPerPage,
			@RequestParam("startIndex") int startIndex, @RequestParam("sort") String sort)
	{
		// An empty direction or sort column is not supported
		if (direction.isEmpty() || sort.isEmpty())
		{
			return m_messageSource.getMessage("dataTransferPrevented.error", null, locale);
		}

		// Retrieve the user preferences in case the results or sort columns are "-1"
		UserPreferences prefs = new UserPreferences();
		boolean pagingInfoInvalid = ("-1".equals(direction) || rowsPerPage == -1 || startIndex == -1 || "-1".equals(sort));

		boolean ascending = true;
		PageCriteria pageCriteria = new PageCriteria(pagingInfoInvalid ? -1 : rowsPerPage,
				pagingInfoInvalid ? (long) -1 : (long) startIndex);
		if (rowsPerPage != -1)
		{
			if ("DESC".equalsIgnoreCase(direction) || "yui-dt-desc".equalsIgnoreCase(direction))
				ascending = false;

			// Set the criteria to use
			prefs.addNewColumnPreference(fromFrontEndToBackEnd(sort, OvalColumnMappings.values()), ascending, true);
			prefs.setRowsPerPage(rowsPerPage);
		}

		synchronizeUserPreferences(pageCriteria, OvalColumnSort.POLICY_FILE_TABLE, prefs);
		OvalColumnMappings columns = findColumnMapping(pageCriteria);

		// Retrieve the results based on the criteria fed into the web service
		PolicyCheckSourceService pcss = new PolicyCheckSourceService(m_siloIDProvider.getID());
		final Collection<PolicyBenchmark> policyBenchmarks = m_policyService.getPolicyBenchmarks();
		Map<PolicyBenchmark, Collection<PolicyCheckID>> policyBenchmarksChecks = new HashMap<>();
		for (PolicyBenchmark benchmark : policyBenchmarks)
		{
			policyBenchmarksChecks.put(benchmark, m_policyService.getPolicyCheckIDs(benchmark.getTypedID()));
		}
		List<OvalContentSource> allOvalContent = pcss.getCheckSourceReferences(policyBenchmarksChecks);

		// Keep one entry per distinct datastream
		List<OvalContentSource> allPolicyFiles = new ArrayList<>();
		// The first entry seen for each datastream wins, and entries without a datastream are
		// dropped. Deduplication runs before sorting, so the kept entry depends on the order the
		// service returns.
		Set<String> addedFiles = new HashSet<>();
		for (OvalContentSource content : allOvalContent)
		{
			final String dataStream = content.getDatastream();
			if (dataStream != null && !addedFiles.contains(dataStream))
			{
				addedFiles.add(dataStream);
				allPolicyFiles.add(content);
			}
		}

		// We need to sort manually, using a comparator and paginate the list
		Collections.sort(allPolicyFiles, columns.getComparator(locale, ascending));
		List<OvalContentSource> policyContent = getPagedResults(allPolicyFiles,
				pageCriteria.getRowsPerPage(), (int) pageCriteria.getStartIndex());
		Page<OvalContentSource> page = Page.buildPage(allPolicyFiles.size(), policyContent, pageCriteria);
		page.setSortColumn(columns.getFrontEndColumnName());

		// {ovalName, relativePath, lastGenerated, lastUpdated}
		JsonConfig jsonConfig = new JsonConfig();
		// Rows here show datastream name and path rather than the per-file name and path of the
		// OVAL table.
		jsonConfig.registerJsonBeanProcessor(OvalContentSource.class, new PolicyContentBeanProcessor());
		return JSONObject.fromObject(page, jsonConfig).toString();
	}

	/**
	 * Allows the user to download the OVAL (or Policy) file.
	 *
	 * @param locale
	 *            The locale of the request
	 * @param response
	 *            The HTTP response for writing to the output stream
	 * @param relativePath
	 *            The relative path of the OVAL file
	 * @throws IOException
	 *             Error reading the file
	 * @throws PolicyServiceException
	 *             Error retrieving the policy information
	 */
	@OverrideTypeRequestMapping
	@RequestMapping("/admin/getOvalData.jsp")
	public void getOvalData(Locale locale, HttpServletResponse response, @RequestParam("relativePath") String relativePath)
			throws IOException, PolicyServiceException
	{
		// Retrieve the OVAL path information to find the OVAL file
		Map<PolicyBenchmark, Collection<PolicyCheckID>> policyBenchmarksChecks = new HashMap<>();
		final Collection<PolicyBenchmark> policyBenchmarks = m_policyService.getPolicyBenchmarks();
		for (PolicyBenchmark benchmark : policyBenchmarks)
		{
			policyBenchmarksChecks.put(benchmark, m_policyService.getPolicyCheckIDs(benchmark.getTypedID()));
		}
		List<OvalContentSource> ovalContent = new PolicyCheckSourceService(m_siloIDProvider.getID())
				.getCheckSourceReferences(policyBenchmarksChecks);

		OvalContentSource content = null;
		Boolean fromDatastream = null;
		// The first entry matching either path wins. A match on the relative path serves the
		// source file, and a match on the datastream path serves the datastream file.
		for (OvalContentSource contentToCheck : ovalContent)
		{
			if (relativePath.equals(contentToCheck.getRelativePath()))
			{
				content = contentToCheck;
				fromDatastream = false;
				break;
			}
			else if (relativePath.equals(contentToCheck.getDatastreamPath()))
			{
				content = contentToCheck;
				fromDatastream = true;
				break;
			}
		}
		if (content == null)
		{
			// Raised as IllegalArgumentException so that handleNotFoundError answers with a 404
			// carrying this message.
			throw new IllegalArgumentException(m_messageSource.getMessage("ovalFileNotFound.error", new Object[] { relativePath }, locale));
		}
		// fromDatastream is always set together with content. This check guards the unboxing in
		// the conditional below.
		if (fromDatastream == null)
		{
			throw new IllegalArgumentException(m_messageSource.getMessage("ovalFileNotFound.error", new Object[] { relativePath }, locale));
		}

		File file = fromDatastream
				? content.getDatastreamFile()
				: content.getSourceFile();
		// A path that matched but points at a missing file or a directory is also answered with a
		// 404.
		if (!file.isFile())
		{
			throw new IllegalArgumentException(m_messageSource.getMessage("ovalFileNotFound.error", new Object[] { relativePath }, locale));
		}
		response.setContentType(new MimetypesFileTypeMap().getContentType(file));
		response.setContentLength((int) file.length());
		// The download name comes from the file on disk, not from the requested path.
		response.setHeader("Content-Disposition", "attachment; filename=\"" + file.getName() + "\"");

		// copy the stream!
		FileCopyUtils.copy(new BufferedInputStream(new FileInputStream(file)), new BufferedOutputStream(response.getOutputStream()));
	}

	/**
	 * Sets the SCAP Resource.
	 *
	 * @param scapResource
	 *            SCAP Resource
	 */
	public void setDateResource(Resource scapResource)
	{
		// Must be set before the SCAP page is requested, since parseDate opens this resource for
		// every date.
		m_scapResource = scapResource;
	}

	/**
	 * Handles any file not found exceptions needed for retrieving information in this method. Sends a
	 * {@link HttpServletResponse#SC_NOT_FOUND} error
	 *
	 * @param e
	 *            the exception
	 * @param response
	 *            the response
	 * @throws IOException
	 *             if an error occurs
	 */
	@ExceptionHandler(IllegalArgumentException.class)
	public void handleNotFoundError(Throwable e, HttpServletResponse response) throws IOException
	{
		// Every IllegalArgumentException thrown in this controller becomes a 404, with the
		// exception message as the error text.
		response.sendError(HttpServletResponse.SC_NOT_FOUND, e.getMessage());
	}

	/**
	 * This method takes paged results from a list and returns just the paginated
	 * element based on rowsPerPage (number of results per page) and startIndex (where to start).
	 *
	 * @param allResults
	 *            The results to paginate
	 * @param rowsPerPage
	 *            Number of results to return
	 * @param startIndex
	 *            Where to start the results
	 * @return Paginated results
	 */
	private List<OvalContentSource> getPagedResults(List<OvalContentSource> allResults, int rowsPerPage, int startIndex)
	{
		// Out-of-range starts give an empty list. A zero or negative rowsPerPage returns
		// everything from startIndex on. For example, 25 items with rowsPerPage 10 and startIndex
		// 20 give size 5 and return 5 items.
		List<OvalContentSource> results = new ArrayList<>();

		// Check to make sure the paging is valid
		if (startIndex >= 0 && startIndex < allResults.size())
		{
			int size = allResults.size() - startIndex;
			int numResults = (rowsPerPage > 0 && rowsPerPage < size) ? rowsPerPage : size;
			for (int i = 0; i < numResults; i++)
				results.add(allResults.get(startIndex + i));
		}

		return results;
	}

	/**
	 * Retrieve the date information of the scap dataset from the Resource that
	 * contains the data.
	 * 
	 * @param dataType
	 *            The type of date to get. Either CPE 2.2, CPE 2.3, CVE or CVSS.
	 */
	private SCAPMetadata getMetadata(final String dataType)
	{
		// Each date is looked up separately, so the resource is read twice per data type. A failed
		// lookup leaves only that date null.
		SCAPMetadata metadata = new SCAPMetadata(dataType);
		metadata.setGeneratedDate(parseDate(dataType, "generated"));
		metadata.setUpdatedDate(parseDate(dataType, "updated"));
		return metadata;
	}

	/**
	 * Retrieve the date information of the cce dataset from the CCE service.
	 * 
	 * @throws CCEServiceException
	 *             Error retrieving the CCE dictionary
	 */
	private SCAPMetadata getCCEMetadata() throws CCEServiceException
	{
		SCAPMetadata cceMetadata = new SCAPMetadata("CCE");
		CCEDictionary cceDictionary = m_cceService.getCCEDictionary();
		// Without a dictionary the CCE entry is still listed, but with both dates null.
		if (cceDictionary != null)
		{
			cceMetadata.setGeneratedDate(cceDictionary.getDate());
			cceMetadata.setUpdatedDate(cceDictionary.getLastModified());
		}

		return cceMetadata;
	}

	/**
	 * Parse the Resource that contains the SCAP date data into a Date object
	 * for easier retrieval. The dataType attribute describes the SCAP dataset.
	 * The dateType attribute describes the type date within the dataset.
	 * <p>
	 * </p>
	 * This method can fail, so it returns null if it does.
	 * 
	 * @param dataType
	 *            The type of date to get. (In this case: CVE, CVSS, CPE 2.2,
	 *            CPE 2.3)
	 */
	private Date parseDate(final String dataType, final String dateType)
	{
		try
		{
			// A new formatter on each call, since SimpleDateFormat is not thread-safe. With "yy",
			// two-digit years resolve into the century window around the current date.
			DateFormat sdf = new SimpleDateFormat("yy-MM-dd");
			InputSource is = new InputSource(m_scapResource.getInputStream());
			// The encoding is set explicitly because the input source wraps a raw byte stream.
			is.setEncoding("UTF-8");
			String rawDate = parseRawDate(is, dataType, dateType);

			// A missing element is logged and yields a null date rather than an exception.
			if (rawDate == null)
			{
				LoggerConstants.DEFAULT_LOGGER.error("Unable to locate ScapDataDate with dataType '" + dataType + "' " + "and dateType '" + dateType + "'");
				return null;
			}

			try
			{
				return sdf.parse(rawDate);
			}
			catch (ParseException e)
			{
				// A parse error falls through to the final return null.
				LoggerConstants.DEFAULT_LOGGER.error("Error parsing scap date", e);
			}
		}
		catch (XPathExpressionException e)
		{
			LoggerConstants.DEFAULT_LOGGER.error("Invalid xpath when attempting to locate ScapDataDate element with dataType '" + dataType + "' and dateType '"
					+ dateType + "'");
		}
		catch (IOException e)
		{
			LoggerConstants.DEFAULT_LOGGER.error("Error reading scap dates", e);
		}

		return null;
	}

	/**
	 * Utility function to parse the "raw" date from the input source.
	 *
	 * @param is
	 *            The input source
	 * @param dataType
	 *            The type of data (CVE/CPE/CVSS)
	 * @param dateType
	 *            "type" of date
	 * @return The raw date string
	 * @throws XPathExpressionException
	 *             Error reading from the XML tree with xpath
	 */
	private String parseRawDate(InputSource is, final String dataType, final String dateType) throws XPathExpressionException
	{
		// Callers pass only the fixed data type names and "generated" or "updated". If several
		// elements match, the first one is used.
		String expression = "//ScapDataDates/ScapDataDate[@dataType = \"" + dataType + "\" and @dateType =\"" + dateType + "\"]";
		XPath xpath = XPathFactory.newInstance().newXPath();
		// Evaluating against an InputSource parses the whole document on every call.
		NodeList list = (NodeList) xpath.evaluate(expression, is, XPathConstants.NODESET);
		if (list.getLength() >= 1)
		{
			return list.item(0).getTextContent();
		}
		return null;
	}

	/**
	 * Determines how to map the column names to the column sort enumeration
	 *
	 * @param pageCriteria
	 *            The page criteria
	 * @return The column mapping for the first sorted column, or null if none matches.
	 */
	private OvalColumnMappings findColumnMapping(PageCriteria pageCriteria)
	{
		// Only the first column preference is read, so one must be present after synchronizing
		// preferences. Names are matched ignoring case, and an unknown name gives null.
		String colNameToSort = pageCriteria.getColumnPreferences().next().getKey();
		for (OvalColumnMappings colMappings : OvalColumnMappings.values())
		{
			if (colNameToSort.equalsIgnoreCase(colMappings.getBackEndColumnName()))
				return colMappings;
		}
		return null;
	}

	/**
	 * Simple JSON bean processor for the policy content beans
	 */
	private static class PolicyContentBeanProcessor implements JsonBeanProcessor
	{
		@Override
		public JSONObject processBean(Object obj, JsonConfig jsonConfig)
		{
			// Beans of any other type map to null, which is what this processor returns for them.
			if (obj instanceof OvalContentSource)
			{
				OvalContentSource ovalSource = (OvalContentSource) obj;
				JSONObject json = new JSONObject();
				json.put("ovalName", ovalSource.getDatastream());
				json.put("relativePath", ovalSource.getDatastreamPath());
				json.put("lastGenerated", ovalSource.getLastGeneratedDate());
				json.put("lastUpdated", ovalSource.getLastUpdatedDate());
				return json;
			}
			else
			{
				return null;
			}
		}
	}

	/**
	 * Simple JSON bean processor for the OVAL file beans
	 */
	private static class OvalContentBeanProcessor implements JsonBeanProcessor
	{
		@Override
		public JSONObject processBean(Object obj, JsonConfig jsonConfig)
		{
			// Non-OvalContentSource beans return null instead of a JSON object.
			if (obj instanceof OvalContentSource)
			{
				OvalContentSource ovalSource = (OvalContentSource) obj;
				JSONObject json = new JSONObject();
				json.put("ovalName", ovalSource.getDisplayName());
				json.put("relativePath", ovalSource.getRelativePath());
				json.put("lastGenerated", ovalSource.getLastGeneratedDate());
				json.put("lastUpdated", ovalSource.getLastUpdatedDate());
				return json;
			}
			else
			{
				return null;
			}
		}
	}
}
