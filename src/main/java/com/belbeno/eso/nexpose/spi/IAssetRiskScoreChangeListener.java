package com.belbeno.eso.nexpose.spi;

import com.belbeno.nex.nsc.asset.IdentifiableAsset;

/**
 * Learns of the assets whose risk score changes.
 */
public interface IAssetRiskScoreChangeListener
{
   void riskScoreChanged(IdentifiableAsset asset, double newRiskScore);
}
