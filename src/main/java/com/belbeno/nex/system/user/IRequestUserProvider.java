package com.belbeno.nex.system.user;

/**
 * Provides the user of the current request.
 */
public interface IRequestUserProvider
{
	/**
	 * @return The user of the current request, or {@code null} outside a user's request.
	 */
	User getUser();
}
