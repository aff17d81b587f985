package com.belbeno.jdbc.migration;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.sql.DataSource;

import org.springframework.core.io.Resource;
import org.springframework.core.io.support.PathMatchingResourcePatternResolver;
import org.springframework.util.StreamUtils;

import com.belbeno.db.postgres.Postgres;

import static com.belbeno.log.LoggerConstants.DEFAULT_LOGGER;

/**
 * Brings schemas to their latest version: creates each schema (owned by its user) through the
 * administrative data source, then runs, in version order and each in its own transaction, the
 * migration scripts "V&lt;version&gt;__&lt;description&gt;.sql" of the schema's location that its
 * table "schema_version" does not list yet.
 */
public class DataSourceMigrationManager
{
    private static final Pattern SCRIPT = Pattern.compile("V(\\d+)__.*\\.sql");

    private final DataSource m_adminDataSource;
    private final List<SchemaMigrationUnit> m_units = new ArrayList<>();

    public DataSourceMigrationManager(DataSource adminDataSource)
    {
        m_adminDataSource = adminDataSource;
    }

    public void addMigrationUnit(SchemaMigrationUnit unit)
    {
        m_units.add(unit);
    }

    /**
     * Migrates every unit, in the order they were added.
     */
    public void migrate() throws SQLException
    {
        for (SchemaMigrationUnit unit : m_units)
        {
            String schema = Postgres.escapeName(unit.getSchemaName());
            try (Connection admin = m_adminDataSource.getConnection(); Statement statement = admin.createStatement())
            {
                statement.execute("CREATE SCHEMA IF NOT EXISTS " + schema + " AUTHORIZATION " + Postgres.escapeName(unit.getOwner()));
            }

            TreeMap<Long, String> scripts = readScripts(unit.getLocation());
            try (Connection connection = unit.getDataSource().getConnection())
            {
                try (Statement statement = connection.createStatement())
                {
                    statement.execute("CREATE TABLE IF NOT EXISTS " + schema
                        + ".schema_version (version BIGINT PRIMARY KEY, script TEXT NOT NULL, installed TIMESTAMP NOT NULL DEFAULT now())");
                }
                long current = 0;
                try (Statement statement = connection.createStatement();
                     ResultSet result = statement.executeQuery("SELECT coalesce(max(version), 0) FROM " + schema + ".schema_version"))
                {
                    if (result.next())
                        current = result.getLong(1);
                }

                for (java.util.Map.Entry<Long, String> script : scripts.tailMap(current, false).entrySet())
                    apply(connection, schema, script.getKey(), script.getValue());
            }
        }
    }

    private static void apply(Connection connection, String schema, long version, String sql) throws SQLException
    {
        boolean autoCommit = connection.getAutoCommit();
        connection.setAutoCommit(false);
        try (Statement statement = connection.createStatement();
             PreparedStatement record = connection.prepareStatement("INSERT INTO " + schema + ".schema_version (version, script) VALUES (?, ?)"))
        {
            statement.execute("SET LOCAL search_path = " + schema);
            statement.execute(sql);
            record.setLong(1, version);
            record.setString(2, "V" + version);
            record.executeUpdate();
            connection.commit();
            DEFAULT_LOGGER.info("Migrated schema {} to version {}.", schema, version);
        }
        catch (SQLException exception)
        {
            connection.rollback();
            throw exception;
        }
        finally
        {
            connection.setAutoCommit(autoCommit);
        }
    }

    /**
     * Returns the scripts of the location by version.
     */
    private static TreeMap<Long, String> readScripts(String location) throws SQLException
    {
        TreeMap<Long, String> scripts = new TreeMap<>();
        try
        {
            // a folder in a directory or a jar alike
            PathMatchingResourcePatternResolver resolver = new PathMatchingResourcePatternResolver(DataSourceMigrationManager.class.getClassLoader());
            String root = location.startsWith("classpath:") ? location : "file:" + location;
            if (!resolver.getResource(root).exists())
                return scripts;
            for (Resource resource : resolver.getResources(root + "/*"))
            {
                Matcher matcher = SCRIPT.matcher(resource.getFilename());
                if (matcher.matches())
                {
                    try (InputStream input = resource.getInputStream())
                    {
                        scripts.put(Long.parseLong(matcher.group(1)), StreamUtils.copyToString(input, StandardCharsets.UTF_8));
                    }
                }
            }
            return scripts;
        }
        catch (IOException | IllegalArgumentException exception)
        {
            throw new SQLException("Could not read the migration scripts of " + location + ".", exception);
        }
    }
}
