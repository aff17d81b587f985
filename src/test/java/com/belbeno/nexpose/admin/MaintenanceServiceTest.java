package com.belbeno.nexpose.admin;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.belbeno.io.BufferedFormattedWriter;
import com.belbeno.nex.system.auth.UserManagerAuthenticationToken;
import com.belbeno.usermanage.BaseLoginModule;
import com.belbeno.usermanage.IPrincipal;
import com.belbeno.usermanage.XMLLoginEntry;
import com.belbeno.usermanage.XMLLoginExporter;
import com.belbeno.usermanage.XMLLoginModule;

import java.io.File;
import java.io.FileWriter;
import java.util.Collections;
import java.util.List;

import javax.security.auth.Subject;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.login.FailedLoginException;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.security.core.context.SecurityContextHolder;

/**
 * The maintenance pages are for the built-in user with the "nexposeadmin" role: a user of the XML
 * user store logs in, and the maintenance service tells whether the logged-in user is that admin.
 */
class MaintenanceServiceTest
{
    @TempDir
    File m_dir;

    @AfterEach
    void forgetTheUser()
    {
        SecurityContextHolder.clearContext();
        XMLLoginModule.setUserDBFile(new File("conf", "userdb.xml"));
    }

    private static XMLLoginEntry user(String login, String password, String... roles) throws Exception
    {
        return new XMLLoginEntry(login, login, null, 42L, BaseLoginModule.phash(42L, login, password.toCharArray()), false, true, List.of(roles));
    }

    private static IPrincipal logIn(String login, String password) throws Exception
    {
        Subject subject = new Subject();
        XMLLoginModule module = new XMLLoginModule();
        module.initialize(subject, callbacks -> {
            ((NameCallback) callbacks[0]).setName(login);
            ((PasswordCallback) callbacks[1]).setPassword(password.toCharArray());
        }, null, null);
        module.login();
        module.commit();
        IPrincipal principal = subject.getPrincipals(IPrincipal.class).iterator().next();
        SecurityContextHolder.getContext().setAuthentication(new UserManagerAuthenticationToken(principal, null, null, Collections.emptyList()));
        return principal;
    }

    @Test
    void onlyTheLoggedInNexposeAdminMayMaintain() throws Exception
    {
        File userDB = new File(m_dir, "userdb.xml");
        try (FileWriter out = new FileWriter(userDB))
        {
            new XMLLoginExporter().export(List.of(user("nxadmin", "s3cret", "nexposeadmin"), user("jo", "pw")).iterator(),
                new BufferedFormattedWriter(out));
        }
        XMLLoginModule.setUserDBFile(userDB);
        MaintenanceService maintenance = new MaintenanceService();
        assertFalse(maintenance.isNexposeAdmin());

        assertThrows(FailedLoginException.class, () -> logIn("nxadmin", "wrong"));
        logIn("jo", "pw");
        assertFalse(maintenance.isNexposeAdmin());
        logIn("nxadmin", "s3cret");
        assertTrue(maintenance.isNexposeAdmin());
    }
}
