package com.belbeno.nex.nsc.site;

import com.belbeno.nex.system.repo.DatabaseRepository;
import com.belbeno.spring.jdbc.query.parameters.Parameters;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Removes cross-site assets from the sites that did not scan them: the assets are first copied to the
 * unmerge table, unmerged from their sites, then cleared from the table site by site once each site's
 * dependent objects are recalculated.
 */
public class SiteUnmergeRepository extends DatabaseRepository<SiteUnmergeRepository>
{
	@Override
	protected SiteUnmergeRepository self()
	{
		return this;
	}

	/**
	 * @return The sites that still have assets in the unmerge table.
	 */
	public Collection<SiteID> getSitesThatNeedUnmerging()
	{
		List<SiteID> siteIDs = new ArrayList<>();
		for (Integer id : m_queryExecutor.queryForList(getSQL("q_getSitesThatNeedUnmerging"), Parameters.noParams(), Integer.class))
			siteIDs.add(new SiteID(id));
		return siteIDs;
	}

	/**
	 * Copies the assets of each site that the site did not scan itself into the unmerge table.
	 */
	public void copyCrossSiteAssetsToUnmergeTable()
	{
		m_queryExecutor.update(getSQL("q_copyCrossSiteAssetsToUnmergeTable"), Parameters.noParams());
	}

	/**
	 * Removes the assets of the unmerge table from their sites.
	 */
	public void unmergeSites()
	{
		m_queryExecutor.update(getSQL("q_unmergeSites"), Parameters.noParams());
	}

	/**
	 * @return The IDs of the assets of the unmerge table for the site.
	 */
	public Collection<Integer> getAssetsForSiteToUnmerge(SiteID siteID)
	{
		return m_queryExecutor.queryForList(getSQL("q_getAssetsForSiteToUnmerge"), Parameters.params().set("siteID", siteID.getID()),
			Integer.class);
	}

	/**
	 * Clears the assets of the site from the unmerge table.
	 */
	public void removeSiteAssetFromUnmergeTable(SiteID siteID, Collection<Integer> assetIDs)
	{
		if (assetIDs.isEmpty())
			return;
		m_queryExecutor.update(getSQL("q_removeSiteAssetFromUnmergeTable"),
			Parameters.params().set("siteID", siteID.getID()).set("assetIDs", assetIDs));
	}
}
