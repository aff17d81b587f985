package com.belbeno.nexpose.nsc.controller.dto.credentials;

/**
 * Lotus Notes (the Notes ID password stands in the password) scan credentials.
 */
public class LotusNotesDTO extends TargetCredentialsDTO {
}
