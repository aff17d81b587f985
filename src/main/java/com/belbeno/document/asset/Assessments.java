package com.belbeno.document.asset;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * The assessments of an asset.
 */
public class Assessments
{
    private Map<Endpoint, List<AssessmentResult>> m_endpointVulnerabilities = new LinkedHashMap<>();
    private List<AssessmentResult> m_assetVulnerabilities = new ArrayList<>();
    private Set<CredentialAssessment> m_credentialAssessments = new LinkedHashSet<>();

    public Map<Endpoint, List<AssessmentResult>> getEndpointVulnerabilities()
    {
        return m_endpointVulnerabilities;
    }

    public void setEndpointVulnerabilities(Map<Endpoint, List<AssessmentResult>> endpointVulnerabilities)
    {
        m_endpointVulnerabilities = endpointVulnerabilities;
    }

    public Assessments withEndpointVulnerabilities(Map<Endpoint, List<AssessmentResult>> endpointVulnerabilities)
    {
        m_endpointVulnerabilities = endpointVulnerabilities;
        return this;
    }

    public List<AssessmentResult> getAssetVulnerabilities()
    {
        return m_assetVulnerabilities;
    }

    public void setAssetVulnerabilities(List<AssessmentResult> assetVulnerabilities)
    {
        m_assetVulnerabilities = assetVulnerabilities;
    }

    public Assessments withAssetVulnerabilities(List<AssessmentResult> assetVulnerabilities)
    {
        m_assetVulnerabilities = assetVulnerabilities;
        return this;
    }

    public Set<CredentialAssessment> getCredentialAssessments()
    {
        return m_credentialAssessments;
    }

    public void setCredentialAssessments(Set<CredentialAssessment> credentialAssessments)
    {
        m_credentialAssessments = credentialAssessments;
    }

    public Assessments withCredentialAssessments(Set<CredentialAssessment> credentialAssessments)
    {
        m_credentialAssessments = credentialAssessments;
        return this;
    }

    @Override
    public boolean equals(Object object)
    {
        if (this == object)
            return true;
        if (object == null || object.getClass() != getClass())
            return false;

        Assessments other = (Assessments)object;
        return Objects.equals(m_endpointVulnerabilities, other.m_endpointVulnerabilities) && Objects.equals(m_assetVulnerabilities, other.m_assetVulnerabilities) && Objects.equals(m_credentialAssessments, other.m_credentialAssessments);
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(m_endpointVulnerabilities, m_assetVulnerabilities, m_credentialAssessments);
    }

    @Override
    public String toString()
    {
        return getClass().getSimpleName() + "[" + "endpointVulnerabilities=" + m_endpointVulnerabilities + ", " + "assetVulnerabilities=" + m_assetVulnerabilities + ", " + "credentialAssessments=" + m_credentialAssessments + "]";
    }
}
