package com.belbeno.nexpose.risk;

import static com.belbeno.contracts.Contracts.nonNullValue;
import static com.belbeno.log.LoggerConstants.DEFAULT_LOGGER;
import static com.belbeno.spring.jdbc.query.Variables.vars;
import static com.belbeno.spring.jdbc.query.parameters.Parameters.noParams;
import static com.belbeno.spring.jdbc.query.parameters.Parameters.params;
import static java.util.Objects.requireNonNull;

import com.google.common.collect.ImmutableList;
import com.belbeno.db.postgres.Postgres;
import com.belbeno.db.postgres.spec.ColSpec;
import com.belbeno.db.postgres.spec.TableSpec;
import com.belbeno.lang.Pair;
import com.belbeno.multitenant.user.UserID;
import com.belbeno.nex.nsc.asset.AssetID;
import com.belbeno.nex.nsc.asset.group.AssetGroupID;
import com.belbeno.nex.nsc.asset.node.NodeID;
import com.belbeno.nex.nsc.site.SiteID;
import com.belbeno.nex.nsc.vulnerability.VulnerabilityID;
import com.belbeno.nex.scan.ScanID;
import com.belbeno.nex.system.paging.PageCriteria;
import com.belbeno.nexpose.admin.RiskScoreCalculation;
import com.belbeno.nexpose.admin.RiskStrategyUsage;
import com.belbeno.nexpose.datastore.LegacyPreparedStatementDatabaseRepository;
import com.belbeno.nexpose.risk.RiskRecalculationHistory.RiskScoreRecalculationStatus;
import com.belbeno.spring.jdbc.mapper.IntegerRowMapper;
import com.belbeno.spring.jdbc.query.parameters.Parameters;

import java.sql.ResultSet;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * This class represents a repository for reading and updating details related 
 * to the Risk Strategy
 */
public class RiskRepository extends LegacyPreparedStatementDatabaseRepository
{
    private static final String TEMP_VULN_RISK_TABLE_PREFIX = "temp_vuln_risk_";

    /**
     * Gets the ID of the active risk model.
     * @return String representing the ref_risk_model ID of the active risk model
     */
    public String getRiskModelID()
    {
        return m_queryExecutor.queryForObject(getSQL("q_getRiskModelID"), noParams(), String.class);
    }

    /**
     * Returns the last time the active risk model was updated.
     * @return the last updated time of the active risk model in milliseconds, or -1 if unknown
     */
    public long getLastUpdatedOnActiveRiskModel()
    {
        Timestamp timestamp = m_queryExecutor.queryForObject(getSQL("q_getLastUpdatedRiskModel"), noParams(), Timestamp.class);
        // A missing timestamp is reported as -1 rather than null, so callers can compare the
        // result as a plain long.
        return timestamp == null ? -1L : timestamp.getTime();
    }

    /**
     * Returns the risk scores of the assets in an asset group.
     * @param id The ID of the asset group.
     * @return List of assets matching the asset group ID.
     */
    public List<AssetNodeRisk> getAssetRiskScores(AssetGroupID id)
    {
        return m_queryExecutor.query(getSQL("q_assetRiskScoresToAssetGroup"), params().set("groupID", nonNullValue(id, "asset group ID")), new AssetNodeRiskRowMapper());
    }

    /**
     * Updates the risk score of the asset group
     * @param riskScore The new risk score for the asset group
     * @param id The asset group ID.
     */
    public void updateGroupRiskScore(float riskScore, AssetGroupID id)
    {
        m_queryExecutor.update(getSQL("q_updateAssetGroupRisk"), params().set("newRiskscore", riskScore).set("groupID", nonNullValue(id, "asset group ID")));
    }

    /**
     * Updates the risk score of the site
     * @param riskScore The new risk score for the site
     * @param id The site ID.
     */
    public void updateSiteRiskScore(float riskScore, SiteID id)
    {
        // Only the site update also records the time of the change, using the current system time.
        // The group and scan updates store just the score.
        m_queryExecutor.update(getSQL("q_updateSiteRisk"), params().set("newRiskscore", riskScore).set("riskscore_ts", new Timestamp(System.currentTimeMillis()))
                                                                        .set("siteID", nonNullValue(id, "site ID")));
    }

    /**
     * Updates the risk score of the scan
     * @param riskScore The new risk score for the scan
     * @param id The scan ID.
     */
    public void updateScanRiskScore(float riskScore, ScanID id)
    {
        m_queryExecutor.update(getSQL("q_updateScanRisk"), params().set("newRiskscore", riskScore).set("scanID", nonNullValue(id, "scan ID")));
    }

    /**
     * Returns the risk scores of the assets in a site.
     * @param id The ID of the site.
     *
     * @return List of assets matching the site ID.
     */
    public List<AssetNodeRisk> getAssetRiskScores(SiteID id)
    {
        return m_queryExecutor.query(getSQL("q_assetRiskScoresToSite"), params().set("siteID", nonNullValue(id, "site ID")), new AssetNodeRiskRowMapper());
    }

    /**
     * Returns the risk scores of the assets of a node.
     * @param id The ID of the node.
     * @param weighted true to fetch weighted risk scores, false otherwise.
     * @return List of assets matching the node ID.
     */
    public List<AssetNodeRisk> getAssetRiskScores(NodeID id, boolean weighted)
    {
        Parameters p = params().set("nodeID", nonNullValue(id, "node ID"));
        if (weighted)
        {
            return m_queryExecutor.query(getSQL("q_assetWeightedRiskScoresByNode"), p, new AssetNodeRiskRowMapper());
        }
        else
        {
            return m_queryExecutor.query(getSQL("q_assetRiskScoresByNode"), p, new AssetNodeRiskRowMapper());
        }
    }

    /**
     * Returns the risk scores of the assets of a scan.
     * @param scanID The ID of the scan.
     * @param weighted true to fetch weighted risk scores, false otherwise.
     * @return List of assets matching the scan ID.
     * @throws NullPointerException if scanID is null
     */
    public List<AssetNodeRisk> getAssetRiskScores(ScanID scanID, boolean weighted)
    {

        // A null scanID throws NullPointerException here, unlike the other lookups, which check
        // with nonNullValue.
        requireNonNull(scanID, "The scanID cannot be null");

        Parameters params = params().set("scanID", scanID);

        if (weighted)
            return m_queryExecutor.query(getSQL("q_assetWeightedRiskScoresByScan"), params, new AssetNodeRiskRowMapper());

        return m_queryExecutor.query(getSQL("q_assetRiskScoresByScan"), params, new AssetNodeRiskRowMapper());
    }

    /**
     * Update the risk score of an asset.
     * @param id The ID of the asset.
     * @param adjustedRiskScore The adjusted risk score of the asset.
     * @param rawRiskScore The raw risk score of the asset.
     */
    public void updateAssetRiskScore(AssetID id, float adjustedRiskScore, float rawRiskScore)
    {

        m_queryExecutor.update(getSQL("q_updateAssetRisk"), params().set("adjustedRiskscore", adjustedRiskScore).set("rawRiskScore", rawRiskScore).set("assetID", nonNullValue(id, "asset ID")));

    }

    /**
     * Update the risk score for multiple assets.
     * <p> For each entry (Key-Value pair) in the Map
     *  Key represents the assetNodeRisk infomation of the asset such as asset ID , Criticality Modifier, Raw Risk score.
     *  Value represents a pair of raw risk score(A) and new adjusted risk score(B) </p>
     *
     * @param riskScoreMap The Map of assetNodeRisk infomation and their corresponding raw score(A) , newAdjusted score(B)
     */
    public void updateAssetRiskScore(Map<AssetNodeRisk, Pair<Float, Float>> riskScoreMap)
    {
        // In each map value, A is the raw score and B is the adjusted score; the key supplies only
        // the asset ID. An empty map sends an empty batch.
        final List<Parameters> paramsList = new ArrayList<Parameters>();
        for (final Map.Entry<AssetNodeRisk, Pair<Float, Float>> assetRiskEntry : riskScoreMap.entrySet())
        {
            paramsList.add(params().set("adjustedRiskscore", assetRiskEntry.getValue().getB()).set("rawRiskScore", assetRiskEntry.getValue().getA()).set("assetID", nonNullValue(assetRiskEntry.getKey().getAssetID(), "asset ID")));
        }

        m_queryExecutor.batchUpdate(getSQL("q_updateAssetRisk"), paramsList);
    }

    /**
     * Update the risk score for multiple assets.
     * @param assetRiskResults Collection of {@link AssetNodeRiskResult}
     */
    public void updateAssetRiskScore(Collection<AssetNodeRiskResult> assetRiskResults)
    {
        final List<Parameters> paramsList = new ArrayList<Parameters>();
        for (final AssetNodeRiskResult result : assetRiskResults)
            paramsList.add(params().set("adjustedRiskscore", result.getNewAdjustedRiskScore()).set("rawRiskScore", result.getNewRawRiskScore()).set("assetID", nonNullValue(result.getAssetID(), "asset ID")));

        m_queryExecutor.batchUpdate(getSQL("q_updateAssetRisk"), paramsList);
    }

    /**
     * Update the risk score for a node
     * @param id The ID of the node.
     * @param riskScore The new risk score of the node.
     */
    public void updateNodeRiskScore(NodeID id, float riskScore)
    {

        m_queryExecutor.update(getSQL("q_updateNodeRisk"), params().set("newRiskscore", riskScore).set("nodeID", nonNullValue(id, "node ID")));

    }

    /**
     * Update the risk score for multiple nodes.
     * <p> For each entry (Key-Value pair) in the Map
     *  Key represents the assetNodeRisk infomation of the asset such as node ID , Criticality Modifier, Raw Risk score.
     *  Value represents a pair of raw risk score(A) and new adjusted risk score(B) </p>
     *
     * @param riskMap it represents the Map of assetNodeRisk information and their corresponding raw score(A) , newAdjusted score(B)
     */

    public void updateNodeRiskScore(Map<AssetNodeRisk, Pair<Float, Float>> riskMap)
    {
        final List<Parameters> paramsList = new ArrayList<Parameters>();

        for (final Map.Entry<AssetNodeRisk, Pair<Float, Float>> entry : riskMap.entrySet())
        {
            // Nodes store a single score, the adjusted one (B). The raw score (A) in the pair is
            // not used.
            paramsList.add(params().set("newRiskscore", entry.getValue().getB()).set("nodeID", nonNullValue(entry.getKey().getNodeID(), "node ID")));
        }

        m_queryExecutor.batchUpdate(getSQL("q_updateNodeRisk"), paramsList);

    }

    /**
     * Update the risk score for multiple nodes.
     * @param results Collection of {@link AssetNodeRiskResult}
     */
    public void updateNodeRiskScore(Collection<AssetNodeRiskResult> results)
    {

        final List<Parameters> paramsList = new ArrayList<Parameters>();
        for (final AssetNodeRiskResult result : results)
            paramsList.add(params().set("newRiskscore", result.getNewAdjustedRiskScore()).set("nodeID", nonNullValue(result.getNodeID(), "node ID")));

        m_queryExecutor.batchUpdate(getSQL("q_updateNodeRisk"), paramsList);

    }

    /**
     * Returns the risk scores of the given assets.
     * @param assetIDs The list of asset IDs.
     * @return List of all assets matching the list of IDs.
     */
    public List<AssetNodeRisk> getAssetRiskScores(Collection<AssetID> assetIDs)
    {

        // The IDs are bound as one array parameter, so the statement text is the same however many
        // IDs are passed.
        return m_queryExecutor.query(getSQL("q_assetRiskScoresByIDs"), params().setArray("assetIDs", assetIDs), new AssetNodeRiskRowMapper());
    }

    /**
     * Returns the risk scores of all assets.
     * @return List of all assets.
     */
    public List<AssetNodeRisk> getAssetRiskScores()
    {
        return m_queryExecutor.query(getSQL("q_assetRiskScores"), noParams(), new AssetNodeRiskRowMapper());
    }

    /**
     * Returns a list of risk scores for all vulnerabilities.
     * @return List of all vulnerability risks.
     */
    public List<VulnRisk> getVulnRiskScores()
    {
        return m_queryExecutor.query(getSQL("q_getVulnDefRisks"), noParams(), new VulnRiskRowMapper());
    }

    /**
     * The date must not be null. Which vulnerability risks count as stale is decided by the SQL.
     */
    public List<VulnRisk> getStaleVulnRiskScores(Date date)
    {
        return m_queryExecutor.query(getSQL("q_getStaleVulnDefsRiskScores"), params().set("timeStamp", nonNullValue(date, "date")), new VulnRiskRowMapper());
    }

    /**
     * Creates risk score for a map of vulnerabilities.
     * @param vulnRiskScoreMap Map of risk scores for a vulnerability.
     */
    public void createVulnRiskScore(Map<VulnerabilityID, Float> vulnRiskScoreMap)
    {
        // Create and update build identical parameters; only the SQL statement differs. An empty
        // map sends an empty batch.
        requireNonNull(vulnRiskScoreMap, "The vuln risk map cannot be null");

        final List<Parameters> paramsList = new ArrayList<Parameters>();

        for (Map.Entry<VulnerabilityID, Float> entry : vulnRiskScoreMap.entrySet())
            paramsList.add(params().set("vulnID", entry.getKey()).set("newRiskscore", entry.getValue()));

        m_queryExecutor.batchUpdate(getSQL("q_createVulnRisk"), paramsList);
    }

    /**
     * Update the risk score for a map of vulnerabilities.
     * @param vulnRiskScoreMap Map of risk scores for a vulnerability.
     */
    public void updateVulnRiskScore(Map<VulnerabilityID, Float> vulnRiskScoreMap)
    {
        requireNonNull(vulnRiskScoreMap, "The vuln risk map cannot be null");

        final List<Parameters> paramsList = new ArrayList<Parameters>();

        for (Map.Entry<VulnerabilityID, Float> entry : vulnRiskScoreMap.entrySet())
            paramsList.add(params().set("vulnID", entry.getKey()).set("newRiskscore", entry.getValue()));

        m_queryExecutor.batchUpdate(getSQL("q_updateVulnRisk"), paramsList);
    }

    /**
     * Returns a list of services along with their risk scores.
     * @return List of all service risks.
     */
    public List<ServiceRisk> getServiceRiskScores()
    {
        return m_queryExecutor.query(getSQL("q_serviceRisks"), noParams(), new ServiceRiskRowMapper());
    }

    /**
     * Both values are primitives, so there is nothing to null-check.
     */
    public void updateServiceRiskScore(float riskScore, long serviceID)
    {
        m_queryExecutor.update(getSQL("q_updateServiceRisk"), params().set("newRiskscore", riskScore).set("srvID", serviceID));
    }

    /**
     * Sets the current time for recording when the risk model was last updated.
     */
    public void updateRiskScoreLastUpdatedTime()
    {
        m_queryExecutor.update(getSQL("q_setLastModifiedRiskModel"), params().set("timeStamp", new Timestamp(System.currentTimeMillis())));
    }

    public void updateRiskRecalculationHistoryStatus(long calculationID, RiskScoreRecalculationStatus status)
    {
        // The status is stored as its character code, not as the enum name.
        m_queryExecutor.update(getSQL("q_updateRiskRecalculationHistoryStatus"), params().set("status", nonNullValue(status, "status").getCharacterCode()).set("ID", calculationID));

    }

    /**
     * Returns a list of the vulnerability risk scores for the given date.
     * @param date The timestamp used to find vulnerabilities.
     * @return List of vulnerability risks.
     */
    public List<VulnRisk> getVulnRiskScoresForDate(Date date)
    {
        return m_queryExecutor.query(getSQL("q_vulnRiskScoresForDate"), params().set("date", nonNullValue(date, "date")), new VulnRiskRowMapper());
    }

    /**
     * Returns the risk score for an asset for a given date.
     * @param id The ID of the asset.
     * @param date The timestamp to use.
     * @return AssetNodeRisk matching criteria or null if no match is found.
     */
    public AssetNodeRisk getAssetRiskScore(AssetID id, Date date)
    {
        List<AssetNodeRisk> results = m_queryExecutor.query(getSQL("q_assetRiskScoreForDate"), params().set("assetID", nonNullValue(id, "asset ID")).set("date", nonNullValue(date, "date")), new AssetNodeRiskRowMapper());
        // If several rows match, only the first row the query returns is used.
        return results.isEmpty() ? null : results.get(0);
    }

    /**
     * Gets a list of vulnerability risk scores of an asset.
     * @param id Asset to find vulnerability risk scores for.
     * @return List of vulnerability risk scores.
     */
    public List<VulnRisk> getVulnRiskScores(AssetID id)
    {
        Parameters input = params().set("assetID", nonNullValue(id, "asset ID"));
        return m_queryExecutor.query(getSQL("q_vulnRiskScoresByAsset"), input, new VulnRiskRowMapper());
    }

    /**
     * Gets a list of vulnerability risk scores of a node.
     * @param id The ID of the node.
     * @return list of node vulnerability risk scores.
     */
    public List<VulnRisk> getVulnRiskScores(NodeID id)
    {
        Parameters input = params().set("nodeID", nonNullValue(id, "node ID"));
        return m_queryExecutor.query(getSQL("q_vulnRiskScoresByNode"), input, new VulnRiskRowMapper());
    }

    /** Gets a list of Assets/Nodes with their respective vulnerabilities */
    public Map<Long, Collection<VulnRisk>> getVulnRiskScores(Collection<AssetNodeRisk> assetNodeRisks, boolean fetchAssets)
    {
        requireNonNull(assetNodeRisks, "The collection of AssetNodeRisk objects cannot be null");
        final Set<Long> targetIDs = new HashSet<>();
        // Every requested ID starts out mapped to this one shared immutable empty list. IDs with
        // no vulnerability rows keep it, so each requested ID always has a non-null entry in the
        // result. The list is compared by reference below, so it must stay a single instance.
        final List<VulnRisk> sentinel = ImmutableList.of();
        final Map<Long, Collection<VulnRisk>> result = new HashMap<>();

        // Empty input returns an empty mutable map without running a query.
        if (assetNodeRisks.size() < 1)
            return result;

        for (final AssetNodeRisk n : assetNodeRisks)
        {
            // Duplicate asset or node IDs collapse here in the set and the map. Each ID is queried
            // once and has one entry in the result.
            targetIDs.add((fetchAssets) ? n.getAssetIDVal() : n.getNodeIDVal());
            result.put((fetchAssets) ? n.getAssetIDVal() : n.getNodeIDVal(), sentinel);
        }

        final VulnRiskRowMapper rowMapper = new VulnRiskRowMapper();
        // The SQL name, the array parameter name and the ID column read back in the row callback
        // all switch together on fetchAssets. Changing one without the others would look up the
        // wrong key in the result map.
        m_queryExecutor.query(getSQL((fetchAssets) ? "q_vulnRiskScoresByAssets" : "q_vulnRiskScoresByNodes"), params().setArray((fetchAssets) ? "assetIDs" : "nodeIDs", targetIDs), (ResultSet resultSet) -> {
            final VulnRisk vulnRisk = rowMapper.processRow(resultSet);
            final Long id = (fetchAssets) ? resultSet.getLong("asset_id") : resultSet.getLong("node_id");
            Collection<VulnRisk> vulnRisks = result.get(id);
            // A reference check against the shared list marks the first row for this ID. That row
            // swaps in a fresh mutable list, so rows for one ID never land in a list that other
            // IDs share.
            if (vulnRisks == sentinel)
            {
                vulnRisks = new ArrayList<>();
                result.put(id, vulnRisks);
            }
            vulnRisks.add(vulnRisk);
        });

        return result;
    }

    /**
     * Gets a list of node service risk scores.
     * @param id The ID of the node.
     * @return List of node service risk scores.
     */
    public List<ServiceRisk> getServiceRiskScores(NodeID id)
    {
        return m_queryExecutor.query(getSQL("q_serviceRiskScoresByNode"), params().set("nodeID", nonNullValue(id, "node ID")), new ServiceRiskRowMapper());
    }

    /**
     * Gets a list of asset service risk scores
     *
     * @param id The ID of the asset.
     * @return List of asset service risk scores.
     */
    public List<ServiceRisk> getServiceRiskScores(AssetID id)
    {

        return m_queryExecutor.query(getSQL("q_serviceRiskScoresByAsset"), params().set("assetID", nonNullValue(id, "asset ID")), new ServiceRiskRowMapper());
    }

    /**
     * Returns the asset history risk scores of the given assets for the given date.
     * 
     * @param assetIDs assets to fetch risk scores for
     * @param date of asset history risk scores
     * @return The asset / node risk scores.
     */
    public List<AssetNodeRisk> getAssetRiskScores(Collection<AssetID> assetIDs, Date date)
    {
        requireNonNull(assetIDs, "The collection of asset IDs cannot be null");
        requireNonNull(date, "The date parameter cannot be null");

        // An empty collection returns an empty list without querying. The asset IDs go into the
        // SQL text through a template variable, and only the date is bound.
        if (assetIDs.isEmpty())
            return Collections.emptyList();

        String query = getSQL("q_getAssetHistoryRiskScoresForDate", vars().set("assetIDs", assetIDs));
        return m_queryExecutor.query(query, params().set("date", date), new AssetNodeRiskRowMapper());
    }

    /**
     * Gets the latest risk model recalculation history entry.
     * @return Latest history entry
     */
    public RiskRecalculationHistory getLatestRiskRecalculationEntry()
    {
        // Only the first row is read; no rows gives null.
        return m_queryExecutor.query(getSQL("q_latestRiskRecalculationHistoryEntry"), noParams(), (ResultSet resultSet) -> {
            if (resultSet.next())
            {
                final RiskRecalculationHistory history = new RiskRecalculationHistory(resultSet.getLong("calculation_id"), resultSet.getDate("start_date"), RiskScoreRecalculationStatus.getRecalculationProcessStatus(resultSet.getString("status")), resultSet.getString("modified_by"), resultSet.getString("recalculation_duration"));
                history.setRiskModelID(resultSet.getString("risk_model_id"));

                return history;
            }

            return null;
        });
    }

    /**
     * Returns the earliest recalculation history entry, built from the same columns as the latest
     * one. Returns null when there are no rows.
     */
    public RiskRecalculationHistory getEarliestRiskRecalculationEntry()
    {
        return m_queryExecutor.query(getSQL("q_earliestRiskRecalculationHistoryEntry"), noParams(), (ResultSet resultSet) -> {
            if (resultSet.next())
            {
                final RiskRecalculationHistory history = new RiskRecalculationHistory(resultSet.getLong("calculation_id"), resultSet.getDate("start_date"), RiskScoreRecalculationStatus.getRecalculationProcessStatus(resultSet.getString("status")), resultSet.getString("modified_by"), resultSet.getString("recalculation_duration"));
                history.setRiskModelID(resultSet.getString("risk_model_id"));

                return history;
            }

            return null;
        });

    }

    /**
     * All three values must be non-null; the user ID and the user name are stored alongside the
     * model ID.
     */
    public void updateRiskModel(String riskModelID, String userName, UserID userID)
    {
        m_queryExecutor.update(getSQL("q_updateRiskModel"), params().set("riskModelID", nonNullValue(riskModelID, "risk model ID")).set("riskModelUserID", nonNullValue(userID, "user ID")).set("riskModelUserName", nonNullValue(userName, "user name")));
    }

    /**
     * Creates a risk strategy audit entry
     * @param riskModel Risk model
     * @param modifiedBy Username who modifies the risk strategy
     * @param duration formatted string of the duration
     */
    public void createRiskStrategyAudit(final RiskModel riskModel, final String modifiedBy, final String duration)
    {
        // The risk model is null-checked while its ID is being set, before getName is called on
        // the next line. Keep the ID entry first, or a null model would fail at getName without
        // the message.
        m_queryExecutor.update(getSQL("q_createRiskStrategyAudit"), params()
                .set("modifiedBy", nonNullValue(modifiedBy, "modified by"))
                .set("riskModelID", nonNullValue(riskModel, "risk model").getID())
                .set("riskModelName", riskModel.getName())
                .set("modifiedDate", new Timestamp(System.currentTimeMillis()))
                .set("duration", nonNullValue(duration, "duration")));
    }

    /**
     * The start date must not be null. Which entries it removes relative to that date is decided
     * by the SQL.
     */
    public void removeRiskRecalculationHistoryEntries(Date startDate)
    {
        m_queryExecutor.update(getSQL("q_removeRiskRecalculationEntries"), params().set("startDate", nonNullValue(startDate, "start date")));
    }

    /**
     * The status is stored as its character code for the entry with this calculation ID.
     */
    public void updateLastRecalculationEntry(long calculationID, RiskScoreRecalculationStatus status)
    {
        m_queryExecutor.update(getSQL("q_updateRecalculationEntry"), params().set("ID", calculationID).set("status", nonNullValue(status, "status").getCharacterCode()));
    }

    public void updateEndDateForLastRiskRecalculationEntry(Date endDate)
    {
        m_queryExecutor.update(getSQL("q_updateEndDateForLastRecalculationEntry"), params().set("endDate", nonNullValue(endDate, "date")));
    }

    /**
     * All of the model, start date and status must be non-null. Returns the calculation_id
     * generated for the new entry.
     */
    public Integer createRiskRecalculationHistoryEntry(RiskModel riskModel, Date startDate, RiskScoreRecalculationStatus status)
    {
        // As in createRiskStrategyAudit, the null check on riskModel inside the ID entry must come
        // before the getName call. The generated calculation_id of the new row is returned.
        return m_queryExecutor.insert(getSQL("q_createRiskRecalculationHistoryEntry"), params()
                .set("riskModelID", nonNullValue(riskModel, "risk model").getID())
                .set("riskModelName", riskModel.getName())
                .set("startDate", nonNullValue(startDate, "start date"))
                .set("status", nonNullValue(status, "status").getCharacterCode()), new IntegerRowMapper("calculation_id"));
    }

    public void updateRiskModelName(String riskModelName, String riskModelID)
    {
        // Both values are checked once, before either update runs, because the two statements
        // below reuse them.
        nonNullValue(riskModelName, "risk model");
        nonNullValue(riskModelID, " risk model ID");

        // The new name is written to both the recalculation history and the strategy audit entries
        // for this model ID, so the two stay consistent.
        m_queryExecutor.update(getSQL("q_updateRiskModelNameInRecalculationEntry"),
                params().set("riskModelName", riskModelName).set("riskModelID", riskModelID));

        m_queryExecutor.update(getSQL("q_updateRiskModelNameInRiskStrategyAudit"),
                params().set("riskModelName", riskModelName).set("riskModelID", riskModelID));
    }

    /**
     * Returns the first status the query yields, or null when it returns no rows.
     */
    public String getRiskScoreRecalculationStatus()
    {
        final List<String> statuses = m_queryExecutor.queryForList(getSQL("q_getRiskRecalculationStatus"), noParams(), String.class);
        // The status is read as a list so that zero rows give null instead of an exception.
        return statuses.isEmpty() ? null : statuses.get(0);
    }

    public List<RiskStrategyUsage> getRiskStrategyUsageHistory(PageCriteria pageCriteria)
    {
        nonNullValue(pageCriteria, "page criteria");

        // The limit and offset come from the page criteria's rows per page and start index.
        return m_queryExecutor.query(getSQL("q_getRiskStrategyUsageHistory", pageCriteria, null), params().set("limit", pageCriteria.getRowsPerPage()).set("offset", pageCriteria.getStartIndex()), (ResultSet resultSet) -> {

            final List<RiskStrategyUsage> riskStrategyHistory = new ArrayList<>();
            while (resultSet.next())
            {
                // A null modified_date is reported as -1, so each history item still has a long
                // time value.
                long modifiedDate = -1L;
                final Timestamp timeStamp = resultSet.getTimestamp("modified_date");
                if (timeStamp != null)
                    modifiedDate = timeStamp.getTime();

                riskStrategyHistory.add(new RiskStrategyUsage(resultSet.getString("modified_by"), resultSet.getString("risk_model_name"), modifiedDate, resultSet.getString("recalculation_duration")));
            }

            return riskStrategyHistory;

        });
    }

    public int getRiskStrategyUsageHistoryCount()
    {
        List<Integer> count = m_queryExecutor.queryForList(getSQL("q_getRiskStrategyUsageHistoryCount"), noParams(), Integer.class);
        // No row counts as zero.
        return count.isEmpty() ? 0 : count.get(0);
    }

    public List<RiskScoreCalculation> getRiskScoreCalculationHistory(PageCriteria pageCriteria)
    {
        nonNullValue(pageCriteria, "page criteria");

        return m_queryExecutor.query(getSQL("q_getRiskScoreCalculationHistory", pageCriteria, null), params().set("limit", pageCriteria.getRowsPerPage()).set("offset", pageCriteria.getStartIndex()), (ResultSet resultSet) -> {

            final List<RiskScoreCalculation> riskStrategyHistory = new ArrayList<>();
            while (resultSet.next())
            {
                // A null start or end date is reported as -1, so an unfinished calculation gets an
                // end of -1.
                long startDate = -1L;
                final Timestamp startTimeStamp = resultSet.getTimestamp("start_date");
                if (startTimeStamp != null)
                {
                    startDate = startTimeStamp.getTime();
                }

                long endDate = -1L;
                final Timestamp endTimeStamp = resultSet.getTimestamp("end_date");
                if (endTimeStamp != null)
                {
                    endDate = endTimeStamp.getTime();
                }

                riskStrategyHistory.add(new RiskScoreCalculation(resultSet.getString("risk_model_name"), startDate, endDate, resultSet.getString("status")));
            }

            return riskStrategyHistory;

        });
    }

    public int getRiskScoreCalculationHistoryCount()
    {
        final List<Integer> count = m_queryExecutor.queryForList(getSQL("q_getRiskScoreCalculationHistoryCount"), noParams(), Integer.class);
        // No row counts as zero.
        return count.isEmpty() ? 0 : count.get(0);
    }

    /**
     * Loads assets with their criticality modifiers on the asset groups to which they belong.
     *
     * @param assetIDs Assets to load.
     * @return Asset collections with criticality modifiers.
     */
    public Collection<AssetCollection> applyRiskscoreCriticalityToAssets(Collection<AssetID> assetIDs)
    {
        // If no assets then no more work to do.
        if (assetIDs == null || assetIDs.isEmpty())
            return Collections.emptyList();

        // Otherwise fetch criticality information for all assets.
        String query = getSQL("q_applyRiskscoreCriticalityToAssets", vars().set("assetIDs", assetIDs));
        return m_queryExecutor.query(query, noParams(), new AssetCollectionRowMapper());
    }

    /**
     * Recomputes the historical asset risk scores in the database from the calculated vulnerability risk scores.
     *
     * @param date date/time of risk calculations
     * @param computedVulnRiskScores The computed vulnerability risk scores
     * @param applyModifiers true if modifiers should be applied.  false otherwise.
     * @throws NullPointerException if date or computedVulnRiskScores is null
     */
    public void updateAssetHistoricalRiskScores(Date date, List<VulnRisk> computedVulnRiskScores, final boolean applyModifiers)
    {
        Objects.requireNonNull(date, "The date parameter cannot be null");
        Objects.requireNonNull(computedVulnRiskScores, "The computedVulnRiskScores cannot be null");

        // The temp table name depends only on the date's millisecond value. For example, a date of
        // 1700000000000 ms gives "temp_vuln_risk_1700000000000" before canonicalization. Calls
        // with the same date therefore use the same table name.
        final String sessionID = Postgres.canonicalizeName(TEMP_VULN_RISK_TABLE_PREFIX + date.getTime());

        // create table needed for storing the risks in postgres
        final TableSpec tableSpec = new TableSpec(sessionID, true, new ColSpec("VULN_ID", Types.INTEGER, 0, true, true, false),
                new ColSpec("RISKSCORE", Types.FLOAT, 0, true, false, false));

        // Creation happens inside the try, so the finally block issues the drop even when the
        // create, insert or recompute fails.
        try
        {
            m_queryExecutor.update(Postgres.createTableSQL(tableSpec), noParams());

            // insert all the vuln risks ids and scores
            final List<Parameters> paramsList = new ArrayList<Parameters>();
            for (final VulnRisk vulnRisk : computedVulnRiskScores)
                paramsList.add(params().set("vulnID", vulnRisk.getID()).set("newRiskScore", vulnRisk.getRiskScore()));

            // The query text holds a literal "$temp_vuln_risk" placeholder. The dollar sign is
            // escaped because replaceAll takes a regular expression. The temp table name is
            // spliced in as text because a table name cannot be a bound parameter.
            m_queryExecutor.batchUpdate(getSQL("q_createTempVulnRisk").replaceAll("\\$temp_vuln_risk", sessionID), paramsList);

            // update all the asset history entries using the temp table
            m_queryExecutor.update(getSQL("q_recomputeAssetsHistoryFromTempVulnsRisk").replaceAll("\\$temp_vuln_risk", sessionID),
                    params().set("date", date).set("useModifiers", applyModifiers));

        }
        finally
        {
            // always delete the table after updating
            m_queryExecutor.update(Postgres.dropTableQuery(sessionID), noParams());
        }
    }

    /**
     * Creates asset historical risk scores
     *
     * @param date date/time of risk calculations
     * @param computedVulnRiskScores list of computed vulnerability risk scores
     * @param applyModifiers true if modifiers should be applied.  false otherwise.
     */
    public void createAssetHistoricalRiskScores(Date date, List<VulnRisk> computedVulnRiskScores, final boolean applyModifiers)
    {
        Objects.requireNonNull(date, "The date parameter cannot be null");
        Objects.requireNonNull(computedVulnRiskScores, "The computedVulnRiskScores cannot be null");

        final String sessionID = Postgres.canonicalizeName(TEMP_VULN_RISK_TABLE_PREFIX + date.getTime());

        // create table needed for storing the risks in postgres
        final TableSpec tableSpec = new TableSpec(sessionID, true, new ColSpec("VULN_ID", Types.INTEGER, 0, true, true, false),
                new ColSpec("RISKSCORE", Types.FLOAT, 0, true, false, false));

        try
        {
            m_queryExecutor.update(Postgres.createTableSQL(tableSpec), noParams());

            // insert all the vuln risks ids and scores
            final List<Parameters> insertParams = new ArrayList<Parameters>();
            for (final VulnRisk vulnRisk : computedVulnRiskScores)
                insertParams.add(params().set("vulnID", vulnRisk.getID()).set("newRiskScore", vulnRisk.getRiskScore()));

            m_queryExecutor.batchUpdate(getSQL("q_createTempVulnRisk").replaceAll("\\$temp_vuln_risk", sessionID), insertParams);

            m_queryExecutor.update(getSQL("q_createAssetsHistoryFromTempVulnsRisk").replaceAll("\\$temp_vuln_risk", sessionID),
                    params().set("date", date).set("useModifiers", applyModifiers));
        }
        catch (Throwable e)
        {
            DEFAULT_LOGGER.error("Unable to create asset historical risk scores", e);
            throw e;
        }
        finally
        {
            // The table is dropped on every path, including after a logged failure.
            m_queryExecutor.update(Postgres.dropTableQuery(sessionID), noParams());
        }

    }
}
