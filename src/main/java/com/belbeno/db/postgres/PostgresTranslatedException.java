package com.belbeno.db.postgres;

import java.sql.SQLException;

import org.postgresql.util.PSQLException;
import org.postgresql.util.ServerErrorMessage;

/**
 * A PostgreSQL error told in the console's terms: its state, the server's message and the position
 * in the query where the error was found (0 when unknown).
 */
public class PostgresTranslatedException extends RuntimeException
{
    private static final long serialVersionUID = 1L;

    /** The state of the error; subclasses may set their own. */
    protected PostgresSQLState m_sqlState;
    private final String m_errorMessage;
    private int m_errorPosition;

    public PostgresTranslatedException(String message)
    {
        this(message, null);
    }

    public PostgresTranslatedException(String message, Exception cause)
    {
        super(message, cause);
        m_sqlState = PostgresSQLState.UNKNOWN;
        m_errorMessage = message;
        m_errorPosition = 0;
    }

    public PostgresTranslatedException(SQLException exception)
    {
        super(exception.getMessage(), exception);
        m_sqlState = PostgresSQLState.fromCode(exception.getSQLState());
        ServerErrorMessage server = exception instanceof PSQLException ? ((PSQLException)exception).getServerErrorMessage() : null;
        m_errorMessage = server != null && server.getMessage() != null ? server.getMessage() : exception.getMessage();
        m_errorPosition = server != null ? server.getPosition() : 0;
    }

    public PostgresTranslatedException(PSQLException exception)
    {
        this((SQLException)exception);
    }

    public PostgresSQLState getErrorState()
    {
        return m_sqlState;
    }

    public String getErrorMessage()
    {
        return m_errorMessage;
    }

    public int getErrorPosition()
    {
        return m_errorPosition;
    }

    /**
     * Sets the position, such as when the query that failed was the user's query with a prefix.
     */
    public void setErrorPosition(int errorPosition)
    {
        m_errorPosition = errorPosition;
    }
}
