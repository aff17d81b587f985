package com.belbeno.nex.system.auth;

import com.belbeno.multitenant.silo.SiloID;
import com.belbeno.multitenant.user.UserID;
import com.belbeno.nex.system.user.User;
import com.belbeno.usermanage.IPrincipal;
import com.belbeno.usermanage.IRole;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.springframework.security.authentication.AbstractAuthenticationToken;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.SimpleGrantedAuthority;

/**
 * The authentication of a console user by the user manager: the principal, the session's user and the silo
 * that the user logged in to. Its authorities are those granted, and the principal's user manager roles
 * (the administrators' role is {@code GrantedAuthorities.ADMIN_AUTHORITY}).
 */
public class UserManagerAuthenticationToken extends AbstractAuthenticationToken
{
	private static final long serialVersionUID = 1L;

	private final IPrincipal m_principal;
	private final User m_user;
	private final SiloID m_siloID;

	public UserManagerAuthenticationToken(IPrincipal principal, User user, SiloID siloID, Collection<? extends GrantedAuthority> authorities)
	{
		super(withRoles(principal, authorities));
		m_principal = principal;
		m_user = user;
		m_siloID = siloID;
		setAuthenticated(true);
	}

	private static List<GrantedAuthority> withRoles(IPrincipal principal, Collection<? extends GrantedAuthority> authorities)
	{
		final List<GrantedAuthority> all = new ArrayList<>(authorities);
		Iterator<IRole> roles = principal == null ? Collections.emptyIterator() : principal.getRoles();
		while (roles.hasNext())
		{
			all.add(new SimpleGrantedAuthority(roles.next().getName()));
		}
		return all;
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
