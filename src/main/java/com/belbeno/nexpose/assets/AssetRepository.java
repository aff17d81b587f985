package com.belbeno.nexpose.assets;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;
import com.belbeno.contracts.Contracts;
import com.belbeno.lang.Pair;
import com.belbeno.log.LoggerConstants;
import com.belbeno.model.asset.Fingerprint;
import com.belbeno.model.asset.assessment.policy.legacy.LegacyPolicyEvaluation;
import com.belbeno.model.asset.assessment.policy.legacy.LegacyPolicyResult;
import com.belbeno.model.asset.assessment.policy.legacy.LegacyPolicyResultStatus;
import com.belbeno.model.asset.types.Attribute;
import com.belbeno.net.IPAddress;
import com.belbeno.nex.domain.search.criteria.SearchCriteria;
import com.belbeno.nex.nsc.asset.AssetID;
import com.belbeno.nex.nsc.asset.AssetVersion;
import com.belbeno.nex.nsc.asset.dao.AssetIDRowMapper;
import com.belbeno.nex.nsc.asset.dao.AssetParameterFactory;
import com.belbeno.nex.nsc.asset.dao.AssetVersionRowMapper;
import com.belbeno.nex.nsc.asset.group.AssetGroupID;
import com.belbeno.nex.nsc.asset.node.NodeID;
import com.belbeno.nex.nsc.asset.node.dao.NodeIDRowMapper;
import com.belbeno.nex.nsc.asset.os.IdentifiableOperatingSystem;
import com.belbeno.nex.nsc.asset.os.dao.FingerprintIdentifiableOperatingSystemRowMapper;
import com.belbeno.nex.nsc.site.SiteID;
import com.belbeno.nex.scan.ScanID;
import com.belbeno.nex.system.paging.Page;
import com.belbeno.nex.system.paging.PageCriteria;
import com.belbeno.nex.system.repo.query.parameters.PageCriteriaParameterBuilder;
import com.belbeno.nex.system.repo.types.Duration;
import com.belbeno.nex.system.search.FTSearchCriteria;
import com.belbeno.nexpose.assessments.AssessmentSummaryComparison;
import com.belbeno.nexpose.assessments.AssetCollectionAssessmentTrend;
import com.belbeno.nexpose.datastore.LegacyPreparedStatementDatabaseRepository;
import com.belbeno.nexpose.datastore.LegacyPreparedStatementFactory;
import com.belbeno.nexpose.pagination.AssetPageCriteria;
import com.belbeno.nexpose.report.ReportConfigID;
import com.belbeno.nexpose.site.Site;
import com.belbeno.nexpose.site.SiteRowMapper;
import com.belbeno.query.NoSuchQueryException;
import com.belbeno.query.Query;
import com.belbeno.scan.log.id.ScanNodeIDType;
import com.belbeno.scan.log.record.RecordReadException;
import com.belbeno.scan.log.translator.LegacyPolicyResultStatusTranslator;
import com.belbeno.spring.jdbc.query.Variables;
import com.belbeno.spring.jdbc.query.parameters.Parameters;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import org.springframework.dao.DataAccessException;
import org.springframework.data.domain.Pageable;
import org.springframework.jdbc.core.ResultSetExtractor;
import org.springframework.jdbc.support.rowset.SqlRowSet;
import org.springframework.stereotype.Repository;

/**
 * Repository for asset reads and deletes. Each SQL text is looked up by query name through getSQL.
 * Several readers attach site membership afterwards through populateSiteInfo.
 */
@Repository
public class AssetRepository extends LegacyPreparedStatementDatabaseRepository {

    /**
     * Retrieve a single asset record
     *
     * @param assetID The ID of the asset to retrieve
     * @return An instance of {@link Asset}
     */
    public Asset getAsset(AssetID assetID) {
        Objects.requireNonNull(assetID, "The asset ID parameter cannot be null");
        // The nullable mapper yields null when no row matches, so site info is only loaded for an
        // asset that was found.
        Asset asset = m_queryExecutor.query(getSQL("q_getAssetByAssetID"),
                Parameters.<String, Object>params()
                        .set("assetID", assetID),
                new AssetRowMapper(m_siloIDProvider.getID())
                        .<Asset>nullableObject());
        if (asset != null) {
            populateSiteInfo(Arrays.asList(asset));
        }
        return asset;
    }

    /**
     * Retrieve a list of all the operating systems known for the given asset.
     *
     * @param assetID The asset for the operating systems
     * @return The operating systems for the asset
     */
    public List<Fingerprint<IdentifiableOperatingSystem>> getAssetOperatingSystems(final AssetID assetID) {
        Objects.requireNonNull(assetID, "The asset ID parameter cannot be null");
        return m_queryExecutor.query(getSQL("q_getAssetOSes"),
                Parameters.<String, Object>params()
                        .set("assetID", assetID),
                new FingerprintIdentifiableOperatingSystemRowMapper());
    }


    public Pair<Integer, Collection<Asset>> getAssets(final FTSearchCriteria searchCriteria, final AssetPageCriteria pageCriteria) {
        // A null criteria or one with zero words skips the query and returns a total of 0 with an
        // empty, mutable list.
        if (searchCriteria == null || searchCriteria.wordCount() == 0) {
            return new Pair<>(0, new ArrayList<Asset>());
        }
        // A negative start index is clamped to offset 0. A negative page size or loadAll gives a
        // limit of Integer.MAX_VALUE. Start -5 with 25 rows per page gives offset 0 and limit 25;
        // rows per page -1 gives offset 0 and no practical limit.
        final Parameters params = Parameters.<String, Object>params()
                .set("userID", m_userIDProvider)
                .set("offset", pageCriteria.getStartIndex() < 0 ? 0 : pageCriteria.getStartIndex())
                .set("limit", pageCriteria.getRowsPerPage() >= 0 && !pageCriteria.isLoadAll() ? pageCriteria.getRowsPerPage() : Integer.MAX_VALUE);
        // The same mapper instance goes to getSQL and to the query. It collects the total row
        // count, which is read only after the query has run.
        final AssetRowMapper assetRowMapper = new AssetRowMapper(m_siloIDProvider.getID());
        final String sql = getSQL("q_assetSynopsisFT", searchCriteria, params, pageCriteria, assetRowMapper);
        final List<Asset> assets = m_queryExecutor.query(sql, params, assetRowMapper);
        populateSiteInfo(assets);
        return new Pair<>(assetRowMapper.getTotalPaginationCount(), assets);
    }

    public Multimap<AssetID, Site> getAssetSites(final Collection<AssetID> ids) {
        // An empty collection returns an empty multimap without touching the database.
        if (Contracts.nonNullValue(ids, "asset IDs").isEmpty()) {
            return HashMultimap.create();
        }
        return m_queryExecutor.query(getSQL("q_getAssetSites"),
                new AssetParameterFactory().newParameters(ids),
                new SiteRowMapper().extractMultimapBy(new AssetIDRowMapper()));
    }

    public Multimap<NodeID, Site> getNodeSites(final Collection<NodeID> nodeIDs) {
        if (Contracts.nonNullValue(nodeIDs, "node IDs").isEmpty()) {
            return HashMultimap.create();
        }
        // Node IDs are written into the SQL as a template variable rather than bound, so they are
        // first unwrapped to plain longs.
        final List<Long> nodes = new ArrayList<Long>(nodeIDs.size());
        for (final NodeID id : nodeIDs) {
            nodes.add(id.getID());
        }
        return m_queryExecutor.query(getSQL("q_getNodeSites", Variables.vars().set("nodeIDs", nodes)),
                new SiteRowMapper().extractMultimapBy(new NodeIDRowMapper()));
    }

    /**
     * Retrieve a list of assets known @param siteID domain object at the @param pageable specified
     * start index and page size.
     *
     * @param siteID The ID of the site to retrieve the assets for
     * @param pageable The paging criteria
     * @return A list of {@link Asset}s related to the given @param siteID
     */
    public Pair<Integer, List<Asset>> getAssets(final SiteID siteID, final Pageable pageable) {
        Contracts.nonNullValue(siteID, "site ID");
        final AssetRowMapper assetRowMapper = new AssetRowMapper(m_siloIDProvider.getID());
        final List<Asset> assets = m_queryExecutor.query(getSQL("q_getAssetsBySiteID"),
                Parameters.<String, Object>params()
                        .set("siteID", siteID == null ? null : siteID.getID())
                        .set(pageable),
                assetRowMapper);
        // The total comes from the mapper and is only filled once the query has run.
        return new Pair<Integer, List<Asset>>(assetRowMapper.getTotalPaginationCount(), assets);
    }

    /**
     * Retrieve a list of the policy results for a given asset.
     *
     * @param assetID The ID of the asset to retrieve the policy results for
     * @return A list of the {@link LegacyPolicyEvaluation}s for the given @param assetID
     */
    public List<LegacyPolicyEvaluation> getAssetLegacyPolicyResults(AssetID assetID) {
        Objects.requireNonNull(assetID, "The assetID parameter cannot be null");
        return m_queryExecutor.query(getSQL("q_getAssetLegacyPolicyResults"),
                Parameters.<String, Object>params()
                        .set("assetID", assetID),
                new ResultSetExtractor<List<LegacyPolicyEvaluation>>() {
                    @Override
                    public List<LegacyPolicyEvaluation> extractData(ResultSet result) throws SQLException {
                        // Every row yields its own evaluation holding one result. Rows are not
                        // merged by policy, so a policy with several rows appears several times.
                        List<LegacyPolicyEvaluation> policies = new ArrayList<>();
                        while (result.next()) {
                            LegacyPolicyEvaluation policy = new LegacyPolicyEvaluation(result.getString("pol_class"), result.getString("pol_name"));
                            try {
                                // Only the first character of the status column is translated.
                                LegacyPolicyResultStatus status = LegacyPolicyResultStatusTranslator.getTypeFromCode(result.getString("status").charAt(0));
                                LegacyPolicyResult legacyPolicyResult = new LegacyPolicyResult(result.getString("pe_key"), result.getString("pe_setting"),
                                        result.getString("proof"), status);
                                // A status outside these four cases still adds the evaluation,
                                // with no result recorded on it.
                                switch (status) {
                                    case RESULT_CONFORMANCE:
                                        policy.addConformance(legacyPolicyResult);
                                        break;
                                    case RESULT_VIOLATION:
                                        policy.addViolation(legacyPolicyResult);
                                        break;
                                    case RESULT_ERROR:
                                        policy.addError(legacyPolicyResult);
                                        break;
                                    case RESULT_SKIPPED:
                                        policy.addSkipped(legacyPolicyResult);
                                        break;
                                }
                                policies.add(policy);
                            } catch (RecordReadException e) {
                                LoggerConstants.DEFAULT_LOGGER.error("Unable to translate legacy policy result code of {}", result.getString("status"));
                            }
                        }
                        return policies;
                    }
                });
    }

    /**
     * Returns list of assets for the supplied assetIDs.
     *
     * @param assetIDs The IDs of the assets you wish to retrieve.
     * @return a list of assets
     */
    public List<Asset> getAssets(final Collection<AssetID> assetIDs) {
        // A null collection throws. An empty one returns a new mutable list without a query.
        if (assetIDs == null) {
            throw new IllegalArgumentException("The list of asset IDs cannot be null");
        }
        if (assetIDs.isEmpty()) {
            return new ArrayList<>();
        }
        // IDs are unwrapped to longs because they are written into the SQL as a template variable.
        final List<Long> assetIDLongs = new ArrayList<>(assetIDs.size());
        for (AssetID assetID : assetIDs) {
            assetIDLongs.add(assetID.getID());
        }
        List<Asset> assets = m_queryExecutor.query(getSQL("q_getAssetsByAssetIDs", Variables.vars().set("assetIDs", assetIDLongs)),
                Parameters.<String, Object>params().set("userID", m_userIDProvider.getID()),
                new AssetRowMapper(m_siloIDProvider.getID()));
        populateSiteInfo(assets);
        return assets;
    }

    /**
     * Returns a set of assets (identified by their AssetIDs) that have one or more of the ip addresses in @assetIPs.
     *
     * @param assetIPs The IP Addresses of the assets you wish to retrieve.
     * @return a set of assetIDs
     **/
    public Set<AssetID> getAssetsByIP(final Set<IPAddress> assetIPs) {
        if (assetIPs == null) {
            throw new IllegalArgumentException("The list of asset IPs cannot be null");
        }
        if (assetIPs.isEmpty()) {
            return new HashSet<>();
        }
        // Addresses are passed in their string form. The set also drops duplicate strings.
        final Set<String> assetIPStrings = new HashSet<>(assetIPs.size());
        for (IPAddress assetIP : assetIPs) {
            assetIPStrings.add(assetIP.toString());
        }
        List<AssetID> assets = m_queryExecutor.query(getSQL("q_getAssetIDsByIPs", Variables.vars().set("assetIPs", assetIPStrings)),
                Parameters.<String, Object>params().set("userID", m_userIDProvider.getID()),
                new AssetIDRowMapper());
        // Converting to a set collapses an asset that matched more than one address.
        return new HashSet<>(assets);
    }

    /**
     * Returns a set of assets (identified by their AssetIDs) that have the supplied hostname.
     *
     * @param hostnames The hostnames of the assets you wish to retrieve.
     * @return a set of assetIDs
     **/
    public Set<AssetID> getAssetsByHostname(final Set<String> hostnames) {
        if (hostnames == null) {
            throw new IllegalArgumentException("The list of asset IPs cannot be null");
        }
        if (hostnames.isEmpty()) {
            return new HashSet<>();
        }
        // Hostnames go into the SQL as a template variable. Duplicate rows for one asset collapse
        // in the returned set.
        List<AssetID> assets = m_queryExecutor.query(getSQL("q_getAssetIDsByHostnames", Variables.vars().set("hostnames", hostnames)),
                Parameters.<String, Object>params().set("userID", m_userIDProvider.getID()),
                new AssetIDRowMapper());
        return new HashSet<>(assets);
    }


    /**
     * Returns a list of asset IDs meeting the criteria specified in the searchCriteria parameter.
     *
     * @param searchCriteria The criteria by which to filter the assets.
     * @return A list of asset IDs.
     */
    public List<AssetID> executeSearchCriteria(final SearchCriteria searchCriteria) {
        Objects.requireNonNull(searchCriteria,"Search criteria can not be null.");
        // Criteria with no entries return an immutable empty list without building any SQL.
        if (searchCriteria.getCriteria().isEmpty()) {
            return Collections.emptyList();
        }

        // The query must be a LegacyPreparedStatementFactory, since the criteria are loaded into
        // it to produce both SQL and parameters. Any other type throws NoSuchQueryException.
        Query query = m_queries.get("q_getAssetIDsByCriteria");
        if (query instanceof LegacyPreparedStatementFactory) {
            try {
                // Loading works on a clone, so the criteria of this call do not change the shared
                // query held in m_queries.
                LegacyPreparedStatementFactory clone = ((LegacyPreparedStatementFactory) query).clone();
                Pair<Map<String, Object>, String> criteriaParameters = loadSearchCriteria(clone, searchCriteria);

                String sql = criteriaParameters.getB();
                Map<String, Object> parameters = criteriaParameters.getA();

                return m_queryExecutor.query(sql, parameters, new AssetIDRowMapper());
            } catch (CloneNotSupportedException ex) {
                throw new NoSuchQueryException("Could not clone query '" + query + "'.");
            }
        } else {
            throw new NoSuchQueryException("The query '" + query + "' is not a PreparedStatementFactory instance.");
        }
    }

    /**
     * Returns assets meeting the criteria specified.
     *
     * @param searchCriteria The criteria by which to filter the assets.
     * @param pageCriteria The paging criteria to use.
     * @return A page of asset synopsis entities.
     */
    public Pair<Integer, Collection<Asset>> getAssets(final SearchCriteria searchCriteria, final AssetPageCriteria pageCriteria) {
        String cteQuery = null;
        // Each page type maps to its own CTE query name. An unlisted type throws
        // UnsupportedOperationException.
        switch (pageCriteria.getPageType()) {
            case ASSETS_BY_SEARCH_FILTER:
                cteQuery = "q_synopsisAssetsSearchCriteriaCTE";
                break;
            case ALL_ASSETS:
                cteQuery = "q_synopsisAssetsPagedCTE";
                break;
            case ASSETS_BY_GROUP:
                cteQuery = "q_synopsisDevicesForGroupsPagedCTE";
                break;
            case ASSETS_BY_OS:
                // This case requires the key map to hold "osIDs" as a list of longs. An entry of
                // -1 anywhere in that list selects the null-OS query for the whole request.
                if (((List<Long>) pageCriteria.getKeyMap().get("osIDs")).contains(-1L)) {
                    cteQuery = "q_synopsisAssetsForNullOSPagedCTE";
                } else {
                    cteQuery = "q_synopsisAssetsForOSPagedCTE";
                }
                break;
            case ASSETS_BY_SOFTWARE:
                cteQuery = "q_synopsisAssetsForSWPagedCTE";
                break;
            case ASSETS_BY_POLICY_SEARCH_FILTER:
                cteQuery = "q_synopsisAssetsForPolicyCTE";
                break;
            case ASSETS_BY_SITE:
                cteQuery = "q_synopsisDevicesForSitePagedCTE";
                break;
            case ASSETS_BY_TAG:
                cteQuery = "q_synopsisTagAssetsPagedCTE";
                break;
            case ASSETS_BY_SERVICE:
                cteQuery = "q_synopsisDevicesForServicePagedCTE";
                break;
            default:
                throw new UnsupportedOperationException("The page criteria " + pageCriteria.getPageType() + " is not supported.");

        }

        final AssetRowMapper assetMapper = new AssetRowMapper(m_siloIDProvider.getID());

        // The mapper is handed to query construction so the total pagination count can be
        // collected from the results.
        final Pair<Map<String, Object>, String> searchParameters = getSearchCriteriaQuery(searchCriteria, cteQuery, pageCriteria, assetMapper);
        Parameters parameters = Parameters.
                <String, Object>params(searchParameters.getA())
                .set("userID", m_userIDProvider)
                .set("offset", pageCriteria.getStartIndex() < 0 ? 0 : pageCriteria.getStartIndex())
                .set("limit", pageCriteria.getRowsPerPage() >= 0 && !pageCriteria.isLoadAll() ? pageCriteria.getRowsPerPage() : Integer.MAX_VALUE);

        // Page keys are applied last. They share one parameter namespace with userID, offset and
        // limit.
        if (pageCriteria.hasKeys()) {
            for (Map.Entry<String, Object> entry : pageCriteria.getKeyMap().entrySet()) {
                parameters.set(entry.getKey(), entry.getValue());
            }
        }
        // The total is read from the mapper only after this query has run.
        final List<Asset> assets = m_queryExecutor.query(searchParameters.getB(), parameters, assetMapper);
        populateSiteInfo(assets);

        return new Pair<>(assetMapper.getTotalPaginationCount(), assets);
    }

    /**
     * Remove assets from the database
     *
     * @param assetIDs The assets to be deleted
     * @param siteID The owner of the assets.
     *  - Use null if you want to delete ALL assets regardless the site they belong to
     *  - Use any valid SiteID if you want to delete assets ONLY BELONG to that site
     *
     * @return A map contains 3 informations of the action:
     *  - Map.get("deletedAssets") will return the set of the actual deleted assets
     *  - Map.get("affectedSites") will return the set of the sites which have assets removed
     *  - Map.get("affectedAssetGroups") will return the set of the asset groups which have assets removed
     */
    public Map<String, Set<?>> removeAssets(final Collection<AssetID> assetIDs, final SiteID siteID) {
        // A null or empty input returns a map with none of the three keys, so callers must allow
        // for missing entries.
        final Map<String, Set<?>> results = new HashMap<>();

        if (assetIDs == null || assetIDs.isEmpty()) {
            return results;
        }

        // The input is deduplicated here. This same set is exposed in the results, so the
        // filtering below shows up there too.
        final Set<AssetID> deletedAssets = new HashSet<>(assetIDs);
        final Set<SiteID> affectedSites = new HashSet<>();
        final Set<AssetGroupID> affectedAssetGroups = new HashSet<>();

        // The map holds the live sets. Everything added or removed later in the method is what the
        // caller sees.
        results.put("deletedAssets", deletedAssets);
        results.put("affectedSites", affectedSites);
        results.put("affectedAssetGroups", affectedAssetGroups);

        final List<Long> assetIDLongs = new ArrayList<Long>(deletedAssets.size());
        for(final AssetID id: deletedAssets){
            assetIDLongs.add(id.getID());
        }

        //This is the case that we just want to removed assets belonging to a particular site, otherwise we will delete assets in all sites
        if (siteID != null){

            //Check if there are any assets from different sites
            final List<AssetID> xSiteAssets = m_queryExecutor.query(getSQL("q_removeXSiteAssetsFromSite"),
                    new AssetParameterFactory()
                            .newParameters(assetIDs)
                            .addValue("siteID", siteID.getID()),
                    new AssetIDRowMapper());

            //Filter out assets belonging to other sites
            deletedAssets.removeAll(xSiteAssets);
            // The requested site is reported as affected even when no asset ends up deleted.
            affectedSites.add(siteID);

            //There is no assets belonging to the site specified, just return no need to delete from database.
            if(deletedAssets.isEmpty()){
                // Nothing left to delete. The results then show an empty deletedAssets set and the
                // requested site in affectedSites.
                return results;
            }
        }

        assetIDLongs.clear();
        for(final AssetID id: deletedAssets){
            assetIDLongs.add(id.getID());
        }

        //Looks like there are some assets to delete, execute all the DB queries

        final Parameters sqlParameters = new AssetParameterFactory().newParameters(deletedAssets)
                .set("userID", m_userIDProvider);

        // Tickets for the assets are gathered and removed before the assets themselves are
        // deleted.
        final SqlRowSet ticketRowSet = m_queryExecutor.queryForRowSet(getSQL("q_getTicketIDsForAssets"), sqlParameters);
        Collection<Long> ticketIDs = new ArrayList<>();
        while (ticketRowSet.next()) {
            ticketIDs.add(ticketRowSet.getLong(1));
        }

        // The ticket delete is skipped when no ticket was found, so it never runs with an empty ID
        // list.
        if (ticketIDs.size() > 0) {
            m_queryExecutor.update(getSQL("q_removeTickets"),
                    Parameters.<String, Object>params()
                            .set("userID", m_userIDProvider)
                            .setCollection("ticketIDs", ticketIDs));
        }

        //Delete any reports associated with the asset.
        m_queryExecutor.update(getSQL("q_removeAssetReports"), sqlParameters);

        //Fetching the sites for the assets.
        final SqlRowSet siteRowSet = m_queryExecutor.queryForRowSet(getSQL("q_getSitesForAssets"), sqlParameters);

        while (siteRowSet.next()) {

            SiteID currentSiteID = new SiteID(siteRowSet.getInt("site_id"));

            // With no site given, every site of the assets is collected. With a site given, a row
            // for any other site throws IllegalArgumentException.
            if (siteID == null || siteID.equals(currentSiteID)) {
                affectedSites.add(currentSiteID);
            } else {
                throw new IllegalArgumentException("The assets to be deleted doesn't belong to the site " + siteID);
            }
        }

        //Fetching the affected asset groups
        final SqlRowSet groupRowSet = m_queryExecutor.queryForRowSet(getSQL("q_getGroupsForAssets"), sqlParameters);

        while (groupRowSet.next()) {

            affectedAssetGroups.add(new AssetGroupID(groupRowSet.getInt("group_id")));
        }

        //Delete assets from database
        m_queryExecutor.update(getSQL("q_deleteAssets"), sqlParameters);

        // Logs the full set of deleted IDs.
        LoggerConstants.DEFAULT_LOGGER.info("The following assets have been removed {}.", deletedAssets.toString());

        return results;
    }

    /**
     * Returns a list of NodeIDs associated with the supplied user ID and report ID.
     *
     * @param userID  The user for whom the report was generated.
     * @param reportID The unique id of the report either generated or generated from the latest scan.
     * @param latestScan Whether to only use the most recent scan.
     * @return A list of node IDs
     */
    public List<NodeID> getReportNodeIDs(final int userID, final ReportConfigID reportID, final boolean latestScan) {
        // A null report ID throws. The user ID is a plain int and is passed through unchecked.
        if (reportID == null) {
            throw new IllegalArgumentException("The report config ID parameter cannot be null");
        }

        // latestScan selects the query restricted to the most recent scan.
        return m_queryExecutor.query(getSQL(latestScan?"q_getNodeIDsForReportInMostRecentScan":"q_getNodeIDsForReport"),
                Parameters.<String, Object>params()
                        .set("reportID", reportID.getConfigID())
                        .set("userID", userID),
                new ResultSetExtractor<List<NodeID>>() {
                    @Override
                    public List<NodeID> extractData(ResultSet rs) throws SQLException {
                        List<NodeID> result = new ArrayList<>();
                        while(rs.next()){
                            result.add(new NodeID(rs.getLong("node_id")));
                        }
                        return result;
                    }
                });
    }

    /**
     * Retrieve the scan history (node summary) for an asset.
     *
     * @param assetID The ID of the asset
     * @param pageCriteria The paging criteria
     * @return A page of node summary entities.
     **/
    public Page<NodeSummary> getScanHistory(final AssetID assetID, final PageCriteria pageCriteria) {
        // A null asset returns an empty page for the given criteria without a query.
        if (assetID == null) {
            return Page.emptyPage(pageCriteria);
        }
        NodeSummaryRowMapper rowMapper = new NodeSummaryRowMapper();
        List<NodeSummary> nodes = m_queryExecutor.query(getSQL("q_getScanHistory", pageCriteria, rowMapper),
                PageCriteriaParameterBuilder.<String, Object>parameters(pageCriteria)
                        .set("assetID", assetID)
                        .set("userID", m_userIDProvider),
                rowMapper);
        // The total comes from the mapper after the query, and the page is built from it.
        return new Page<>(rowMapper.getTotalPaginationCount(), nodes, pageCriteria);
    }

    /**
     * Retrieve all of the assets within a group.
     *
     * @param groupID The group for which to retrieve the assets.
     * @return a list of assets from the group.
     */
    public List<Asset> getAssets(final AssetGroupID groupID) {
        // A null group is rejected before the query is built.
        return m_queryExecutor.query(getSQL("q_getAssetsByGroup"),
                Parameters.<String, Object>params()
                        .set("groupID", Contracts.nonNullValue(groupID, "asset group ID"))
                        .set("userID", m_userIDProvider),
                new AssetRowMapper(m_siloIDProvider.getID()));
    }

    /**
     * Retrieve all assets accessible by the UserID
     *
     * @return a list of Assets
     */
    public List<Asset> getAssets() {
        return m_queryExecutor.query(getSQL("q_getAssets"),
                Parameters.<String, Object>params()
                        .set("userID", m_userIDProvider),
                new AssetRowMapper(m_siloIDProvider.getID()));
    }

    /**
     * Retrieve all of the assets within a site.
     *
     * @param siteID The site for which to retrieve the assets.
     * @return a list of assets from the site.
     */
    public List<Asset> getAssets(final SiteID siteID) {
        // A null site is rejected before the query is built.
        return m_queryExecutor.query(getSQL("q_getAssetsBySite"),
                Parameters.<String, Object>params()
                        .set("siteID", Contracts.nonNullValue(siteID, "site ID"))
                        .set("userID", m_userIDProvider),
                new AssetRowMapper(m_siloIDProvider.getID()));
    }

    /**
     * Retrieve assessment trend data for one or more assets.
     *
     * @param duration    The time period
     * @param assetIDs    The IDs of the assets for which to retrieve the trend data
     * @return A list of AssetAssessmentTrends
     */
    public Collection<AssetAssessmentTrend> getAssetAssessmentTrends(final Duration duration, final AssetID... assetIDs) {
        // The IDs are written into the SQL as a template variable. An empty varargs call gets a
        // single -1 instead, which keeps the inlined list non-empty.
        final List<AssetID> listIDs = Arrays.asList(assetIDs);
        AssetAssessmentTrendRowMapper rowMapper = new AssetAssessmentTrendRowMapper();
        return m_queryExecutor.query(getSQL("q_getAssetAssessmentTrends", Variables.vars().set("assetIDs", listIDs.isEmpty() ? Collections.singleton(-1L) : listIDs)),
                Parameters.params()
                        .set("userID", m_userIDProvider.getID())
                        .set("startDate", duration.getStartDate())
                        .set("endDate", duration.getEndDate())
                        .set("assessmentInterval", duration.getInterval().toString()),
                rowMapper);
    }

    public Collection<AssetCollectionAssessmentTrend<?>> getOverallAssessmentsTrend(final Duration duration) {
        // The trend is created with a null key and filled by the row mapper as rows are read. The
        // query's own return value is not used.
        final AssetCollectionAssessmentTrend<?> trend = new AssetCollectionAssessmentTrend<>(null);
        m_queryExecutor.query(getSQL("q_getOverallAssessmentTrend"), Parameters.<String, Object>params()
                .set("userID", m_userIDProvider)
                .set("startDate", duration.getStartDate())
                .set("endDate", duration.getEndDate())
                .set("assessmentInterval", duration.getInterval().toString()),
                new AssetCollectionAssessmentTrendRowMapper(trend));

        // Always returns a one-element list holding that trend.
        return com.belbeno.lang.Collections.listOf(trend);
    }


    /**
     * Returns the assessment sumary data for a baseline time period to the end time.
     *
     * @param baselineStartDate:    Starting date for the baseline assessment.
     * @param currentStartDate:     Ending date for the baseline assessment, also the starting date for the current assessment.
     * @return The {@link AssessmentSummaryComparison} object for the previous and current assessment summary comparison.
     */
    public AssessmentSummaryComparison getAssetAssessmentBaselineComparison(final Date baselineStartDate, final Date currentStartDate) {
        // The baseline period runs from baselineStartDate to currentStartDate, which is passed as
        // the query's end date.
        return m_queryExecutor.query(getSQL("q_getAssetAssessmentBaselineComparison")
                , Parameters.params()
                        .set("userID", m_userIDProvider.getID())
                        .set("startDate", baselineStartDate)
                        .set("endDate", currentStartDate)
                , new AssetAssessmentComparisonRowMapper());
    }

    /**
     * Retrieve the number of assets for each exploit skill level.
     *
     * @return a Map: with the exploit skill levels as key and the number of assets associated with it as value.
     */
    public Map<String, Integer> getAssetCountByExploitsSkillLevel() {
        SqlRowSet resultsRowSet = m_queryExecutor.queryForRowSet(getSQL("q_getAssetCountByExploitsSkillLevel"),
                Parameters.<String, Object>params()
                        .set("userID", m_userIDProvider));

        // LinkedHashMap keeps the order of the query rows.
        Map<String, Integer> result = new LinkedHashMap<>();
        while (resultsRowSet.next()) {
            String skillLevel = resultsRowSet.getString("exploit_rank");
            // A null rank is stored under the empty-string key, so the map never holds a null key.
            skillLevel = skillLevel != null ? skillLevel : "";
            result.put(skillLevel, resultsRowSet.getInt("number_of_assets"));
        }

        return result;
    }

    public long getManagedAssetsCount() {
        return m_queryExecutor.getLong(getSQL("q_getManagedAssetCount"),
                Parameters.<String, Object>params().set("userID", m_userIDProvider.getID()));
    }

    /**
     * Returns the page of the {@link ScannedAssetSummary} for each complete node of the scan.
     *
     * @param scanID The ID of the scan to retrieve the records for.
     * @param pageCriteria The paging criteria to use.
     * @return A page of scanned asset summary entities.
     */
    public Page<ScannedAssetSummary> getCompleteNodesForScan(final ScanID scanID, final PageCriteria pageCriteria) {
        // A null scan returns an empty page without a query.
        if (scanID == null) {
            return Page.emptyPage(pageCriteria);
        }

        final ScannedAssetSummaryRowMapper assetMapper = new ScannedAssetSummaryRowMapper();
        List<ScannedAssetSummary> assets = m_queryExecutor.query(getSQL("q_getCompleteNodesForScan", pageCriteria, assetMapper),
                PageCriteriaParameterBuilder.<String, Object>parameters(pageCriteria)
                        .set("scanID", scanID), assetMapper);

        return new Page<>(assetMapper.getTotalPaginationCount(), assets, pageCriteria);
    }

    /**
     * Variant of getCompleteNodesForScan for a scan still running. It uses the same paging and
     * null handling.
     */
    public Page<ScannedAssetSummary> getCompleteNodesForRunningScan(final ScanID scanID, final PageCriteria pageCriteria) {
        if (scanID == null) {
            return Page.emptyPage(pageCriteria);
        }

        final ScannedAssetSummaryRowMapper assetMapper = new ScannedAssetSummaryRowMapper();
        List<ScannedAssetSummary> assets = m_queryExecutor.query(getSQL("q_getCompleteNodesForRunningScan", pageCriteria, assetMapper),
                PageCriteriaParameterBuilder.<String, Object>parameters(pageCriteria)
                        .set("scanID", scanID), assetMapper);

        return new Page<>(assetMapper.getTotalPaginationCount(), assets, pageCriteria);
    }

    /**
     * Returns the page of the {@link ScannedAssetSummary} for each incomplete node of the scan.
     *
     * @param scanID The ID of the scan to retrieve the records for.
     * @param pageCriteria The paging criteria to use.
     * @return A page of scanned asset summary entities.
     */
    public Page<ScannedAssetSummary> getIncompleteNodes(final ScanID scanID, final PageCriteria pageCriteria) {
        if (scanID == null) {
            return Page.emptyPage(pageCriteria);
        }

        final ScannedAssetSummaryRowMapper assetMapper = new ScannedAssetSummaryRowMapper();
        List<ScannedAssetSummary> assets = m_queryExecutor.query(getSQL("q_getIncompleteNodesForScan", pageCriteria, assetMapper),
                PageCriteriaParameterBuilder.<String, Object>parameters(pageCriteria)
                        .set("scanID", scanID), assetMapper);

        return new Page<>(assetMapper.getTotalPaginationCount(), assets, pageCriteria);
    }

    /**
     * Returns the {@link ScannedAssetSummary} for each incomplete node of the running scan.
     *
     * @param scanID  The ID of a running scan which retrieve the records for.
     * @param pageCriteria The paging criteria to use.
     * @return A list of scanned asset summary entities.
     */
    public List<ScannedAssetSummary> getIncompleteNodesForRunningScan(final ScanID scanID, final PageCriteria pageCriteria) {
        // A null scan returns an immutable empty list. This variant returns no page and no total
        // count.
        if (scanID == null) {
            return Collections.<ScannedAssetSummary>emptyList();
        }

        final ScannedAssetSummaryRowMapper assetMapper = new ScannedAssetSummaryRowMapper();
        List<ScannedAssetSummary> assets = m_queryExecutor.query(getSQL("q_getIncompleteNodesForRunningScan", pageCriteria, assetMapper),
                PageCriteriaParameterBuilder.<String, Object>parameters(pageCriteria)
                        .set("scanID", scanID), assetMapper);

        // The mapper's pagination total is not passed back to the caller.
        return assets;
    }

    /**
     * Retrieves the nodeID for the specified key, which has the node type.
     *
     * @param scanID   The scan to be queried.
     * @param nodeType The type of node key.
     * @param nodeName Node data.  May be an IP address, host name, or other node key.
     * @return The NodeID instance if a match is found.
     */
    public NodeID getNodeIDForScanNode(final ScanID scanID, final ScanNodeIDType nodeType, final String nodeName) {

        // Use a different SQL predicate for IP addresses vs. other node keys.
        final String sql =
                nodeType == ScanNodeIDType.NODE_TYPE_IP4 || nodeType == ScanNodeIDType.NODE_TYPE_IP6 ?
                    getSQL("q_getNodeForNodeIP") :
                        getSQL("q_getNodeForNodeName");

        // Returns null when no node matches.
        return m_queryExecutor.query(sql, Parameters.<String, Object>params()
                .set("scanID", scanID)
                .set("address", nodeName), new NodeIDRowMapper().<NodeID>nullableObject());
    }

    /**
     * Gets the list of {@link Site}s to which the {@link Asset}s belong.
     *
     * @param assetIDs The asset IDs
     * @return The map of site lists, keyed to the asset IDs
     */
    public Map<AssetID, List<Site>> getSitesForAssets(final Collection<AssetID> assetIDs) {
        Objects.requireNonNull(assetIDs, "Asset IDs cannot be null");
        // An empty input returns a mutable empty map without a query. populateSiteInfo relies on
        // this when given no assets.
        if (assetIDs.isEmpty()) {
            return new HashMap<>();
        }
        final List<Long> assetIDLongs = new ArrayList<>(assetIDs.size());
        for (final AssetID id : assetIDs) {
            assetIDLongs.add(id.getID());
        }
        return m_queryExecutor.query(getSQL("q_getSitesForAssets"),
                new AssetParameterFactory()
                        .newParameters(assetIDs),
                new ResultSetExtractor<Map<AssetID, List<Site>>>() {
                    @Override
                    public Map<AssetID, List<Site>> extractData(ResultSet rs) throws SQLException {
                        // Rows are grouped by asset, one list per asset in row order. An asset
                        // with no site rows has no entry in the map.
                        Map<AssetID, List<Site>> sites = new HashMap<>();
                        while (rs.next()) {
                            AssetID assetID = new AssetID(rs.getLong("dev_id"));
                            List<Site> assetSites = sites.get(assetID);
                            if (assetSites == null) {
                                assetSites = new ArrayList<>();
                                sites.put(assetID, assetSites);
                            }
                            Site site = new Site();
                            site.setID(new SiteID(rs.getInt("site_id")));
                            site.setName(rs.getString("site_name"));
                            assetSites.add(site);
                        }
                        return sites;
                    }
                });
    }

    public Collection<AssetID> getAssetsScannedBefore(final Date date) {
        // A null date returns an immutable empty set without a query.
        if (date == null) {
            return Collections.emptySet();
        }

        final AssetIDRowMapper rowMapper = new AssetIDRowMapper();
        // Results are collected into a set, so an asset returned in several rows appears once.
        return m_queryExecutor.query(getSQL("q_getAssetsScannedBeforeDate"),
                Parameters.<String, Object>params().set("date", new Timestamp(date.getTime())),
                rowMapper.extractSet());
    }

    /**
     * Get a given Asset's versioned operating system attributes.
     *
     * @param assetVersion Representing a established version of an Asset.
     * @return The list of attributes within an Optional.
     */
    public Optional<List<Attribute>> getAssetOperatingSystemAttributes(AssetVersion assetVersion) {
        // A missing query or a data access failure is logged and yields an empty Optional. A query
        // that runs yields a present Optional.
        Objects.requireNonNull(assetVersion);
        List<Attribute> attributes = null;
        try {
            final String sql = getSQL("q_getVersionOperatingSystemAttributes");
            final AssetOperatingSystemAttributeRowMapper rowMapper = new AssetOperatingSystemAttributeRowMapper();
            final Parameters parameters = Parameters.<String, Object>params()
                    .set("assetID", assetVersion.getAssetID().getID())
                    .set("version", assetVersion.getVersion().getID());
            attributes = m_queryExecutor.query(sql, parameters, rowMapper);
        } catch (NoSuchQueryException nSQE) {
            LoggerConstants.DEFAULT_LOGGER.error("Failed to retrieve versioned operating system attributes, prepared query statement 'q_getVersionOperatingSystemAttributes' could not be found:", nSQE);
        } catch (DataAccessException dAE) {
            LoggerConstants.DEFAULT_LOGGER.error("Failed to retrieve versioned operating system attributes:", dAE);
        }

        return Optional.ofNullable(attributes);
    }

    /**
     * Get a given Asset's latest AssetVersion record.
     *
     * @param assetID Globally unique identifier for an Asset.
     * @return The AssetVersion if found.
     */
    public Optional<AssetVersion> getLatestVersionForAsset(AssetID assetID) {
        // An empty Optional covers both "no version row" and a failure, which is logged.
        Objects.requireNonNull(assetID);
        AssetVersion assetVersion = null;
        try {
            final String sql = getSQL("q_getLatestVersionForAsset");
            assetVersion = m_queryExecutor.query(
                    sql,
                    Parameters.<String, Object>params().set("assetID", assetID.getID()),
                    new AssetVersionRowMapper().<AssetVersion>nullableObject());

        } catch (NoSuchQueryException nSQE) {
            LoggerConstants.DEFAULT_LOGGER.error("Failed to retrieve latest version for asset, prepared query statement 'q_getLatestVersionForAsset' could not be found:",
                    nSQE.getMessage());
        } catch (DataAccessException dAE) {
            LoggerConstants.DEFAULT_LOGGER.error("Failed to retrieve latest version for asset:",
                    dAE.getMessage());
        }
        return Optional.ofNullable(assetVersion);
    }

    /**
     * Populates the site info to the fetched assets.
     */
    private void populateSiteInfo(Collection<Asset> assets) {
        // Sites for all the assets are loaded in one batched query rather than one query per
        // asset.
        List<AssetID> assetIDs = new ArrayList<>();
        for (Asset asset : assets) {
            assetIDs.add(asset.getID());
        }

        Map<AssetID, List<Site>> assetSites = getSitesForAssets(assetIDs);

        for (Asset asset : assets) {
            // An asset with no site rows gets null here, not an empty list.
            asset.setSites(assetSites.get(asset.getID()));
        }
    }
}
