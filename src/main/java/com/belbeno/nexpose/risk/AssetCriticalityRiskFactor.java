package com.belbeno.nexpose.risk;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * A risk factor that simply uses the assets criticality weight
 */
@XmlRootElement(name = "assetCriticality")
public class AssetCriticalityRiskFactor extends AssetRiskFactor {

	@Override
	protected float calculateRisk(RiskUpdateContext rc, AssetRiskContext arc) {
		// The criticality weight is the whole risk. No score or vulnerability data is used.
		return arc.getAssetCriticality();
	}
}
