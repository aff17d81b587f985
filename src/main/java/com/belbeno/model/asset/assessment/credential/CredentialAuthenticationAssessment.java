package com.belbeno.model.asset.assessment.credential;

import com.belbeno.model.asset.assessment.type.CredentialStatus;
import com.belbeno.model.asset.types.EndpointNaturalID;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * The outcome of authenticating with credentials on each endpoint of an asset.
 */
public class CredentialAuthenticationAssessment implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Map<EndpointNaturalID, CredentialStatus> m_statuses = new LinkedHashMap<>();

    public void setCredentialAuthenticationStatus(EndpointNaturalID endpoint, CredentialStatus status) {
        m_statuses.put(endpoint, status);
    }

    public Set<EndpointNaturalID> getEndpointNaturalIDs() {
        return m_statuses.keySet();
    }

    public CredentialStatus getCredentialAuthenticationStatus(EndpointNaturalID endpoint) {
        return m_statuses.get(endpoint);
    }
}
