package com.belbeno.nexpose.nsc.controller.dto.credentials;

/**
 * SNMP (the community name stands in the password) scan credentials.
 */
public class SNMPDTO extends TargetCredentialsDTO {
}
