package com.belbeno.nexpose.risk;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "serviceType")
public class ServiceTypeRiskFactor extends ServiceRiskFactor
{
    /**
     * Static service risk weighting cannot be defined as a function of time basis
     * or system state variables. This risk criteria simply returns the risk weight
     * stored in the repository. The risk criterion is used to model
     * derivative risk contributions based on the service risk.
     */
    @Override
    protected float calculateRisk(RiskUpdateContext riskUpdateContext, ServiceRiskContext svcCtx)
    {
        // This equals the stored weight, so a strategy built on this factor alone finds every
        // score unchanged and writes nothing.
        return svcCtx.getRiskWeight();
    }
}
