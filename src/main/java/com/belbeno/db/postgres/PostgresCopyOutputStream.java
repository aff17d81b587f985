package com.belbeno.db.postgres;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import org.postgresql.PGConnection;
import org.postgresql.copy.CopyIn;

/**
 * Streams rows into a table with PostgreSQL's COPY: each row is a line that
 * {@link Postgres#buildCopyRow(String...)} built. Closing the stream ends the copy and stores the
 * rows; cancelling it drops them.
 */
public class PostgresCopyOutputStream implements AutoCloseable
{
    private final CopyIn m_copy;

    /**
     * Starts a copy into the table (a qualified, escaped name), into the given columns (all when
     * null or empty).
     */
    public PostgresCopyOutputStream(Connection connection, String table, String[] columns) throws SQLException
    {
        String columnList = columns == null || columns.length == 0 ? "" : " (" + String.join(", ", columns) + ")";
        m_copy = connection.unwrap(PGConnection.class).getCopyAPI().copyIn("COPY " + table + columnList + " FROM STDIN");
    }

    /**
     * Tells whether the copy is still open.
     */
    public boolean isActive()
    {
        return m_copy.isActive();
    }

    /**
     * Writes a row.
     */
    public void write(String row) throws IOException
    {
        byte[] bytes = row.getBytes(StandardCharsets.UTF_8);
        try
        {
            m_copy.writeToCopy(bytes, 0, bytes.length);
        }
        catch (SQLException exception)
        {
            throw new IOException(exception);
        }
    }

    /**
     * Writes the rows in order.
     */
    public void write(List<String> rows) throws IOException
    {
        for (String row : rows)
            write(row);
    }

    /**
     * Drops the copy and the rows written so far.
     */
    public void cancelCopy() throws SQLException
    {
        if (m_copy.isActive())
            m_copy.cancelCopy();
    }

    /**
     * Ends the copy, storing the rows; does nothing when it was cancelled or ended.
     */
    @Override
    public void close() throws SQLException
    {
        if (m_copy.isActive())
            m_copy.endCopy();
    }
}
