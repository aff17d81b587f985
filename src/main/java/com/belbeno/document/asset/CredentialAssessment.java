package com.belbeno.document.asset;

import java.util.Objects;

/**
 * Whether credentials worked on an endpoint.
 */
public class CredentialAssessment
{
    public enum Status
    {
        NO_CREDENTIALS,
        LOGIN_FAILED,
        LOGIN_SUCCESSFUL;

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

    private Endpoint m_endpoint;
    private Status m_status;

    public Endpoint getEndpoint()
    {
        return m_endpoint;
    }

    public void setEndpoint(Endpoint endpoint)
    {
        m_endpoint = endpoint;
    }

    public CredentialAssessment withEndpoint(Endpoint endpoint)
    {
        m_endpoint = endpoint;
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

    public CredentialAssessment withStatus(Status status)
    {
        m_status = status;
        return this;
    }

    @Override
    public boolean equals(Object object)
    {
        if (this == object)
            return true;
        if (object == null || object.getClass() != getClass())
            return false;

        CredentialAssessment other = (CredentialAssessment)object;
        return Objects.equals(m_endpoint, other.m_endpoint) && Objects.equals(m_status, other.m_status);
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(m_endpoint, m_status);
    }

    @Override
    public String toString()
    {
        return getClass().getSimpleName() + "[" + "endpoint=" + m_endpoint + ", " + "status=" + m_status + "]";
    }
}
