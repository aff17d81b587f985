/*
 * Wraps a JDBC ResultSet so callers read rows one at a time as T objects, with subclasses
 * supplying the row mapping in next. Callers alternate hasNext, which moves the cursor, with next,
 * which reads the current row. They then call close to release the result set and its prepared
 * statement.
 */
package com.belbeno.nexpose.repositories;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * A class for interacting with ResultSets in a scrolling manner, 
 * for use in large paging queries.
 * @param <T>
 */
public abstract class ScrollableResults<T> implements AutoCloseable
{
    protected ResultSet m_rs = null;
    
    /**
     * Wraps the provided ResultSet, which must not be null
     * @param rs
     * @throws IllegalArgumentException if rs is null
     */
	public ScrollableResults(ResultSet rs) 
	{
		if (rs == null)
		{
			throw new IllegalArgumentException("Result set cannot be null");
		}
		m_rs = rs;
	}
	
	/**
	 * @see java.sql.ResultSet#next()
	 * @return true if there is a record to be read, false otherwise
	 * @throws SQLException
	 */
	public boolean hasNext() throws SQLException
	{
		// This advances the cursor, so calling it twice before next skips a row.
		return m_rs.next();
	}

	/**
	 * Reads the current record of the underlying ResultSet
	 * @return the T instance read
	 * @throws SQLException
	 */
	abstract public T next() throws SQLException;

    /**
     * Closes the underlying ResultSet and, if it is a PreparedStatement, its Statement.
     * @throws SQLException
     */
    @Override
    public void close() throws SQLException
    {
        Statement statement = m_rs.getStatement();

        m_rs.close();

        // Only prepared statements are closed; a plain Statement that owns the result set stays
        // open.
        if (statement != null && statement instanceof PreparedStatement)
        {
            statement.close();
        }
    }
}
