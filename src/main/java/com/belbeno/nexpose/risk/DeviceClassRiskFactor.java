package com.belbeno.nexpose.risk;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * A risk factor that uses the risk weight of the asset's device class.
 */
@XmlRootElement(name="deviceClass")
public class DeviceClassRiskFactor extends AssetRiskFactor
{
    @Override
    protected float calculateRisk(RiskUpdateContext updateContext, AssetRiskContext assetContext)
    {
        return assetContext.getDeviceClassRiskWeight();
    }
}
