package com.belbeno.nexpose.nsc.controller.dto.credentials;

/**
 * Sybase scan credentials.
 */
public class SybaseSqlDTO extends TDSDTO {
}
