package com.belbeno.db.postgres;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import com.belbeno.db.postgres.spec.ColSpec;
import com.belbeno.db.postgres.spec.IndexColSpec;
import com.belbeno.db.postgres.spec.IndexSpec;
import com.belbeno.db.postgres.spec.TableSpec;

/**
 * PostgreSQL helpers: names, literals, COPY rows, search paths, tables and indexes.
 */
public final class Postgres
{
    /** The longest identifier that PostgreSQL keeps. */
    public static final int MAX_NAME_LENGTH = 63;

    /**
     * Returns the name quoted as an identifier, with its quotes doubled.
     */
    public static String escapeName(String name)
    {
        return '"' + name.replace("\"", "\"\"") + '"';
    }

    /**
     * Returns the name without the quotes of a quoted identifier, its doubled quotes made single;
     * an unquoted name is returned as it is.
     */
    public static String unescapeName(String name)
    {
        if (name != null && name.length() >= 2 && name.startsWith("\"") && name.endsWith("\""))
            return name.substring(1, name.length() - 1).replace("\"\"", "\"");
        return name;
    }

    /**
     * Returns the text escaped for use inside a quoted SQL string literal: its single quotes are
     * doubled.
     */
    public static String escapeSQLString(String text)
    {
        return text == null ? null : text.replace("'", "''");
    }

    /**
     * Returns the name as PostgreSQL stores an unquoted identifier: lower case, with every
     * character that is not a letter, digit or '_' replaced by '_', cut to 63 characters.
     */
    public static String canonicalizeName(String name)
    {
        String canonical = name.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_]", "_");
        return canonical.length() > MAX_NAME_LENGTH ? canonical.substring(0, MAX_NAME_LENGTH) : canonical;
    }

    /**
     * Returns the text without NUL characters, which PostgreSQL text cannot hold.
     */
    public static String removeNullBytes(String text)
    {
        return text == null ? null : text.replace("\u0000", "");
    }

    /**
     * Returns the JDBC URL of the database.
     */
    public static String composeDbUrl(String host, int port, String database)
    {
        return "jdbc:postgresql://" + host + ":" + port + "/" + database;
    }

    /**
     * Returns a line of COPY text format: the values separated by tabs, with backslashes, tabs and
     * line breaks escaped and null written as \N, ended by a line break.
     */
    public static String buildCopyRow(String... values)
    {
        StringBuilder row = new StringBuilder();
        for (int i = 0; i < values.length; i++)
        {
            if (i > 0)
                row.append('\t');
            String value = values[i];
            if (value == null)
            {
                row.append("\\N");
                continue;
            }
            for (int c = 0; c < value.length(); c++)
            {
                char character = value.charAt(c);
                switch (character)
                {
                    case '\\': row.append("\\\\"); break;
                    case '\t': row.append("\\t"); break;
                    case '\n': row.append("\\n"); break;
                    case '\r': row.append("\\r"); break;
                    case '\u0000': break;
                    default: row.append(character);
                }
            }
        }
        return row.append('\n').toString();
    }

    /**
     * Sets the search path of the connection to the schemas, in order.
     */
    public static void setSearchPath(Connection connection, ISchema... schemas) throws SQLException
    {
        setSearchPath(connection, new SearchPath(schemas));
    }

    public static void setSearchPath(Connection connection, SearchPath searchPath) throws SQLException
    {
        try (Statement statement = connection.createStatement())
        {
            statement.execute("SET search_path = " + searchPath);
        }
    }

    /**
     * Returns the search path of the connection.
     */
    public static SearchPath getSearchPath(Connection connection) throws SQLException
    {
        try (Statement statement = connection.createStatement();
             ResultSet result = statement.executeQuery("SHOW search_path"))
        {
            return SearchPath.parse(result.next() ? result.getString(1) : "");
        }
    }

    /**
     * Updates the planner statistics of the whole database.
     */
    public static void analyzeFull(Connection connection) throws SQLException
    {
        try (Statement statement = connection.createStatement())
        {
            statement.execute("ANALYZE");
        }
    }

    /**
     * Tells whether a table of the name is visible on the search path.
     */
    public static boolean tableExists(Statement statement, String table) throws SQLException
    {
        try (PreparedStatement query = statement.getConnection().prepareStatement("SELECT to_regclass(?) IS NOT NULL"))
        {
            query.setString(1, table);
            try (ResultSet result = query.executeQuery())
            {
                return result.next() && result.getBoolean(1);
            }
        }
    }

    /**
     * Tells whether the index of the schema exists and is valid (built completely).
     */
    public static boolean isValidIndex(Statement statement, String schema, String index) throws SQLException
    {
        try (PreparedStatement query = statement.getConnection().prepareStatement(
            "SELECT i.indisvalid FROM pg_index i JOIN pg_class c ON c.oid = i.indexrelid "
                + "JOIN pg_namespace n ON n.oid = c.relnamespace WHERE n.nspname = ? AND c.relname = ?"))
        {
            query.setString(1, schema);
            query.setString(2, index);
            try (ResultSet result = query.executeQuery())
            {
                return result.next() && result.getBoolean(1);
            }
        }
    }

    /**
     * Builds the index without locking its table against writes.
     */
    public static void createIndex(Statement statement, IndexSpec index) throws SQLException
    {
        List<String> columns = new ArrayList<>();
        for (IndexColSpec column : index.getColumns())
            columns.add(escapeName(column.getName()) + (column.isAscending() ? " ASC" : " DESC"));

        String sql = "CREATE " + (index.isUnique() ? "UNIQUE " : "") + "INDEX CONCURRENTLY " + escapeName(index.getName())
            + " ON " + escapeName(index.getTable()) + " (" + String.join(", ", columns) + ")";
        if (index.getPartialCondition() != null)
            sql += " WHERE " + index.getPartialCondition();
        statement.execute(sql);
    }

    /**
     * Drops the index if it exists.
     */
    public static void dropIndex(Statement statement, String index) throws SQLException
    {
        statement.execute("DROP INDEX IF EXISTS " + escapeName(index));
    }

    /**
     * Returns the SQL that creates the table.
     */
    public static String createTableSQL(TableSpec table)
    {
        List<String> columns = new ArrayList<>();
        List<String> keys = new ArrayList<>();
        for (ColSpec column : table.getColumns())
        {
            String definition = escapeName(column.getName()) + " " + typeName(column);
            if (column.isNotNull())
                definition += " NOT NULL";
            if (column.isUnique())
                definition += " UNIQUE";
            columns.add(definition);
            if (column.isPrimaryKey())
                keys.add(escapeName(column.getName()));
        }
        if (!keys.isEmpty())
            columns.add("PRIMARY KEY (" + String.join(", ", keys) + ")");

        return "CREATE " + (table.isTemporary() ? "TEMPORARY " : "") + "TABLE " + escapeName(table.getName()) + " ("
            + String.join(", ", columns) + ")";
    }

    /**
     * Returns the SQL that drops the table if it exists.
     */
    public static String dropTableQuery(String table)
    {
        return "DROP TABLE IF EXISTS " + escapeName(table);
    }

    private static String typeName(ColSpec column)
    {
        switch (column.getSqlType())
        {
            case Types.INTEGER: return "INTEGER";
            case Types.BIGINT: return "BIGINT";
            case Types.SMALLINT: return "SMALLINT";
            case Types.REAL: return "REAL";
            case Types.FLOAT:
            case Types.DOUBLE: return "DOUBLE PRECISION";
            case Types.NUMERIC:
            case Types.DECIMAL: return "NUMERIC";
            case Types.BOOLEAN:
            case Types.BIT: return "BOOLEAN";
            case Types.DATE: return "DATE";
            case Types.TIMESTAMP: return "TIMESTAMP";
            case Types.CHAR: return "CHAR(" + Math.max(1, column.getLength()) + ")";
            case Types.VARCHAR: return column.getLength() > 0 ? "VARCHAR(" + column.getLength() + ")" : "TEXT";
            default: return "TEXT";
        }
    }

    private Postgres()
    {
    }
}
