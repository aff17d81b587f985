package com.belbeno.nexpose.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.mcafee.orion.core.auth.OrionUser;
import com.mcafee.orion.core.auth.UserLoader;
import com.mcafee.orion.core.cmd.CommandInvoker;
import com.mcafee.orion.core.cmd.CommandSpec;
import com.mcafee.orion.core.cmd.EnhancedCommandBase;
import com.mcafee.orion.core.config.OrionServerPropertiesService;
import com.mcafee.orion.core.ext.Extension;
import com.mcafee.orion.core.ext.ExtensionInstaller;
import com.mcafee.orion.core.spring.SpringResource;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The host's nexpose.createNexposeUser and nexpose.removeNexposeProperty commands: the extension's
 * service account, recorded by its id in the server property epoNexposeUserId.
 */
public class NexposeUserCommandsTest {

    private final UserLoader m_users = new UserLoader();
    private final OrionUser m_admin = m_users.addUser("admin", false, true, List.of("administrator"));
    private final OrionUser m_system = m_users.getDefaultTenantSystemUser();
    private final OrionServerPropertiesService m_properties = new OrionServerPropertiesService();
    private ExtensionInstaller m_extensions = new ExtensionInstaller();
    private final List<String> m_hostCalls = new ArrayList<>();
    private final CommandInvoker m_invoker = new CommandInvoker(null);

    @BeforeEach
    void setUp() throws Exception {
        m_extensions.install(new Extension("EPOCore", "5.10.0"));
        SpringResource messages = PluginHost.messages();
        m_invoker.register(() -> {
            CreateNexposeUser command = new CreateNexposeUser();
            command.setCommandSpec(new CommandSpec("nexpose.createNexposeUser"));
            command.setCommandInvoker(m_invoker);
            command.setUserLoader(m_users);
            command.setServerPropertiesService(m_properties);
            command.setExtensionInstaller(m_extensions);
            command.setResource(messages);
            return command;
        });
        m_invoker.register(() -> {
            RemoveNexposeProperty command = new RemoveNexposeProperty();
            command.setCommandSpec(new CommandSpec("nexpose.removeNexposeProperty"));
            command.setUserLoader(m_users);
            command.setServerPropertiesService(m_properties);
            command.setExtensionInstaller(m_extensions);
            command.setResource(messages);
            return command;
        });
        m_invoker.register(() -> new HostUserCommand("core.addUser", m_users, m_hostCalls));
        m_invoker.register(() -> new HostUserCommand("core.addPermSetsForUser", m_users, m_hostCalls));
    }

    @Test
    void createsTheDisabledServiceAccountOnceAndRecordsItsId() throws Exception {
        assertEquals(true, m_invoker.invoke("nexpose.createNexposeUser", Map.of(), m_admin));
        assertEquals(true, m_invoker.invoke("nexpose.createNexposeUser", Map.of(), m_admin));
        assertEquals(List.of("core.addUser {admin=false, disabled=true, notes=" + PluginHost.messages().getString("nexpose.user.warning", null)
            + ", password=32 characters, userName=NexposeServiceUser}",
            "core.addPermSetsForUser {permSetName=Vulnerability Scanning Extension, userName=NexposeServiceUser}"), m_hostCalls);
        assertEquals(String.valueOf(m_users.getByName(m_system, "NexposeServiceUser", false).getId()),
            m_properties.getProperty(m_system, "epoNexposeUserId"));
    }

    @Test
    void adoptsAnAccountWithoutRolesButNotOneThatHoldsARoleNorWithoutTheCoreExtension() throws Exception {
        OrionUser account = m_users.addUser("NexposeServiceUser", true, false, List.of());
        assertEquals(true, m_invoker.invoke("nexpose.createNexposeUser", Map.of(), m_admin));
        assertEquals(String.valueOf(account.getId()), m_properties.getProperty(m_system, "epoNexposeUserId"));

        m_properties.removeProperty(m_system, "epoNexposeUserId");
        account.getRoles().add("reviewer");
        assertEquals(false, m_invoker.invoke("nexpose.createNexposeUser", Map.of(), m_admin));
        assertNull(m_properties.getProperty(m_system, "epoNexposeUserId"));

        account.getRoles().clear();
        m_extensions = new ExtensionInstaller();
        assertEquals(false, m_invoker.invoke("nexpose.createNexposeUser", Map.of(), m_admin));
        assertEquals(List.of(), m_hostCalls);
    }

    @Test
    void removesTheRecordedIdAndSucceedsWhenNoneIsLeft() throws Exception {
        m_properties.setProperty(m_system, "epoNexposeUserId", "7");
        assertEquals(true, m_invoker.invoke("nexpose.removeNexposeProperty", Map.of(), m_admin));
        assertNull(m_properties.getProperty(m_system, "epoNexposeUserId"));
        assertEquals(true, m_invoker.invoke("nexpose.removeNexposeProperty", Map.of(), m_admin));
    }

    @Test
    void removalFailsWithoutTheCoreExtension() throws Exception {
        m_properties.setProperty(m_system, "epoNexposeUserId", "7");
        m_extensions = new ExtensionInstaller();
        assertEquals(false, m_invoker.invoke("nexpose.removeNexposeProperty", Map.of(), m_admin));
        assertEquals("7", m_properties.getProperty(m_system, "epoNexposeUserId"));
    }

    /**
     * The host's core.addUser (an account without roles; a taken name or no password is refused)
     * and core.addPermSetsForUser commands, noting the parameters of each call.
     */
    public static final class HostUserCommand extends EnhancedCommandBase {

        private final String m_name;
        private final UserLoader m_users;
        private final List<String> m_calls;
        private final Map<String, String> m_parameters = new HashMap<>();

        HostUserCommand(String name, UserLoader users, List<String> calls) {
            m_name = name;
            m_users = users;
            m_calls = calls;
        }

        public void setUserName(String userName) {
            m_parameters.put("userName", userName);
        }

        public void setPassword(String password) {
            m_parameters.put("password", password);
        }

        public void setDisabled(String disabled) {
            m_parameters.put("disabled", disabled);
        }

        public void setAdmin(String admin) {
            m_parameters.put("admin", admin);
        }

        public void setNotes(String notes) {
            m_parameters.put("notes", notes);
        }

        public void setPermSetName(String permSetName) {
            m_parameters.put("permSetName", permSetName);
        }

        @Override
        protected CommandSpec createSpec() {
            return new CommandSpec(m_name);
        }

        @Override
        public Object invoke() {
            String password = m_parameters.get("password");
            if (password != null) {
                m_parameters.put("password", password.length() + " characters");
            }
            m_calls.add(m_name + " " + new TreeMap<>(m_parameters));
            String userName = m_parameters.get("userName");
            if (password != null) {
                return !password.isEmpty() && m_users.addUser(userName, Boolean.parseBoolean(m_parameters.get("disabled")),
                    Boolean.parseBoolean(m_parameters.get("admin")), List.of()) != null;
            }
            OrionUser user = m_users.getByName(m_users.getSystemUser(), userName, false);
            if (user != null) {
                user.addPermissionSet(m_parameters.get("permSetName"));
            }
            return user != null;
        }

        @Override
        public String getStatusMessage() {
            return m_name;
        }
    }
}
