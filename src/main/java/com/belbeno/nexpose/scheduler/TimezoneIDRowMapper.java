package com.belbeno.nexpose.scheduler;

import com.belbeno.spring.jdbc.mapper.identity.TypeSafeStringIDRowMapper;

/**
 * 
 * Used by JDBCTemplate to convert timezone IDs in database to TimezoneID
 * objects in Nexpose.
 * 
 */
public class TimezoneIDRowMapper extends
        TypeSafeStringIDRowMapper<TimezoneID> {

  /**
   * Takes in the name of the timezoneID column name. The Spring JDBCTemplate
   * uses this name to retrieve the ID from the database.
   */
  public TimezoneIDRowMapper() {
    // This column name must match the column in the query result, or the ID cannot be read.
    super("timezone");
  }

  @Override
  protected TimezoneID newInstance(String id) {
    // Each value read is wrapped as it is, without checks.
    return new TimezoneID(id);
  }
}
