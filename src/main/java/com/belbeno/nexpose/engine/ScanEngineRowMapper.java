/*
 * Turns one JDBC result-set row into a ScanEngine. It reads the engine's identity columns, then
 * its optional version and refresh columns, and derives its scope, whether it is virtual, and its
 * site IDs. The repository uses it as a row mapper and also calls processRow directly while
 * walking a ResultSet itself, so each call must read only the current row.
 */
package com.belbeno.nexpose.engine;

import com.google.common.base.Strings;
import com.belbeno.nex.system.silo.MultiTenancyScope;
import com.belbeno.spring.jdbc.mapper.BaseRowMapper;

import java.sql.Date;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Arrays;

public class ScanEngineRowMapper extends BaseRowMapper<ScanEngine> {

    @Override
    protected ScanEngine processRow(java.sql.ResultSet rs)
            throws SQLException {
        int id = rs.getInt("seng_id");
        final String name = rs.getString("seng_name");
        final String address = rs.getString("seng_addr");
        final int port = rs.getInt("seng_port");

        //Optional - default to -1 if not specified
        final Timestamp timeStamp = rs.getTimestamp("eng_ver_last_chk_ts");
        // A missing refresh timestamp becomes -1 rather than 0, so callers can tell "never
        // checked" apart from a real time.
        final long lastRefreshTime = timeStamp == null ? -1 : timeStamp.getTime();
        final String os = rs.getString("os_desc");
        // getLong returns 0 for SQL NULL, so these numeric fields default to 0, not -1.
        final long lastUpdateID = rs.getLong("eng_ver_upd_id");
        final long lastUpdateDate = rs.getLong("eng_ver_upd_date_num");
        final String engineVersion = rs.getString("eng_ver_num");
        final Date engineDate = rs.getDate("eng_ver_upd_dt");
        final String contentData = rs.getString("eng_cont_upd_data");
        final String dynamicContentData = rs.getString("eng_dynamic_cont_upd_data");
        final String productData = rs.getString("eng_prod_upd_data");
        final String displayVersion = rs.getString("eng_display_ver");
        final ScanEngineType engineType = ScanEngineType.getScanEngineType(rs.getString("seng_type"));
        final long engineDateTime = engineDate == null ? -1 : engineDate.getTime();
        // Any scope code other than the GLOBAL short string, including null, yields SILO.
        MultiTenancyScope scope =
                MultiTenancyScope.GLOBAL.getShortString().equals(rs.getString("seng_scope_cd")) ?
                        MultiTenancyScope.GLOBAL :
                        MultiTenancyScope.SILO;

        final ScanEngine engine = new ScanEngine(id, name, address, port);
        engine.setScope(scope);
        engine.setLastRefreshTime(lastRefreshTime);
        engine.setOS(os);
        engine.setLastUpdateDate(lastUpdateDate);
        engine.setLastUpdateID(lastUpdateID);
        engine.setEngineDate(engineDateTime);
        engine.setEngineVersion(engineVersion);
        engine.setEngineContentUpdateData(contentData);
        engine.setEngineDynamicContentUpdateData(dynamicContentData);
        engine.setEngineProductUpdateData(productData);
        engine.setEngineDisplayVersion(displayVersion);
        // An engine is virtual exactly when its type is POOL; a null type counts as not virtual.
        engine.setVirtual(ScanEngineType.POOL.equals(engineType));
        engine.setEngineType(engineType);

        // The value is a comma-separated list such as "3,7", which adds sites 3 and 7. A null or
        // empty value adds no sites, and an entry like " 7" with a space makes parseInt throw.
        final String siteIDStr = getString(rs, "site_ids");
        if (!Strings.isNullOrEmpty(siteIDStr)) {
            for (String siteID : Arrays.asList(siteIDStr.split(","))) {
                engine.addSite(Integer.parseInt(siteID));
            }
        }

        return engine;
    }
}
