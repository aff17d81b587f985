/*
 * Offers the asset filters a user can pick from, namely the user's asset groups, tags of four
 * types and sites. It also resolves a chosen set of filters to asset UUIDs. getFilters gathers the
 * options from three repositories into one set. getFilteredUUIDResults looks up the assets for
 * each filter, then leaves the combining of the per-filter sets to the caller's merge strategy.
 */
package com.belbeno.nexpose.nsc.spi.impl;

import com.belbeno.contracts.Contracts;
import com.belbeno.log.LoggerConstants;
import com.belbeno.multitenant.user.IUserIDProvider;
import com.belbeno.nex.domain.asset.AssetRepository;
import com.belbeno.nex.domain.asset.group.AssetGroupRepository;
import com.belbeno.nex.domain.asset.group.IdentifiableAssetGroup;
import com.belbeno.nex.domain.tag.IdentifiableTag;
import com.belbeno.nex.domain.tag.TagRepository;
import com.belbeno.nex.nsc.site.SiteID;
import com.belbeno.nex.system.paging.PageCriteria;
import com.belbeno.nexpose.domain.Filter;
import com.belbeno.nexpose.domain.FilterType;
import com.belbeno.nexpose.domain.SiteSummary;
import com.belbeno.nexpose.site.SiteSummaryRepository;
import com.belbeno.nexpose.spi.FilterServiceException;
import com.belbeno.nexpose.spi.IAssetFilterService;
import com.belbeno.nexpose.spi.strategy.IFilteredResultMergeStrategy;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.springframework.data.domain.Page;

public class AssetFilterService implements IAssetFilterService {
	private AssetGroupRepository m_assetGroupRepository;
	private TagRepository m_tagRepository;
	private AssetRepository m_assetRepository;
	private SiteSummaryRepository m_siteSummaryRepository;
	private IUserIDProvider m_userIDProvider;
	
	public void setAssetGroupRepository(AssetGroupRepository assetGroupRepository) {
		this.m_assetGroupRepository = Contracts.nonNullValue(assetGroupRepository, "asset group repository");
	}
	
	public void setTagRepository(TagRepository tagRepository) {
		this.m_tagRepository = Contracts.nonNullValue(tagRepository, "tag repository");
	}
	
	public void setAssetRepository(AssetRepository assetRepository) {
		this.m_assetRepository = Contracts.nonNullValue(assetRepository, "asset repository");
	}
	
	public void setSiteSummaryRepository(SiteSummaryRepository siteSummaryRepository) {
		this.m_siteSummaryRepository = Contracts.nonNullValue(siteSummaryRepository, "site summary repository");
	}
	
	public void setUserIDProvider(IUserIDProvider userIDProvider) {
		this.m_userIDProvider = userIDProvider;
	}
	
	@Override
	public Collection<Filter> getFilters() throws FilterServiceException {
		// Using a set means that filters equal under Filter's equals and hashCode appear only
		// once.
		Set<Filter> filters = new HashSet<>();
		
		addAssetGroupFilters(filters);
		addTagFilters(filters);
		addSiteFilters(filters);

		return filters;
	}
	
	@Override
	public Collection<UUID> getFilteredUUIDResults(
			Collection<Filter> filtersToBeApplied,
			IFilteredResultMergeStrategy<UUID> popFilterResultsStrategy) {
		// The map is keyed by filter, so a filter given twice yields one entry.
		Map<Filter, Set<UUID>> filterResults = new HashMap<>();
		for (Filter filter : filtersToBeApplied) {
			Set<UUID> assets = getAssetsForFilter(filter);
			// A null result becomes an empty set, so the merge strategy gets a non-null set for
			// every distinct filter.
			if (assets == null) {
				assets = Collections.emptySet();
			}
			
			filterResults.put(filter, assets);
		}
		
		return popFilterResultsStrategy.merge(filterResults);
	}
	
	private void addAssetGroupFilters(Set<Filter> filters) throws FilterServiceException {
		// Only asset groups returned for the current user's ID become filters. A null list adds
		// nothing.
		List<IdentifiableAssetGroup> assetGroups = m_assetGroupRepository.getAssetGroupsByUserID(m_userIDProvider.getID(), false);
		if (assetGroups != null) {
			for (IdentifiableAssetGroup assetGroup : assetGroups) {
				filters.add(new Filter(FilterType.ASSET_GROUP, assetGroup.getGroupName(), assetGroup.getID().getID()));
			}
		}
	}
	
	private void addTagFilters(Set<Filter> filters) throws FilterServiceException {
		Page<IdentifiableTag> tagResults = m_tagRepository.getTagsByRiskOrSourceOrTypes(
				null, null, null, new PageCriteria(Integer.MAX_VALUE, 0L).toPageable());
		
		if (tagResults != null) {
			for (IdentifiableTag tag : tagResults.getContent()) {
				// Tags whose type has no mapping get a null filter type and are skipped.
				FilterType filterType = getTagFilterType(tag.getType());
				if (filterType != null) {
					// The tag ID value is cast to Integer; a non-Integer ID would throw
					// ClassCastException here.
					filters.add(new Filter(filterType, tag.getName(), (Integer) tag.getID().getID()));
				}
			}
		}
	}
	
	private void addSiteFilters(Set<Filter> filters) throws FilterServiceException {
		com.belbeno.nex.system.paging.Page<SiteSummary> siteResults = m_siteSummaryRepository.getSiteSummaries(new PageCriteria(Integer.MAX_VALUE, 0L));
		if (siteResults != null) {
			for (SiteSummary site : siteResults.getRecords()) {
				filters.add(new Filter(FilterType.SITE, site.getName(), site.getId()));
			}
		}
	}
	
	/**
	 * Asset groups and all four tag types resolve to assets through their repository by ID. Sites
	 * go through SiteID, and their asset collection is turned into UUIDs from the keys of
	 * getAssetUUIDSiteID.
	 */
	private Set<UUID> getAssetsForFilter(Filter filter) {
		switch (filter.getType()) {
		case ASSET_GROUP:
			return m_assetGroupRepository.getAssets(filter.getID());
		case CUSTOM_TAG:
		case CRITICALITY_TAG:
		case LOCATION_TAG:
		case OWNER_TAG:
			return m_tagRepository.getAssets(filter.getID());
		case SITE:
			Collection siteAssets = m_assetRepository.getAssets(new SiteID(filter.getID()));
			if (siteAssets != null && !siteAssets.isEmpty()) {
				return m_assetRepository.getAssetUUIDSiteID(siteAssets).keySet();
			}
			// A site with no assets, or a null collection, breaks out of the switch and returns
			// null. For example, site 5 with no assets yields null, which the caller turns into an
			// empty set.
			break;
		default:
			throw new IllegalArgumentException("Invalid filter type: " + filter.getType());
		}
		
		return null;
	}
	
	/**
	 * Java's string switch throws NullPointerException on a null tag type. Unknown types return
	 * null after a warning.
	 */
	private FilterType getTagFilterType(String tagType) {
		switch (tagType) {
			case "CUSTOM":
				return FilterType.CUSTOM_TAG;
			case "CRITICALITY":
				return FilterType.CRITICALITY_TAG;
			case "LOCATION":
				return FilterType.LOCATION_TAG;
			case "OWNER":
				return FilterType.OWNER_TAG;
			default:
				LoggerConstants.DEFAULT_LOGGER.warn("Invalid tag type: {}", tagType);
				return null;
		}
	}
}
