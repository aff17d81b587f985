package com.belbeno.nex.system.user;

import com.belbeno.model.identity.IIdentifiable;
import com.belbeno.multitenant.silo.SiloID;
import com.belbeno.multitenant.user.UserID;
import com.belbeno.nex.system.auth.AuthenticationSourceID;
import com.belbeno.nex.system.rbac.role.Role;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * A stored application user account.
 */
public class AppUser implements IIdentifiable<UserID>
{
	private UserID m_id;
	private String m_loginName;
	private String m_fullName;
	private String m_email;
	private boolean m_disabled;
	private boolean m_superUser;
	private String m_authType;
	private String m_authName;
	private SiloID m_defaultSiloID;
	private Role m_role;
	private Set<SiloID> m_siloAccess = new HashSet<>();
	private boolean m_lockedOut;
	private Locale m_helpLocale;
	private Locale m_reportLocale;
	private AuthenticationSourceID m_authID;

	public UserID getID()
	{
		return m_id;
	}

	public void setID(UserID id)
	{
		m_id = id;
	}

	public String getLoginName()
	{
		return m_loginName;
	}

	public void setLoginName(String loginName)
	{
		m_loginName = loginName;
	}

	public String getFullName()
	{
		return m_fullName;
	}

	public void setFullName(String fullName)
	{
		m_fullName = fullName;
	}

	public String getEmail()
	{
		return m_email;
	}

	public void setEmail(String email)
	{
		m_email = email;
	}

	public boolean isDisabled()
	{
		return m_disabled;
	}

	public void setDisabled(boolean disabled)
	{
		m_disabled = disabled;
	}

	public boolean isSuperUser()
	{
		return m_superUser;
	}

	public void setSuperUser(boolean superUser)
	{
		m_superUser = superUser;
	}

	/**
	 * @return The type of the authentication source, such as "XML", "DataStore" or "LDAP".
	 */
	public String getAuthType()
	{
		return m_authType;
	}

	public void setAuthType(String authType)
	{
		m_authType = authType;
	}

	/**
	 * @return The name of the authentication source.
	 */
	public String getAuthName()
	{
		return m_authName;
	}

	public void setAuthName(String authName)
	{
		m_authName = authName;
	}

	/**
	 * @param authName The name of the authentication source.
	 * @param authType The type of the authentication source.
	 */
	public void setAuth(String authName, String authType)
	{
		m_authType = authType;
		m_authName = authName;
	}

	public SiloID getDefaultSiloID()
	{
		return m_defaultSiloID;
	}

	public void setDefaultSiloID(SiloID defaultSiloID)
	{
		m_defaultSiloID = defaultSiloID;
	}

	/**
	 * @return The user's role in the current silo, or {@code null}.
	 */
	public Role getRole()
	{
		return m_role;
	}

	public void setRole(Role role)
	{
		m_role = role;
	}

	public Set<SiloID> getSiloAccess()
	{
		return m_siloAccess;
	}

	public void setSiloAccess(Set<SiloID> siloAccess)
	{
		m_siloAccess = siloAccess;
	}

	/**
	 * @return Whether too many failed logins locked the account.
	 */
	public boolean isLockedOut()
	{
		return m_lockedOut;
	}

	public void setLockedOut(boolean lockedOut)
	{
		m_lockedOut = lockedOut;
	}

	/**
	 * @return The user's default locale of the help and the pages, or {@code null}.
	 */
	public Locale getHelpLocale()
	{
		return m_helpLocale;
	}

	public void setHelpLocale(Locale helpLocale)
	{
		m_helpLocale = helpLocale;
	}

	/**
	 * @return The user's default locale of reports, or {@code null}.
	 */
	public Locale getReportLocale()
	{
		return m_reportLocale;
	}

	public void setReportLocale(Locale reportLocale)
	{
		m_reportLocale = reportLocale;
	}

	/**
	 * @return The ID of the source that authenticates the user, or {@code null}.
	 */
	public AuthenticationSourceID getAuthID()
	{
		return m_authID;
	}

	public void setAuthID(AuthenticationSourceID authID)
	{
		m_authID = authID;
	}
}
