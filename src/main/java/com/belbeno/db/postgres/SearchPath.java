package com.belbeno.db.postgres;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The schemas that PostgreSQL searches for unqualified names, in order. Its string form is the
 * value of "SET search_path", such as "nxsilo_default, nxglobal".
 */
public class SearchPath
{
    private final List<String> m_schemas;

    public SearchPath(ISchema... schemas)
    {
        List<String> names = new ArrayList<>();
        for (ISchema schema : schemas)
            names.add(schema.getName());
        m_schemas = names;
    }

    /**
     * A path of schema names.
     */
    public SearchPath(List<String> schemaNames)
    {
        m_schemas = new ArrayList<>(schemaNames);
    }

    public List<String> getSchemaNames()
    {
        return Collections.unmodifiableList(m_schemas);
    }

    /**
     * Adds the schema at the end of this path.
     *
     * @return this path
     */
    public SearchPath append(ISchema schema)
    {
        m_schemas.add(schema.getName());
        return this;
    }

    /**
     * Adds the schema at the front of this path: a caller that keeps the path before it keeps a copy
     * of its own (ReportingDataModelBuilder reads the connection's path twice).
     *
     * @return this path
     */
    public SearchPath prepend(ISchema schema)
    {
        m_schemas.add(0, schema.getName());
        return this;
    }

    /**
     * Returns the path as "SET search_path" takes it.
     */
    public String getPath()
    {
        return toString();
    }

    @Override
    public boolean equals(Object object)
    {
        return object instanceof SearchPath && m_schemas.equals(((SearchPath)object).m_schemas);
    }

    @Override
    public int hashCode()
    {
        return m_schemas.hashCode();
    }

    @Override
    public String toString()
    {
        return String.join(", ", m_schemas);
    }

    /**
     * Reads a search path as PostgreSQL shows it ("SHOW search_path").
     */
    static SearchPath parse(String value)
    {
        List<String> names = new ArrayList<>();
        for (String name : Arrays.asList(value.split(",")))
        {
            if (!name.trim().isEmpty())
                names.add(name.trim());
        }
        return new SearchPath(names);
    }
}
