package com.belbeno.nexpose.nsc.diag;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.belbeno.multitenant.silo.SiloID;
import com.belbeno.multitenant.silo.StaticSiloIDProvider;
import com.belbeno.nex.system.db.schema.SiloSchema;

import java.sql.Connection;
import java.sql.Statement;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.postgresql.ds.PGSimpleDataSource;

/**
 * The "Index consistency" check of the console's diagnostics, run on a silo schema of the test
 * database (the pluginhost.jdbc.url, .user and .password settings, else nexpose_plugin_test on
 * 127.0.0.1): it finds the missing partial indexes of the check results, and its fix builds them.
 */
class IndexConsistencyTestTest
{
    private static final SiloID SILO = new SiloID("diagtest");

    private final String m_schema = new SiloSchema(SILO).getName();
    private PGSimpleDataSource m_dataSource;

    @BeforeEach
    void createSchema() throws Exception
    {
        m_dataSource = new PGSimpleDataSource();
        m_dataSource.setUrl(System.getProperty("pluginhost.jdbc.url", "jdbc:postgresql://127.0.0.1:5432/nexpose_plugin_test"));
        m_dataSource.setUser(System.getProperty("pluginhost.jdbc.user", "pluginhost"));
        m_dataSource.setPassword(System.getProperty("pluginhost.jdbc.password", "pluginhost"));
        m_dataSource.setCurrentSchema(m_schema);
        try (Connection connection = m_dataSource.getConnection(); Statement statement = connection.createStatement())
        {
            statement.execute("DROP SCHEMA IF EXISTS " + m_schema + " CASCADE");
            statement.execute("CREATE SCHEMA " + m_schema);
            statement.execute("CREATE TABLE " + m_schema + ".node_tests (node_id bigint, status char(1))");
            statement.execute("CREATE TABLE " + m_schema + ".ep_tests (node_id bigint, status char(1))");
            statement.execute("INSERT INTO " + m_schema + ".node_tests VALUES (1, 'E'), (2, 'V')");
            statement.execute("CREATE INDEX ix_node_tests_correlated_vulns ON " + m_schema + ".node_tests (status) WHERE status = 'E'");
        }
    }

    @AfterEach
    void dropSchema() throws Exception
    {
        try (Connection connection = m_dataSource.getConnection(); Statement statement = connection.createStatement())
        {
            statement.execute("DROP SCHEMA IF EXISTS " + m_schema + " CASCADE");
        }
    }

    @Test
    void findsTheMissingIndexAndBuildsIt() throws Exception
    {
        IndexConsistencyTest check = new IndexConsistencyTest();
        check.setSiloIDProvider(new StaticSiloIDProvider(SILO));
        check.setDataSource(m_dataSource);

        IndexConsistencyResult found = check.test();
        assertEquals(List.of("ix_ep_tests_correlated_vulns"), found.getInvalidIndexes());

        check.fix(found);
        assertEquals(List.of(), check.test().getInvalidIndexes());
    }
}
