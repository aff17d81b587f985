package com.belbeno.nexpose.policy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.belbeno.nexpose.command.PluginHost;
import com.mcafee.epo.policy.model.PolicyObject;
import com.mcafee.epo.policy.model.PolicySettings;
import com.mcafee.epo.policy.services.PolicyObjectService;
import com.mcafee.orion.core.auth.OrionUser;
import com.mcafee.orion.core.auth.UserLoader;
import com.mcafee.orion.core.servlet.Response;

import java.sql.Connection;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.sql.DataSource;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The policy page's actions: LoadNexposePolicy shows a policy's settings and SaveNexposePolicy
 * writes the form back to the settings that the user loaded.
 */
class NexposePolicyPagesTest {

    private final OrionUser m_admin = new UserLoader().addUser("admin", false, true, List.of("administrator"));
    private final PolicyObjectService m_policies = new PolicyObjectService();
    private DataSource m_dataSource;
    private Connection m_connection;

    @BeforeEach
    void setUp() throws Exception {
        m_dataSource = PluginHost.database();
        m_connection = m_dataSource.getConnection();
        m_connection.setAutoCommit(false);
        PolicySettings stored = new PolicySettings(7);
        stored.addSetting("General", "nexposeAgentInstallType", "InstallOnce");
        stored.addSetting("General", "nexposeAgentUrlMsi64", "https://downloads.example/agent-x64.msi");
        stored.addSetting("General", "nexposeAgentUrlMsi32", "https://downloads.example/agent-x86.msi");
        m_policies.savePolicySettings(m_connection, m_admin, stored, true, true);
    }

    @AfterEach
    void tearDown() throws Exception {
        m_connection.close();
    }

    @Test
    void loadsThePolicySettingsAndSavesTheFormBackToThem() throws Exception {
        HttpServletRequest page = PluginHost.request(Map.of());
        PolicySettings settings = m_policies.getPolicySettingsById(m_connection, m_admin, 7, false);
        page.setAttribute("epoPolicyObject", new PolicyObject("Agent deployment", List.of(settings)));
        assertEquals("/nexpose/nexposePolicyConfiguration.jsp", load(page).getTarget());
        assertEquals(Arrays.asList(settings, "true", "false", "false", "https://downloads.example/agent-x64.msi",
            "https://downloads.example/agent-x86.msi", 7), Arrays.asList(page.getAttribute("pso"), page.getAttribute("InstallOnce"),
            page.getAttribute("InstallAlways"), page.getAttribute("UnInstall"), page.getAttribute("agent_url_msi_64"),
            page.getAttribute("agent_url_msi_32"), m_admin.getAttribute("psoid")));

        save(m_admin, Map.of("InstallType", "UnInstall", "AgentUrlMsi64", "https://downloads.example/agent-2-x64.msi",
            "AgentUrlMsi32", "https://downloads.example/agent-2-x86.msi"));
        assertEquals(Arrays.asList("UnInstall", "https://downloads.example/agent-2-x64.msi", "https://downloads.example/agent-2-x86.msi"),
            storedSettings());
    }

    @Test
    void loadsNoSettingsAndSavesNothingWithoutLoadedSettingsAndKeepsTheTypeOnAnUnknownOne() throws Exception {
        HttpServletRequest page = PluginHost.request(Map.of());
        page.setAttribute("epoPolicyObject", new PolicyObject("empty", List.of()));
        m_admin.setAttribute("psoid", 7);
        assertEquals("/nexpose/nexposePolicyConfiguration.jsp", load(page).getTarget());
        assertNull(page.getAttribute("pso"));
        assertNull(m_admin.getAttribute("psoid"));

        save(m_admin, Map.of("InstallType", "InstallAlways"));
        assertEquals(Arrays.asList("InstallOnce", "https://downloads.example/agent-x64.msi", "https://downloads.example/agent-x86.msi"),
            storedSettings());

        m_admin.setAttribute("psoid", 7);
        save(m_admin, Map.of("InstallType", "Reinstall", "AgentUrlMsi64", "https://downloads.example/agent-3-x64.msi"));
        assertEquals(Arrays.asList("InstallOnce", "https://downloads.example/agent-3-x64.msi", null), storedSettings());
    }

    private Response load(HttpServletRequest page) throws Exception {
        LoadNexposePolicy load = new LoadNexposePolicy();
        load.setUser(m_admin);
        load.setContext("/nexpose");
        return load.loadPolicy(page, null);
    }

    private void save(OrionUser user, Map<String, String> form) throws Exception {
        SaveNexposePolicy save = new SaveNexposePolicy();
        save.setPolicyObjectService(m_policies);
        save.setConnection(m_connection);
        save.setUser(user);
        assertEquals("none", save.savePolicy(PluginHost.request(form), null).getKind());
    }

    /**
     * The install type and the two URLs of settings 7 as committed, read on a connection of its own.
     */
    private List<String> storedSettings() throws Exception {
        try (Connection connection = m_dataSource.getConnection()) {
            PolicySettings settings = m_policies.getPolicySettingsById(connection, m_admin, 7, false);
            return Arrays.asList(settings.getSetting("General", "nexposeAgentInstallType"), settings.getSetting("General", "nexposeAgentUrlMsi64"),
                settings.getSetting("General", "nexposeAgentUrlMsi32"));
        }
    }
}
