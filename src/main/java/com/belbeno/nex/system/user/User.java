package com.belbeno.nex.system.user;

import com.belbeno.multitenant.silo.SiloID;
import com.belbeno.multitenant.user.UserID;
import com.belbeno.nex.system.auth.AuthenticationSource;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * A console user as a request sees it: the account, its authentication source and the silos it may access.
 */
public class User
{
	private int m_userID;
	private String m_userName;
	private String m_fullName;
	private String m_email;
	private String m_password;
	private boolean m_disabled;
	private boolean m_superUser;
	private boolean m_adminPriv;
	private boolean m_reserved;
	private String m_authSource;
	private AuthenticationSource m_authenticator;
	private int m_siloCount;
	private Set<SiloID> m_siloAccess = new HashSet<>();
	private Map<SiloID, String> m_roles = new HashMap<>();

	public User()
	{
	}

	public User(int userID)
	{
		m_userID = userID;
	}

	public int getUserID()
	{
		return m_userID;
	}

	public void setUserID(int userID)
	{
		m_userID = userID;
	}

	public UserID getID()
	{
		return new UserID(m_userID);
	}

	public String getUserName()
	{
		return m_userName;
	}

	public void setUserName(String userName)
	{
		m_userName = userName;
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

	public String getPassword()
	{
		return m_password;
	}

	public void setPassword(String password)
	{
		m_password = password;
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
	 * @return Whether the user holds the administrator privilege.
	 */
	public boolean getAdminPriv()
	{
		return m_adminPriv;
	}

	public void setAdminPriv(boolean adminPriv)
	{
		m_adminPriv = adminPriv;
	}

	public boolean isAdmin()
	{
		return m_adminPriv;
	}

	/**
	 * @return Whether this is a reserved (built-in) account.
	 */
	public boolean isReserved()
	{
		return m_reserved;
	}

	public void setReserved(boolean reserved)
	{
		m_reserved = reserved;
	}

	public String getAuthSource()
	{
		return m_authSource;
	}

	public void setAuthSource(String authSource)
	{
		m_authSource = authSource;
	}

	public AuthenticationSource getAuthenticator()
	{
		return m_authenticator;
	}

	public void setAuthenticator(AuthenticationSource authenticator)
	{
		m_authenticator = authenticator;
	}

	public int getSiloCount()
	{
		return m_siloCount;
	}

	public void setSiloCount(int siloCount)
	{
		m_siloCount = siloCount;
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
	 * @return The name of the user's role in the silo, or {@code null}.
	 */
	public String getRole(SiloID siloID)
	{
		return m_roles.get(siloID);
	}

	public void setRole(SiloID siloID, String roleName)
	{
		m_roles.put(siloID, roleName);
	}

	public boolean hasSiloAccess(SiloID siloID)
	{
		return m_superUser || m_siloAccess.contains(siloID);
	}

	/**
	 * @return The stored application user of this account.
	 */
	public AppUser toAppUser()
	{
		AppUser appUser = new AppUser();
		appUser.setID(getID());
		appUser.setLoginName(m_userName);
		appUser.setFullName(m_fullName);
		appUser.setEmail(m_email);
		appUser.setDisabled(m_disabled);
		appUser.setSuperUser(m_superUser);
		if (m_authenticator != null)
		{
			appUser.setAuthName(m_authenticator.getAuthenticatorName());
			appUser.setAuthType(m_authenticator.getAuthenticatorType());
		}
		appUser.setSiloAccess(new HashSet<>(m_siloAccess));
		return appUser;
	}
}
