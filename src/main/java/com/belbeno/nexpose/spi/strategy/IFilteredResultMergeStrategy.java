/*
 * Combines per-filter result sets into one collection; DefaultUUIDMergeStrategy implements it for
 * UUIDs.
 */
package com.belbeno.nexpose.spi.strategy;

import com.belbeno.nexpose.domain.Filter;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

public interface IFilteredResultMergeStrategy<T>
{
	public Collection<T> merge(Map<Filter, Set<T>> filterAssetMap);
}
