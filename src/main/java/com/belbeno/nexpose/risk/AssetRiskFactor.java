package com.belbeno.nexpose.risk;

/**
 * Base class for calculation risk at the asset level.
 * The {@link RiskFactor} can be implemented to use either the updateContenxt, the asset risk context
 * or both when dealing with asset scoring components. If only the risk context is needed extend this
 * class rather than {@link RiskFactor} for simpler logic.
 */
public abstract class AssetRiskFactor extends RiskFactor {

	@Override
	public float calculateRisk(RiskUpdateContext updateContext) {
		// Always uses the asset context held by updateContext, so subclasses see whichever asset
		// it currently holds.
		return calculateRisk(updateContext, updateContext.getAssetRiskContext());
	}
	
	/**
	 * Calculate the risk for an asset
	 * 
	 * @param updateContext The context used for risk calculation
	 * @param assetContext The asset context used for risk calculation
	 * @return The calculated risk for the asset.
	 */
	protected abstract float calculateRisk(RiskUpdateContext updateContext, AssetRiskContext assetContext);
}
