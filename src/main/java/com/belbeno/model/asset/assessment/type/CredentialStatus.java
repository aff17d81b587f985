package com.belbeno.model.asset.assessment.type;

/**
 * The outcome of authenticating with credentials on an endpoint.
 */
public enum CredentialStatus {
    NO_CREDENTIALS,
    LOGIN_FAILED,
    LOGIN_SUCCESSFUL,
    ELEVATED_LOGIN_SUCCESSFUL
}
