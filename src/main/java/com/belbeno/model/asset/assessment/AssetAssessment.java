package com.belbeno.model.asset.assessment;

import com.belbeno.model.asset.Asset;
import com.belbeno.model.asset.assessment.credential.CredentialAuthenticationAssessment;
import com.belbeno.model.asset.assessment.type.AssetAssessmentStatus;
import com.belbeno.model.asset.assessment.vulnerability.VulnerabilityAssessment;

import java.io.Serializable;

/**
 * The assessment of one asset: the asset as found, its vulnerability results and credential
 * outcomes, and when the assessment ran. Setters chain.
 */
public class AssetAssessment implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Asset m_asset;
    private final VulnerabilityAssessment m_vulnerabilityAssessment;
    private final CredentialAuthenticationAssessment m_credentialAuthenticationAssessment = new CredentialAuthenticationAssessment();
    private Long m_startTime;
    private Long m_endTime;
    private AssetAssessmentStatus m_status = AssetAssessmentStatus.IN_PROGRESS;

    public AssetAssessment(Asset asset) {
        this(asset, new VulnerabilityAssessment());
    }

    public AssetAssessment(Asset asset, VulnerabilityAssessment vulnerabilityAssessment) {
        m_asset = asset;
        m_vulnerabilityAssessment = vulnerabilityAssessment;
    }

    public Asset getAsset() {
        return m_asset;
    }

    public VulnerabilityAssessment getVulnerabilityAssessment() {
        return m_vulnerabilityAssessment;
    }

    public CredentialAuthenticationAssessment getCredentialAuthenticationAssessment() {
        return m_credentialAuthenticationAssessment;
    }

    /**
     * @return the start, in milliseconds since the epoch, or null if not set
     */
    public Long getAssetAssessmentStartTime() {
        return m_startTime;
    }

    public AssetAssessment setAssetAssessmentStartTime(Long startTime) {
        m_startTime = startTime;
        return this;
    }

    public Long getAssetAssessmentEndTime() {
        return m_endTime;
    }

    public AssetAssessment setAssetAssessmentEndTime(Long endTime) {
        m_endTime = endTime;
        return this;
    }

    public AssetAssessmentStatus getStatus() {
        return m_status;
    }

    public AssetAssessment setStatus(AssetAssessmentStatus status) {
        m_status = status;
        return this;
    }
}
