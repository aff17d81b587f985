package com.belbeno.nex.container;

import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.SimpleGrantedAuthority;

/**
 * The authorities that an authenticated console user may be granted.
 */
public final class GrantedAuthorities
{
	/** Use of the security console. */
	public static final GrantedAuthority SECURITY_CONSOLE_AUTHORITY = new SimpleGrantedAuthority("ROLE_SECURITY_CONSOLE");

	/** Administration of the console: the user manager role of administrators. */
	public static final GrantedAuthority ADMIN_AUTHORITY = new SimpleGrantedAuthority("nexposeadmin");

	/** Use of the integration that the CI-only role (BuiltInRole.CI_ONLY_ROLE_NAME) is for. */
	public static final GrantedAuthority CONTROLS_INSIGHT_AUTHORITY = new SimpleGrantedAuthority("ROLE_CONTROLS_INSIGHT");

	/** Use of the enterprise security operations integration. */
	public static final GrantedAuthority ESO_AUTHORITY = new SimpleGrantedAuthority("ROLE_ESO");

	private GrantedAuthorities()
	{
	}
}
