package com.belbeno.nexpose.nsc.controller.dto.credentials;

/**
 * POP scan credentials.
 */
public class POPDTO extends BasicCredentialsDTO {
}
