package com.belbeno.model.asset.assessment.credential;

public class CredentialAuthenticationAssessment {
}
