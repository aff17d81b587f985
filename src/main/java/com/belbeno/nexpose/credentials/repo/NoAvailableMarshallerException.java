/*
 * A MarshallingException subtype that carries only a message and no cause.
 */
package com.belbeno.nexpose.credentials.repo;

public class NoAvailableMarshallerException extends MarshallingException
{
	public NoAvailableMarshallerException(String message)
	{
		super(message);
	}
}
