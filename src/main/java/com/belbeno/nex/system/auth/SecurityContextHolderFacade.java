package com.belbeno.nex.system.auth;

import com.belbeno.multitenant.silo.SiloID;
import com.belbeno.nex.system.user.User;
import com.belbeno.usermanage.IPrincipal;

import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;

/**
 * Static access to the console user authenticated on the current thread.
 */
public final class SecurityContextHolderFacade
{
	private SecurityContextHolderFacade()
	{
	}

	/**
	 * @return The authentication of the console user of the current thread, or {@code null}.
	 */
	public static UserManagerAuthenticationToken getAuthentication()
	{
		Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
		return authentication instanceof UserManagerAuthenticationToken ? (UserManagerAuthenticationToken)authentication : null;
	}

	/**
	 * @return Whether a console user is authenticated on the current thread.
	 */
	public static boolean isAuthenticated()
	{
		UserManagerAuthenticationToken authentication = getAuthentication();
		return authentication != null && authentication.isAuthenticated();
	}

	/**
	 * @return The user authenticated on the current thread, or {@code null}.
	 */
	public static User getUser()
	{
		UserManagerAuthenticationToken token = getToken();
		return token == null ? null : token.getUser();
	}

	/**
	 * @return The principal authenticated on the current thread, or {@code null}.
	 */
	public static IPrincipal getPrincipal()
	{
		UserManagerAuthenticationToken token = getToken();
		return token == null ? null : (IPrincipal)token.getPrincipal();
	}

	/**
	 * @return The silo of the user authenticated on the current thread, or {@code null}.
	 */
	public static SiloID getSiloID()
	{
		UserManagerAuthenticationToken token = getToken();
		return token == null ? null : token.getSiloID();
	}

	private static UserManagerAuthenticationToken getToken()
	{
		return getAuthentication();
	}
}
