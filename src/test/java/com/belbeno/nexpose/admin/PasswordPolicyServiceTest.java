package com.belbeno.nexpose.admin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.belbeno.multitenant.user.UserID;
import com.belbeno.nexpose.password.PasswordExpirationTime;
import com.belbeno.nexpose.password.PasswordPolicy;
import com.belbeno.nexpose.tenant.UserServiceException;
import com.belbeno.nexpose.testdb.ScratchSchema;

import org.junit.jupiter.api.Test;

/**
 * The silo's password policy and the users' password expiry, kept with the shipped schema and users.xml.
 */
class PasswordPolicyServiceTest
{
	/**
	 * A new silo has a policy that asks nothing of a password; a stored policy replaces the one before it,
	 * reads back whole and judges passwords by its rules until it is removed; a user's password expiry is
	 * kept until it is removed.
	 */
	@Test
	void keepsThePolicyAndTheExpiryOfPasswords() throws Exception
	{
		try (ScratchSchema schema = new ScratchSchema("password_policy_service_test"))
		{
			PasswordPolicyService service = new PasswordPolicyService();
			service.setPasswordPolicyRepository(new PasswordPolicyRepository().setDataSource(schema.getDataSource())
				.setQueries(schema.queries("users.xml")));
			assertTrue(service.validatePassword("a", service.getSiloPasswordPolicy()));
			PasswordPolicy policy = new PasswordPolicy();
			policy.setMinimumRequiredLength(6);
			service.setSiloPasswordPolicy(policy, "first");
			policy.setMinimumRequiredLength(8);
			policy.setRequiredNumberOfDigits(2);
			policy.setRequiredNumberOfSpecialChars(1);
			policy.setExpirationDays(90);
			service.setSiloPasswordPolicy(policy, "strict");

			PasswordPolicy stored = service.getSiloPasswordPolicy();
			assertEquals("strict", stored.getPolicyName());
			assertEquals(8, stored.getMinimumRequiredLength());
			assertEquals(90, stored.getExpirationDays());
			assertTrue(service.validatePassword("abc12!xy", stored));
			assertThrows(UserServiceException.class, () -> service.validatePassword("abcdefgh1", service.getSiloPasswordPolicy()));
			service.removeSiloPasswordPolicy();
			assertNull(service.getSiloPasswordPolicy());

			schema.execute("INSERT INTO users (user_id, login_name) VALUES (7, 'jdoe')");
			UserID user = new UserID(7);
			service.setPasswordExpirationTime(user, new PasswordExpirationTime(1_700_000_000_000L));
			assertEquals(1_700_000_000_000L, service.getPasswordExpirationTime(user).getPasswordExpirationTime());
			service.removePasswordExpirationTime(user);
			assertEquals(0L, service.getPasswordExpirationTime(user).getPasswordExpirationTime());
		}
	}
}
