package com.belbeno.nexpose.nsc.api.legacy.v2.v2_1.resource;

import com.belbeno.nex.nsc.asset.AssetID;

/**
 * The result of importing one external asset: its name, and the asset it became or the error
 * that stopped it.
 */
public class ImportResult
{
	private final String  m_name;
	private final AssetID m_assetID;
	private final String  m_errorMessage;

	public ImportResult(String name, AssetID assetID, String errorMessage)
	{
		m_name = name;
		m_assetID = assetID;
		m_errorMessage = errorMessage;
	}

	public String getName()
	{
		return m_name;
	}

	/**
	 * @return the imported asset, or null when the import failed.
	 */
	public AssetID getAssetID()
	{
		return m_assetID;
	}

	/**
	 * @return the error, or null when the import succeeded.
	 */
	public String getErrorMessage()
	{
		return m_errorMessage;
	}
}
