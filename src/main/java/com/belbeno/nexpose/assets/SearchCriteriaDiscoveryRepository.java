/*
 * Stores discovery queries, each linking a name and a configuration ID to a search criteria
 * record. That record is kept by a separate SearchCriteriaRepository, which must be supplied
 * through the setter before create or update is called. Create saves the search criteria first and
 * then inserts the query row pointing at the new criteria ID. Update loads the current query so it
 * can reuse that query's stored criteria ID. SQL text is looked up by key with getSQL. Reads that
 * build full DiscoveryQuery objects pass the silo ID from m_siloIDProvider to
 * DiscoveryQueryResultSetExtractor.
 */
package com.belbeno.nexpose.assets;

import com.belbeno.contracts.Contracts;
import com.belbeno.nex.domain.search.criteria.IdentifiableSearchCriteria;
import com.belbeno.nex.domain.search.criteria.SearchCriteriaID;
import com.belbeno.nex.domain.search.criteria.SearchCriteriaRepository;
import com.belbeno.nex.nsc.site.discovery.DiscoveryType;
import com.belbeno.nex.system.repo.DatabaseRepository;
import com.belbeno.nexpose.config.ConfigID;
import com.belbeno.nexpose.config.discovery.DiscoveryQuery;
import com.belbeno.nexpose.config.discovery.DiscoveryQueryID;
import com.belbeno.nexpose.config.discovery.DiscoveryQueryResultSetExtractor;
import com.belbeno.nexpose.discovery.repo.DiscoveryAssetRepositoryException;
import com.belbeno.spring.jdbc.query.parameters.Parameters;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.support.GeneratedKeyHolder;
import org.springframework.jdbc.support.KeyHolder;
import org.springframework.stereotype.Repository;

@Repository
public class SearchCriteriaDiscoveryRepository extends DatabaseRepository<SearchCriteriaDiscoveryRepository> {
    /**
     * This is dereferenced by create and update, so it must be set through
     * setSearchCriteriaRepository before either one runs.
     */
    private SearchCriteriaRepository m_searchCriteriaRepository;

    public DiscoveryQueryID createDiscoveryQuery(DiscoveryQuery discoveryQuery) throws DiscoveryAssetRepositoryException {
        Objects.requireNonNull(discoveryQuery, "The Discovery Query cannot be null");
        // This runs outside the try block, so any exception it raises reaches the caller without
        // being wrapped.
        SearchCriteriaID searchCriteriaID = m_searchCriteriaRepository.createSearchCriteria(discoveryQuery.getSearchCriteria());
        try {
            // The insert result is mapped to the new query's ID by DiscoveryQueryIDRowMapper.
            return m_queryExecutor.insert(getSQL("q_insertDiscoveryQuery"),
                    Parameters.params()
                            .set("name", discoveryQuery.getName())
                            .set("configID", discoveryQuery.getConfigID())
                            .set("searchCriteriaID", searchCriteriaID),
                    new DiscoveryQueryIDRowMapper());
        } catch (DataAccessException e) {
            throw new DiscoveryAssetRepositoryException("Could not create discovery query", e);
        }
    }


    public DiscoveryQueryID updateDiscoveryQuery(DiscoveryQuery discoveryQuery) throws DiscoveryAssetRepositoryException {
        Objects.requireNonNull(discoveryQuery, "The Discovery Query cannot be null");
        Objects.requireNonNull(discoveryQuery.getDiscoveryQueryID(), "The Discovery query ID cannot be null");
        // The stored query is needed to find its existing criteria ID. A missing query is reported
        // before any criteria or row is changed.
        DiscoveryQuery currentDiscoveryQuery = getDiscoveryQueryByID(discoveryQuery.getDiscoveryQueryID());
        if(currentDiscoveryQuery == null) {
            throw new DiscoveryAssetRepositoryException("Trying to update an invalid Discovery Query");
        }

        // The ID stays null when the stored criteria is not an IdentifiableSearchCriteria. Both
        // the criteria update and the row's searchCriteriaID column then receive null.
        SearchCriteriaID searchCriteriaID = null;
        if(currentDiscoveryQuery.getSearchCriteria() instanceof IdentifiableSearchCriteria) {
            searchCriteriaID = ((IdentifiableSearchCriteria)currentDiscoveryQuery.getSearchCriteria()).getID();
        }
        m_searchCriteriaRepository.updateSearchCriteria(searchCriteriaID, discoveryQuery.getSearchCriteria());

        // Collects the keys generated by the update so the returned ID can be read from them.
        KeyHolder keyHolder = new GeneratedKeyHolder();
        try {
            int rowsUpdated = m_queryExecutor.update(
                    getSQL("q_updateDiscoveryQuery"),
                    Parameters.params()
                            .set("id", discoveryQuery.getDiscoveryQueryID())
                            .set("name", discoveryQuery.getName())
                            .set("configID", discoveryQuery.getConfigID())
                            .set("searchCriteriaID", searchCriteriaID),
                    keyHolder);

            // Zero updated rows means no query has the given ID.
            if(rowsUpdated == 0) {
                throw new DiscoveryAssetRepositoryException("Trying to update an invalid Discovery Query");
            }

            // The returned ID comes from the generated "ID" key cast to Long, not from the
            // argument's ID.
            Map<String,Object> keys = keyHolder.getKeys();
            long id = (Long)keys.get("ID");
            return new DiscoveryQueryID(id);
        } catch (DataAccessException e) {
            throw new DiscoveryAssetRepositoryException("Could not update discovery query", e);
        }
    }

    public DiscoveryQueryID getDiscoveryQueryIDByNameAndConfigID(String name, ConfigID configID) {
        Objects.requireNonNull(name, "Name cannot be null");
        Objects.requireNonNull(configID, "configID cannot be null");

        List<DiscoveryQueryID>  discoveryQueryIDS = m_queryExecutor.query(
                getSQL("q_getDiscoveryQueryIDByNameAndConfigID"),
                Parameters.params()
                          .set("name", name)
                          .set("configID", configID),
                new DiscoveryQueryIDRowMapper());
        // Only the first match is returned, and null is returned when nothing matches the name and
        // configuration.
        return discoveryQueryIDS.isEmpty() ? null : discoveryQueryIDS.get(0);
    }


    public void removeDiscoveryQueryByID(DiscoveryQueryID discoveryQueryID) throws DiscoveryAssetRepositoryException {
        Objects.requireNonNull(discoveryQueryID, "The Discovery query ID cannot be null");
        // A delete that affects no rows is reported as an invalid query ID.
        int rowsUpdated =  m_queryExecutor.update(getSQL("q_removeDiscoveryQuery"), Parameters.params().set("id", discoveryQueryID));
        if(rowsUpdated == 0) {
            throw new DiscoveryAssetRepositoryException("Trying to delete an invalid Discovery Query");
        }
    }

    /**
     * Unlike the query removal, the affected row count is ignored here, so a tag name with no
     * matching criteria is not an error.
     */
    public void removeCriterionReferences(final String tagName) {
    	m_queryExecutor.update(getSQL("q_removeCriterionByTagName"), 
    			Parameters.params().set("tagName", Contracts.nonNullValue(tagName, "tag name")));
    }

    public Collection<DiscoveryQuery> getDiscoveryQueriesByConfigID(ConfigID configID) {
        Objects.requireNonNull(configID, "Discovery configuration ID cannot be null");
        return m_queryExecutor.query(
                getSQL("q_getDiscoveryQueries"),
                Parameters.params().set("configID", configID),
                new DiscoveryQueryResultSetExtractor(m_siloIDProvider.getID()));
    }

    /*
     * Checks whether a discoveryQuery exists for the given discovery type.
     */
    public boolean hasDiscoveryQueryByDiscoveryType(DiscoveryType discoveryType) {
        // The enum constant's name is bound as the query parameter, so a null discovery type fails
        // on the name() call.
        return m_queryExecutor.getBoolean(
                getSQL( "q_checkIfDiscoveryQueryExistsByDiscoveryType" ),
                Parameters.params().set("discoveryType", discoveryType.name()));

    }

    public DiscoveryQuery getDiscoveryQueryByID(DiscoveryQueryID discoveryQueryID) {
        Objects.requireNonNull(discoveryQueryID, "Discovery query ID cannot be null");
        Collection<DiscoveryQuery> discoveryQueries = m_queryExecutor.query(getSQL("q_getDiscoveryQueryByID"),
                Parameters.params().set("id", discoveryQueryID), new DiscoveryQueryResultSetExtractor(m_siloIDProvider.getID()));
        // The result is copied into a list because Collection offers no indexed access. An empty
        // result gives null.
        return discoveryQueries.isEmpty() ? null : new ArrayList<>(discoveryQueries).get(0);
    }

    /**
     * Satisfies DatabaseRepository's self-typed parameter by returning this instance.
     */
    @Override
    protected SearchCriteriaDiscoveryRepository self() {
        return this;
    }

    /**
     * Must be called before createDiscoveryQuery or updateDiscoveryQuery, since both use this
     * collaborator.
     */
    public void setSearchCriteriaRepository(SearchCriteriaRepository searchCriteriaRepository) {
        this.m_searchCriteriaRepository = searchCriteriaRepository;
    }
}
