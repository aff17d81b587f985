package com.belbeno.nexpose.spi;

import com.belbeno.nexpose.domain.Filter;
import com.belbeno.nexpose.spi.strategy.IFilteredResultMergeStrategy;

import java.util.Collection;
import java.util.UUID;

/**
 * Provides a service for fetching lists of asset filters and fetching the list of assets allowed through 
 * those filters. An asset filter can be a grouping of assets like an asset group or site or a custom tag
 * used to add metadata like locations or asset criticality to assets.
 */
public interface IAssetFilterService
{
	/**
	 * Retrieves a collection of asset filters available in the vulnerability scanner instance.
	 * @return list of asset filters.
	 * @throws FilterServiceException if the filters cannot be retrieved.
	 */
	public Collection<Filter> getFilters() throws FilterServiceException;
	
	/**
	 * Retrieves all asset UUIDs that are allowed through the received filters merged together using the 
	 * specified merge strategy. 
	 * 
	 * @param filters filters to retrieve assets for.
	 * @param mergeStrategy strategy for combining sets of assets obtained through the filters into a single
	 *        list to be returned to the caller.
	 * @return list of allowed asset UUIDs.
	 */
	public Collection<UUID> getFilteredUUIDResults(Collection<Filter> filters, IFilteredResultMergeStrategy<UUID> mergeStrategy);
}
