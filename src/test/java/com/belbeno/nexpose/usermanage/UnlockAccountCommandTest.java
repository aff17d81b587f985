package com.belbeno.nexpose.usermanage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.belbeno.nex.nsc.user.UserRepository;
import com.belbeno.nexpose.legacy.SpringApplicationContextLocator;
import com.belbeno.nexpose.testdb.ScratchSchema;
import com.belbeno.nexpose.user.UserService;
import com.belbeno.usermanage.XMLLoginModule;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HexFormat;
import java.util.Map;
import java.util.Properties;

import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;

import org.junit.jupiter.api.Test;
import org.springframework.context.support.GenericApplicationContext;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.authentication.LockedException;

/**
 * The "unlock account" console command, matched and run as the console runs a typed command, over the
 * user manager that locked the account after failed logins through the "nexpose" login configuration.
 */
class UnlockAccountCommandTest
{
	/**
	 * An account locked by four wrong passwords is unlocked and logs on again; a disabled or unknown
	 * account and a line without a name are told and unlock nothing.
	 */
	@Test
	void unlocksAnAccountThatFailedLoginsLocked() throws Exception
	{
		Path userDB = Files.createTempFile("userdb", ".xml");
		Files.writeString(userDB, "<UserDB><User login=\"jdoe\" salt=\"42\" hash=\"" + HexFormat.of().formatHex(UserManager.phash(42L, "jdoe", "secret"))
			+ "\" enabled=\"1\"/></UserDB>");
		XMLLoginModule.setUserDBFile(userDB.toFile());
		AppConfigurationEntry[] modules = {new AppConfigurationEntry(XMLLoginModule.class.getName(),
			AppConfigurationEntry.LoginModuleControlFlag.REQUIRED, Map.of())};
		Configuration.setConfiguration(new Configuration()
		{
			@Override
			public AppConfigurationEntry[] getAppConfigurationEntry(String name)
			{
				return "nexpose".equals(name) ? modules : null;
			}
		});
		GenericApplicationContext context = new GenericApplicationContext();
		try (ScratchSchema schema = new ScratchSchema("unlock_account_test"))
		{
			schema.execute("INSERT INTO users (user_id, login_name, auth_type, disabled) VALUES (1, 'jdoe', 'XML', FALSE), (2, 'mroe', 'XML', TRUE)");
			UserRepository users = new UserRepository().setDataSource(schema.getDataSource()).setQueries(schema.queries("users.xml"));
			context.getBeanFactory().registerSingleton("userRepository", users);
			context.refresh();
			SpringApplicationContextLocator.setApplicationContext(context);
			UserService service = new UserService();
			service.setUserRepository(users);
			UserManager manager = new UserManager();
			Properties properties = new Properties();
			properties.setProperty("com.belbeno.nexpose.keystore.name", "console");
			manager.configure(properties);
			manager.init();
			for (int attempt = 0; attempt < 4; attempt++)
				assertThrows(BadCredentialsException.class, () -> manager.authenticate("jdoe", "wrong".toCharArray(), null, false, null));
			assertThrows(LockedException.class, () -> manager.authenticate("jdoe", "secret".toCharArray(), null, false, null));

			UnlockAccountCommand command = new UnlockAccountCommand(manager, service);
			assertEquals("The account name must be specified.", command.execute(command.match("unlock account")));
			assertEquals("Unknown account: nobody.", command.execute(command.match("unlock account nobody")));
			assertEquals("Account is disabled: mroe.", command.execute(command.match("unlock account mroe")));
			assertTrue(manager.isAccountLocked("jdoe"));

			Map<String, String> params = command.match("unlock account jdoe");
			assertNotNull(params);
			assertEquals("Unlocked account: jdoe.", command.execute(params));
			assertFalse(manager.isAccountLocked("jdoe"));
			assertEquals("jdoe", manager.authenticate("jdoe", "secret".toCharArray(), null, false, null).getName());
		}
		finally
		{
			SpringApplicationContextLocator.setApplicationContext(null);
			context.close();
			Configuration.setConfiguration(null);
			XMLLoginModule.setUserDBFile(new File("conf", "userdb.xml"));
			Files.delete(userDB);
		}
	}
}
