package com.belbeno.nexpose.nsc.controller.dto.credentials;

/**
 * CVS scan credentials.
 */
public class CVSDTO extends BasicCredentialsDTO {
}
