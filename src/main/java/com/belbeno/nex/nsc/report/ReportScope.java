package com.belbeno.nex.nsc.report;

import com.belbeno.nex.nsc.asset.AssetID;
import com.belbeno.nex.nsc.asset.group.AssetGroupID;
import com.belbeno.nex.nsc.site.SiteID;
import com.belbeno.nex.nsc.tag.TagID;
import com.belbeno.nex.scan.ScanID;

import java.util.ArrayList;
import java.util.List;

/**
 * What a report covers: sites, asset groups, assets, tags and scans.
 */
public class ReportScope
{
	private List<SiteID> m_sites = new ArrayList<>();
	private List<AssetGroupID> m_assetGroups = new ArrayList<>();
	private List<AssetID> m_assets = new ArrayList<>();
	private List<TagID> m_tags = new ArrayList<>();
	private List<ScanID> m_scans = new ArrayList<>();

	public List<SiteID> getSites()
	{
		return m_sites;
	}

	public void setSites(List<SiteID> sites)
	{
		m_sites = sites;
	}

	public void addSite(SiteID site)
	{
		m_sites.add(site);
	}

	public List<AssetGroupID> getAssetGroups()
	{
		return m_assetGroups;
	}

	public void setAssetGroups(List<AssetGroupID> assetGroups)
	{
		m_assetGroups = assetGroups;
	}

	public void addAssetGroup(AssetGroupID assetGroup)
	{
		m_assetGroups.add(assetGroup);
	}

	public List<AssetID> getAssets()
	{
		return m_assets;
	}

	public void setAssets(List<AssetID> assets)
	{
		m_assets = assets;
	}

	public void addAsset(AssetID asset)
	{
		m_assets.add(asset);
	}

	public List<TagID> getTags()
	{
		return m_tags;
	}

	public void setTags(List<TagID> tags)
	{
		m_tags = tags;
	}

	public void addTag(TagID tag)
	{
		m_tags.add(tag);
	}

	public List<ScanID> getScans()
	{
		return m_scans;
	}

	public void setScans(List<ScanID> scans)
	{
		m_scans = scans;
	}

	public void addScan(ScanID scan)
	{
		m_scans.add(scan);
	}
}
