package com.belbeno.nex.nsc.asset;

import com.belbeno.ingestor.DataOrigin;

import java.util.Date;

/**
 * A version of an asset: the asset, its version number, when that version was recorded and the data
 * (such as a scan) that produced it.
 */
public class AssetVersion
{
	private final AssetID m_assetID;
	private final VersionID m_version;
	private final Date m_date;
	private final DataOrigin m_origin;

	public AssetVersion(AssetID assetID, VersionID version, Date date, DataOrigin origin)
	{
		m_assetID = assetID;
		m_version = version;
		m_date = date;
		m_origin = origin;
	}

	public AssetID getAssetID()
	{
		return m_assetID;
	}

	public VersionID getVersion()
	{
		return m_version;
	}

	public Date getDate()
	{
		return m_date;
	}

	public DataOrigin getOrigin()
	{
		return m_origin;
	}
}
