package com.belbeno.nex.nsc.asset.correlation;

import com.belbeno.nex.nsc.asset.CorrelationAttributes;

/**
 * The outcome of correlating an asset: the stored asset that it is, or none when it is a new asset.
 */
public class Correlation
{
	private final CorrelationAttributes m_asset;
	private final double m_score;

	/**
	 * @param asset The stored asset, or {@code null} for a new asset.
	 * @param score The score of the stored asset.
	 */
	public Correlation(CorrelationAttributes asset, double score)
	{
		m_asset = asset;
		m_score = score;
	}

	public boolean isNewAsset()
	{
		return m_asset == null;
	}

	/**
	 * @return The stored asset, or {@code null} for a new asset.
	 */
	public CorrelationAttributes getAsset()
	{
		return m_asset;
	}

	public double getScore()
	{
		return m_score;
	}
}
