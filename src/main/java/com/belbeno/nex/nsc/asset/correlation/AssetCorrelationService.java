package com.belbeno.nex.nsc.asset.correlation;

import com.belbeno.model.asset.Asset;
import com.belbeno.model.asset.types.HostName;
import com.belbeno.model.asset.types.IPAddress;
import com.belbeno.model.asset.types.MACAddress;
import com.belbeno.model.asset.types.UniqueID;
import com.belbeno.nex.nsc.asset.AssetID;
import com.belbeno.nex.nsc.asset.CorrelationAttributes;
import com.belbeno.nex.nsc.asset.correlation.settings.CorrelationSettings;
import com.belbeno.nex.nsc.site.SiteID;
import com.belbeno.nex.system.repo.DatabaseRepository;
import com.belbeno.spring.jdbc.query.parameters.Parameters;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Correlates an incoming asset with the stored assets of a site. Unless other settings are set, an asset
 * is the stored one whose IP address (weight 0.16), MAC address (0.35) or host name (0.49) is the same,
 * with the most weight, as the discovery integrators correlate.
 */
public class AssetCorrelationService extends DatabaseRepository<AssetCorrelationService>
{
	private CorrelationMatcher m_matcher = new CorrelationMatcher(new CorrelationSettings(.16, .35, .49, 0, 0, 0, 0, 0, 0, 0, .16));

	@Override
	protected AssetCorrelationService self()
	{
		return this;
	}

	public AssetCorrelationService setCorrelationSettings(CorrelationSettings settings)
	{
		m_matcher = new CorrelationMatcher(settings);
		return this;
	}

	/**
	 * @return The stored asset of the site that the asset is, or a new asset.
	 */
	public Correlation correlate(Asset asset, SiteID siteID)
	{
		return m_matcher.findCorrelation(new CorrelationAttributes(asset), getSiteAssets(siteID));
	}

	/**
	 * @return The attributes of the assets of the site, from rows of "asset_id", "ip_address", "mac_address",
	 *         "host_name", "unique_id_source" and "unique_id" (one row per unique ID).
	 */
	private List<CorrelationAttributes> getSiteAssets(SiteID siteID)
	{
		final Map<Long, CorrelationAttributes> addresses = new LinkedHashMap<>();
		final Map<Long, Set<UniqueID>> uniqueIDs = new LinkedHashMap<>();
		m_queryExecutor.query(getSQL("q_getSiteCorrelationAttributes"), Parameters.params().set("siteID", siteID.getID()),
			(ResultSet rs) -> {
				long id = rs.getLong("asset_id");
				if (!addresses.containsKey(id))
				{
					String ip = rs.getString("ip_address");
					String mac = rs.getString("mac_address");
					String host = rs.getString("host_name");
					addresses.put(id, new CorrelationAttributes(new AssetID(id), ip == null ? null : new IPAddress(ip),
						mac == null ? null : new MACAddress(mac), host == null ? null : new HostName(null, host), null, null));
					uniqueIDs.put(id, new HashSet<>());
				}
				String uniqueID = rs.getString("unique_id");
				if (uniqueID != null)
					uniqueIDs.get(id).add(new UniqueID(rs.getString("unique_id_source"), uniqueID));
			});
		List<CorrelationAttributes> assets = new ArrayList<>();
		for (CorrelationAttributes asset : addresses.values())
		{
			long id = asset.getID().getID();
			assets.add(new CorrelationAttributes(asset.getID(), asset.getIP(), asset.getMAC(), asset.getHostName(),
				uniqueIDs.get(id), null));
		}
		return assets;
	}
}
