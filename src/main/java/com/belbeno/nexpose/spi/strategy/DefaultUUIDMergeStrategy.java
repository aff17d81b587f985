package com.belbeno.nexpose.spi.strategy;

import com.google.common.collect.Sets;
import com.belbeno.nexpose.domain.Filter;
import com.belbeno.nexpose.domain.FilterType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.UUID;

/**
 * UUID merge strategy implements the default filter merging logic. That is as follows:
 * 
 * 1) Filters are grouped by their type, i.e. site, asset group, location tag, etc.
 * 2) Merge all filters in each group into a single allowed set by taking the union of their asset references.
 * 3) Merge the filtered results of each group by taking the intersection of the results.
 */
public class DefaultUUIDMergeStrategy implements IFilteredResultMergeStrategy<UUID>
{
	@Override
	public Collection<UUID> merge(Map<Filter, Set<UUID>> filterAssetMap)
	{
		List<FilterType> seenFilters = new ArrayList<>();
		Set<UUID> result = new HashSet<>();
		
		for( Entry<Filter, Set<UUID>> outerEntry : filterAssetMap.entrySet() )
		{
			Filter outerFilter = outerEntry.getKey();
			
			// Each type is merged once, at its first entry in iteration order. Later entries of
			// that type were already unioned.
			if( seenFilters.contains(outerFilter.getType()) )
				continue;
			
			Set<UUID> value = outerEntry.getValue();
			
			for( Entry<Filter, Set<UUID>> innerEntry : filterAssetMap.entrySet() )
			{
				Filter innerFilter = innerEntry.getKey();
				
				// Only other filters of the same type are unioned. The outer filter's own set is
				// the starting value.
				if( innerFilter.equals(outerFilter) || innerFilter.getType() != outerFilter.getType() )
					continue;
				
				value = Sets.union(value, innerEntry.getValue());
			}
			
			// The first group seeds the result and each later group intersects it. Example: SITE
			// {a,b}, SITE {c}, OWNER_TAG {b,c,d} gives {b,c}. An empty map gives an empty set.
			if( seenFilters.isEmpty() )
				result.addAll(value);
			else
				result.retainAll(value);
			
			seenFilters.add(outerFilter.getType());
		}
		
		return result;
	}

	public static DefaultUUIDMergeStrategy getInstance()
	{
		return ms_instance;
	}
	
	private DefaultUUIDMergeStrategy()
	{
		
	}
	
	private static final DefaultUUIDMergeStrategy ms_instance = new DefaultUUIDMergeStrategy();
}
