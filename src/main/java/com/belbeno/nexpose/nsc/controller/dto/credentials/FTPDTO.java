package com.belbeno.nexpose.nsc.controller.dto.credentials;

/**
 * FTP scan credentials.
 */
public class FTPDTO extends BasicCredentialsDTO {
}
