package com.belbeno.nex.system.rbac.privilege;

/**
 * Thrown when the user lacks the privilege for an operation.
 */
public class PrivilegeException extends RuntimeException
{
	private static final long serialVersionUID = 1L;

	public PrivilegeException(String message)
	{
		super(message);
	}
}
