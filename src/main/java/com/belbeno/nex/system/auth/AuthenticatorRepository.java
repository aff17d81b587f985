package com.belbeno.nex.system.auth;

import com.belbeno.multitenant.user.UserID;
import com.belbeno.nex.system.repo.DatabaseRepository;
import com.belbeno.spring.jdbc.query.parameters.Parameters;

import java.util.Collection;
import java.util.List;

import org.springframework.jdbc.core.RowMapper;

/**
 * Reads the authentication sources of console users.
 */
public class AuthenticatorRepository extends DatabaseRepository<AuthenticatorRepository>
{
	private static final RowMapper<AuthenticationSource> AUTHENTICATOR_MAPPER =
			(rs, row) -> new AuthenticationSource(rs.getInt("auth_source_id"), rs.getString("auth_type"), rs.getString("auth_name"));

	@Override
	protected AuthenticatorRepository self()
	{
		return this;
	}

	public Collection<AuthenticationSource> getAuthenticators()
	{
		return m_queryExecutor.query(getSQL("q_getAuthenticators"), Parameters.noParams(), AUTHENTICATOR_MAPPER);
	}

	/**
	 * @return The authentication source, or {@code null}.
	 */
	public AuthenticationSource getAuthenticator(AuthenticationSourceID id)
	{
		return first(m_queryExecutor.query(getSQL("q_getAuthenticatorByID"), Parameters.params().set("authSourceID", id), AUTHENTICATOR_MAPPER));
	}

	/**
	 * @return The authentication source of the name, or {@code null}.
	 */
	public AuthenticationSource getAuthenticator(String name)
	{
		return first(m_queryExecutor.query(getSQL("q_getAuthenticatorByName"), Parameters.params().set("authName", name), AUTHENTICATOR_MAPPER));
	}

	/**
	 * @return The users who authenticate through the source.
	 */
	public Collection<UserID> getUsersForAuthenticator(AuthenticationSourceID id)
	{
		return m_queryExecutor.query(getSQL("q_getUsersForAuthenticator"), Parameters.params().set("authSourceID", id),
				(rs, row) -> new UserID(rs.getInt("user_id")));
	}

	private static AuthenticationSource first(List<AuthenticationSource> sources)
	{
		return sources.isEmpty() ? null : sources.get(0);
	}
}
