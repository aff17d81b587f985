/*
 * Maps one summary query row to a SiloSummary, reading the id, name, profile id and description as
 * strings, plus five integer limits and counts. Each integer that is null in the row becomes -1,
 * so callers see -1 in place of an unset limit or count.
 */
package com.belbeno.nexpose.tenant;

import com.belbeno.multitenant.silo.SiloID;
import com.belbeno.nex.nsc.silo.SiloProfileID;
import com.belbeno.nex.nsc.silo.SiloSummary;
import com.belbeno.spring.jdbc.mapper.BaseRowMapper;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Row mapper for SiloSummary information.
 */
public class SiloSummaryRowMapper extends BaseRowMapper<SiloSummary> {

    /**
     * @see com.belbeno.spring.jdbc.mapper.BaseRowMapper#processRow(java.sql.ResultSet)
     */
    @Override
    protected SiloSummary processRow(ResultSet rs) throws SQLException {

        final Integer maxHostedAssets = getInt(rs, "lic_max_assets");
        final Integer maxUsers = getInt(rs, "lic_max_users");
        final Integer userCount = getInt(rs, "users");
        final Integer assetCount = getInt(rs, "assets");
        final Integer maxSiteAssets = getInt(rs, "lic_max_hosted_assets");

        // The asset count comes before the user count in the arguments, although the reads run the
        // other way; a null users column gives -1 in the user-count slot.
        return new SiloSummary(new SiloID(rs.getString("silo_id")),
                rs.getString("silo_name"),
                new SiloProfileID(rs.getString("siloprof_id")),
                rs.getString("silo_desc"),                
                maxHostedAssets == null ? -1 : maxHostedAssets,
                maxUsers == null ? -1 : maxUsers,
                assetCount == null ? -1 : assetCount,
                userCount == null ? -1 : userCount,
                maxSiteAssets == null ? -1 : maxSiteAssets);
    }

}
