package com.belbeno.nexpose.nsc.console;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.belbeno.io.BufferedFormattedWriter;
import com.belbeno.multitenant.silo.SiloID;
import com.belbeno.multitenant.user.UserID;
import com.belbeno.nex.nsc.user.UserRepository;
import com.belbeno.nex.system.rbac.role.BuiltInRole;
import com.belbeno.nex.system.rbac.role.RoleRepository;
import com.belbeno.nex.system.user.AppUser;
import com.belbeno.nexpose.roles.RoleService;
import com.belbeno.nexpose.testdb.ScratchSchema;
import com.belbeno.nexpose.user.UserService;
import com.belbeno.nexpose.usermanage.UserManager;
import com.belbeno.usermanage.BaseLoginModule;
import com.belbeno.usermanage.BasicLoginCallbackHandler;
import com.belbeno.usermanage.XMLLoginEntry;
import com.belbeno.usermanage.XMLLoginExporter;
import com.belbeno.usermanage.XMLLoginModule;

import java.io.File;
import java.io.FileWriter;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.security.auth.Subject;
import javax.security.auth.login.FailedLoginException;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The "reset password" console command, matched and run as the console runs a typed command, over the
 * user service with the shipped schema and users.xml.
 */
class ResetPasswordCommandTest
{
	/**
	 * The named user's password is replaced when typed twice alike; a mismatch or an unknown user is
	 * told and changes nothing; a line without the confirmation is not the command.
	 */
	@Test
	void resetsAUsersPasswordOnlyWhenConfirmed() throws Exception
	{
		SiloID silo = new SiloID("reset_password_test");
		try (ScratchSchema schema = new ScratchSchema("nxsilo_reset_password_test"))
		{
			schema.execute("INSERT INTO silos (silo_id, silo_name) VALUES ('reset_password_test', 'users');"
				+ "INSERT INTO auth_sources (auth_type, auth_name) VALUES ('DataStore', 'Builtin Users')");
			UserRepository users = new UserRepository().setDataSource(schema.getDataSource()).setQueries(schema.queries("users.xml"))
				.setSiloIDProvider(() -> silo);
			RoleService roles = new RoleService();
			roles.setRoleRepository(new RoleRepository().setDataSource(schema.getDataSource()).setQueries(schema.queries("users.xml"))
				.setSiloIDProvider(() -> silo));
			UserService service = new UserService();
			service.setUserRepository(users);
			service.setSiloIDProvider(() -> silo);
			AppUser user = new AppUser();
			user.setLoginName("jdoe");
			user.setFullName("Jane Doe");
			user.setAuthType("DataStore");
			user.setAuthName("Builtin Users");
			user.setDefaultSiloID(silo);
			user.setRole(roles.getRole(BuiltInRole.USER_NAME));
			UserID id = service.createUser(user, "old-secret", List.of());

			ResetPasswordCommand command = new ResetPasswordCommand(service);
			assertNull(command.match("reset password jdoe new-secret"));
			Map<String, String> params = command.match("reset password jdoe new-secret other-secret");
			assertNotNull(params);
			assertEquals("An error was encountered resetting the password for user jdoe.\n\nThe passwords do not match. Please try again.",
				command.execute(params));
			assertTrue(users.authenticateUser(id, UserManager.phash(users.getUserSalt(id), "jdoe", "old-secret")));

			assertEquals("An error was encountered resetting the password for user nobody.\n\nNo user named nobody exists.",
				command.execute(command.match("reset password nobody new-secret new-secret")));

			assertEquals("Password successfully reset for user jdoe",
				command.execute(command.match("reset password jdoe new-secret new-secret")));
			assertTrue(users.authenticateUser(id, UserManager.phash(users.getUserSalt(id), "jdoe", "new-secret")));
			assertFalse(users.authenticateUser(id, UserManager.phash(users.getUserSalt(id), "jdoe", "old-secret")));
		}
	}
	/**
	 * A user made into the built-in administrators' source logs in through their XML user store; a reset
	 * of the password there, or an edit that gives one, takes the new password and refuses the old one;
	 * a reset of a user whom the store lacks is told and changes no stored password.
	 */
	@Test
	void createsAndResetsAnAdministratorInTheXMLUserStore(@TempDir File dir) throws Exception
	{
		File userDB = new File(dir, "userdb.xml");
		try (FileWriter out = new FileWriter(userDB))
		{
			new XMLLoginExporter().export(List.<XMLLoginEntry>of().iterator(), new BufferedFormattedWriter(out));
		}
		XMLLoginModule.setUserDBFile(userDB);
		try (ScratchSchema schema = new ScratchSchema("nxsilo_reset_password_test"))
		{
			UserRepository users = new UserRepository().setDataSource(schema.getDataSource()).setQueries(schema.queries("users.xml"));
			UserService service = new UserService();
			service.setUserRepository(users);
			AppUser admin = new AppUser();
			admin.setLoginName("nxadmin");
			admin.setAuth("Builtin Administrators", XMLLoginModule.LOGIN_SOURCE);
			service.createUser(admin, "old-secret", List.of());
			assertTrue(logsIn("old-secret"));

			ResetPasswordCommand command = new ResetPasswordCommand(service);
			assertEquals("Password successfully reset for user nxadmin", command.execute(command.match("reset password nxadmin new-secret new-secret")));
			assertTrue(logsIn("new-secret"));
			assertThrows(FailedLoginException.class, () -> logsIn("old-secret"));
			service.updateUser(admin, "edited-secret", List.of());
			service.updateUser(admin, null, List.of());
			assertTrue(logsIn("edited-secret"));
			assertThrows(FailedLoginException.class, () -> logsIn("new-secret"));

			AppUser other = new AppUser();
			other.setLoginName("jroe");
			other.setAuth("Builtin Administrators", XMLLoginModule.LOGIN_SOURCE);
			service.createUser(other, null, List.of());
			assertEquals("An error was encountered resetting the password for user jroe.\n\nThe user store has no user jroe.",
				command.execute(command.match("reset password jroe new-secret new-secret")));
			assertEquals(Collections.singletonList(null), schema.column("SELECT password_hash FROM users WHERE login_name = 'jroe'"));
		}
		finally
		{
			XMLLoginModule.setUserDBFile(new File("conf", "userdb.xml"));
		}
	}

	private static boolean logsIn(String password) throws Exception
	{
		XMLLoginModule module = new XMLLoginModule();
		module.initialize(new Subject(), new BasicLoginCallbackHandler(XMLLoginModule.LOGIN_SOURCE, "nxadmin", password.toCharArray()), null, null);
		return module.login();
	}
}
