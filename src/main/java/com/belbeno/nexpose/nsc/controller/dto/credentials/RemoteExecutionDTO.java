package com.belbeno.nexpose.nsc.controller.dto.credentials;

/**
 * Remote execution scan credentials.
 */
public class RemoteExecutionDTO extends BasicCredentialsDTO {
}
