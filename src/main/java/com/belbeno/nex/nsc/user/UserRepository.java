package com.belbeno.nex.nsc.user;

import com.belbeno.multitenant.locale.ILocaleProvider;
import com.belbeno.multitenant.silo.SiloID;
import com.belbeno.multitenant.user.UserID;
import com.belbeno.nex.nsc.asset.AssetID;
import com.belbeno.nex.nsc.site.SiteID;
import com.belbeno.nex.system.auth.AuthenticationSourceID;
import com.belbeno.nex.system.localization.LocalizationUtils;
import com.belbeno.nex.system.rbac.privilege.Privilege;
import com.belbeno.nex.system.rbac.privilege.PrivilegeID;
import com.belbeno.nex.system.rbac.role.Role;
import com.belbeno.nex.system.rbac.role.RoleID;
import com.belbeno.nex.system.rbac.role.RoleName;
import com.belbeno.nex.system.repo.DatabaseRepository;
import com.belbeno.nex.system.silo.MultiTenancyScope;
import com.belbeno.nex.system.silo.SiloAccessConfig;
import com.belbeno.nex.system.user.AppUser;
import com.belbeno.nex.system.user.AppUserSummary;
import com.belbeno.nexpose.datastore.DataStoreException;
import com.belbeno.nexpose.datastore.DataStoreManager;
import com.belbeno.spring.jdbc.query.parameters.Parameters;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.support.rowset.SqlRowSet;

/**
 * Reads and writes the console users in the administration database: their accounts, their access to silos,
 * their login history, preferences and statistics.
 */
public class UserRepository extends DatabaseRepository<UserRepository>
{
	/** The query file of the users, in the query directory of the data store. */
	private static final String QUERY_FILE = "users.xml";

	private static final RowMapper<AppUser> USER_MAPPER = (rs, row) -> {
		AppUser user = new AppUser();
		user.setID(new UserID(rs.getInt("user_id")));
		user.setLoginName(rs.getString("login_name"));
		user.setFullName(rs.getString("full_name"));
		user.setEmail(rs.getString("email"));
		user.setDisabled(rs.getBoolean("disabled"));
		user.setSuperUser(rs.getBoolean("super_user"));
		user.setAuth(rs.getString("auth_name"), rs.getString("auth_type"));
		String defaultSilo = rs.getString("default_silo_id");
		user.setDefaultSiloID(defaultSilo == null ? null : new SiloID(defaultSilo));
		return user;
	};

	@Override
	protected UserRepository self()
	{
		return this;
	}

	/**
	 * Loads the users' query file of the data store first when the repository was given no queries, as when the
	 * data store's login module creates it.
	 */
	@Override
	protected String getSQL(String queryName)
	{
		if (m_queries == null)
		{
			try
			{
				setQueries(DataStoreManager.loadNamedQueryFile(QUERY_FILE));
			}
			catch (DataStoreException e)
			{
				throw new IllegalStateException("The query file " + QUERY_FILE + " could not be loaded.", e);
			}
		}
		return super.getSQL(queryName);
	}

	/**
	 * @return The user of the login name, or {@code null}.
	 */
	public AppUser getUser(String loginName)
	{
		return withAccount(first(m_queryExecutor.query(getSQL("q_getUserByName"), Parameters.params().set("loginName", loginName), USER_MAPPER)));
	}

	/**
	 * @return The user with the user's silo access, if the user may access the silo of the request; else
	 *         {@code null}.
	 */
	public AppUser getSiloUser(UserID userID)
	{
		return withAccount(first(m_queryExecutor.query(getSQL("q_getSiloUser"), siloParameters().set("userID", userID), USER_MAPPER)));
	}

	/**
	 * @return The user of the login name, if the user may access the silo of the request; else {@code null}.
	 */
	public AppUser getSiloUser(String loginName)
	{
		return first(m_queryExecutor.query(getSQL("q_getSiloUserByName"), siloParameters().set("loginName", loginName), USER_MAPPER));
	}

	/**
	 * @return The user's access to the silo: the role and the sites and asset groups it applies to; {@code null}
	 *         when the user has none.
	 */
	public SiloAccessConfig getSiloAccessConfig(UserID userID, SiloID siloID)
	{
		Parameters parameters = Parameters.params().set("userID", userID).set("siloID", siloID.getID());
		List<Role> roles = m_queryExecutor.query(getSQL("q_getUserSiloRole"), parameters,
				(rs, row) -> new Role(new RoleID(rs.getInt("role_id")), new RoleName(rs.getString("role_name")), rs.getString("full_name"),
						rs.getBoolean("enabled"), rs.getString("description"), MultiTenancyScope.getMultiTenancyScope(rs.getString("scope"))));
		if (roles.isEmpty())
			return null;
		SiloAccessConfig access = new SiloAccessConfig(siloID, roles.get(0));
		SqlRowSet objects = m_queryExecutor.queryForRowSet(getSQL("q_getUserSiloObjectAccess"), parameters);
		while (objects.next())
		{
			boolean site = "site".equals(objects.getString("object_type"));
			int objectID = objects.getInt("object_id");
			if (objectID == -1)
			{
				if (site)
					access.setAllSites(true);
				else
					access.setAllGroups(true);
			}
			else if (site)
				access.addSite(objectID);
			else
				access.addGroup(objectID);
		}
		return access;
	}

	/**
	 * @return The users whose roles apply to the asset.
	 */
	public Collection<UserID> getUsersAccess(AssetID assetID)
	{
		return m_queryExecutor.query(getSQL("q_getUsersWithAssetAccess"), siloParameters().set("assetID", assetID),
				(rs, row) -> new UserID(rs.getInt("user_id")));
	}

	/**
	 * @return The number of users of each role.
	 */
	public Map<String, Integer> getUserCountPerRole()
	{
		Map<String, Integer> counts = new LinkedHashMap<>();
		SqlRowSet rows = m_queryExecutor.queryForRowSet(getSQL("q_getUserCountPerRole"), Parameters.noParams());
		while (rows.next())
			counts.put(rows.getString("role_name"), rows.getInt("user_count"));
		return counts;
	}

	/**
	 * @return The time of the latest login of any user, or {@code null}.
	 */
	public Date getUserLastLogonTime()
	{
		return first(m_queryExecutor.query(getSQL("q_getLastLogonTime"), Parameters.noParams(), (rs, row) -> rs.getTimestamp("last_logon")));
	}

	public void updateUserLastLogin(String loginName, Date loginTime)
	{
		m_queryExecutor.update(getSQL("q_updateUserLastLogin"),
				Parameters.params().set("loginName", loginName).set("lastLogon", new java.sql.Timestamp(loginTime.getTime())));
	}

	/**
	 * @return The salt that the user's password is hashed with.
	 */
	public long getUserSalt(UserID userID)
	{
		Long salt = m_queryExecutor.getLong(getSQL("q_getUserSalt"), Parameters.params().set("userID", userID));
		if (salt == null)
			throw new IllegalArgumentException("The user " + userID + " has no salt.");
		return salt;
	}

	/**
	 * @param hashedPassword The salted hash of the password given.
	 * @return Whether it is the hash of the user's password.
	 */
	public boolean authenticateUser(UserID userID, byte[] hashedPassword)
	{
		List<byte[]> stored = m_queryExecutor.query(getSQL("q_getUserPasswordHash"), Parameters.params().set("userID", userID),
				(rs, row) -> rs.getBytes("password_hash"));
		return !stored.isEmpty() && stored.get(0) != null && MessageDigest.isEqual(stored.get(0), hashedPassword);
	}

	/**
	 * @return The user's preferences whose names start with the prefix, by name.
	 */
	public Map<String, String> getPreferences(UserID userID, String prefix)
	{
		Map<String, String> preferences = new LinkedHashMap<>();
		SqlRowSet rows = m_queryExecutor.queryForRowSet(getSQL("q_getUserPreferences"),
				Parameters.params().set("userID", userID).set("prefix", prefix + "%"));
		while (rows.next())
			preferences.put(rows.getString("pref_name"), rows.getString("pref_value"));
		return preferences;
	}

	/**
	 * @return For each statistic of the user whose name is one of the names, its name and value.
	 */
	public List<Map<String, String>> getUserStatistics(UserID userID, Set<String> names)
	{
		List<Map<String, String>> statistics = new ArrayList<>();
		if (names.isEmpty())
			return statistics;
		SqlRowSet rows = m_queryExecutor.queryForRowSet(getSQL("q_getUserStatistics"),
				siloParameters().set("userID", userID).setCollection("names", names));
		while (rows.next())
		{
			Map<String, String> statistic = new LinkedHashMap<>();
			statistic.put("stat_name", rows.getString("stat_name"));
			statistic.put("stat_val", rows.getString("stat_val"));
			statistics.add(statistic);
		}
		return statistics;
	}

	/**
	 * Stores the user's statistics, replacing those of the same names.
	 */
	public void storeUserStatistic(UserID userID, Map<String, String> statistics)
	{
		for (Map.Entry<String, String> statistic : statistics.entrySet())
		{
			m_queryExecutor.update(getSQL("q_storeUserStatistic"), siloParameters().set("userID", userID)
					.set("name", statistic.getKey()).set("value", statistic.getValue()));
		}
	}

	/**
	 * @return The user, or {@code null}.
	 */
	public AppUser getUser(UserID userID)
	{
		return withAccount(first(m_queryExecutor.query(getSQL("q_getUser"), Parameters.params().set("userID", userID), USER_MAPPER)));
	}

	public Collection<AppUser> getAllUsers()
	{
		return m_queryExecutor.query(getSQL("q_getAllUsers"), Parameters.noParams(), USER_MAPPER);
	}

	/**
	 * @return The users who may access the silo of the request.
	 */
	public Collection<AppUser> getSiloUsers()
	{
		return m_queryExecutor.query(getSQL("q_getSiloUsers"), siloParameters(), USER_MAPPER);
	}

	/**
	 * @return The users of the silo of the request whose roles hold the privilege.
	 */
	public Collection<AppUser> getUsers(PrivilegeID privilegeID)
	{
		List<String> privileges = new ArrayList<>();
		for (Privilege privilege : Privilege.values())
		{
			if (privilege.getID() == privilegeID)
				privileges.add(privilege.name());
		}
		return m_queryExecutor.query(getSQL("q_getUsersWithPrivileges"), siloParameters().setCollection("privileges", privileges), USER_MAPPER);
	}

	/**
	 * @return The users of the silo of the request who hold the role.
	 */
	public Collection<AppUser> getUsers(RoleID roleID)
	{
		return m_queryExecutor.query(getSQL("q_getUsersWithRole"), siloParameters().set("roleID", roleID), USER_MAPPER);
	}

	public Collection<AppUserSummary> getUserSummaries()
	{
		return summaries(getAllUsers());
	}

	public Collection<AppUserSummary> getSiloUserSummaries()
	{
		return summaries(getSiloUsers());
	}

	/**
	 * @return The user's access to each silo.
	 */
	public List<SiloAccessConfig> getSiloAccessConfigs(UserID userID)
	{
		List<SiloAccessConfig> configs = new ArrayList<>();
		for (String siloID : m_queryExecutor.queryForList(getSQL("q_getUserSiloIDs"), Parameters.params().set("userID", userID), String.class))
		{
			SiloAccessConfig config = getSiloAccessConfig(userID, new SiloID(siloID));
			if (config != null)
				configs.add(config);
		}
		return configs;
	}

	/**
	 * @return The sites of the silo of the request that the user's role applies to.
	 */
	public Collection<SiteID> getSites(UserID userID)
	{
		return m_queryExecutor.query(getSQL("q_getUserSites"), siloParameters().set("userID", userID), (rs, row) -> new SiteID(rs.getInt("site_id")));
	}

	/**
	 * @return Whether every one of the users has a role that applies to asset groups.
	 */
	public boolean usersHasAccessToGroupObject(List<Integer> userIDs)
	{
		Integer count = m_queryExecutor.getInteger(getSQL("q_countUsersWithGroupAccess"), siloParameters().setCollection("userIDs", userIDs));
		return count != null && count == userIDs.size();
	}

	/**
	 * Stores a new user and the user's access to silos.
	 *
	 * @return The ID of the new user.
	 */
	public UserID createUser(AppUser user, List<SiloAccessConfig> siloAccessConfigs)
	{
		UserID userID = m_queryExecutor.insert(getSQL("q_insertUser"), userParameters(user), (rs, row) -> new UserID(rs.getInt("user_id")));
		storeSiloAccess(userID, siloAccessConfigs);
		// The report pages read the user's report locale from this preference.
		Locale reportLocale = user.getReportLocale() == null ? ILocaleProvider.DEFAULT_LOCALE : user.getReportLocale();
		savePreferences(userID, Collections.singletonMap("locale.reports-default", LocalizationUtils.toLanguageTag(reportLocale)));
		return userID;
	}

	/**
	 * Stores the user's details and replaces the user's access to silos.
	 */
	public void updateUser(AppUser user, List<SiloAccessConfig> siloAccessConfigs)
	{
		m_queryExecutor.update(getSQL("q_updateUser"), userParameters(user).set("userID", user.getID()));
		m_queryExecutor.update(getSQL("q_deleteUserSiloAccess"), Parameters.params().set("userID", user.getID()));
		storeSiloAccess(user.getID(), siloAccessConfigs);
	}

	public void setDisabled(UserID userID, boolean disabled)
	{
		m_queryExecutor.update(getSQL("q_setUserDisabled"), Parameters.params().set("userID", userID).set("disabled", disabled));
	}

	public void removeUser(UserID userID)
	{
		m_queryExecutor.update(getSQL("q_deleteUserSiloAccess"), Parameters.params().set("userID", userID));
		m_queryExecutor.update(getSQL("q_deleteUser"), Parameters.params().set("userID", userID));
	}

	/**
	 * @return The user's two-factor authentication token, or {@code null}.
	 */
	public String getTwoFactorAuthToken(UserID userID)
	{
		return m_queryExecutor.getString(getSQL("q_getTwoFactorAuthToken"), Parameters.params().set("userID", userID));
	}

	/**
	 * @param token The token, or {@code null} to remove it.
	 */
	public void setTwoFactorAuthToken(UserID userID, String token)
	{
		m_queryExecutor.update(getSQL("q_setTwoFactorAuthToken"), Parameters.params().set("userID", userID).set("token", token));
	}

	/**
	 * @param hashedPassword The hash of the new password with the salt.
	 */
	public void updatePassword(UserID userID, long salt, byte[] hashedPassword)
	{
		m_queryExecutor.update(getSQL("q_updateUserPassword"),
				Parameters.params().set("userID", userID).set("salt", salt).set("passwordHash", hashedPassword));
	}

	/**
	 * Stores the user's preferences, replacing those of the same names.
	 */
	public void savePreferences(UserID userID, Map<String, String> preferences)
	{
		for (Map.Entry<String, String> preference : preferences.entrySet())
		{
			m_queryExecutor.update(getSQL("q_saveUserPreference"), Parameters.params().set("userID", userID)
					.set("name", preference.getKey()).set("value", preference.getValue()));
		}
	}

	private void storeSiloAccess(UserID userID, List<SiloAccessConfig> siloAccessConfigs)
	{
		for (SiloAccessConfig access : siloAccessConfigs)
		{
			Parameters parameters = Parameters.params().set("userID", userID).set("siloID", access.getSiloID())
					.set("roleID", access.getRole() == null ? null : access.getRole().getID()).set("roleName", access.getRoleName());
			m_queryExecutor.update(getSQL("q_insertUserSiloAccess"), parameters);
			storeObjectAccess(parameters, "site", access.isAllSites(), access.getSites());
			storeObjectAccess(parameters, "group", access.isAllGroups(), access.getGroups());
		}
	}

	/**
	 * Stores the sites or asset groups that a role applies to; -1 stands for all of them.
	 */
	private void storeObjectAccess(Parameters parameters, String objectType, boolean all, Collection<Integer> objectIDs)
	{
		for (Integer objectID : all ? Collections.singleton(-1) : objectIDs)
			m_queryExecutor.update(getSQL("q_insertUserSiloObjectAccess"),
					Parameters.params(parameters.getValues()).set("objectType", objectType).set("objectID", objectID));
	}

	private Collection<AppUserSummary> summaries(Collection<AppUser> users)
	{
		List<AppUserSummary> summaries = new ArrayList<>();
		for (AppUser user : users)
		{
			withAccount(user);
			AppUserSummary summary = new AppUserSummary(user);
			summary.setAuthModule(user.getAuthType());
			for (SiloAccessConfig access : getSiloAccessConfigs(user.getID()))
			{
				summary.addSiloAccessConfig(access);
				// the user's role is the role of the silo of the request
				if (m_siloIDProvider != null && access.getSiloID().equals(m_siloIDProvider.getID()))
					user.setRole(access.getRole());
			}
			summary.setSiloCount(user.getSiloAccess().size());
			summaries.add(summary);
		}
		return summaries;
	}

	/**
	 * Fills the user's silo access and default locales.
	 *
	 * @return The user, or {@code null} for none.
	 */
	private AppUser withAccount(AppUser user)
	{
		if (user == null)
			return null;
		Set<SiloID> siloAccess = new HashSet<>();
		for (String siloID : m_queryExecutor.queryForList(getSQL("q_getUserSiloIDs"), Parameters.params().set("userID", user.getID()), String.class))
			siloAccess.add(new SiloID(siloID));
		user.setSiloAccess(siloAccess);
		Integer authSourceID = first(m_queryExecutor.queryForList(getSQL("q_getUserAuthSourceID"),
				Parameters.params().set("authName", user.getAuthName()).set("authType", user.getAuthType()), Integer.class));
		user.setAuthID(authSourceID == null ? null : new AuthenticationSourceID(authSourceID));
		Map<String, String> locales = getPreferences(user.getID(), "locale.");
		user.setHelpLocale(LocalizationUtils.toLocale(locales.get("locale.help-default")));
		user.setReportLocale(LocalizationUtils.toLocale(locales.get("locale.reports-default")));
		return user;
	}

	private static Parameters userParameters(AppUser user)
	{
		return Parameters.params().set("loginName", user.getLoginName()).set("fullName", user.getFullName())
				.set("email", user.getEmail()).set("disabled", user.isDisabled()).set("superUser", user.isSuperUser())
				.set("authName", user.getAuthName()).set("authType", user.getAuthType())
				.set("defaultSiloID", user.getDefaultSiloID());
	}

	private Parameters siloParameters()
	{
		return Parameters.params().set("siloID", m_siloIDProvider == null ? null : m_siloIDProvider.getID());
	}

	private static <T> T first(List<T> values)
	{
		return values.isEmpty() ? null : values.get(0);
	}
}
