package com.belbeno.nexpose.command;

import com.mcafee.orion.core.spring.SpringResource;

import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.sql.DataSource;

import org.postgresql.ds.PGSimpleDataSource;

/**
 * What the host hands the plug-in in the tests: its database on this machine (PostgreSQL; the
 * system properties pluginhost.jdbc.url, .user and .password, or the environment's
 * PLUGINHOST_JDBC_URL, _USER and _PASSWORD, else the database nexpose_plugin_test on 127.0.0.1
 * with the role of bin/plugin-example.sh), the plug-in's messages and page requests.
 */
public final class PluginHost {

    public static final String AGENT_1 = "6F2C1A4E-0001-4B5D-9E21-3C0D5A7B0001";
    public static final String AGENT_2 = "6F2C1A4E-0002-4B5D-9E21-3C0D5A7B0002";
    public static final String AGENT_4 = "6F2C1A4E-0004-4B5D-9E21-3C0D5A7B0004";
    public static final String AGENT_5 = "6F2C1A4E-0005-4B5D-9E21-3C0D5A7B0005";

    private static final String[] HOST_TABLES = {
        "DROP TABLE IF EXISTS epo_policy_setting, epo_computer_properties, epo_computer, epo_group, nexpose_asset_risk_score",
        "CREATE TABLE epo_group (group_id INTEGER PRIMARY KEY, parent_id INTEGER REFERENCES epo_group, name VARCHAR(100) NOT NULL)",
        "CREATE TABLE epo_computer (node_id INTEGER PRIMARY KEY, group_id INTEGER NOT NULL REFERENCES epo_group,"
            + " agent_guid VARCHAR(64) UNIQUE, last_update TIMESTAMP)",
        "CREATE TABLE epo_computer_properties (node_id INTEGER PRIMARY KEY REFERENCES epo_computer, computer_name VARCHAR(100),"
            + " ip_host_name VARCHAR(255), ip_address VARCHAR(45), net_address VARCHAR(17), tenant_id INTEGER NOT NULL)",
        "CREATE TABLE epo_policy_setting (settings_id INTEGER NOT NULL, section_name VARCHAR(100) NOT NULL,"
            + " setting_name VARCHAR(100) NOT NULL, setting_value TEXT, PRIMARY KEY (settings_id, section_name, setting_name))" };

    private PluginHost() {
    }

    /**
     * Makes the host's tables and the plug-in's afresh, with a system tree of a root group and a
     * subgroup: two complete computers (nodes 1 and 2), one without an agent (3), one without
     * properties (4) and one without a network address (5).
     */
    public static DataSource database() throws Exception {
        PGSimpleDataSource dataSource = new PGSimpleDataSource();
        dataSource.setUrl(setting("url", "jdbc:postgresql://127.0.0.1:5432/nexpose_plugin_test"));
        dataSource.setUser(setting("user", "pluginhost"));
        dataSource.setPassword(setting("password", "pluginhost"));
        try (Connection connection = dataSource.getConnection(); Statement statement = connection.createStatement();
             InputStream schema = PluginHost.class.getClassLoader().getResourceAsStream("nexpose-extension/schema.sql")) {
            for (String ddl : HOST_TABLES) {
                statement.execute(ddl);
            }
            statement.execute(new String(schema.readAllBytes(), StandardCharsets.UTF_8));
            insert(connection, "INSERT INTO epo_group VALUES (?, ?, ?), (?, ?, ?)", 1, null, "My Organization", 2, 1, "Lab");
            insert(connection, "INSERT INTO epo_computer VALUES (?, ?, ?, ?), (?, ?, ?, ?), (?, ?, ?, ?), (?, ?, ?, ?), (?, ?, ?, ?)",
                1, 1, AGENT_1, Timestamp.valueOf("2026-12-01 08:00:00"), 2, 2, AGENT_2, Timestamp.valueOf("2026-12-10 12:30:00.123456"),
                3, 2, null, Timestamp.valueOf("2026-12-11 09:00:00"), 4, 2, AGENT_4, Timestamp.valueOf("2026-12-12 10:00:00"),
                5, 2, AGENT_5, Timestamp.valueOf("2026-12-13 11:00:00"));
            insert(connection, "INSERT INTO epo_computer_properties VALUES (?, ?, ?, ?, ?, ?), (?, ?, ?, ?, ?, ?), (?, ?, ?, ?, ?, ?),"
                + " (?, ?, ?, ?, ?, ?)", 1, "WEB01", "web01.lab.example", "192.0.2.11", "00:16:3e:00:00:01", 1,
                2, "DB01", "fileserver.lab.example", "192.0.2.12", "00:16:3e:00:00:02", 1,
                3, "PRINTER3", "printer3.lab.example", "192.0.2.13", "00:16:3e:00:00:03", 1,
                5, "SCANNER5", "scanner5.lab.example", "192.0.2.15", null, 1);
        }
        return dataSource;
    }

    public static SpringResource messages() throws Exception {
        return new SpringResource("nexpose-extension/messages.properties");
    }

    /**
     * A request of the host's servlet container, as far as the plug-in's pages use it: the form's
     * parameters and the request's attributes.
     */
    public static HttpServletRequest request(Map<String, String> parameters) {
        Map<String, Object> attributes = new HashMap<>();
        return (HttpServletRequest) Proxy.newProxyInstance(PluginHost.class.getClassLoader(), new Class<?>[] { HttpServletRequest.class },
            (proxy, method, args) -> {
                switch (method.getName()) {
                    case "getParameter":
                        return parameters.get(args[0]);
                    case "getAttribute":
                        return attributes.get(args[0]);
                    case "setAttribute":
                        attributes.put((String) args[0], args[1]);
                        return null;
                    default:
                        throw new UnsupportedOperationException(method.getName());
                }
            });
    }

    private static String setting(String name, String fallback) {
        String value = System.getProperty("pluginhost.jdbc." + name, System.getenv("PLUGINHOST_JDBC_" + name.toUpperCase()));
        return value == null ? fallback : value;
    }

    private static void insert(Connection connection, String sql, Object... values) throws Exception {
        try (PreparedStatement ps = connection.prepareStatement(sql)) {
            for (int i = 0; i < values.length; i++) {
                ps.setObject(i + 1, values[i]);
            }
            ps.executeUpdate();
        }
    }
}
