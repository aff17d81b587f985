package com.belbeno.nex.domain.asset;

import com.belbeno.ingestor.DataOrigin;
import com.belbeno.nex.nsc.aggregation.asset.AssetSynopsis;
import com.belbeno.nex.nsc.asset.AssetID;

import java.util.Date;

/**
 * Reads the synopses of assets, and when the scans that they came from assessed them.
 */
public class AssetSynopsisService
{
	private AssetRepository m_assetRepository;

	public void setAssetRepository(AssetRepository assetRepository)
	{
		m_assetRepository = assetRepository;
	}

	/**
	 * @return The current synopsis of the asset; one of no assessment when the asset has none.
	 */
	public AssetSynopsis getAssetSynopsis(AssetID assetID)
	{
		AssetSynopsis synopsis = m_assetRepository.getAssetSynopsis(assetID);
		return synopsis == null ? new AssetSynopsis(assetID, null, false) : synopsis;
	}

	/**
	 * @return When the scan of the origin started assessing the asset, or null.
	 */
	public Date getAssetScanStartTime(AssetID assetID, DataOrigin origin)
	{
		return m_assetRepository.getAssetScanStartTime(assetID, origin);
	}

	/**
	 * @return When the scan of the origin finished assessing the asset, or null.
	 */
	public Date getAssetScanEndTime(AssetID assetID, DataOrigin origin)
	{
		return m_assetRepository.getAssetScanEndTime(assetID, origin);
	}
}
