package com.belbeno.nexpose.risk;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * Represents the base asset risk of the collection
 */
@XmlRootElement(name = "assetRisk")
public class AssetRisk extends CollectionRiskFactor implements IAggregateRiskCriterion {

	@Override
	public float calculateRisk(RiskUpdateContext updateContext, CollectionRiskContext context) {
		// Only the asset-level path is supported. The collection overload always throws.
		throw new RuntimeException("Unsupported use of asset risk");
	}

	/**
	 * The measure of asset risk is to simply
	 * provide the asset risk for the criterion.
	 */
	public float calculateRisk(RiskUpdateContext updateContext, AssetRiskContext context) {
		return context.getRiskScore();
	}

	@Override
	public float calculateRisk(RiskUpdateContext updateContext, RiskContext context) {
		// Callers must pass an AssetRiskContext here. Any other RiskContext throws
		// ClassCastException.
		return calculateRisk(updateContext, (AssetRiskContext)context);
	}

	@Override
	public Iterable<RiskContext> aggregates(RiskUpdateContext updateContext) {
		return updateContext.getCollectionRiskContext().getAssets();
	}

}
