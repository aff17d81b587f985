package com.belbeno.nex.nsc.integrator;

import com.belbeno.nex.nsc.asset.AssetID;
import com.belbeno.nex.nsc.asset.correlation.Correlation;

/**
 * The outcome of integrating an imported asset: the stored asset that holds it and how it was correlated.
 */
public class Integration
{
	private final AssetID m_assetID;
	private final Correlation m_correlation;

	public Integration(AssetID assetID, Correlation correlation)
	{
		m_assetID = assetID;
		m_correlation = correlation;
	}

	public AssetID getAssetID()
	{
		return m_assetID;
	}

	public Correlation getCorrelation()
	{
		return m_correlation;
	}
}
