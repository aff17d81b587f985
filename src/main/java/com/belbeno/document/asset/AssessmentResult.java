package com.belbeno.document.asset;

import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;

/**
 * The result of a vulnerability check.
 */
public class AssessmentResult
{
    public enum Status
    {
        VULNERABLE_EXPL,
        VULNERABLE_VERS,
        VULNERABLE_POTENTIAL,
        NOT_VULNERABLE,
        SUPERSEDED,
        UNKNOWN,
        UNEXPECTED_ERR,
        SKIPPED_DISABLED,
        SKIPPED_DOS,
        SKIPPED_VERS;

        /**
         * Returns the constant of the name.
         *
         * @throws IllegalArgumentException When there is none.
         */
        public static Status fromValue(String value)
        {
            return valueOf(value);
        }

        public String value()
        {
            return name();
        }
    }

    private String m_assessmentId;
    private String m_checkId;
    private String m_key;
    private String m_proof;
    private Status m_status;
    private Long m_firstFoundTimestamp;
    private Set<String> m_vulnerabilityExceptionKeys = new LinkedHashSet<>();

    public String getAssessmentId()
    {
        return m_assessmentId;
    }

    public void setAssessmentId(String assessmentId)
    {
        m_assessmentId = assessmentId;
    }

    public AssessmentResult withAssessmentId(String assessmentId)
    {
        m_assessmentId = assessmentId;
        return this;
    }

    public String getCheckId()
    {
        return m_checkId;
    }

    public void setCheckId(String checkId)
    {
        m_checkId = checkId;
    }

    public AssessmentResult withCheckId(String checkId)
    {
        m_checkId = checkId;
        return this;
    }

    public String getKey()
    {
        return m_key;
    }

    public void setKey(String key)
    {
        m_key = key;
    }

    public AssessmentResult withKey(String key)
    {
        m_key = key;
        return this;
    }

    public String getProof()
    {
        return m_proof;
    }

    public void setProof(String proof)
    {
        m_proof = proof;
    }

    public AssessmentResult withProof(String proof)
    {
        m_proof = proof;
        return this;
    }

    public Status getStatus()
    {
        return m_status;
    }

    public void setStatus(Status status)
    {
        m_status = status;
    }

    public AssessmentResult withStatus(Status status)
    {
        m_status = status;
        return this;
    }

    public Long getFirstFoundTimestamp()
    {
        return m_firstFoundTimestamp;
    }

    public void setFirstFoundTimestamp(Long firstFoundTimestamp)
    {
        m_firstFoundTimestamp = firstFoundTimestamp;
    }

    public AssessmentResult withFirstFoundTimestamp(Long firstFoundTimestamp)
    {
        m_firstFoundTimestamp = firstFoundTimestamp;
        return this;
    }

    public Set<String> getVulnerabilityExceptionKeys()
    {
        return m_vulnerabilityExceptionKeys;
    }

    public void setVulnerabilityExceptionKeys(Set<String> vulnerabilityExceptionKeys)
    {
        m_vulnerabilityExceptionKeys = vulnerabilityExceptionKeys;
    }

    public AssessmentResult withVulnerabilityExceptionKeys(Set<String> vulnerabilityExceptionKeys)
    {
        m_vulnerabilityExceptionKeys = vulnerabilityExceptionKeys;
        return this;
    }

    @Override
    public boolean equals(Object object)
    {
        if (this == object)
            return true;
        if (object == null || object.getClass() != getClass())
            return false;

        AssessmentResult other = (AssessmentResult)object;
        return Objects.equals(m_assessmentId, other.m_assessmentId) && Objects.equals(m_checkId, other.m_checkId) && Objects.equals(m_key, other.m_key) && Objects.equals(m_proof, other.m_proof) && Objects.equals(m_status, other.m_status) && Objects.equals(m_firstFoundTimestamp, other.m_firstFoundTimestamp) && Objects.equals(m_vulnerabilityExceptionKeys, other.m_vulnerabilityExceptionKeys);
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(m_assessmentId, m_checkId, m_key, m_proof, m_status, m_firstFoundTimestamp, m_vulnerabilityExceptionKeys);
    }

    @Override
    public String toString()
    {
        return getClass().getSimpleName() + "[" + "assessmentId=" + m_assessmentId + ", " + "checkId=" + m_checkId + ", " + "key=" + m_key + ", " + "proof=" + m_proof + ", " + "status=" + m_status + ", " + "firstFoundTimestamp=" + m_firstFoundTimestamp + ", " + "vulnerabilityExceptionKeys=" + m_vulnerabilityExceptionKeys + "]";
    }
}
