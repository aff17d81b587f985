/*
 * The host's stand-in example. The project's plug-in (README) is loaded by a separate host program that
 * can't be had here; this example does that host's part and no more, on the stand-ins of the
 * host's API under stubs/: it sets up the host's tables and the plug-in's table in a PostgreSQL
 * database on this machine, creates each command, page action, comparator and listener of the
 * plug-in the way the host would, hands it a connection, a user, its resources and its input,
 * invokes it and prints its result. bin/plugin-example.sh sets up the database and runs it.
 */
package pluginhost;

import com.belbeno.nexpose.command.ComputerRetrieval;
import com.belbeno.nexpose.command.CreateNexposeUser;
import com.belbeno.nexpose.command.ImportComputerRiskScores;
import com.belbeno.nexpose.command.RemoveNexposeProperty;
import com.belbeno.nexpose.domain.EPOAsset;
import com.belbeno.nexpose.policy.LoadNexposePolicy;
import com.belbeno.nexpose.policy.SaveNexposePolicy;
import com.belbeno.nexpose.policy.policycomparator.CompareNexposePolicy;
import com.belbeno.nexpose.r7ea.DataChannelAgentMessageListener;
import com.belbeno.nexpose.settings.NexposeServerSetting;
import com.mcafee.epo.core.services.EPOComputerService;
import com.mcafee.epo.core.services.EPOGroupService;
import com.mcafee.epo.core.services.EPOServerInfoService;
import com.mcafee.epo.dataChannel.model.EPOBaseDataChannelData;
import com.mcafee.epo.dataChannel.service.DataChannelMessageService;
import com.mcafee.epo.policy.model.PolicyObject;
import com.mcafee.epo.policy.model.PolicySettings;
import com.mcafee.epo.policy.services.PolicyObjectService;
import com.mcafee.orion.core.auth.OrionUser;
import com.mcafee.orion.core.auth.UserLoader;
import com.mcafee.orion.core.cmd.CommandInvoker;
import com.mcafee.orion.core.cmd.CommandSpec;
import com.mcafee.orion.core.cmd.EnhancedCommandBase;
import com.mcafee.orion.core.config.OrionServerPropertiesService;
import com.mcafee.orion.core.ext.Extension;
import com.mcafee.orion.core.ext.ExtensionInstaller;
import com.mcafee.orion.core.spring.SpringResource;
import com.mcafee.orion.core.util.OrionUploadFileItem;

import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;
import java.time.Instant;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.sql.DataSource;

import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.postgresql.ds.PGSimpleDataSource;

public final class PluginHostExample
{
    private static final String AGENT_1 = "6F2C1A4E-0001-4B5D-9E21-3C0D5A7B0001";
    private static final String AGENT_2 = "6F2C1A4E-0002-4B5D-9E21-3C0D5A7B0002";
    private static final String AGENT_4 = "6F2C1A4E-0004-4B5D-9E21-3C0D5A7B0004";

    private static final String[] HOST_TABLES = {
        "DROP TABLE IF EXISTS epo_policy_setting, epo_computer_properties, epo_computer, epo_group, nexpose_asset_risk_score",
        "CREATE TABLE epo_group (group_id INTEGER PRIMARY KEY, parent_id INTEGER REFERENCES epo_group, name VARCHAR(100) NOT NULL)",
        "CREATE TABLE epo_computer (node_id INTEGER PRIMARY KEY, group_id INTEGER NOT NULL REFERENCES epo_group,"
            + " agent_guid VARCHAR(64) UNIQUE, last_update TIMESTAMP)",
        "CREATE TABLE epo_computer_properties (node_id INTEGER PRIMARY KEY REFERENCES epo_computer, computer_name VARCHAR(100),"
            + " ip_host_name VARCHAR(255), ip_address VARCHAR(45), net_address VARCHAR(17), tenant_id INTEGER NOT NULL)",
        "CREATE TABLE epo_policy_setting (settings_id INTEGER NOT NULL, section_name VARCHAR(100) NOT NULL,"
            + " setting_name VARCHAR(100) NOT NULL, setting_value TEXT, PRIMARY KEY (settings_id, section_name, setting_name))" };

    private PluginHostExample()
    {
    }

    public static void main(String[] args) throws Exception
    {
        Logger.getRootLogger().addAppender(new ConsoleAppender(new PatternLayout("    log %-5p %c{1}: %m%n")));
        Logger.getRootLogger().setLevel(Level.INFO);

        PGSimpleDataSource dataSource = new PGSimpleDataSource();
        dataSource.setUrl(System.getProperty("pluginhost.jdbc.url", "jdbc:postgresql://127.0.0.1:5432/nexpose_plugin_example"));
        dataSource.setUser(System.getProperty("pluginhost.jdbc.user", "pluginhost"));
        dataSource.setPassword(System.getProperty("pluginhost.jdbc.password", "pluginhost"));
        setUpDatabase(dataSource);

        // The host's services and the plug-in's resources, as the host's Spring context would wire them.
        SpringResource messages = new SpringResource("nexpose-extension/messages.properties");
        SpringResource sql = new SpringResource("nexpose-extension/sql.xml");
        UserLoader users = new UserLoader();
        OrionUser admin = users.addUser("admin", false, true, List.of("administrator"));
        OrionServerPropertiesService serverProperties = new OrionServerPropertiesService();
        ExtensionInstaller extensions = new ExtensionInstaller();
        extensions.install(new Extension("EPOCore", "5.10.0"));
        CommandInvoker invoker = hostInvoker(dataSource, users, serverProperties, extensions, messages, sql);

        retrieveComputers(invoker, admin);
        importRiskScores(invoker, admin, dataSource);
        createServiceUser(invoker, admin, users, serverProperties, dataSource, extensions, messages, sql);
        sendAgentSettings(admin, serverProperties, messages);
        loadAndSavePolicy(admin, users, dataSource);
        comparePolicies(messages);
    }

    private static void retrieveComputers(CommandInvoker invoker, OrionUser admin) throws Exception
    {
        heading("ComputerRetrieval: all computers, then those updated after 2026-12-05, then two refused filters");
        printAssets(invoker.invoke("nexpose.retrieveComputerDetails", Map.of(), admin));
        String after = String.valueOf(Instant.parse("2026-12-05T00:00:00Z").toEpochMilli());
        printAssets(invoker.invoke("nexpose.retrieveComputerDetails", Map.of("filterTimeStamp", after), admin));
        printAssets(invoker.invoke("nexpose.retrieveComputerDetails", Map.of("filterTimeStamp", "-5"), admin));
        try
        {
            invoker.invoke("nexpose.retrieveComputerDetails", Map.of("filterTimeStamp", "yesterday"), admin);
        }
        catch (NumberFormatException e)
        {
            System.out.println("  refused: " + e);
        }
    }

    private static void importRiskScores(CommandInvoker invoker, OrionUser admin, DataSource dataSource) throws Exception
    {
        heading("ImportComputerRiskScores: two scores stored, an unknown agent and a negative score dropped; then an update");
        Object stored = invoker.invoke("nexpose.importComputerRiskScores", Map.of("nexposeAssetRiskScoresList", upload(
            "[{\"agentGUID\":\"" + AGENT_1 + "\",\"riskScore\":712.5}, {\"agentGUID\":\"" + AGENT_2 + "\",\"riskScore\":0},"
                + " {\"agentGUID\":\"00000000-DEAD-4000-8000-000000000000\",\"riskScore\":3.5},"
                + " {\"agentGUID\":\"" + AGENT_4 + "\",\"riskScore\":-1}]")), admin);
        System.out.println("  records stored: " + stored);
        stored = invoker.invoke("nexpose.importComputerRiskScores", Map.of("nexposeAssetRiskScoresList", upload(
            "[{\"agentGUID\":\"" + AGENT_1 + "\",\"riskScore\":1024.25}, {\"agentGUID\":\"" + AGENT_4 + "\",\"riskScore\":88}]")), admin);
        System.out.println("  records stored: " + stored);
        try (Connection connection = dataSource.getConnection();
             ResultSet rs = connection.createStatement().executeQuery("SELECT agent_guid, risk_score FROM nexpose_asset_risk_score ORDER BY agent_guid"))
        {
            while (rs.next())
                System.out.println("  score " + rs.getString(1) + " = " + rs.getDouble(2));
        }
        System.out.println("  records stored from a file that is not a list: "
            + invoker.invoke("nexpose.importComputerRiskScores", Map.of("nexposeAssetRiskScoresList", upload("{\"riskScore\":1}")), admin));
        try
        {
            invoker.invoke("nexpose.importComputerRiskScores", Map.of(), admin);
        }
        catch (IllegalArgumentException e)
        {
            System.out.println("  refused: " + e.getMessage());
        }
    }

    private static void createServiceUser(CommandInvoker invoker, OrionUser admin, UserLoader users, OrionServerPropertiesService serverProperties,
            DataSource dataSource, ExtensionInstaller extensions, SpringResource messages, SpringResource sql) throws Exception
    {
        heading("CreateNexposeUser and RemoveNexposeProperty");
        OrionUser system = users.getDefaultTenantSystemUser();
        System.out.println("  create: " + invoker.invoke("nexpose.createNexposeUser", Map.of(), admin));
        System.out.println("  account: " + users.getByName(system, "NexposeServiceUser", false));
        System.out.println("  epoNexposeUserId = " + serverProperties.getProperty(system, "epoNexposeUserId"));
        System.out.println("  create again: " + invoker.invoke("nexpose.createNexposeUser", Map.of(), admin));
        System.out.println("  remove: " + invoker.invoke("nexpose.removeNexposeProperty", Map.of(), admin)
            + ", epoNexposeUserId = " + serverProperties.getProperty(system, "epoNexposeUserId"));
        System.out.println("  remove again: " + invoker.invoke("nexpose.removeNexposeProperty", Map.of(), admin));

        // Another host, where an account of that name already holds a role: it is not adopted.
        UserLoader otherUsers = new UserLoader();
        OrionServerPropertiesService otherProperties = new OrionServerPropertiesService();
        otherUsers.addUser("NexposeServiceUser", false, false, List.of("reviewer"));
        CommandInvoker otherInvoker = hostInvoker(dataSource, otherUsers, otherProperties, extensions, messages, sql);
        System.out.println("  create where the account holds a role: " + otherInvoker.invoke("nexpose.createNexposeUser", Map.of(), admin)
            + ", epoNexposeUserId = " + otherProperties.getProperty(otherUsers.getSystemUser(), "epoNexposeUserId"));
    }

    private static void sendAgentSettings(OrionUser admin, OrionServerPropertiesService serverProperties, SpringResource messages) throws Exception
    {
        heading("DataChannelAgentMessageListener, before and after NexposeServerSetting saves the four settings");
        DataChannelMessageService dataChannel = new DataChannelMessageService();
        DataChannelAgentMessageListener listener = new DataChannelAgentMessageListener();
        listener.setMessageType("S_NEXPOS6000_R7EARequest");
        listener.setDataChannelService(dataChannel);
        listener.setServerPropService(serverProperties);
        listener.setEPOServerInfoService(new EPOServerInfoService() { });
        listener.setResource(messages);
        listener.setLocale(Locale.getDefault());
        listener.setSendingUser(admin);

        System.out.println("  handled: " + listener.messageNotify(agentMessage(listener.getMessageType())));
        System.out.println("  queued for the agent: " + dataChannel.collectAgentMessages(AGENT_1));

        NexposeServerSetting settings = new NexposeServerSetting();
        settings.setUser(admin);
        settings.setServerPropService(serverProperties);
        settings.setResource(messages);
        settings.setLocale(Locale.getDefault());
        Map<String, String> form = new LinkedHashMap<>();
        form.put("nexposeSampleSetting", "-----BEGIN CERTIFICATE-----example-----END CERTIFICATE-----");
        form.put("nexposeSampleSetting2", "{\"console\":\"scan-console.example\",\"port\":3780}");
        form.put("nexposeSampleSetting3", "-----BEGIN PRIVATE KEY-----example-----END PRIVATE KEY-----");
        form.put("nexposeSampleSetting4", "-----BEGIN CERTIFICATE-----chain-----END CERTIFICATE-----");
        System.out.println("  save settings: " + settings.saveSettings(request(form), null));
        HttpServletRequest view = request(Map.of());
        System.out.println("  view settings: " + settings.viewSettings(view, null) + " " + attributes(view));

        System.out.println("  handled: " + listener.messageNotify(agentMessage(listener.getMessageType())));
        for (EPOBaseDataChannelData message : dataChannel.collectAgentMessages(AGENT_1))
            System.out.println("  queued for the agent: " + message);
    }

    private static void loadAndSavePolicy(OrionUser admin, UserLoader users, DataSource dataSource) throws Exception
    {
        heading("LoadNexposePolicy and SaveNexposePolicy");
        PolicyObjectService policies = new PolicyObjectService();
        try (Connection connection = dataSource.getConnection())
        {
            connection.setAutoCommit(false);
            PolicySettings stored = new PolicySettings(7);
            stored.addSetting("General", "nexposeAgentInstallType", "InstallOnce");
            stored.addSetting("General", "nexposeAgentUrlMsi64", "https://downloads.example/agent-x64.msi");
            stored.addSetting("General", "nexposeAgentUrlMsi32", "https://downloads.example/agent-x86.msi");
            policies.savePolicySettings(connection, admin, stored, true, true);

            LoadNexposePolicy load = new LoadNexposePolicy();
            load.setUser(admin);
            load.setContext("/nexpose");
            HttpServletRequest page = request(Map.of());
            page.setAttribute("epoPolicyObject", new PolicyObject("Agent deployment", List.of(policies.getPolicySettingsById(connection, admin, 7, false))));
            System.out.println("  load: " + load.loadPolicy(page, null) + " " + attributes(page) + ", psoid = " + admin.getAttribute("psoid"));

            SaveNexposePolicy save = new SaveNexposePolicy();
            save.setPolicyObjectService(policies);
            save.setConnection(connection);
            save.setUser(admin);
            Map<String, String> form = Map.of("InstallType", "UnInstall", "AgentUrlMsi64", "https://downloads.example/agent-2-x64.msi",
                "AgentUrlMsi32", "https://downloads.example/agent-2-x86.msi");
            System.out.println("  save: " + save.savePolicy(request(form), null) + ", stored " + policies.getPolicySettingsById(connection, admin, 7, false));

            // A user who has not loaded the policy has no settings id: nothing is saved.
            save.setUser(users.addUser("auditor", false, false, List.of("reviewer")));
            System.out.println("  save without a loaded policy: " + save.savePolicy(request(Map.of("InstallType", "InstallAlways")), null)
                + ", stored " + policies.getPolicySettingsById(connection, admin, 7, false));
        }
    }

    private static void comparePolicies(SpringResource messages)
    {
        heading("CompareNexposePolicy");
        CompareNexposePolicy comparator = new CompareNexposePolicy();
        comparator.setResource(messages);
        comparator.setLocale(Locale.getDefault());
        PolicySettings working = new PolicySettings(1);
        working.addSetting("General", "nexposeAgentInstallType", "InstallAlways");
        working.addSetting("General", "nexposeAgentUrlMsi64", "https://downloads.example/agent-x64.msi");
        working.addSetting("General", "nexposeIntegerBox", "007");
        working.addSetting("General", "nexposeTextBox", "01/02/2026");
        PolicySettings baseline = new PolicySettings(2);
        baseline.addSetting("General", "nexposeAgentInstallType", "InstallOnce");
        baseline.addSetting("General", "nexposeAgentUrlMsi64", "https://downloads.example/agent-x64.msi");
        baseline.addSetting("General", "nexposeIntegerBox", "7");
        baseline.addSetting("General", "nexposeTextBox", "1/2/2026");
        PolicyObject workingPolicy = new PolicyObject("working", List.of(working));
        try
        {
            System.out.println(comparator.comparePolicies(workingPolicy, new PolicyObject("baseline", List.of(baseline))));
            comparator.comparePolicies(workingPolicy, null);
        }
        catch (Exception e)
        {
            System.out.println("  refused: " + e.getMessage());
        }
    }

    /**
     * Registers the plug-in's commands, each configured as the host's Spring context would, and
     * the two host commands that CreateNexposeUser runs.
     */
    private static CommandInvoker hostInvoker(DataSource dataSource, UserLoader users, OrionServerPropertiesService serverProperties,
            ExtensionInstaller extensions, SpringResource messages, SpringResource sql)
    {
        CommandInvoker invoker = new CommandInvoker(dataSource);
        EPOComputerService computers = new EPOComputerService();
        EPOGroupService groups = new EPOGroupService();
        invoker.register(() -> {
            ComputerRetrieval command = new ComputerRetrieval();
            command.setCommandSpec(new CommandSpec("nexpose.retrieveComputerDetails"));
            command.setSqlresource(sql);
            command.setEpoComputerService(computers);
            command.setEpoGroupService(groups);
            command.setResource(messages);
            return command;
        });
        invoker.register(() -> {
            ImportComputerRiskScores command = new ImportComputerRiskScores();
            command.setCommandSpec(new CommandSpec("nexpose.importComputerRiskScores"));
            command.setSqlresource(sql);
            command.setEpoComputerService(computers);
            command.setResource(messages);
            return command;
        });
        invoker.register(() -> {
            CreateNexposeUser command = new CreateNexposeUser();
            command.setCommandSpec(new CommandSpec("nexpose.createNexposeUser"));
            command.setCommandInvoker(invoker);
            command.setUserLoader(users);
            command.setServerPropertiesService(serverProperties);
            command.setExtensionInstaller(extensions);
            command.setResource(messages);
            return command;
        });
        invoker.register(() -> {
            RemoveNexposeProperty command = new RemoveNexposeProperty();
            command.setCommandSpec(new CommandSpec("nexpose.removeNexposeProperty"));
            command.setUserLoader(users);
            command.setServerPropertiesService(serverProperties);
            command.setExtensionInstaller(extensions);
            command.setResource(messages);
            return command;
        });
        invoker.register(() -> new AddUserCommand(users));
        invoker.register(() -> new AddPermissionSetsCommand(users));
        return invoker;
    }

    /**
     * The host's core.addUser command: adds an account without roles; a taken name or an empty
     * password is refused with false.
     */
    public static final class AddUserCommand extends EnhancedCommandBase
    {
        private final UserLoader m_users;
        private final Map<String, String> m_parameters = new HashMap<>();
        private boolean m_added;

        AddUserCommand(UserLoader users)
        {
            m_users = users;
        }

        public void setUserName(String userName)
        {
            m_parameters.put("userName", userName);
        }

        public void setPassword(String password)
        {
            m_parameters.put("password", password);
        }

        public void setDisabled(String disabled)
        {
            m_parameters.put("disabled", disabled);
        }

        public void setAdmin(String admin)
        {
            m_parameters.put("admin", admin);
        }

        public void setNotes(String notes)
        {
            m_parameters.put("notes", notes);
        }

        @Override
        protected CommandSpec createSpec()
        {
            return new CommandSpec("core.addUser");
        }

        @Override
        public Object invoke()
        {
            String password = m_parameters.get("password");
            m_added = password != null && !password.isEmpty() && m_users.addUser(m_parameters.get("userName"),
                Boolean.parseBoolean(m_parameters.get("disabled")), Boolean.parseBoolean(m_parameters.get("admin")), List.of()) != null;
            System.out.println("  host: core.addUser " + m_parameters.get("userName") + ", notes \"" + m_parameters.get("notes") + "\": " + m_added);
            return m_added;
        }

        @Override
        public String getStatusMessage()
        {
            return (m_added ? "Added user " : "Could not add user ") + m_parameters.get("userName");
        }
    }

    /**
     * The host's core.addPermSetsForUser command: gives an existing account a permission set.
     */
    public static final class AddPermissionSetsCommand extends EnhancedCommandBase
    {
        private final UserLoader m_users;
        private String m_userName;
        private String m_permSetName;
        private boolean m_added;

        AddPermissionSetsCommand(UserLoader users)
        {
            m_users = users;
        }

        public void setUserName(String userName)
        {
            m_userName = userName;
        }

        public void setPermSetName(String permSetName)
        {
            m_permSetName = permSetName;
        }

        @Override
        protected CommandSpec createSpec()
        {
            return new CommandSpec("core.addPermSetsForUser");
        }

        @Override
        public Object invoke()
        {
            OrionUser user = m_users.getByName(m_users.getSystemUser(), m_userName, false);
            m_added = user != null && m_permSetName != null;
            if (m_added)
                user.addPermissionSet(m_permSetName);
            return m_added;
        }

        @Override
        public String getStatusMessage()
        {
            return (m_added ? "Gave " : "Could not give ") + m_userName + " the permission set " + m_permSetName;
        }
    }

    /**
     * Creates the host's tables and the plug-in's table, and the host's system tree: two groups,
     * two complete computers and two that the plug-in skips (no agent; no properties).
     */
    private static void setUpDatabase(DataSource dataSource) throws Exception
    {
        try (Connection connection = dataSource.getConnection(); Statement statement = connection.createStatement())
        {
            for (String ddl : HOST_TABLES)
                statement.execute(ddl);
            try (InputStream schema = PluginHostExample.class.getClassLoader().getResourceAsStream("nexpose-extension/schema.sql"))
            {
                statement.execute(new String(schema.readAllBytes(), StandardCharsets.UTF_8));
            }
            insert(connection, "INSERT INTO epo_group (group_id, parent_id, name) VALUES (?, ?, ?)", 1, null, "My Organization");
            insert(connection, "INSERT INTO epo_group (group_id, parent_id, name) VALUES (?, ?, ?)", 2, 1, "Lab");
            String computer = "INSERT INTO epo_computer (node_id, group_id, agent_guid, last_update) VALUES (?, ?, ?, ?)";
            insert(connection, computer, 1, 1, AGENT_1, Timestamp.valueOf("2026-12-01 08:00:00"));
            insert(connection, computer, 2, 2, AGENT_2, Timestamp.valueOf("2026-12-10 12:30:00.123456789"));
            insert(connection, computer, 3, 2, null, Timestamp.valueOf("2026-12-11 09:00:00"));
            insert(connection, computer, 4, 2, AGENT_4, Timestamp.valueOf("2026-12-12 10:00:00"));
            String properties = "INSERT INTO epo_computer_properties (node_id, computer_name, ip_host_name, ip_address, net_address, tenant_id)"
                + " VALUES (?, ?, ?, ?, ?, ?)";
            insert(connection, properties, 1, "WEB01", "web01.lab.example", "192.0.2.11", "00:16:3e:00:00:01", 1);
            insert(connection, properties, 2, "DB01", "fileserver.lab.example", "192.0.2.12", "00:16:3e:00:00:02", 1);
            insert(connection, properties, 3, "PRINTER3", "printer3.lab.example", "192.0.2.13", "00:16:3e:00:00:03", 1);
        }
    }

    private static void insert(Connection connection, String sql, Object... values) throws Exception
    {
        try (PreparedStatement ps = connection.prepareStatement(sql))
        {
            for (int i = 0; i < values.length; i++)
                ps.setObject(i + 1, values[i]);
            ps.executeUpdate();
        }
    }

    private static void printAssets(Object assets)
    {
        System.out.println("  " + ((Collection<?>) assets).size() + " computer(s)");
        for (Object asset : (Collection<?>) assets)
        {
            EPOAsset a = (EPOAsset) asset;
            System.out.println("    node " + a.getNodeID() + " " + a.getHostname() + " " + a.getIpaddress() + " " + a.getMacAddress()
                + " tenant " + a.getTenantID() + " agent " + a.getAgentGUID() + " updated " + Instant.ofEpochMilli(a.getLastUpdatedTimeStamp()));
        }
    }

    private static OrionUploadFileItem upload(String json)
    {
        return new OrionUploadFileItem("riskScores.json", json.getBytes(StandardCharsets.UTF_8));
    }

    private static EPOBaseDataChannelData agentMessage(String messageType)
    {
        EPOBaseDataChannelData message = new EPOBaseDataChannelData();
        message.setMessageType(messageType);
        message.setAgentGUID(AGENT_1);
        message.setCorrelationID(1);
        message.setData("agent ready".getBytes(StandardCharsets.UTF_8));
        return message;
    }

    /**
     * A request of the host's servlet container, as far as the plug-in's page actions use it:
     * the form's parameters and the request's attributes.
     */
    private static HttpServletRequest request(Map<String, String> parameters)
    {
        Map<String, Object> attributes = new LinkedHashMap<>();
        return (HttpServletRequest) Proxy.newProxyInstance(PluginHostExample.class.getClassLoader(), new Class<?>[] { HttpServletRequest.class },
            (proxy, method, args) -> {
                switch (method.getName())
                {
                    case "getParameter":
                        return parameters.get(args[0]);
                    case "getAttribute":
                        return attributes.get(args[0]);
                    case "setAttribute":
                        attributes.put((String) args[0], args[1]);
                        return null;
                    case "getAttributeNames":
                        return Collections.enumeration(attributes.keySet());
                    default:
                        throw new UnsupportedOperationException(method.getName());
                }
            });
    }

    private static Map<String, Object> attributes(HttpServletRequest request)
    {
        Map<String, Object> attributes = new LinkedHashMap<>();
        for (String name : Collections.list(request.getAttributeNames()))
            attributes.put(name, request.getAttribute(name));
        return attributes;
    }

    private static void heading(String text)
    {
        System.out.println();
        System.out.println("== " + text);
    }
}
