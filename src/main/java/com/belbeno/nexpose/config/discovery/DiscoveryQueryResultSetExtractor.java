/*
 * Walks a result set and turns each row into a DiscoveryQuery. SearchCriteriaRowMapper maps the
 * criteria columns of the row, and the query's own id, name and config id columns come from the
 * same row. Every config ID gets the silo given at construction. Each row yields exactly one
 * query, in result-set order, and an empty result set yields an empty collection.
 */
package com.belbeno.nexpose.config.discovery;

import com.belbeno.multitenant.silo.SiloID;
import com.belbeno.nex.domain.search.criteria.IdentifiableSearchCriteria;
import com.belbeno.nex.domain.search.criteria.dao.SearchCriteriaRowMapper;
import com.belbeno.nexpose.config.ConfigID;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;

import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.ResultSetExtractor;

/**
 * The DiscoveryQueryResultSetExtractor returns a collection of DiscoveryQuery mapped from the database ResultSet
 *
 */
public class DiscoveryQueryResultSetExtractor implements ResultSetExtractor<Collection<DiscoveryQuery>> {

    /**
     * Silo attached to every ConfigID built from the rows.
     */
    private final SiloID m_siloID;

    public DiscoveryQueryResultSetExtractor(final SiloID siloID){
        m_siloID = siloID;
    }
    @Override
    public Collection<DiscoveryQuery> extractData(final ResultSet rs) throws SQLException, DataAccessException {

        // Zero-based row counter passed to the criteria mapper, in the same way that JdbcTemplate
        // numbers rows.
        int rowNum = 0;

        final Collection<DiscoveryQuery> discoveryQueries = new ArrayList<>();

        // One criteria mapper is reused for every row.
        final SearchCriteriaRowMapper searchCriteriaRowMapper = new SearchCriteriaRowMapper();

        while(rs.next()){
            // The criteria mapper must return an IdentifiableSearchCriteria for this cast to
            // succeed.
            final IdentifiableSearchCriteria searchCriteria =
                (IdentifiableSearchCriteria) searchCriteriaRowMapper.mapRow(rs, rowNum);

            DiscoveryQuery discoveryQuery = new DiscoveryQuery(
                new DiscoveryQueryID(rs.getLong("discovery_query_id")),
                rs.getString("discovery_query_name"),
                searchCriteria,
                new ConfigID(m_siloID, rs.getLong("discovery_query_config_id"))
            );

            discoveryQueries.add(discoveryQuery);
            // The counter advances after each mapped row, so the first row is numbered 0.
            rowNum++;
        }

        return discoveryQueries;
    }
}
