/*
 * Checked exception for role service failures, carrying a message, an underlying cause, or both.
 */
package com.belbeno.nexpose.roles.service;

/**
 * Exceptions thrown by RoleService
 */
public class RoleServiceException extends Exception {
	public RoleServiceException(String message) {
		super(message);
	}

	public RoleServiceException(Throwable cause) {
		super(cause);
	}

	public RoleServiceException(String message, Throwable cause) {
		super(message, cause);
	}
}
