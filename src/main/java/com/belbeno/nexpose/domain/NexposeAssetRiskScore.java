/*
 * Mutable holder that pairs a computer's agent GUID with a float risk score. The GUID setter
 * rejects null, but the GUID is null until it is set.
 */
package com.belbeno.nexpose.domain;

import java.util.Objects;

public class NexposeAssetRiskScore {

    private String m_agentGUID;

    private float m_riskScore;

    public String getAgentGUID() {
        return m_agentGUID;
    }

    public void setAgentGUID(String agentGUID) {
        m_agentGUID = Objects.requireNonNull(agentGUID, "Agent GUID of a computer cannot be null");
    }

    public float getRiskScore() {
        return m_riskScore;
    }

    public void setRiskScore(float riskScore) {
        m_riskScore = riskScore;
    }

}
