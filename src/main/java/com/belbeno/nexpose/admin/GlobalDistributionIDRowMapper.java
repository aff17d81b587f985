/*
 * Builds GlobalDistributionID keys from result rows. The base mapper is given the column name
 * dist_id, and newInstance only wraps the integer.
 */
package com.belbeno.nexpose.admin;

import com.belbeno.spring.jdbc.mapper.identity.TypeSafeIntegerIDRowMapper;

public class GlobalDistributionIDRowMapper extends TypeSafeIntegerIDRowMapper<GlobalDistributionID> {

  public GlobalDistributionIDRowMapper() {
    super("dist_id");
  }

  @Override
  protected GlobalDistributionID newInstance(final Integer id) {
    return new GlobalDistributionID(id);
  }
}
