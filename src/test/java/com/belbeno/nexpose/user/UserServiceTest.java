package com.belbeno.nexpose.user;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.belbeno.multitenant.silo.SiloID;
import com.belbeno.multitenant.user.UserID;
import com.belbeno.nex.domain.privilege.UserPrivilegeRepository;
import com.belbeno.nex.nsc.ticket.TicketRepository;
import com.belbeno.nex.nsc.user.UserRepository;
import com.belbeno.nex.system.auth.AuthenticationSource;
import com.belbeno.nex.system.auth.AuthenticatorRepository;
import com.belbeno.nex.system.rbac.privilege.Privilege;
import com.belbeno.nex.system.rbac.role.BuiltInRole;
import com.belbeno.nex.system.rbac.role.Role;
import com.belbeno.nex.system.rbac.role.RoleName;
import com.belbeno.nex.system.rbac.role.RoleRepository;
import com.belbeno.nex.system.silo.MultiTenancyScope;
import com.belbeno.nex.system.silo.SiloAccessConfig;
import com.belbeno.nex.system.user.AppUser;
import com.belbeno.nex.system.user.UserPreferences;
import com.belbeno.nexpose.admin.PasswordPolicyRepository;
import com.belbeno.nexpose.admin.ThemeType;
import com.belbeno.nexpose.admin.UserConfig;
import com.belbeno.nexpose.admin.UserConfigImporter;
import com.belbeno.nexpose.auth.AuthenticatorService;
import com.belbeno.nexpose.report.ReportRepository;
import com.belbeno.nexpose.roles.RoleService;
import com.belbeno.nexpose.tenant.UserServiceException;
import com.belbeno.nexpose.tenant.service.UserConfigAssembler;
import com.belbeno.nexpose.testdb.ScratchSchema;
import com.belbeno.nexpose.usermanage.UserManager;

import java.io.StringReader;
import java.util.List;
import java.util.Locale;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.Configuration;
import org.springframework.dao.DataIntegrityViolationException;
import org.springframework.jdbc.datasource.DataSourceTransactionManager;
import org.springframework.transaction.annotation.EnableTransactionManagement;

/**
 * The console's users, kept with the shipped schema and users.xml in a silo schema of the test's own.
 */
class UserServiceTest
{
	private final SiloID m_silo = new SiloID("user_service_test");
	private ScratchSchema m_schema;
	private UserRepository m_users;
	private UserPrivilegeRepository m_privileges;
	private PasswordPolicyRepository m_passwords;
	private RoleService m_roles;
	private UserService m_service;
	private AppUser m_user;

	@BeforeEach
	void createSchema() throws Exception
	{
		m_schema = new ScratchSchema("nxsilo_user_service_test");
		m_schema.execute("INSERT INTO silos (silo_id, silo_name) VALUES ('user_service_test', 'users');"
			+ "INSERT INTO auth_sources (auth_type, auth_name) VALUES ('XML', 'Builtin Administrators'), ('DataStore', 'Builtin Users')");
		m_users = new UserRepository().setDataSource(m_schema.getDataSource()).setQueries(m_schema.queries("users.xml"))
			.setSiloIDProvider(() -> m_silo);
		m_privileges = new UserPrivilegeRepository().setDataSource(m_schema.getDataSource())
			.setQueries(m_schema.queries("users.xml")).setSiloIDProvider(() -> m_silo);
		m_passwords = new PasswordPolicyRepository().setDataSource(m_schema.getDataSource()).setQueries(m_schema.queries("users.xml"));
		m_roles = new RoleService();
		m_roles.setRoleRepository(new RoleRepository().setDataSource(m_schema.getDataSource()).setQueries(m_schema.queries("users.xml"))
			.setSiloIDProvider(() -> m_silo));
		m_service = new UserService();
		m_service.setUserRepository(m_users);
		m_service.setUserPrivilegeRepository(m_privileges);
		m_service.setPasswordPolicyRepository(m_passwords);
		m_service.setRoleService(m_roles);
		m_service.setSiloIDProvider(() -> m_silo);
		m_service.setTicketRepository(new TicketRepository().setDataSource(m_schema.getDataSource()).setQueries(m_schema.queries("tickets.xml")));
		m_service.setReportRepository(new ReportRepository().setDataSource(m_schema.getDataSource()).setQueries(m_schema.queries("reports.xml")));

		m_user = new AppUser();
		m_user.setLoginName("jdoe");
		m_user.setFullName("Jane Doe");
		m_user.setEmail("jdoe@example.com");
		m_user.setAuthType("DataStore");
		m_user.setAuthName("Builtin Users");
		m_user.setDefaultSiloID(m_silo);
		m_user.setRole(m_roles.getRole(BuiltInRole.USER_NAME));
	}

	@AfterEach
	void dropSchema() throws Exception
	{
		m_schema.close();
	}

	private boolean passwordIs(UserID id, String password) throws Exception
	{
		return m_users.authenticateUser(id, UserManager.phash(m_users.getUserSalt(id), "jdoe", password));
	}

	/**
	 * A user is created with a password to change, refused a second time, given another role and
	 * password, disabled and removed; the password is checked as the data store's login module checks
	 * it, the role's privileges apply in the user's silo, and the user and its authentication source name
	 * each other, and the user's summary names its module; the user gets the default
	 * report locale.
	 */
	@Test
	void createsUpdatesDisablesAndRemovesAUser() throws Exception
	{
		UserID id = m_service.createUserWithPasswordReset(m_user, "first-secret", List.of(new SiloAccessConfig(m_silo, m_user.getRole())));
		assertEquals("Jane Doe", m_service.getUser("jdoe").getFullName());
		assertEquals("DataStore", m_users.getUserSummaries().iterator().next().getAuthModule());
		assertTrue(passwordIs(id, "first-secret"));
		assertTrue(m_passwords.getPasswordExpirationTime(id).getPasswordExpirationTime() > 0);
		assertFalse(m_privileges.hasGlobalPrivilege(id.getID(), Privilege.GLOBAL_MANAGE_SITES));
		AuthenticatorService authenticators = new AuthenticatorService();
		authenticators.setAuthenticatorRepository(new AuthenticatorRepository().setDataSource(m_schema.getDataSource())
			.setQueries(m_schema.queries("authenticators.xml")));
		AuthenticationSource source = authenticators.getAuthenticators().stream()
			.filter(a -> a.getAuthenticatorType().equals("DataStore")).findFirst().get();
		assertEquals("Builtin Users", authenticators.getAuthenticator(source.getID()).getAuthenticatorName());
		assertEquals(List.of(id), List.copyOf(authenticators.getUsersForAuthenticator(source.getID())));
		assertEquals(source.getID(), m_service.getUser(id).getAuthID());
		assertEquals(Locale.US, m_service.getUser(id).getReportLocale());
		assertEquals(UserServiceException.ErrorCode.USER_ALREADY_EXISTS,
			assertThrows(UserServiceException.class, () -> m_service.createUser(m_user, "x", List.of())).getErrorCode());

		m_user.setFullName("Jane Roe");
		m_user.setRole(m_roles.getRole(BuiltInRole.GLOBAL_ADMIN_NAME));
		m_service.updateUser(m_user, "second-secret", List.of(new SiloAccessConfig(m_silo, m_user.getRole())));
		assertEquals("Jane Roe", m_service.getUser(id).getFullName());
		assertFalse(passwordIs(id, "first-secret"));
		assertTrue(passwordIs(id, "second-secret"));
		assertTrue(m_privileges.hasGlobalPrivilege(id.getID(), Privilege.GLOBAL_MANAGE_SITES));

		m_user.setDisabled(true);
		m_service.disableUser(m_user);
		assertTrue(m_service.getUser(id).isDisabled());

		m_service.removeUser("jdoe");
		assertNull(m_users.getUser("jdoe"));
		assertEquals(List.of(), m_schema.column("SELECT user_id FROM user_silo_access"));
	}

	/**
	 * A user changes the password only with the current one, which ends its expiry; the two-factor
	 * secret is stored without spaces and removed when emptied; the pages' rows and the theme that the
	 * user chose are kept.
	 */
	@Test
	void keepsPasswordChangesTwoFactorSecretAndPreferences() throws Exception
	{
		UserID id = m_service.createUserWithPasswordReset(m_user, "first-secret", List.of(new SiloAccessConfig(m_silo, m_user.getRole())));
		assertThrows(UserServiceException.class, () -> m_service.resetUserPassword(m_user, "wrong", "second-secret"));
		m_service.resetUserPassword(m_user, "first-secret", "second-secret");
		assertTrue(passwordIs(id, "second-secret"));
		assertEquals(0L, m_passwords.getPasswordExpirationTime(id).getPasswordExpirationTime());

		m_service.updateTwoFactor(m_user, null, "ABCD EFGH");
		assertEquals("ABCDEFGH", m_service.getTwoFactorAuthToken(m_user));
		m_service.updateTwoFactor(m_user, "ABCDEFGH", " ");
		assertNull(m_service.getTwoFactorAuthToken(m_user));

		m_service.setUserIDProvider(() -> id);
		UserPreferences page = new UserPreferences();
		page.setRowsPerPage(50);
		m_service.savePagePreferences(page, "assets");
		assertEquals(50, m_service.getPagePreferences("assets").getRowsPerPage());
		assertEquals(UserService.DEFAULT_THEME_TYPE, m_service.getUserThemeType(id));
		m_service.savePreference("themeType", ThemeType.DARK.name());
		assertEquals(ThemeType.DARK, m_service.getUserThemeType(id));
	}
	/**
	 * A user saved as the administration page saves it, naming its role by name and no authentication
	 * source, gets the role of the name and the built-in users' source, and is listed with its role.
	 */
	@Test
	void givesASavedUserTheNamedRoleAndTheBuiltInUsersSource() throws Exception
	{
		m_service.setAuthenticatorRepository(new AuthenticatorRepository().setDataSource(m_schema.getDataSource())
			.setQueries(m_schema.queries("authenticators.xml")));
		UserConfigImporter importer = new UserConfigImporter();
		importer.parse(new StringReader("<UserConfig id=\"-1\" role-name=\"security-manager\" authsrcid=\"-1\" name=\"jroe\""
			+ " fullname=\"John Roe\" password=\"secret\" allSites=\"true\"/>"));
		UserConfig config = importer.getUserConfig();
		config.setRoleName(m_roles.extractRole(config).getRoleName());
		UserID id = m_service.createUser(config.toAppUser(m_silo, List.of(), m_service.isSuperUser(config)), config.getPassword(),
			List.of(UserConfigAssembler.convertSiloAccess(config, m_silo)));

		assertEquals("DataStore", m_service.getUser(id).getAuthType());
		assertEquals(BuiltInRole.SECURITY_MANAGER_NAME, m_users.getSiloUserSummaries().iterator().next().getAppUser().getRole().getRoleName());
		assertEquals(List.of(m_silo), List.copyOf(m_service.getSiloUser(id).getSiloAccess()));
	}

	/**
	 * A user given a custom role as the administration page gives it (the role is made, and the silo
	 * access carries only its name) gets that role, and is listed with it.
	 */
	@Test
	void givesASavedUserTheCustomRoleOfItsName() throws Exception
	{
		m_roles.createRole(new Role(null, new RoleName("Auditors"), "Auditors", true, "Auditors", MultiTenancyScope.SILO));
		UserConfigImporter importer = new UserConfigImporter();
		importer.parse(new StringReader("<UserConfig id=\"-1\" role-name=\"Auditors\" authsrcid=\"2\" name=\"jdoe\" fullname=\"Jane Doe\"/>"));
		UserConfig config = importer.getUserConfig();
		UserID id = m_service.createUser(m_user, null, List.of(UserConfigAssembler.convertSiloAccess(config, m_silo)));

		assertEquals(m_roles.getRole(new RoleName("Auditors")).getID(), m_users.getSiloAccessConfig(id, m_silo).getRole().getID());
		assertEquals(new RoleName("Auditors"), m_users.getSiloUserSummaries().iterator().next().getAppUser().getRole().getRoleName());
	}

	/** The transactions of ApplicationConfig. */
	@Configuration
	@EnableTransactionManagement(proxyTargetClass = true)
	static class Transactions
	{
	}

	/**
	 * A user whose silo access can't be stored (a request without the silo, or with a role that does not
	 * exist), created through the console's proxy of the service, in a transaction of the adminTxManager
	 * over the data source, leaves no user row.
	 */
	@Test
	void storesNothingOfAUserWhoseSiloAccessFails() throws Exception
	{
		try (AnnotationConfigApplicationContext beans = new AnnotationConfigApplicationContext())
		{
			beans.register(Transactions.class);
			beans.getBeanFactory().registerSingleton("adminTxManager", new DataSourceTransactionManager(m_schema.getDataSource()));
			beans.refresh();
			UserService service = (UserService)beans.getAutowireCapableBeanFactory().initializeBean(m_service, "userService");
			assertThrows(DataIntegrityViolationException.class,
				() -> service.createUser(m_user, "secret", List.of(new SiloAccessConfig(null, m_user.getRole()))));
			assertThrows(DataIntegrityViolationException.class,
				() -> service.createUser(m_user, "secret", List.of(new SiloAccessConfig(m_silo, new Role(new RoleName("no-such-role"))))));
		}
		assertEquals(List.of(), m_schema.column("SELECT user_id FROM users"));
	}
}
