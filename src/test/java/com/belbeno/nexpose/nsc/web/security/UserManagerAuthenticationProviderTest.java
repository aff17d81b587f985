package com.belbeno.nexpose.nsc.web.security;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.belbeno.assessment.policy.license.ILicenseManager;
import com.belbeno.license.LicenseStatus;
import com.belbeno.multitenant.silo.SiloID;
import com.belbeno.multitenant.user.UserID;
import com.belbeno.nex.domain.privilege.UserPrivilegeRepository;
import com.belbeno.nex.nsc.silo.SiloRepository;
import com.belbeno.nex.nsc.user.UserRepository;
import com.belbeno.nex.system.rbac.role.Role;
import com.belbeno.nex.system.rbac.role.RoleName;
import com.belbeno.nex.system.rbac.role.RoleRepository;
import com.belbeno.nex.system.user.AppUser;
import com.belbeno.nex.system.user.User;
import com.belbeno.nexpose.admin.PasswordPolicyService;
import com.belbeno.nexpose.editions.FeatureSet;
import com.belbeno.nexpose.nsc.NSCConfig;
import com.belbeno.nexpose.nsc.maintenance.MaintenanceManager;
import com.belbeno.usermanage.IUserManager;
import com.belbeno.usermanage.PrincipalUser;

import java.lang.reflect.Proxy;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.authority.SimpleGrantedAuthority;

/**
 * A console login through the user manager, with the roles that the session then holds.
 */
class UserManagerAuthenticationProviderTest
{
	@Test
	void aSuperUserWithoutTheAdministratorsRoleIsGivenTheGlobalAdministratorsRole()
	{
		FeatureSet.getFeatureSet(new ILicenseManager()
		{
			public boolean isLicensedOption(String optionName) { return "ENTERPRISE".equals(optionName); }
			public Iterable<String> getLicensedOptions() { return List.of("ENTERPRISE"); }
			public LicenseStatus getLicenseStatusWithoutPerpetual() { return LicenseStatus.ACTIVATED; }
		});
		// a super user of the built-in users, whose principal holds no role, with a user's role in the silo
		AppUser superUser = new AppUser();
		superUser.setID(new UserID(7));
		superUser.setSuperUser(true);
		superUser.setSiloAccess(Set.of(SiloID.DEFAULT_SILO_ID));
		IUserManager userManager = (IUserManager) Proxy.newProxyInstance(getClass().getClassLoader(),
			new Class<?>[] { IUserManager.class }, (proxy, method, args) -> new PrincipalUser("ops"));
		UserManagerAuthenticationProvider provider = new UserManagerAuthenticationProvider(new NSCConfig("test"),
			new MaintenanceManager(null, null, (observable, arg) -> { }), userManager, userName -> { },
			new UserRepository()
			{
				@Override
				public AppUser getUser(String loginName) { return superUser; }
			},
			new UserPrivilegeRepository()
			{
				@Override
				public User getSiloUser(UserID userID) { return new User(7); }
			},
			new SiloRepository(),
			new RoleRepository()
			{
				@Override
				public Role getRole(UserID userID) { return new Role(new RoleName("user")); }
			},
			new PasswordPolicyService());

		try
		{
			Authentication session = provider.authenticate(new UsernamePasswordAuthenticationToken("ops", "secret"));

			assertTrue(session.getAuthorities().contains(new SimpleGrantedAuthority("nexposeadmin")));
			assertTrue(session.getAuthorities().contains(new SimpleGrantedAuthority("global-admin")), session.getAuthorities().toString());
		}
		finally
		{
			FeatureSet.getFeatureSet(new ILicenseManager()
			{
				public boolean isLicensedOption(String optionName) { return false; }
				public Iterable<String> getLicensedOptions() { return List.of(); }
				public LicenseStatus getLicenseStatusWithoutPerpetual() { return LicenseStatus.ACTIVATED; }
			});
		}
	}
}
