package com.belbeno.nex.nsc.site;

import com.belbeno.model.asset.types.IPAddress;
import com.belbeno.model.asset.types.UniqueID;
import com.belbeno.nex.nsc.asset.AssetID;
import com.belbeno.nex.system.repo.DatabaseRepository;
import com.belbeno.spring.jdbc.query.parameters.Parameters;
import com.google.common.collect.LinkedHashMultimap;
import com.google.common.collect.Multimap;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.springframework.jdbc.support.rowset.SqlRowSet;

/**
 * Reads the sites that assets belong to.
 */
public class SiteRepository extends DatabaseRepository<SiteRepository>
{
	@Override
	protected SiteRepository self()
	{
		return this;
	}

	/**
	 * @return The sites of each of the assets.
	 */
	public Multimap<AssetID, Site> getSites(Collection<AssetID> assetIDs)
	{
		Multimap<AssetID, Site> sites = LinkedHashMultimap.create();
		if (assetIDs.isEmpty())
			return sites;
		SqlRowSet rows = m_queryExecutor.queryForRowSet(getSQL("q_getAssetsSites"), Parameters.params().setCollection("assetIDs", assetIDs));
		while (rows.next())
			sites.put(new AssetID(rows.getLong("asset_id")), new Site(new SiteID(rows.getInt("site_id")), rows.getString("site_name")));
		return sites;
	}

	/**
	 * @return The sites of the asset.
	 */
	public Collection<Site> getAssetSites(AssetID assetID)
	{
		return m_queryExecutor.query(getSQL("q_getAssetSites"), Parameters.params().set("assetID", assetID),
				(rs, row) -> new Site(new SiteID(rs.getInt("site_id")), rs.getString("site_name")));
	}

	/**
	 * @return The unique ID (such as that of a virtual machine) of each asset that the site's discovery
	 *         connection found, by the asset's IP address.
	 */
	public Map<IPAddress, UniqueID> getDynamicSiteAssetUniqueIDs(SiteID siteID)
	{
		Map<IPAddress, UniqueID> uniqueIDs = new HashMap<>();
		SqlRowSet rows = m_queryExecutor.queryForRowSet(getSQL("q_getDynamicSiteAssetUniqueIDs"), Parameters.params().set("siteID", siteID));
		while (rows.next())
			uniqueIDs.put(new IPAddress(rows.getString("ip_address")), new UniqueID(rows.getString("source"), rows.getString("unique_id")));
		return uniqueIDs;
	}
}
