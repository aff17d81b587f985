package com.belbeno.nexpose.nsc.controller.dto.credentials;

/**
 * Microsoft SQL Server scan credentials.
 */
public class MSSqlDTO extends TDSDTO {
}
