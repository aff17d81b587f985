/*
 * Maps each result-set row to a new SiteConfig carrying the silo given at construction, filling
 * ID, name, description, risk factor, engine-selection flag and dynamic flag from the row's
 * columns.
 */
package com.belbeno.nexpose.site;

import com.belbeno.multitenant.silo.SiloID;
import com.belbeno.nex.nsc.site.SiteID;
import com.belbeno.spring.jdbc.mapper.PaginatedRowMapper;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Objects;

/**
 * A paginated row mapper for a SiteConfig.
 */
public class SiteConfigRowMapper extends PaginatedRowMapper<SiteConfig> {

    private SiloID m_siloID;
    public SiteConfigRowMapper(SiloID siloID)
    {
        // Every mapped SiteConfig is built with this silo, so a null fails here once rather than
        // on each row.
        Objects.requireNonNull(siloID, "The siloID parameter cannot be null");
        m_siloID = siloID;
    }
    
    @Override
    public SiteConfig processRow(ResultSet resultSet) throws SQLException {
        
        final SiteID siteID = new SiteID(resultSet.getInt("site_id"));        
        
        SiteConfig config = new SiteConfig(m_siloID);
        config.setSiteID(siteID);
        config.setName(resultSet.getString("site_name"));
        // The description is read from the site_tag column.
        config.setDescription(resultSet.getString("site_tag"));
        config.setRiskFactor(resultSet.getFloat("riskfactor"));
        config.setAutoEngineSelectionEnabled(resultSet.getBoolean("auto_engine_selection_enabled"));
        // Only a type resolving to DYNAMIC sets the flag; any other resolved type leaves it false.
        config.setDynamic(Site.SiteType.getSiteType(resultSet.getString("type")) == Site.SiteType.DYNAMIC);
        return config;        

    }
}
