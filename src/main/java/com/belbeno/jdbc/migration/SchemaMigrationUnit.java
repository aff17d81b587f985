package com.belbeno.jdbc.migration;

import javax.sql.DataSource;

/**
 * A schema to migrate: its name, the location of its migration scripts, the user that owns it and
 * the data source through which the scripts run.
 */
public class SchemaMigrationUnit
{
    private final String m_schemaName;
    private final String m_location;
    private final String m_owner;
    private final DataSource m_dataSource;

    /**
     * @param location A directory, or "classpath:" and a resource folder, holding scripts named
     *        "V&lt;version&gt;__&lt;description&gt;.sql".
     */
    public SchemaMigrationUnit(String schemaName, String location, String owner, DataSource dataSource)
    {
        m_schemaName = schemaName;
        m_location = location;
        m_owner = owner;
        m_dataSource = dataSource;
    }

    public String getSchemaName()
    {
        return m_schemaName;
    }

    public String getLocation()
    {
        return m_location;
    }

    public String getOwner()
    {
        return m_owner;
    }

    public DataSource getDataSource()
    {
        return m_dataSource;
    }
}
