/*
 * Stores and reads scan engine records in the global scope by running named SQL queries through
 * the inherited query executor, each looked up by ID via getSQL. The silo repository and request
 * user provider come in through setters and must be set before the methods that use them run.
 * Updates choose their timestamp query by whether the requesting user is a super user, and removal
 * walks every silo summary to clear per-silo references. Version and statistics rows are written
 * by update or insert, chosen by a prior existence query. Certificates are read back from a string
 * column and parsed under the current crypto mode.
 */
package com.belbeno.nexpose.engine;

import com.belbeno.contracts.Contracts;
import com.belbeno.credential.FIPSMode;
import com.belbeno.credential.cert.CertificateGenerator;
import com.belbeno.log.LoggerConstants;
import com.belbeno.nex.nsc.engine.EngineHistoryID;
import com.belbeno.nex.nsc.engine.EngineID;
import com.belbeno.nex.nsc.engine.dao.EngineHistoryIDRowMapper;
import com.belbeno.nex.nsc.silo.SiloRepository;
import com.belbeno.nex.nsc.silo.SiloSummary;
import com.belbeno.nex.system.repo.DatabaseRepository;
import com.belbeno.nex.system.silo.MultiTenancyScope;
import com.belbeno.nex.system.user.IRequestUserProvider;
import com.belbeno.nexpose.engine.repo.ScanEngineRepositoryException;
import com.belbeno.spring.jdbc.query.Variables;
import com.belbeno.spring.jdbc.query.parameters.Parameters;
import com.belbeno.util.NumberUtils;

import java.io.IOException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.sql.Date;
import java.sql.Timestamp;
import java.util.List;
import java.util.Objects;

import org.springframework.jdbc.InvalidResultSetAccessException;
import org.springframework.jdbc.support.GeneratedKeyHolder;
import org.springframework.jdbc.support.KeyHolder;
import org.springframework.jdbc.support.rowset.SqlRowSet;

public class GlobalScanEngineRepository extends DatabaseRepository<GlobalScanEngineRepository> implements IScanEngineRepository {

    /**
     * Used only by the removal path, which clears the engine's references silo by silo.
     */
    private SiloRepository m_siloRepository;
    /**
     * Read on every updateScanEngine call to pick the timestamp query, so calling that method
     * before setRequestUserProvider fails with a NullPointerException.
     */
    private IRequestUserProvider m_requestUserProvider;

    /**
     * Set the {@link SiloRepository} used by this class
     *
     * @param r the silo repository
     */
    public void setSiloRepository(final SiloRepository r) {
        // Objects.requireNonNull throws NullPointerException with this message for a null
        // argument, so this setter never leaves the field null.
        m_siloRepository = Objects.requireNonNull(r, "The silo repository cannot be null.");
    }

    /**
     * Set the {@link IRequestUserProvider} used by this class
     *
     * @param u the request user provider
     */
    public void setRequestUserProvider(IRequestUserProvider u) {
        m_requestUserProvider = Contracts.nonNullValue(u, "request user provider");
    }

    /**
     * Update an existing {@link ScanEngine} in this Repository
     *
     * @param scanEngine the ScanEngine to update
     * @param updateDetails whether to update the engine details (engine type,
     * engine versions, etc.) or only its refresh time
     * @return The ID of the updated ScanEngine
     */
    @Override
    public int updateScanEngine(ScanEngine scanEngine, boolean updateDetails) {

        int engineId = scanEngine.getID();

        // Super users and silo users get different timestamp queries. Either way, only the engine
        // ID and the last refresh time are bound, with the time converted from epoch milliseconds
        // to a Timestamp.
        String queryId = m_requestUserProvider.getUser().isSuperUser() ? "q_updateGlobalScanEngineTSForSuperUser" : "q_updateGlobalScanEngineTSForSiloUser";
        m_queryExecutor.update(getSQL(queryId),
                Parameters.params()
                        .set("engineID", scanEngine.getID())
                        .set("dateTime", new Timestamp(scanEngine.getLastRefreshTime())));

        // When false, only the refresh timestamp above is written, and neither the engine details
        // nor the version data change.
        if (updateDetails) {
            final Parameters updateParams = Parameters.params()
                    .set("sengID", scanEngine.getID())
                    .set("sengName", scanEngine.getName())
                    .set("sengPort", scanEngine.getPort())
                    .set("sengAddr", scanEngine.getAddress())
                    .set("contentData", scanEngine.getEngineContentUpdateData())
                    .set("productData", scanEngine.getEngineProductUpdateData())
                    .set("displayVersion", scanEngine.getEngineDisplayVersion());

            m_queryExecutor.update(getSQL("q_updateGlobalScanEngine"), updateParams);

            // The version row may not exist yet, so this existence query decides the path. A false
            // result selects q_insertGlobalScanEngineVersion, and a true result selects
            // q_updateGlobalScanEngineVersion.
            boolean versionExists = m_queryExecutor.queryForObject(getSQL("q_getScanEngineVersions"),
                    Parameters.params().set("engineID", scanEngine.getID()), Boolean.class);
            // queryId is reused here because the timestamp query has already run with its value.
            queryId = versionExists ? "q_updateGlobalScanEngineVersion" : "q_insertGlobalScanEngineVersion";

            final Parameters updateVersionParams = Parameters.params()
                    .set("engineID", scanEngine.getID())
                    .set("os", scanEngine.getOS())
                    .set("updateID", scanEngine.getLastUpdateID())
                    .set("updateDate", scanEngine.getLastUpdateDate())
                    .set("engineVer", scanEngine.getEngineVersion())
                    .set("engineDate", new Date(scanEngine.getEngineDate()))
                    .set("contentData", scanEngine.getEngineContentUpdateData())
                    .set("dynamicContentData", scanEngine.getEngineDynamicContentUpdateData())
                    .set("productData", scanEngine.getEngineProductUpdateData())
                    .set("displayVersion", scanEngine.getEngineDisplayVersion());

            m_queryExecutor.update(getSQL(queryId), updateVersionParams);

        }
        // Returns the ID read from the engine on entry, not a key read back from the database.
        return engineId;
    }

    public void updateEngineStatistics(final EngineID engineID, final EngineStatistics statistics) {
        // The same version-existence check as in updateScanEngine decides whether the statistics
        // are updated in place or inserted.
        boolean versionExists = m_queryExecutor.queryForObject(getSQL("q_getScanEngineVersions"),
                Parameters.params().set("engineID", engineID), Boolean.class);

        String queryId = versionExists ? "q_updateGlobalEngineStatistics" : "q_insertGlobalEngineStatistics";

        Parameters parameters = Parameters.params()
                .set("engineID", engineID.getID())
                .set("os", statistics.getEngineOS())
                .set("lastUpdateID", statistics.getLastUpdateID())
                .set("lastUpdateDate", statistics.getLastUpdateDate())
                .set("engineVer", statistics.getVersion())
                .set("engineRefreshDate", new Date(statistics.getTimestamp()))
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

        // The full statistics snapshot is written first.
        m_queryExecutor.update(getSQL(queryId), parameters);

        // The engine's refresh time is then set to the same statistics timestamp, so both records
        // carry one moment.
        m_queryExecutor.update(getSQL("q_updateGlobalEngineRefreshTime"),
                Parameters.params()
                        .set("engineID", engineID.getID())
                        .set("engineRefreshDate", new Timestamp(statistics.getTimestamp())));

    }

    public EngineStatistics getEngineStatistics(final EngineID engineID) {

        // The nullable row mapper is used so that a missing statistics row can come back as no
        // object rather than a mapped one.
        return m_queryExecutor.query(getSQL("q_getGlobalEngineStatistics"),
                Parameters.params().set("engineID", engineID.getID()),
                new EngineStatisticsRowMapper().nullableObject());
    }

    /**
     * Retrieve the {@link ScanEngine} (with certificate attached, if it has
     * one) with this ScanEngine's ID from this Repository.
     *
     * @param engineID The ID of the ScanEngine to retrieve
     * @return The ScanEngine with this ScanEngine's ID retrieved from this
     * Repository.
     */
    public ScanEngine getScanEngineWithCertificate(int engineID) {
        // Validation runs before any query, so an ID rejected here never reaches the database.
        if (!NumberUtils.isPositive(engineID)) {
            throw new IllegalArgumentException("Engine ID must be positive");
        }

        ScanEngine scanEngine = m_queryExecutor.query(
                getSQL("q_scanEngine"), Parameters.params().set("engineID", engineID),
                new ScanEngineRowMapper().nullableObject()
        );

        if (scanEngine != null) {
            try {
                // If reading the certificate fails, the exception is logged and the engine is
                // still returned. setCertificate is skipped, so the engine keeps whatever
                // certificate the row mapper set.
                scanEngine.setCertificate(getScanEngineCertificate((int) scanEngine.getEngineID().getID()));

            } catch (ScanEngineRepositoryException e) {
                LoggerConstants.DEFAULT_LOGGER.warn("Unable to retrieve certificate for engine", e);
            }
        }
        return scanEngine;
    }

    @Override
    public ScanEngine getScanEngine(int engineID) {
        if (!NumberUtils.isPositive(engineID)) {
            throw new IllegalArgumentException("Engine ID must be positive");
        }
        // This int overload always builds the ID in the GLOBAL multi-tenancy scope.
        return getScanEngine(new EngineID(MultiTenancyScope.GLOBAL, engineID));
    }

    public ScanEngine getScanEngine(EngineID engineID) {
        // Uses a different query from getScanEngineWithCertificate and attaches no certificate.
        return m_queryExecutor.query(getSQL("q_getScanEngineWithDetailsFromID"),
                Parameters.params().set("engineID", Contracts.nonNullValue(engineID, "engine ID")),
                new ScanEngineRowMapper().nullableObject());
    }

    /**
     * Create a new ScanEngine in this Respository
     *
     * @param scanEngine the new ScanEngine to save to this Repository
     * @return The ID of the created ScanEngine
     */
    @Override
    public EngineID createScanEngine(ScanEngine scanEngine)
            throws ScanEngineRepositoryException {
        // Collects the generated keys so the new engine's ID can be read after the insert.
        final KeyHolder keyHolder = new GeneratedKeyHolder();

        try {
            // Null content, product and display version values are stored as 0. Encoding the
            // certificate happens while the parameters are built, so a CertificateException is
            // wrapped and thrown before the insert runs, and nothing is written.
            m_queryExecutor.update(getSQL("q_newGlobalScanEngineWithType"),
                    Parameters.params()
                            .set("engineName", scanEngine.getName())
                            .set("engineAddr", scanEngine.getAddress())
                            .set("enginePort", scanEngine.getPort())
                            .set("engineType", scanEngine.getEngineType().getTypeCode())
                            .set("engineCert", CertificateGenerator.fromCertificate(scanEngine.getCertificate()))
                            .set("contentData", scanEngine.getEngineContentUpdateData() == null ? 0 : scanEngine.getEngineContentUpdateData())
                            .set("productData", scanEngine.getEngineProductUpdateData() == null ? 0 : scanEngine.getEngineProductUpdateData())
                            .set("displayVersion", scanEngine.getEngineDisplayVersion() == null ? 0 : scanEngine.getEngineDisplayVersion()),
                    keyHolder
            );
        } catch (CertificateException e) {
            throw new ScanEngineRepositoryException(e);
        }

        // The seng_id entry of the generated keys holds the new ID, and the EngineID takes the
        // engine's own scope. The engine object is then updated in place, so the caller's instance
        // carries the new ID as well as the return value.
        EngineID engineID = new EngineID(scanEngine.getScope(), (Integer) keyHolder.getKeys().get("seng_id"));

        scanEngine.setID(engineID);

        return engineID;
    }

    @Override
    public EngineHistoryID insertHistoricalScanEngine(EngineID engineID) {
        // Inserts a history row for the engine and maps the result to an EngineHistoryID.
        return m_queryExecutor.insert(
                getSQL("q_insertHistoricalScanEngine"),
                Parameters.params().set("engineID", Contracts.nonNullValue(engineID, "engine ID")),
                new EngineHistoryIDRowMapper());
    }

    @Override
    public void removeScanEngine(int engineID) {
        if (!NumberUtils.isPositive(engineID)) {
            throw new IllegalArgumentException("Engine ID must be positive");
        }
        // The private removal works from a ScanEngine, so the engine is loaded, certificate
        // included, before its rows are deleted.
        removeScanEngine(getScanEngineWithCertificate(engineID));
    }

    @Override
    public boolean scanEngineExists(String engineName) {
        SqlRowSet rowSet = m_queryExecutor.queryForRowSet(getSQL("q_engineIDFromName"),
                Parameters.params().set("engineName", engineName));

        // True when the query returns at least one row; the row's contents are never read.
        return rowSet.next();
    }

    @Override
    public boolean scanEngineExists(String address, int port) {
        SqlRowSet rowSet = m_queryExecutor.queryForRowSet(getSQL("q_engineIDFromAddr"),
                Parameters.params().set("engineAddr", address).set("enginePort", port));

        // Same rule as the name check: the first row, if any, decides the result.
        return rowSet.next();
    }

    /**
     * Return self
     *
     * @return this repository
     */
    @Override
    protected GlobalScanEngineRepository self() {
        // Supplies the concrete instance for the base class's self-typed generic parameter.
        return this;
    }

    /**
     * Deletes the per-silo dispatched scans and pool memberships first, then the silo profile
     * references, the version data and the global pool memberships. The engine row itself is
     * deleted last, only after the rows that refer to it.
     */
    private void removeScanEngine(ScanEngine scanEngine) {
        Parameters parameters = Parameters.params().set("engineID", scanEngine.getID());

        // Remove the engine's dispatched scans and pool references in all silos
        for (SiloSummary summary : (List<SiloSummary>) (List) m_siloRepository.getSiloSummaries()) {
            // The silo ID is substituted into the SQL text as a variable, so each silo gets its
            // own statement while the engine ID stays a bound parameter.
            m_queryExecutor.update(getSQL("q_removeSiloDispatchedScans", Variables.vars().set("siloID", summary.getID().toString())), parameters);
            m_queryExecutor.update(getSQL("q_removeSiloEngineFromPools", Variables.vars().set("siloID", summary.getID().toString())), parameters);
        }
        m_queryExecutor.update(getSQL("q_removeScanEngineFromSiloProfile"), parameters);
        // Remove the scan engine version update information
        m_queryExecutor.update(getSQL("q_removeGlobalScanEngineVersionUpdate"), parameters);

        // Finally, remove the global references to the engine
        m_queryExecutor.update(getSQL("q_removeEngineFromGlobalPools"), parameters);
        m_queryExecutor.update(getSQL("q_removeGlobalScanEngine"), parameters);


    }

    /**
     * Get the certificate associated with this ScanEngine in this Repository
     *
     * @param engineId the ID of the engine whose certificate to retrieve
     * @return The X509Certificate associated with this ScanEngine in this
     * Repository, or null if there is none
     * @throws ScanEngineRepositoryException if the certificate cannot be read
     */
    private X509Certificate getScanEngineCertificate(int engineId)
            throws ScanEngineRepositoryException {
        // Returns null when no certificate row exists. Otherwise, the first column is parsed under
        // the current FIPS crypto mode and cast to X509Certificate.
        SqlRowSet rs = m_queryExecutor.queryForRowSet(getSQL("q_scanGlobalEngineCert"),
                Parameters.params().set("engineID", engineId));

        try {
            if (!rs.next()) {
                return null;
            } else {
                return (X509Certificate) CertificateGenerator.toCertificate(rs.getString(1), FIPSMode.getCryptoMode());
            }
        } catch (IOException | InvalidResultSetAccessException | CertificateException e) {
            // IO, result-set and certificate errors are all wrapped in
            // ScanEngineRepositoryException, which getScanEngineWithCertificate catches and logs.
            throw new ScanEngineRepositoryException(e);
        }
    }
}
