package com.belbeno.nexpose.nsc.controller.dto.credentials;

/**
 * Telnet scan credentials.
 */
public class TelnetDTO extends BasicCredentialsDTO {
}
