package com.belbeno.nex.system.auth;

import com.belbeno.multitenant.silo.SiloID;
import com.belbeno.multitenant.user.UserID;
import com.belbeno.nex.system.user.User;
import com.belbeno.usermanage.IPrincipal;

import java.util.Collection;

import org.springframework.security.authentication.AbstractAuthenticationToken;
import org.springframework.security.core.GrantedAuthority;

/**
 * The authentication of a console user by the user manager: the principal, the session's user and the silo
 * that the user logged in to.
 */
public class UserManagerAuthenticationToken extends AbstractAuthenticationToken
{
	private static final long serialVersionUID = 1L;

	private final IPrincipal m_principal;
	private final User m_user;
	private final SiloID m_siloID;

	public UserManagerAuthenticationToken(IPrincipal principal, User user, SiloID siloID, Collection<? extends GrantedAuthority> authorities)
	{
		super(authorities);
		m_principal = principal;
		m_user = user;
		m_siloID = siloID;
		setAuthenticated(true);
	}

	@Override
	public Object getPrincipal()
	{
		return m_principal;
	}

	/**
	 * The password is not kept once the user is authenticated.
	 */
	@Override
	public Object getCredentials()
	{
		return null;
	}

	public User getUser()
	{
		return m_user;
	}

	public UserID getUserID()
	{
		return m_user.getID();
	}

	public SiloID getSiloID()
	{
		return m_siloID;
	}
}
