/*
 * Turns one result-set row into a GlobalDistribution.
 */
package com.belbeno.nexpose.admin;

import com.belbeno.spring.jdbc.mapper.BaseRowMapper;

import java.sql.ResultSet;
import java.sql.SQLException;

public class GlobalDistributionRowMapper extends BaseRowMapper<GlobalDistribution> {


  @Override
  protected GlobalDistribution processRow(final ResultSet rs) throws SQLException {
    // getInt returns 0 for SQL NULL, so a null id or port becomes 0 instead of failing. Null
    // strings pass through unchanged.
    int id = rs.getInt("id");
    String server = rs.getString("destination_host");
    int port = rs.getInt("destination_port");
    String sender = rs.getString("sender");

    GlobalDistributionID gid = new GlobalDistributionID(id);
    return new GlobalDistribution(gid, server, port, sender);
  }
}
