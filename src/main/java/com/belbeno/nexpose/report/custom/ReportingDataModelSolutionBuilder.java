/*
 * Matches every stored vulnerability finding against the scanned system, software and service
 * fingerprints of its asset and bulk-writes the matched solutions into reporting-data-model tables
 * through Postgres COPY streams. One call to matchAndStoreSolutions first runs the private
 * loaders, which turn query results into in-memory maps keyed by fingerprint, asset, endpoint or
 * solution ID. It then streams asset_vulnerability_findings and, per finding, runs the solution
 * matcher once per endpoint and merges the results. Rows go to asset_vulnerability_solution, and
 * also to asset_vulnerability_best_solution when the data model version is at least V2_0_0.
 */
package com.belbeno.nexpose.report.custom;

import com.belbeno.db.postgres.Postgres;
import com.belbeno.db.postgres.PostgresCopyOutputStream;
import com.belbeno.fingerprint.FingerprintUtils;
import com.belbeno.fingerprint.Version;
import com.belbeno.fingerprint.service.IServiceFingerprint;
import com.belbeno.fingerprint.service.ServiceFingerprint;
import com.belbeno.fingerprint.software.ISoftwareFingerprint;
import com.belbeno.fingerprint.software.SoftwareFingerprint;
import com.belbeno.fingerprint.system.ISystemFingerprint;
import com.belbeno.fingerprint.system.SystemFingerprint;
import com.belbeno.log.LoggerConstants;
import com.belbeno.model.asset.assessment.vulnerability.VulnerabilityCheckID;
import com.belbeno.model.asset.assessment.vulnerability.VulnerabilityNaturalID;
import com.belbeno.multitenant.silo.SiloID;
import com.belbeno.nex.nsc.vulnerability.solution.SolutionMatchConfidence;
import com.belbeno.nex.nsc.vulnerability.solution.SolutionNaturalID;
import com.belbeno.nex.system.db.PostgresDB;
import com.belbeno.nex.system.db.schema.rdm.ReportingDataModelVersion;
import com.belbeno.nex.system.repo.RepositoryException;
import com.belbeno.nexpose.content.service.IContentServiceRegistry;
import com.belbeno.nexpose.datastore.DataStoreManager;
import com.belbeno.nexpose.datastore.LegacyPreparedStatementFactory;
import com.belbeno.nexpose.datastore.LegacyPreparedStatementFactoryReloadingQueryMap;
import com.belbeno.nexpose.log.LogUtils;
import com.belbeno.nexpose.plugin.Vulnerability;
import com.belbeno.nexpose.plugin.VulnerabilityManager;
import com.belbeno.nexpose.report.ReportConfig;
import com.belbeno.nexpose.report.ReportGenerator;
import com.belbeno.nexpose.report.ReportInterruptException;
import com.belbeno.nexpose.repositories.LegacyQueryFileLoader;
import com.belbeno.nexpose.vuln.solution.IVulnerabilitySolutionManager;
import com.belbeno.nexpose.vuln.solution.SolutionMatchResult;
import com.belbeno.nexpose.vuln.solution.SolutionMatcher;
import com.belbeno.nexpose.vuln.solution.VulnerabilitySolution;
import com.belbeno.util.CollectionUtils;

import java.io.IOException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Holds only settings fixed by the constructor; the per-run maps are local to
 * matchAndStoreSolutions, so each call reloads them from the given connection.
 */
public class ReportingDataModelSolutionBuilder
{
    /* Variables
     */
    private PostgresDB m_database;
    /**
     * Supplies the silo ID that selects the COPY target and the report context used in log lines.
     */
    private ReportConfig m_reportConfig;
    /**
     * Escaped with Postgres.escapeName before it qualifies the two COPY target table names.
     */
    private String m_schemaName;
    private IContentServiceRegistry m_contentServiceRegistry;
    /**
     * Named queries from reporting-data-model.xml; the fingerprint and solution-ID loaders look up
     * their statements here by key.
     */
    private LegacyPreparedStatementFactoryReloadingQueryMap m_statementMap;

    /* Methods
     */

    public ReportingDataModelSolutionBuilder(final PostgresDB database, final ReportConfig reportConfig, final String schemaName,
                                             final IContentServiceRegistry contentServiceRegistry)
    {
        // The fields are assigned before the query file is read, but a failed read ends
        // construction, so no half-built instance escapes.
        m_database = database;
        m_reportConfig = reportConfig;
        m_schemaName = schemaName;
        m_contentServiceRegistry = contentServiceRegistry;

        // Load the sql statement map.
        try
        {
            m_statementMap = new LegacyQueryFileLoader(DataStoreManager.getQueryDir()).getQueryMap("reporting-data-model.xml");
        }
        catch (final RepositoryException re)
        {
            // Wrapping the checked RepositoryException lets the constructor declare no exceptions
            // while still failing at once if the query file cannot be loaded.
            throw new RuntimeException("Could not load query file reporting-data-model.xml", re);
        }
    }

    /**
     * Loads all lookup maps first, then reads findings row by row, so memory holds the fingerprint
     * data but never the full finding set; throws ReportInterruptException as soon as report
     * generation is interrupted.
     */
    public void matchAndStoreSolutions(final Connection connection, final ReportingDataModelVersion version)
        throws IOException, SQLException, ReportInterruptException
    {
        // Both log lines measure from this time, so the final log reports the total including the
        // metadata loading.
        final long startTime = System.currentTimeMillis();

        // Load fingerprint information which will be used in solution matching.
        final Map<Long, ISystemFingerprint> systemFingerprints = loadSystemFingerprints(connection);
        final Map<Long, ISoftwareFingerprint> softwareFingerprints = loadSoftwareFingerprints(connection);
        final Map<Long, IServiceFingerprint> serviceFingerprints = loadServiceFingerprints(connection);
        // One operating system fingerprint ID per asset, used to pick the system fingerprint for
        // every finding on that asset.
        final Map<Long, Long> densestSystemFingerprintIDs = loadAssetSystemFingerprints(connection);
        final Map<Long, List<Long>> softwareFingerprintIDs = loadAssetSoftwareFingerprints(connection);
        final Map<Long, List<Long>> serviceFingerprintIDs = loadAssetServiceFingerprints(connection);
        final Map<Long, Map<Long, List<Long>>> endpointServiceFingerprintIDs = loadAssetEndpointServiceFingerprints(connection);
        // Matched solutions carry natural IDs; this map turns them into the integer IDs written to
        // the COPY rows.
        final Map<SolutionNaturalID, Integer> solutionIDs = loadSolutionIdentifiers(connection);

        LoggerConstants.DEFAULT_LOGGER.info(LogUtils.format("Loaded asset and solution metadata for solution matching.",
                 LogUtils.forReport(m_reportConfig), LogUtils.withTime(startTime)));

        // Iterate over all vulnerability findings.
        int vulnerabilityCount = 0;
        // Counts only rows written to the direct solution table; best-solution rows are not added.
        int solutionCount = 0;
        final VulnerabilityManager vulnerabilityManager = m_contentServiceRegistry.getVulnerabilityManager();
        final IVulnerabilitySolutionManager solutionManager = m_contentServiceRegistry.getVulnerabilitySolutionManager();
        // A single matcher is reused for every finding and endpoint in this run.
        final SolutionMatcher solutionMatcher = new SolutionMatcher(m_contentServiceRegistry);

        // The silo ID decides which tenant database receives the COPY data.
        final SiloID siloID = m_reportConfig.getID().getSiloID();
        // The best-solution stream is null for versions before V2_0_0; try-with-resources skips
        // closing a null resource, and closes the result set and statement before the two COPY
        // streams.
        try (final PostgresCopyOutputStream solutionPostgresCopyOutputStream = m_database.getCopyOutputStream(
                siloID, Postgres.escapeName(m_schemaName) + ".asset_vulnerability_solution");
             PostgresCopyOutputStream bestSolutionPostgresCopyOutputStream
                     = (version.compareTo(ReportingDataModelVersion.V2_0_0) >= 0) ? m_database.getCopyOutputStream(
                     siloID, Postgres.escapeName(m_schemaName) + ".asset_vulnerability_best_solution") : null;
             final Statement statement = connection.createStatement();
             final ResultSet resultSet = statement.executeQuery("SELECT asset_id, vulnerability_nexpose_id, vulnerability_id, endpoint_ids, vulnerability_instances, check_ids FROM asset_vulnerability_findings"))
        {
            // Each row is one vulnerability on one asset, with its endpoints and check IDs packed
            // as comma-separated text.
            while (resultSet.next())
            {
                // Check if this report generation has been interrupted.
                ReportGenerator.checkInterrupted();
                // Incremented before the descriptor check, so findings skipped below are still
                // counted in the final log.
                vulnerabilityCount++;

                final Long assetID = resultSet.getLong("asset_id");
                // For example "12,-1" becomes {12, -1}; the set drops repeated endpoint IDs so
                // each endpoint is matched once.
                final Set<Long> endpointIDs = Arrays.stream(resultSet.getString("endpoint_ids").split(","))
                                                    .map(Long::valueOf)
                                                    .collect(Collectors.toSet());
                final VulnerabilityNaturalID nexposeKey = new VulnerabilityNaturalID(resultSet.getString("vulnerability_nexpose_id"));
                final int vulnerabilityID = resultSet.getInt("vulnerability_id");
                final long numberOfInstances = resultSet.getLong("vulnerability_instances");
                final String checkIDs = resultSet.getString("check_ids");
                // A NULL check_ids column gives an empty check set instead of a split on null.
                final Set<VulnerabilityCheckID> checkSet = (checkIDs == null) ? Collections.emptySet() :
                        Arrays.stream(checkIDs.split(",")).map(VulnerabilityCheckID::new).collect(Collectors.toSet());

                final Vulnerability vulnerability = vulnerabilityManager.getVulnerability(nexposeKey);
                // Without a descriptor there is nothing to match, so the finding writes no rows to
                // either table.
                if (vulnerability == null)
                {
                    LoggerConstants.DEFAULT_LOGGER.warn("Vulnerability descriptor not found for vulnerability finding: {}.", (Object) nexposeKey.getID());
                    continue;
                }

                // Load the system fingerprint information.
                final Long systemFingerprintID = densestSystemFingerprintIDs.get(assetID);
                final ISystemFingerprint systemFingerprint = systemFingerprints.get(systemFingerprintID);

                // Load the service fingerprints. Start with the list of service fingerprints that we know are on the asset,
                // and then add in specific endpoint service fingerprints that belong to endpoints that the vulnerability
                // exists on.
                final List<SolutionMatchResult> solutionMatchResults = new ArrayList<>();

                for (final Long endpointID : endpointIDs)
                {
                    // The asset-level service and software lists are rebuilt by joining
                    // fingerprint IDs to the loaded fingerprint objects; they are the same for
                    // every endpoint of this asset.
                    final List<IServiceFingerprint> serviceFingerprintList = CollectionUtils.hashJoin(serviceFingerprints,
                            serviceFingerprintIDs.get(assetID));
                    final List<ISoftwareFingerprint> softwareFingerprintList = CollectionUtils.hashJoin(softwareFingerprints,
                            softwareFingerprintIDs.get(assetID));

                    // Stays null when the endpoint is -1 or the asset has no endpoint-specific
                    // service rows, and is passed to the matcher as null in those cases.
                    List<IServiceFingerprint> endpointServiceFingerprintList = null;
                    if (endpointID != -1)
                    {
                        // Endpoint-specific services are looked up by asset first, then by
                        // endpoint.
                        final Map<Long, List<Long>> endpointToService = endpointServiceFingerprintIDs.get(assetID);
                        if (endpointToService != null)
                        {
                            endpointServiceFingerprintList = CollectionUtils.hashJoin(serviceFingerprints,
                                    endpointToService.get(endpointID));
                        }
                    }

                    // Match the solutions for this vulnerability and fingerprint information.
                    solutionMatchResults.add(solutionMatcher.matchSolutions(vulnerability, checkSet,
                           systemFingerprint, endpointServiceFingerprintList, serviceFingerprintList, softwareFingerprintList));
                }
                // Grab the lowest degree of match then gather all matched solutions
                final SolutionMatchConfidence lowestMatchConfidence = solutionMatchResults.stream()
                        .map(result -> result.getConfidence()).reduce(SolutionMatchConfidence.EXACT, SolutionMatchConfidence::union);
                // Solutions from all endpoints are merged into one set, so endpoint 1 giving {A}
                // and endpoint 2 giving {A, B} yields {A, B}.
                final Set<VulnerabilitySolution> aggregatedSolutions = solutionMatchResults.stream()
                        .flatMap(result -> result.getMatchedSolutions().stream()).collect(Collectors.toSet());

                // Write out the direct application mappings to the database
                if (aggregatedSolutions.size() <= 1 || lowestMatchConfidence == SolutionMatchConfidence.EXACT){
                    for (final VulnerabilitySolution matchedSolution : aggregatedSolutions)
                    {
                        ReportGenerator.checkInterrupted();
                        // Write out the index to the applies mappings.
                        final Integer solutionID = solutionIDs.get(matchedSolution.getID());
                        if (solutionID != null)
                        {
                            solutionCount++;
                            // Each row carries asset ID, vulnerability ID, instance count and
                            // solution ID in that order.
                            solutionPostgresCopyOutputStream.write(Postgres.buildCopyRow(
                                    Long.toString(assetID), Integer.toString(vulnerabilityID),
                                    Long.toString(numberOfInstances), Integer.toString(solutionID)));
                        }
                        else
                        {
                            LoggerConstants.DEFAULT_LOGGER.warn("Solution ID not found in database: {}", matchedSolution.getID());
                        }
                    }
                } else {
                    // At debug level only, since skipping uncertain multi-solution matches is
                    // expected behaviour.
                    LoggerConstants.DEFAULT_LOGGER.debug("Skipping direct solutions for vulnerability {} due to {} confidence match of {} solutions.",
                            nexposeKey, lowestMatchConfidence, aggregatedSolutions.size());
                }
                // Write out the best solution mappings to the database if this is a 2.0.0 or greater report.
                if (bestSolutionPostgresCopyOutputStream != null)
                {
                    // Combined best solution.
                    final Set<VulnerabilitySolution> bestKnownSolutions = aggregatedSolutions.stream()
                            .map(matchedSolution -> solutionManager.getBestSolution(matchedSolution))
                            .collect(Collectors.toSet());
                    // The gate is checked again on the best solutions, which can collapse: if
                    // matched solutions A and B both have best solution C, the set is {C}, its
                    // size is 1, and C is written even when the confidence is not EXACT.
                    if (bestKnownSolutions.size() <= 1 || lowestMatchConfidence == SolutionMatchConfidence.EXACT){
                        for (final VulnerabilitySolution bestKnownSolution : bestKnownSolutions)
                        {
                            // Checked per row as well as per finding, so a long solution list
                            // still stops promptly on interruption.
                            ReportGenerator.checkInterrupted();

                            final Integer bestKnownSolutionID = solutionIDs.get(bestKnownSolution.getID());
                            if (bestKnownSolutionID != null)
                            {
                                // Same column layout as the direct solution rows, but these writes
                                // do not increase solutionCount.
                                bestSolutionPostgresCopyOutputStream.write(Postgres.buildCopyRow(
                                        Long.toString(assetID), Integer.toString(vulnerabilityID),
                                        Long.toString(numberOfInstances), Integer.toString(bestKnownSolutionID)));
                            }
                            else
                            {
                                LoggerConstants.DEFAULT_LOGGER.warn("Solution ID not found in database: {}", bestKnownSolution.getID());
                            }
                        }
                    }
                    else {
                        // The logged count is the number of matched solutions, not the number of
                        // best solutions that failed the gate.
                        LoggerConstants.DEFAULT_LOGGER.debug("Skipping best solutions for vulnerability {} due to {} confidence match of {} solutions.",
                                nexposeKey, lowestMatchConfidence, aggregatedSolutions.size());
                    }
                }
            }
        }

        // vulnerabilityCount includes findings skipped for a missing descriptor; solutionCount
        // covers direct solution rows only.
        LoggerConstants.DEFAULT_LOGGER.info(LogUtils.format("Calculated {} vulnerability finding matches that resulted in {} solution results.",
                 LogUtils.forReport(m_reportConfig), LogUtils.withTime(startTime)), vulnerabilityCount, solutionCount);
    }

    // Returns a map from system fingerprint ID to system fingerprint.
    private Map<Long, ISystemFingerprint> loadSystemFingerprints(final Connection connection) throws SQLException
    {
        // Keyed by os_id, which is the ID space that the asset best-OS map points into.
        final Map<Long, ISystemFingerprint> systemFingerprints = new HashMap<>();
        // The statement comes from the query map and is closed together with its result set when
        // the block ends.
        try (final LegacyPreparedStatementFactory lpsf = m_statementMap.get("q_allSystemFingerprints");
             final ResultSet resultSet = lpsf.executeQuery(connection))
        {
            while (resultSet.next())
            {
                // Get the version value and parse it.
                final String version = resultSet.getString("version");
                // A NULL version column stays null instead of being parsed.
                Version parsedVersion = null;
                if (version != null)
                {
                    parsedVersion = new Version(version);
                }

                // Every fingerprint is built with 0.0 as its first argument; vendor, family,
                // device type and architecture pass through unknownFingerprintToNull, while
                // product is kept as read.
                final ISystemFingerprint systemFingerprint = new SystemFingerprint(0.0,
                        FingerprintUtils.unknownFingerprintToNull(resultSet.getString("vendor")),
                        FingerprintUtils.unknownFingerprintToNull(resultSet.getString("family")),
                        FingerprintUtils.unknownFingerprintToNull(resultSet.getString("device_type")),
                        resultSet.getString("product"),
                        FingerprintUtils.unknownFingerprintToNull(resultSet.getString("architecture")),
                        parsedVersion
                        );

                // A repeated os_id replaces the earlier fingerprint, so the last row wins.
                systemFingerprints.put(resultSet.getLong("os_id"), systemFingerprint);
            }
        }
        return systemFingerprints;
    }

    // Returns a map from software fingerprint ID to software fingerprint.
    private Map<Long, ISoftwareFingerprint> loadSoftwareFingerprints(final Connection connection) throws SQLException
    {
        // Keyed by sw_id, the ID space used in the per-asset software lists.
        final Map<Long, ISoftwareFingerprint> softwareFingerprints = new HashMap<>();
        try (final LegacyPreparedStatementFactory lpsf = m_statementMap.get("q_allSoftwareFingerprints");
             final ResultSet resultSet = lpsf.executeQuery(connection))
        {
            while (resultSet.next())
            {
                // Get the version value and parse it.
                final String version = resultSet.getString("version");
                Version parsedVersion = null;
                if (version != null)
                {
                    parsedVersion = new Version(version);
                }

                // Vendor, software class and family pass through unknownFingerprintToNull; product
                // is kept as read and a missing version stays null.
                final ISoftwareFingerprint softwareFingerprint = new SoftwareFingerprint(0.0,
                        FingerprintUtils.unknownFingerprintToNull(resultSet.getString("vendor")),
                        FingerprintUtils.unknownFingerprintToNull(resultSet.getString("software_class")),
                        FingerprintUtils.unknownFingerprintToNull(resultSet.getString("family")),
                        resultSet.getString("product"),
                        parsedVersion
                );

                // A repeated sw_id replaces the earlier fingerprint.
                softwareFingerprints.put(resultSet.getLong("sw_id"), softwareFingerprint);
            }
        }
        return softwareFingerprints;
    }

    // Returns a map from service fingerprint ID to service fingerprint.
    private Map<Long, IServiceFingerprint> loadServiceFingerprints(final Connection connection) throws SQLException
    {
        // Keyed by svcfp_id, which both the asset-level and the endpoint-level service lists refer
        // to.
        final Map<Long, IServiceFingerprint> serviceFingerprints = new HashMap<>();
        try (final LegacyPreparedStatementFactory lpsf = m_statementMap.get("q_allServiceFingerprints");
             final ResultSet resultSet = lpsf.executeQuery(connection))
        {
            while (resultSet.next())
            {
                // Get the version value and parse it.
                final String version = resultSet.getString("version");
                Version parsedVersion = null;
                if (version != null)
                {
                    parsedVersion = new Version(version);
                }

                // Vendor and family pass through unknownFingerprintToNull; product and protocol
                // are kept as read.
                final IServiceFingerprint serviceFingerprint = new ServiceFingerprint(0.0,
                        FingerprintUtils.unknownFingerprintToNull(resultSet.getString("vendor")),
                        FingerprintUtils.unknownFingerprintToNull(resultSet.getString("family")),
                        resultSet.getString("product"),
                        parsedVersion,
                        resultSet.getString("protocol")
                        );

                // A repeated svcfp_id replaces the earlier fingerprint.
                serviceFingerprints.put(resultSet.getLong("svcfp_id"), serviceFingerprint);
            }
        }
        return serviceFingerprints;
    }

    // Gets the best operating system fingerprint ID for all assets.
    private Map<Long, Long> loadAssetSystemFingerprints(final Connection connection) throws SQLException
    {
        // Load the best system fingerprint (OS) per asset.
        final Map<Long, Long> assetOperatingSystems = new HashMap<>();
        // If an asset appears in several rows, the last row read wins; a NULL operating_system_id
        // reads as 0 through getLong.
        try (final Statement statement = connection.createStatement();
             final ResultSet resultSet = statement.executeQuery("SELECT asset_id, operating_system_id FROM asset_best_os_fingerprint"))
        {
            while (resultSet.next())
            {
                final long assetID = resultSet.getLong("asset_id");
                final long osID = resultSet.getLong("operating_system_id");
                assetOperatingSystems.put(assetID, osID);
            }
        }
        return assetOperatingSystems;
    }

    // Gets a list of all software fingerprint IDs, grouped by asset ID.
    private Map<Long, List<Long>> loadAssetSoftwareFingerprints(final Connection connection) throws SQLException
    {
        // Each asset's list keeps the result-set order and any repeated software IDs.
        final Map<Long, List<Long>> assetFingerprints = new HashMap<>();
        try (final Statement statement = connection.createStatement();
             final ResultSet resultSet = statement.executeQuery("SELECT asset_id, software_id FROM asset_software_fingerprints"))
        {
            while (resultSet.next())
            {
                final Long assetID = resultSet.getLong("asset_id");
                final Long softwareId = resultSet.getLong("software_id");
                // The list is created on the first row for an asset and then appended to in place.
                List<Long> softwareList = assetFingerprints.get(assetID);
                if (softwareList == null)
                {
                    softwareList = new ArrayList<>();
                    assetFingerprints.put(assetID, softwareList);
                }
                softwareList.add(softwareId);
            }
        }
        return assetFingerprints;
    }

    // Gets a list of all service fingerprint IDs, grouped by asset ID.
    private Map<Long, List<Long>> loadAssetServiceFingerprints(final Connection connection) throws SQLException
    {
        // Groups service fingerprint IDs per asset; assets with no rows are absent, so lookups for
        // them return null.
        final Map<Long, List<Long>> assetFingerprints = new HashMap<>();
        try (final Statement statement = connection.createStatement();
             final ResultSet resultSet = statement.executeQuery("SELECT asset_id, service_fingerprint_id FROM asset_service_fingerprints"))
        {
            while (resultSet.next())
            {
                final Long assetID = resultSet.getLong("asset_id");
                final Long serviceId = resultSet.getLong("service_fingerprint_id");
                // The list named softwareList holds service fingerprint IDs and is created on the
                // first row for each asset.
                List<Long> softwareList = assetFingerprints.get(assetID);
                if (softwareList == null)
                {
                    softwareList = new ArrayList<>();
                    assetFingerprints.put(assetID, softwareList);
                }
                softwareList.add(serviceId);
            }
        }
        return assetFingerprints;
    }

    // Gets a list of all service fingerprint IDs, mapped by asset ID and endpoint ID.
    private Map<Long, Map<Long, List<Long>>> loadAssetEndpointServiceFingerprints(final Connection connection) throws SQLException
    {
        // Two-level grouping: asset ID, then endpoint ID, then the list of service fingerprint IDs
        // seen on that endpoint.
        final Map<Long, Map<Long, List<Long>>> assetEndpointServices = new HashMap<>();
        try (final Statement statement = connection.createStatement();
             final ResultSet resultSet = statement.executeQuery("SELECT asset_id, endpoint_id, service_fingerprint_id FROM asset_endpoint_service_fingerprints"))
        {
            while (resultSet.next())
            {
                final Long assetID = resultSet.getLong("asset_id");
                final Long endpointID = resultSet.getLong("endpoint_id");
                final Long serviceId = resultSet.getLong("service_fingerprint_id");
                // The inner endpoint map is created on the first row for an asset.
                Map<Long, List<Long>> endpointMap = assetEndpointServices.get(assetID);
                if (endpointMap == null)
                {
                    endpointMap = new HashMap<>();
                    assetEndpointServices.put(assetID, endpointMap);
                }
                // The service list is created on the first row for each asset and endpoint pair;
                // later rows append to it.
                List<Long> services = endpointMap.get(endpointID);
                if (services == null)
                {
                    services = new ArrayList<>();
                    endpointMap.put(endpointID, services);
                }
                services.add(serviceId);
            }
        }
        return assetEndpointServices;
    }

    // Returns a map from solution natural ID to solution database ID.
    private Map<SolutionNaturalID, Integer> loadSolutionIdentifiers(final Connection connection) throws SQLException
    {
        // Built once per run so that every matched solution can be turned into its database ID
        // with a hash lookup.
        final Map<SolutionNaturalID, Integer> solutionIDs = new HashMap<>();
        try (final LegacyPreparedStatementFactory lpsf = m_statementMap.get("q_solutionIdentifiers");
             final ResultSet resultSet = lpsf.executeQuery(connection))
        {
            while (resultSet.next())
            {
                final int solutionID = resultSet.getInt("solution_id");
                // A repeated solution_nexid keeps the last solution_id read.
                solutionIDs.put(new SolutionNaturalID(resultSet.getString("solution_nexid")), solutionID);
            }
        }
        return solutionIDs;
    }
}
