package com.belbeno.nexpose.engine;

import com.belbeno.contracts.Contracts;
import com.belbeno.credential.FIPSMode;
import com.belbeno.credential.cert.CertificateGenerator;
import com.belbeno.log.LoggerConstants;
import com.belbeno.model.identity.typesafe.TypeSafeIntegerID;
import com.belbeno.model.identity.typesafe.TypeSafeLongID;
import com.belbeno.nex.nsc.engine.EngineHistoryID;
import com.belbeno.nex.nsc.engine.EngineID;
import com.belbeno.nex.nsc.engine.dao.EngineHistoryIDRowMapper;
import com.belbeno.nexpose.scan.EngineIDRowMapper;
import com.belbeno.nex.nsc.scan.ScanConfigID;
import com.belbeno.nex.nsc.site.SiteID;
import com.belbeno.nex.scan.ScanID;
import com.belbeno.nex.system.repo.DatabaseRepository;
import com.belbeno.nex.system.silo.MultiTenancyScope;
import com.belbeno.nexpose.engine.repo.ScanEngineRepositoryException;
import com.belbeno.spring.jdbc.mapper.GeneratedKeyRowMapper;
import com.belbeno.spring.jdbc.mapper.LongRowMapper;
import com.belbeno.spring.jdbc.query.parameters.Parameters;
import com.belbeno.util.NumberUtils;

import java.io.IOException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.springframework.jdbc.InvalidResultSetAccessException;
import org.springframework.jdbc.core.ResultSetExtractor;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.support.GeneratedKeyHolder;
import org.springframework.jdbc.support.KeyHolder;
import org.springframework.jdbc.support.rowset.SqlRowSet;

/**
 * Class to encapsulate all scan engine database access
 */
public class ScanEngineRepository extends DatabaseRepository<ScanEngineRepository> implements
        IScanEngineRepository {

    /**
     * Get the total Scan Engine count. This includes virtual scan engines(i.e. Basic Pools)
     *
     * @return Int
     */
    public int getScanEngineCount() {
        return m_queryExecutor.getInteger(
                getSQL("q_getScanEngineCount"),
                Parameters.noParams()
        );
    }

    public int getScanEngineInitiatedConnectionCount() {
        return m_queryExecutor.getInteger(
                getSQL("q_getScanEngineInitiatedConnectionCount"),
                Parameters.noParams()
        );
    }

    /**
     * Get the most recent Scan Engine dispatched to the specified scan
     *
     * @param scanID ID of the scan that has been dispatched and thus has at least one Scan Engine associated with it
     * @return Most recent scan engine associated with the given scan
     */
    public ScanEngine getScanEngine(final ScanID scanID) {
        // A null scanID fails in Contracts.nonNullValue before any query runs. Only the first
        // returned row is used, so which engine counts as "most recent" depends on the row order
        // q_getScanEngineByScan returns.
        final List<ScanEngine> engines = m_queryExecutor.query(
                getSQL("q_getScanEngineByScan"),
                Parameters.params().set("scanID", Contracts.nonNullValue(scanID, "scan ID")),
                new ScanEngineRowMapper()
        );

        // A scan that was never dispatched yields null rather than an exception.
        if (engines.isEmpty()) {
            return null;
        }

        return engines.get(0);
    }

    /**
     * Get the ID of the first scan engine that was assigned to a scan
     *
     * @param scanID the scan id to get the engine id for
     * @return the ID of the first engine that was assigned to the scan if it exists, otherwise null
     */
    public Long getFirstScanEngineID(final ScanID scanID) {
        // Null is rejected with a NullPointerException here, not through Contracts as in the
        // neighbouring methods.
        Objects.requireNonNull(scanID, "The scan ID parameter cannot be null");

        // Dispatch history is searched first. The pool table is consulted only when this lookup
        // finds nothing, so an engine found here wins over any pool entry.
        final List<Long> dispatchedEngineList = m_queryExecutor.query(
                getSQL("q_getEngineIDFromDispatchedScans"),
                Parameters.params().set("scanID", scanID),
                new LongRowMapper("seng_id")
        );

        // The null check also accepts an executor that returns null instead of an empty list.
        if (dispatchedEngineList != null && !dispatchedEngineList.isEmpty()) {
            return dispatchedEngineList.get(0);
        }

        //Historical engine from dispatched scan not found, look in the pool table
        final List<Long> poolEngineList = m_queryExecutor.query(
                getSQL("q_getEngineIDFromPoolScans"),
                Parameters.params().set("scanID", scanID),
                new LongRowMapper("seng_id")
        );

        // Found historical engine from scan pool
        if (poolEngineList != null && !poolEngineList.isEmpty()) {
            return poolEngineList.get(0);
        }
        // Neither the dispatch table nor the pool table has a row for the scan.
        return null;
    }

    /**
     * Get the Scan Engine currently dispatched to the specified scan.
     *
     * @param scanID ID of the scan that has been dispatched and is associated with at most one active Scan Engine
     * @return Current dispatched scan engine
     */
    public ScanEngine getDispatchedScanEngine(final ScanID scanID) {
        // Uses the single-object mapping, so zero or one active dispatch per scan is expected,
        // unlike getScanEngine(ScanID), which takes the first of many rows.
        return m_queryExecutor.query(
                getSQL("q_getDispatchedScanEngineForScan"),
                Parameters.params().set("scanID", Contracts.nonNullValue(scanID, "scan ID")),
                new ScanEngineRowMapper().nullableObject()
        );
    }

    /**
     * Get any historical Scan Engines that the specified scan is associated with.
     *
     * @param scanID ID of the scan that could have been dispatched, and thus have associated historical Scan Engines
     * @return Engine IDs of Scan Engines that have been associated with the specified scan.
     */
    public List<Long> getScanEnginesByScanID(ScanID scanID) {
        // scanID is bound without a null check.
        return m_queryExecutor.query(
                getSQL("q_historicalEngineIDsByScanID"),
                Parameters.params().set("scanID", scanID),
                new ScanEngineIDRowMapper()
        );
    }

    /**
     * Get the scan engine on which the specified scan configuration is dispatched, if any.
     *
     * @param scanConfigID the scan config ID
     * @return the scan engine on which the scan config is dispatched. Null if the scan config is not associated with
     * any scans, or if the scan associated with the config is not actively dispatched on any engine.
     */
    public ScanEngine getScanEngine(final ScanConfigID scanConfigID) {
        // A null scanConfigID throws before the config ID is boxed to Integer for binding. When
        // several rows match, only the first is returned.
        List<ScanEngine> result = m_queryExecutor.query(
                getSQL("q_scanEngineForConfigID"),
                Parameters.params().set(
                        "configID",
                        Integer.valueOf(Contracts.nonNullValue(scanConfigID, "scan config ID").getConfigID())
                ),
                new ScanEngineRowMapper()
        );

        if (result.isEmpty()) {
            return null;
        } else {
            return result.get(0);
        }
    }

    /**
     * Get a ScanEngineID for the given engine name.
     *
     * @param engineName engine name
     * @return ScanEngineID of the engine. Null returned if no engine exists with the given name.
     */
    public EngineID getScanEngineID(final String engineName) {
        // engineName is not null-checked here, unlike getScanEngine(String). With duplicate names,
        // the first row wins.
        List<EngineID> engineIDs = m_queryExecutor.query(
                getSQL("q_engineIDFromName"),
                Parameters.params().set("engineName", engineName),
                new EngineIDRowMapper()
        );
        return engineIDs.isEmpty() ? null : engineIDs.get(0);
    }

    /**
     * Returns an empty list, never null, when the engine has no sites. engineID is bound as is,
     * even when it is null.
     */
    public List<String> getSiteNames(final Integer engineID) {
        final List<String> sites = new ArrayList<>();
        SqlRowSet rs = m_queryExecutor.queryForRowSet(
                getSQL("q_sitesForScanEngineID"),
                Parameters.params().set("engineID", engineID)
        );
        while (rs.next()) {
            sites.add(rs.getString("site_name"));
        }
        return sites;
    }

    /**
     * Only silo engines can be removed this way. A global ID is rejected before any row is
     * touched.
     */
    public void removeScanEngine(final EngineID engineID) {
        if (Contracts.nonNullValue(engineID, "engine ID").getScope().equals(MultiTenancyScope.GLOBAL)) {
            throw new UnsupportedOperationException(
                    "Can only delete silo scan engines within this repository"
            );
        }
        // The same parameters drive all four deletes. The engine row goes last, after every row
        // that refers to it. The private removeScanEngine(ScanEngine) runs the first three deletes
        // in a different order but also ends with the engine row.
        final Parameters queryParams = Parameters.params()
                .set("engineID", engineID);
        m_queryExecutor.update(
                getSQL("q_removeScanEngineVersionUpdate"),
                queryParams
        );
        m_queryExecutor.update(
                getSQL("q_removeDispatchedScans"),
                queryParams
        );
        m_queryExecutor.update(
                getSQL("q_removeEngineFromPools"),
                queryParams
        );
        m_queryExecutor.update(
                getSQL("q_removeScanEngine"),
                queryParams
        );
    }


    /**
     * Get a single scan engine based on internal ID
     *
     * @param engineID internal engine ID
     * @return the scan engine or null
     */
    @Override
    public ScanEngine getScanEngine(int engineID) {
        // Zero and negative IDs are rejected before any query.
        if (!NumberUtils.isPositive(engineID)) {
            throw new IllegalArgumentException("Engine ID must be positive");
        }
        // Silo scope is tried first. When a silo engine and a global engine share the same numeric
        // ID, the silo engine is returned.
        ScanEngine engine = getScanEngine(new EngineID(MultiTenancyScope.SILO, engineID));
        return engine != null ? engine : getScanEngine(new EngineID(MultiTenancyScope.GLOBAL, engineID));
    }

    public ScanEngine getScanEngine(final EngineID engineID) {
        // Yields null when no row matches. getScanEngine(int) depends on that null to fall back to
        // the global scope.
        return m_queryExecutor.query(
                getSQL("q_getScanEngineWithDetailsFromID"),
                Parameters.params().set("engineID", Contracts.nonNullValue(engineID, "engine ID")),
                new ScanEngineRowMapper().nullableObject()
        );
    }

    /**
     * Get the assigned scan engine for a site based on ID
     *
     * @param siteID
     * @return the assigned scan engine or null
     */
    public ScanEngine getScanEngine(SiteID siteID) {
        // If the site has several engine rows, only the first is returned.
        List<ScanEngine> engines = m_queryExecutor.query(
                getSQL("q_scanEngineForSite"),
                Parameters.params().set("siteID", Contracts.nonNullValue(siteID, "site ID")),
                new ScanEngineRowMapper()
        );

        if (engines.isEmpty()) {
            return null;
        } else {
            return engines.get(0);
        }
    }

    public ScanEngine getScanEngine(final String engineName) {
        List<ScanEngine> engines = m_queryExecutor.query(
                getSQL("q_scanEngineByName"),
                Parameters.params().set("engineName", Contracts.nonNullValue(engineName, "engine name")),
                new ScanEngineRowMapper()
        );

        return engines.isEmpty() ? null : engines.get(0);
    }

    /**
     * Get the first scan engine in the list with a matching address
     *
     * @param address
     * @return the first engine with a matching address or null
     */
    public ScanEngine getScanEngineByAddress(final String address) {
        // Only the address is matched. Port is not part of the match, unlike
        // scanEngineExists(address, port).
        return m_queryExecutor.query(
                getSQL("q_scanEngineByAddress"),
                Parameters.params().set("engineAddress", Contracts.nonNullValue(address, "address")),
                new ScanEngineRowMapper().nullableObject()
        );
    }

    /**
     * Get a list of all the scan engines stored in the database.
     *
     * @return List of ScanEngine objects.
     */
    public List<ScanEngine> getScanEngines() throws ScanEngineRepositoryException {

        // Sites are loaded with one extra query per engine, so the number of queries grows with
        // the engine count.
        final List<ScanEngine> engines = m_queryExecutor.query(
                getSQL("q_scanEngines"),
                Parameters.noParams(),
                new ScanEngineRowMapper()
        );

        for (ScanEngine engine : engines) {
            // Global and silo engines read their sites through different queries, chosen per
            // engine by its scope.
            final String query = MultiTenancyScope.GLOBAL == engine.getScope() ?
                    "q_globalScanEngineSites"
                    :
                    "q_scanEngineSites";
            final SqlRowSet resultSet = m_queryExecutor.queryForRowSet(
                    getSQL(query),
                    Parameters.params().set("engineID", engine.getID())
            );
            while (resultSet.next()) {
                // These sites are added on top of any the row mapper already took from a site_ids
                // column.
                engine.addSite(resultSet.getInt("site_id"), resultSet.getString("site_name"));
            }
        }
        return engines;
    }

    /**
     * Retrieves all of the global scan engines regardless of status, returning the information for each engine.
     *
     * @return all the global scan engines
     */
    public Set<ScanEngine> getGlobalScanEngines(final boolean includeVirtual, final boolean withCertificates) {
        // A HashSet is returned, so the query's row order is lost. Engines that are equal under
        // ScanEngine.equals collapse into one.
        return m_queryExecutor.query(
                getSQL("q_globalScanEngines"),
                Parameters.noParams(),
                rs -> {
                    ScanEngineRowMapper mapper = new ScanEngineRowMapper();
                    final Set<ScanEngine> engines = new HashSet<>();
                    while (rs.next()) {
                        ScanEngine engine = mapper.processRow(rs);
                        // The try covers both the certificate lookup and the add. An engine whose
                        // certificate cannot be read is logged and left out of the result.
                        // getSiloScanEngines keeps such an engine instead.
                        try {
                            // Virtual (pool) engines never get a certificate lookup.
                            if (withCertificates && !engine.isVirtual()) {
                                engine.setCertificate(
                                        getScanEngineCertificate((int) engine.getEngineID().getID(), engine.getScope())
                                );
                            }
                            if (!includeVirtual && engine.isVirtual()) {
                                continue;
                            }
                            engines.add(engine);
                        } catch (ScanEngineRepositoryException e) {
                            LoggerConstants.DEFAULT_LOGGER.warn(
                                    "Unable to retrieve certificate for engine",
                                    e
                            );
                        }
                    }
                    return engines;
                }
        );
    }

    /**
     * Retrieves all of the silo scan engines regardless of status, returning the information for each engine.
     *
     * @param includeVirtual
     * @return all the silo scan engines
     */
    public Set<ScanEngine> getSiloScanEngines(final boolean includeVirtual, final boolean withCertificates) {
        return m_queryExecutor.query(
                getSQL("q_siloScanEngines"),
                new MapSqlParameterSource(),
                rs -> {
                    final Set<ScanEngine> engines = new HashSet<>();
                    ScanEngineRowMapper mapper = new ScanEngineRowMapper();
                    while (rs.next()) {
                        ScanEngine engine = mapper.processRow(rs);
                        // Here a certificate failure is only logged, and the engine is still added
                        // without a certificate.
                        try {
                            if (withCertificates && !engine.isVirtual()) {
                                engine.setCertificate(
                                        getScanEngineCertificate(
                                                (int) engine.getEngineID().getID(),
                                                engine.getScope()
                                        )
                                );
                            }
                        } catch (ScanEngineRepositoryException e) {
                            LoggerConstants.DEFAULT_LOGGER.warn(
                                    "Unable to retrieve certificate for engine",
                                    e
                            );
                        }
                        if (!includeVirtual && engine.isVirtual()) {
                            continue;
                        }
                        engines.add(engine);
                    }
                    return engines;
                }
        );
    }

    /**
     * Create a new Scan Engine in the database. This inserts a new record. The ID is
     * updated after insertion and the Scan Engine object passed in will be modified to reflect this after
     * insertion.
     *
     * @param engine The scan engine to create
     * @return The ID of the engine
     */
    @Override
    public EngineID createScanEngine(final ScanEngine engine) throws ScanEngineRepositoryException {
        // Receives the generated seng_id after the insert.
        final KeyHolder holder = new GeneratedKeyHolder();
        try {
            // Null content, product and display version values are stored as 0 on insert.
            // updateScanEngine passes them through unchanged.
            m_queryExecutor.update(
                    getSQL("q_newScanEngineWithType"),
                    Parameters.params()
                            .set("engineName", engine.getName())
                            .set("engineAddr", engine.getAddress())
                            .set("enginePort", engine.getPort())
                            .set("engineType", engine.getEngineType().getTypeCode())
                            .set("engineCert", CertificateGenerator.fromCertificate(engine.getCertificate()))
                            .set(
                                    "contentData",
                                    engine.getEngineContentUpdateData() == null
                                            ? 0
                                            : engine.getEngineContentUpdateData()
                            )
                            .set(
                                    "productData",
                                    engine.getEngineProductUpdateData() == null
                                            ? 0
                                            : engine.getEngineProductUpdateData()
                            )
                            .set(
                                    "displayVersion",
                                    engine.getEngineDisplayVersion() == null ? 0 : engine.getEngineDisplayVersion()
                            ),
                    holder
            );
        } catch (CertificateException e) {
            // The certificate is encoded while the parameters are built. An encoding failure
            // aborts before the insert runs, and no ID is assigned.
            throw new ScanEngineRepositoryException(e);
        }
        // The generated key must come back under seng_id as an Integer, or the cast fails. The
        // scope is taken from the engine as passed in.
        EngineID engineID = new EngineID(
                engine.getScope(),
                (Integer) holder.getKeys().get("seng_id")
        );
        // The argument is mutated so the caller's engine object carries its new ID.
        engine.setID(engineID);
        return engineID;
    }

    /**
     * Updates the scan engine history table with a new entry
     *
     * @return the ID of the newly created scan engine history entry
     */
    @Override
    public EngineHistoryID insertHistoricalScanEngine(final EngineID engineID) {
        return m_queryExecutor.insert(
                getSQL("q_insertHistoricalScanEngine"),
                Parameters.params().set("engineID", Contracts.nonNullValue(engineID, "engine ID")),
                new EngineHistoryIDRowMapper()
        );
    }

    public ScanEnginePool getEnginePool(int engine_id) {

        return m_queryExecutor.query(
                getSQL("q_scanEnginePoolByID"),
                Parameters.params().set("poolID", engine_id),
                new ScanEnginePoolResultSetExtractor()
        );
    }

    /**
     * engineID has no null check; a null value fails at getScope. The scope is bound as its short
     * string.
     */
    public List<String> getAssociatedScanEnginePools(EngineID engineID) {
        List<String> list = m_queryExecutor.query(
                getSQL("q_getAssociatedScanEnginePools"),
                Parameters.params().set("engineID", engineID)
                        .set("scope", engineID.getScope().getShortString()),
                new RowMapper<String>() {
                    @Override
                    public String mapRow(ResultSet rs, int rowNum) throws SQLException {
                        return rs.getString("pool_name");
                    }
                }
        );
        // Callers always get a list, never null.
        return list == null ? Collections.<String>emptyList() : list;
    }

    /**
     * Remove the given engine ID from the associated pool and delete it.
     *
     * @param engine_id The scan engine to remove
     */
    @Override
    public void removeScanEngine(int engine_id) {
        // No scope check is made on this path. Global engines are removed too, unlike with
        // removeScanEngine(EngineID).
        if (!NumberUtils.isPositive(engine_id)) {
            throw new IllegalArgumentException("Engine ID must be positive");
        }
        // The engine is loaded, with its certificate, only to supply its ID to the deletes.
        removeScanEngine(getScanEngineWithCertificate(engine_id));
    }

    /**
     * Remove scan engine with given ID and scope
     *
     * @param engine_id engine ID
     * @param scope tenancy scope
     * @throws IllegalArgumentException if the scope of the engine to be deleted does not match the specified arg
     */
    public void removeScanEngine(int engine_id, MultiTenancyScope scope) {
        if (!NumberUtils.isPositive(engine_id)) {
            throw new IllegalArgumentException("Engine ID must be positive");
        }
        ScanEngine engine = getScanEngineWithCertificate(engine_id);
        // Scope is checked before any delete, so a mismatch leaves every row in place.
        if (engine.getScope() != scope) {
            throw new IllegalArgumentException(
                    "The engine to be deleted is not of the scope " + scope.toString()
            );
        }
        removeScanEngine(engine);
    }

    /**
     * Get the scan engine with the active certificate
     * 
     * @param engine_id
     * @return the engine with certificate or null 
     */
    public ScanEngine getScanEngineWithCertificate(int engine_id) {
        if (!NumberUtils.isPositive(engine_id)) {
            throw new IllegalArgumentException("Engine ID must be positive");
        }
        // Looked up by plain numeric ID, with no scope parameter.
        ScanEngine engine = m_queryExecutor.query(
                getSQL("q_scanEngine"),
                Parameters.params().set("engineID", engine_id),
                new ScanEngineRowMapper().nullableObject()
        );
        // A missing engine is returned as null, with no certificate lookup.
        if (engine != null) {
            try {
                // Virtual engines keep a null certificate. A certificate read failure is only
                // logged, and the engine is returned without one.
                if (!engine.isVirtual()) {
                    engine.setCertificate(
                            getScanEngineCertificate((int) engine.getEngineID().getID(), engine.getEngineID().getScope())
                    );
                }
            } catch (ScanEngineRepositoryException e) {
                LoggerConstants.DEFAULT_LOGGER.warn(
                        "Unable to retrieve certificate for engine",
                        e
                );
            }
        }
        return engine;
    }

    /**
     * Store the given engine statistics in the table.
     *
     * @param engineID   The engine to update
     * @param statistics the statistics to store
     */
    public void updateEngineStatistics(final EngineID engineID, final EngineStatistics statistics) {
        // Whether a version row exists decides between updating and inserting statistics. The
        // check and the write are separate statements.
        final String query = m_queryExecutor.queryForObject(
                getSQL("q_getScanEngineVersions"), //Check to see if entry exists
                Parameters.params().set("engineID", engineID.getID()),
                Boolean.class
        ) ? "q_updateEngineStatistics" : "q_insertEngineStatistics";

        //There's a variety of type combinations that we could store in the database
        //Make sure that the data is handled in a consistent manner
        final Parameters params = Parameters.params()
                .set("engineID", engineID.getID())
                .set("os", statistics.getEngineOS())
                .set("lastUpdateID", statistics.getLastUpdateID())
                .set("lastUpdateDate", statistics.getLastUpdateDate())
                .set("engineVer", statistics.getVersion())
                .set("engineRefreshDate", new java.sql.Date(statistics.getTimestamp()))
                .set("contentUpdateID", statistics.getFullContentUpdateID())
                .set("productUpdateID", statistics.getProductUpdateID())
                .set("displayVersion", statistics.getProductVersion())
                .set("dynamicContentID", statistics.getDynamicContentUpdateID())
                .set("productName", statistics.getProductName())
                .set("distinguishedName", statistics.getDistinguishedName())
                .set("platformID", statistics.getPlatformID())
                .set("productID", statistics.getProductIDNum())
                .set("serialNumber", statistics.getProductSerialNumber())
                .set("softwareRevision", statistics.getSoftwareRevision())
                .set("jvmVersion", statistics.getVMVersion())
                .set("productVersionID", statistics.getProductVersionIDNum())
                .set("totalRam", statistics.getTotalRam())
                .set("cpuCount", statistics.getCpuCount())
                .set("jreVersion", statistics.getJreVersion());

        m_queryExecutor.update(getSQL(query), params);

        // The same millisecond value is also written to the engine refresh time as a full
        // Timestamp. The statistics row above receives it as a java.sql.Date, which maps to SQL
        // DATE and keeps only the day.
        m_queryExecutor.update(
                getSQL("q_updateEngineRefreshTime"),
                Parameters.params()
                        .set("engineID", engineID.getID())
                        .set("engineRefreshDate", new java.sql.Timestamp(statistics.getTimestamp()))
        );
    }

    /**
     * Retrieve the statistics for the given scan engine.
     *
     * @param engineID engine ID
     * @return object containing the statistics for the engine or null if none exist
     */
    public EngineStatistics getEngineStatistics(final EngineID engineID) {
        return m_queryExecutor.query(
                getSQL("q_getEngineStatistics"),
                Parameters.params().set("engineID", engineID.getID()),
                new EngineStatisticsRowMapper().nullableObject()
        );
    }

    /**
     * Updates the refresh time of the specified scan engine and, if requested, its details and version record.
     * The version record is updated if it exists, otherwise a new one is created.
     *
     * @param engine        The engine to update
     * @param updateDetails true if data should be written for the engine
     * @return The ID of the engine
     */
    @Override
    public int updateScanEngine(final ScanEngine engine, final boolean updateDetails) {
        // The ID is read once and returned unchanged; no new ID is assigned here.
        final int engineID = engine.getID();

        // The refresh time is written whether or not updateDetails is set. An engine mapped
        // without a version timestamp carries -1 from ScanEngineRowMapper. That value is written
        // back as one millisecond before the epoch, not as NULL.
        m_queryExecutor.update(
                getSQL("q_updateScanEngineTS"),
                Parameters.params()
                        .set("engineID", engine.getID())
                        .set("dateTime", new java.sql.Timestamp(engine.getLastRefreshTime()))
        );

        if (updateDetails) {

            //Update the engine details
            final Parameters params = Parameters.params()
                    .set("sengID", engine.getID())
                    .set("sengName", engine.getName())
                    .set("sengPort", engine.getPort())
                    .set("sengAddr", engine.getAddress())
                    .set("contentData", engine.getEngineContentUpdateData())
                    .set("productData", engine.getEngineProductUpdateData())
                    .set("displayVersion", engine.getEngineDisplayVersion())
                    .set("sengType", engine.getEngineType().getTypeCode());
            // Unlike createScanEngine, null content, product and display version values are passed
            // through as null here, not replaced with 0.
            m_queryExecutor.update(getSQL("q_updateScanEngine"), params);

            // The same existence check as in updateEngineStatistics decides between updating and
            // inserting the version row.
            final String query = m_queryExecutor.queryForObject(
                    getSQL("q_getScanEngineVersions"), //Check to see if entry exists
                    Parameters.params().set("engineID", engine.getID()),
                    Boolean.class
            ) ? "q_updateScanEngineVersion" : "q_insertScanEngineVersion";

            // A getEngineDate() of -1, the row mapper's value for a missing date, becomes
            // java.sql.Date(-1) rather than NULL.
            final Parameters params1 = Parameters.params()
                    .set("engineID", engine.getID())
                    .set("os", engine.getOS())
                    .set("updateID", engine.getLastUpdateID())
                    .set("updateDate", engine.getLastUpdateDate())
                    .set("engineVer", engine.getEngineVersion())
                    .set("engineDate", new java.sql.Date(engine.getEngineDate()))
                    .set("contentData", engine.getEngineContentUpdateData())
                    .set("dynamicContentData", engine.getEngineDynamicContentUpdateData())
                    .set("productData", engine.getEngineProductUpdateData())
                    .set("displayVersion", engine.getEngineDisplayVersion());

            m_queryExecutor.update(getSQL(query), params1);
        }

        return engineID;
    }

    /**
     * Determines if a scan engine with a given name exists in the database
     *
     * @param engineName
     * @return true if exists, otherwise false
     */
    @Override
    public boolean scanEngineExists(final String engineName) {
        // True when at least one row matches. engineName is not null-checked, and duplicate names
        // still count as existing.
        return m_queryExecutor.queryForRowSet(
                getSQL("q_engineIDFromName"),
                Parameters.params().set("engineName", engineName)
        ).next();
    }

    @Override
    public boolean scanEngineExists(final String address, final int port) {
        // Matches on the address and port pair, so the same address on another port does not
        // count.
        return m_queryExecutor.queryForRowSet(
                getSQL("q_engineIDFromAddr"),
                Parameters.params()
                        .set("engineAddr", address)
                        .set("enginePort", port)
        ).next();
    }

    public void updateEngineType(final EngineID engineID, final ScanEngineType updatedType) {
        m_queryExecutor.update(
                getSQL("q_updateScanEngineType"),
                Parameters.params()
                        .set("sengID", engineID.getID())
                        .set("sengType", updatedType.getTypeCode())
        );
    }

    /**
     * Adds the global scan engines to the silo scan engine history table.
     */
    public void updateSiloScanEngineTableWithGlobalScanEngines() {
        // Runs with an empty parameter set; the query alone selects which global engines are
        // copied.
        m_queryExecutor.update(
                getSQL("q_addGlobalScanEnginesToSiloEngineHistoryTable"),
                Parameters.params()
        );
    }

    public List<ScanEngine> getScanEngines(Set<String> engineNames) {
        // All names are bound as one array parameter.
        return m_queryExecutor.query(
                getSQL("q_scanEnginesByNames"),
                Parameters.params().setArray("engineNames", engineNames),
                new ScanEngineRowMapper()
        );
    }

    /**
     * Deletes regardless of scope; any scope check is left to the callers. The engine row is
     * removed last, after dispatches, pool memberships and version update rows.
     */
    private void removeScanEngine(final ScanEngine engine) {
        final Parameters queryParams = Parameters.params()
                .set("engineID", engine.getID());

        m_queryExecutor.update(
                getSQL("q_removeDispatchedScans"),
                queryParams
        );

        m_queryExecutor.update(
                getSQL("q_removeEngineFromPools"),
                queryParams
        );

        m_queryExecutor.update(
                getSQL("q_removeScanEngineVersionUpdate"),
                queryParams
        );

        m_queryExecutor.update(
                getSQL("q_removeScanEngine"),
                queryParams
        );
    }

    /**
     * Reads the first column of the first row as the stored certificate. No row gives null. An
     * unreadable column or a malformed certificate is wrapped in ScanEngineRepositoryException.
     */
    private X509Certificate getScanEngineCertificate(
            final int engineID,
            final MultiTenancyScope scope
    ) throws ScanEngineRepositoryException {
        // Global and silo engines keep certificates behind different queries.
        final String query = scope == MultiTenancyScope.GLOBAL ? "q_scanGlobalEngineCert" : "q_scanEngineCert";
        final SqlRowSet resultSet = m_queryExecutor.queryForRowSet(
                getSQL(query),
                Parameters.params().set("engineID", engineID)
        );
        try {
            if (resultSet.next()) {
                // Decoding uses the FIPS crypto mode current at call time. The result is cast to
                // X509Certificate.
                return (X509Certificate) CertificateGenerator.toCertificate(
                        resultSet.getString(1),
                        FIPSMode.getCryptoMode()
                );
            }
        } catch (final IOException | InvalidResultSetAccessException | CertificateException e) {
            throw new ScanEngineRepositoryException(e);
        }
        return null;
    }

    /**
     * Supplies the concrete type for the DatabaseRepository self-type parameter.
     */
    @Override
    protected ScanEngineRepository self() {
        return this;
    }
}
