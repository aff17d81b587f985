package com.belbeno.nexpose.spi;

import com.belbeno.nexpose.domain.SiteSummary;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

/**
 * Both the count and the paged lookup throw the checked SiteSummaryServiceException on failure, so
 * every caller must handle it.
 */
public interface ISiteSummaryService
{
	/**
	 * Returns a total count of site summaries available in the vulnerability scanner instance.
	 * @return total site summary count
	 */
	public int getSiteSummaryCount() throws SiteSummaryServiceException;
	
	/**
	 * Returns a page of the requested interval of site summaries available in the vulnerability scanner
	 * instance.
	 * @param request requested interval of site summaries to return.
	 * @return paged result object containing requested slice of site summaries from the scanner instance.
	 */
	public Page<SiteSummary> findAll(Pageable request) throws SiteSummaryServiceException;
}
