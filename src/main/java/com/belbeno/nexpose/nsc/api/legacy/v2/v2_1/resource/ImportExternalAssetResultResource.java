package com.belbeno.nexpose.nsc.api.legacy.v2.v2_1.resource;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.belbeno.nex.nsc.asset.AssetID;
import com.belbeno.nexpose.nsc.api.legacy.v2.Resource;

/**
 * The result of importing one external asset, with a link to the asset when it was imported.
 */
public class ImportExternalAssetResultResource extends Resource
{
	private String   m_name;
	private String   m_errorMessage;
	private AssetID  m_assetID;
	private Resource m_asset;

	public String getName()
	{
		return m_name;
	}

	public void setName(String name)
	{
		m_name = name;
	}

	@JsonProperty("error_message")
	public String getErrorMessage()
	{
		return m_errorMessage;
	}

	public void setErrorMessage(String errorMessage)
	{
		m_errorMessage = errorMessage;
	}

	@JsonProperty("asset_id")
	public AssetID getAssetID()
	{
		return m_assetID;
	}

	public void setAssetID(AssetID assetID)
	{
		m_assetID = assetID;
	}

	public Resource getAsset()
	{
		return m_asset;
	}

	public void setAsset(Resource asset)
	{
		m_asset = asset;
	}
}
