package com.belbeno.nex.system.error;

/**
 * The kind of an error, from which a response status is chosen.
 */
public enum ErrorCategory
{
	AUTHORIZATION,
	CONFLICTING_DATA,
	INVALID_DATA,
	MISSING_REQUIRED_DATA,
	NOT_FOUND,
	OPERATION_NOT_ALLOWED,
	SERVICE_ERROR,
	UNAVAILABLE
}
