package com.belbeno.nexpose.report.invulnerable;

import com.google.common.collect.ImmutableMap;
import com.belbeno.db.postgres.Postgres;
import com.belbeno.db.postgres.PostgresCopyOutputStream;
import com.belbeno.framework.plugin.vulnck.VulnStatusUtils;
import com.belbeno.log.LoggerConstants;
import com.belbeno.model.asset.assessment.type.AssessmentResultStatus;
import com.belbeno.model.asset.assessment.type.AssetAssessmentStatus;
import com.belbeno.model.asset.assessment.vulnerability.VulnerabilityCheckResult;
import com.belbeno.model.asset.assessment.vulnerability.VulnerabilityNaturalID;
import com.belbeno.model.identity.typesafe.TypeSafeLongID;
import com.belbeno.nex.nsc.assessment.AssessmentResultFormatter;
import com.belbeno.nex.nsc.vulnerability.VulnerabilityID;
import com.belbeno.nex.scan.ScanID;
import com.belbeno.nexpose.log.LogUtils;
import com.belbeno.nexpose.report.ReportConfig;
import com.belbeno.scan.log.handler.ScanEventHandlingException;
import com.belbeno.scan.log.handler.impl.NoOpScanEventHandler;
import com.belbeno.scan.log.id.ScanEndpointID;
import com.belbeno.scan.log.id.ScanNodeID;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This scan event handler listens for complete node events to then push all of the test results out of that
 * node or endpoint out to database streams so that they can be used later for generation of invulnerable reports
 *
 */
public class InvulnerableScanEventHandler extends NoOpScanEventHandler {
    /** Translator to map vulnerability status from transaction log serialized value to report database serialized value. */
    protected static final ImmutableMap<AssessmentResultStatus, String> STATUS_TRANSLATOR =
        new ImmutableMap.Builder<AssessmentResultStatus, String>()
            .put(AssessmentResultStatus.NOT_VULNERABLE, "1")
            .put(AssessmentResultStatus.VULNERABLE_EXPL, "2")
            .put(AssessmentResultStatus.VULNERABLE_VERS, "3")
            .put(AssessmentResultStatus.VULNERABLE_POTENTIAL, "9")
            .put(AssessmentResultStatus.SKIPPED_VERS, "4")
            .put(AssessmentResultStatus.SKIPPED_DOS, "5")
            .put(AssessmentResultStatus.SKIPPED_DISABLED, "7")
            .put(AssessmentResultStatus.UNEXPECTED_ERR, "6")
            .put(AssessmentResultStatus.UNKNOWN, "0")
            .put(AssessmentResultStatus.SUPERSEDED, "4")
            .build();

    /** Keeps track of the vulnerability test results for the node itself as they occur. */
    private final Map<TypeSafeLongID, List<String>> m_nodeToNodeCheckResults = new HashMap<>();
    /** Keeps track of the vulnerability test results for any endpoints on the node as they occur. */
    private final Map<TypeSafeLongID, List<String>> m_nodeToEndpointCheckResults = new HashMap<>();

    /** Database stream to store data about endpoint tests into database streams. */
    private final PostgresCopyOutputStream m_endpointTestsStream;
    /** Database stream to store data about node tests into database streams. */
    private final PostgresCopyOutputStream m_nodeTestsStream;

    /** Custom map of vulnerabilities to vulnerability IDs for efficient access. */
    private final Map<VulnerabilityNaturalID, VulnerabilityID> m_vulnIDMap;
    /** Custom map of endpoint to endpoint identifiers to persist for database relationships. */
    private final Map<ScanEndpointID, TypeSafeLongID> m_endpointsToDatabaseID;
    /** Custom map of node to node identifiers to persist for database relationships. */
    private final Map<ScanNodeID, TypeSafeLongID> m_nodeAddressToDatabaseID;

    private final ReportConfig m_reportConfig;
    /**
     * Per node database ID, both maps hold one of three states. No key means the node was never
     * started or is unknown. A list means results are being buffered. A null value means the node
     * is complete and its rows were flushed.
     */
    private final ScanID m_scanID;

    /**
     * Creates and instance for the given scans data.
     * @param nodeTestsStream database stream to push data around nodes to.
     * @param endpointTestsStream database stream push data around endpoints to.
     * @param vulnIDMap Mapping of vulnerability object to their internal vulnerability IDs.
     * @param nodeAddressToDatabaseID mapping of node addresses to their internal node IDs.
     * @param endpointsToDatabaseID mapping of endpoints to their internal endpoint IDs.
     */
    public InvulnerableScanEventHandler(ScanID scanID,
                                        ReportConfig reportConfig,
                                        Map<VulnerabilityNaturalID, VulnerabilityID> vulnIDMap,
                                        Map<ScanNodeID, TypeSafeLongID> nodeAddressToDatabaseID,
                                        Map<ScanEndpointID, TypeSafeLongID> endpointsToDatabaseID,
                                        PostgresCopyOutputStream nodeTestsStream,
                                        PostgresCopyOutputStream endpointTestsStream) {
        m_scanID = scanID;
        m_reportConfig = reportConfig;

        m_vulnIDMap = vulnIDMap;
        m_endpointsToDatabaseID = endpointsToDatabaseID;
        m_nodeAddressToDatabaseID = nodeAddressToDatabaseID;

        m_nodeTestsStream = nodeTestsStream;
        m_endpointTestsStream = endpointTestsStream;
    }

    /**
     * Reset internal state for a scan.
     */
    public void reset() {
        // Clearing also removes the completed markers, so a node seen again after a reset is
        // buffered and written a second time.
        m_nodeToNodeCheckResults.clear();
        m_nodeToEndpointCheckResults.clear();
    }

    @Override
    public void nodeStart(ScanNodeID identifier, long startTime) {
        // Nodes missing from the lookup give a null ID. Such a node never gets a map entry, so all
        // of its results are ignored without a warning.
        TypeSafeLongID nodeDatabaseID = m_nodeAddressToDatabaseID.get(identifier);
        // This also fires for a node that already completed, whose key maps to null.
        if (m_nodeToNodeCheckResults.containsKey(nodeDatabaseID)) {
            LoggerConstants.DEFAULT_LOGGER.warn(
                LogUtils.format(
                    "Encountered a node started event multiple times for node: {}.",
                    LogUtils.forReport(m_reportConfig),
                    LogUtils.forScan(m_scanID)
                ),
                identifier.getAddress()
            );
        }
        if (nodeDatabaseID != null) {
            // A repeated start replaces any lists still open, so their buffered results are
            // discarded.
            m_nodeToEndpointCheckResults.put(nodeDatabaseID, new ArrayList<>());
            m_nodeToNodeCheckResults.put(nodeDatabaseID, new ArrayList<>());
        }
    }

    @Override
    public void nodeVulnerabilityCheckResult(ScanNodeID nodeID, VulnerabilityCheckResult result) {

        AssessmentResultStatus status = result.getStatus();
        // Only invulnerable results that should be stored are kept
        if (status.isVulnerable() || !VulnStatusUtils.shouldStore(status)) {
            return;
        }

        // Every node result is expected to carry a VulnerabilityNaturalID. Any other type throws a
        // ClassCastException out of the log reader.
        VulnerabilityNaturalID assessementID = (VulnerabilityNaturalID) result.getAssessmentID();
        VulnerabilityID vulnID = m_vulnIDMap.get(assessementID);

        if (vulnID == null) {
            LoggerConstants.DEFAULT_LOGGER.warn(
                LogUtils.format(
                    "Ignoring node vulnerability check result. Unable to match vulnerability {} to a vulnerability identifier.",
                    LogUtils.forReport(m_reportConfig),
                    LogUtils.forScan(m_scanID)
                ),
                assessementID
            );
            return;
        }

        TypeSafeLongID nodeDatabaseID = m_nodeAddressToDatabaseID.get(nodeID);

        // A null list means either that the node already completed, which is warned about below,
        // or that it was never started, which is dropped silently.
        List<String> resultsForNode = m_nodeToNodeCheckResults.get(nodeDatabaseID);
        if (resultsForNode != null) {
            String resultKey = AssessmentResultFormatter.formatKey(result.getKey());
            String proof = AssessmentResultFormatter.formatProof(result.getProof());
            // Columns are node database ID, vulnerability ID, translated status, key and proof, in
            // the order the node stream's copy expects. A status missing from STATUS_TRANSLATOR
            // yields a null column value.
            resultsForNode.add(Postgres.buildCopyRow(
                ((Long)nodeDatabaseID.getID()).toString(), // can't put long on to a stream
                vulnID.toString(),
                STATUS_TRANSLATOR.get(status),
                resultKey,
                proof
            ));

        } else if (m_nodeToNodeCheckResults.containsKey(nodeDatabaseID)) {
            LoggerConstants.DEFAULT_LOGGER.warn(
                LogUtils.format(
                    "Ignoring node vulnerability check result. Node {} is already marked completed.",
                    LogUtils.forReport(m_reportConfig),
                    LogUtils.forScan(m_scanID)
                ),
                nodeID.getAddress()
            );
        }
    }

    @Override
    public void endpointVulnerabilityCheckResult(ScanEndpointID endpointID, VulnerabilityCheckResult result) {

        AssessmentResultStatus status = result.getStatus();
        // Only invulnerable results that should be stored are kept
        if (status.isVulnerable() || !VulnStatusUtils.shouldStore(status)) {
            return;
        }

        VulnerabilityNaturalID assessementID = (VulnerabilityNaturalID) result.getAssessmentID();
        VulnerabilityID vulnID = m_vulnIDMap.get(assessementID);
        if (vulnID == null) {
            LoggerConstants.DEFAULT_LOGGER.warn(
                LogUtils.format(
                    "Ignoring endpoint vulnerability check result. Unable to match vulnerability {} to a vulnerability identifier.",
                    LogUtils.forReport(m_reportConfig),
                    LogUtils.forScan(m_scanID)
                ),
                assessementID
            );
            return;
        }

        // Endpoint results are buffered under the owning node's ID, so they are flushed when that
        // node completes.
        TypeSafeLongID nodeDatabaseID = m_nodeAddressToDatabaseID.get(endpointID.getNodeID());

        List<String> resultsForNode = m_nodeToEndpointCheckResults.get(nodeDatabaseID);
        if (resultsForNode != null) {
            TypeSafeLongID endpointDatabaseID = m_endpointsToDatabaseID.get(endpointID);
            // Only this result is dropped; other endpoints of the node are still recorded.
            if (endpointDatabaseID == null) {
                LoggerConstants.DEFAULT_LOGGER.warn(
                    LogUtils.format(
                        "Cannot locate endpoint identifier for endpoint: {}.",
                        LogUtils.forReport(m_reportConfig),
                        LogUtils.forScan(m_scanID)
                    ),
                    endpointID
                );
                return;
            }
            String resultKey = AssessmentResultFormatter.formatKey(result.getKey());
            String proof = AssessmentResultFormatter.formatProof(result.getProof());
            resultsForNode.add(Postgres.buildCopyRow(
                ((Long)endpointDatabaseID.getID()).toString(), // can't put long on to a stream
                vulnID.toString(),
                STATUS_TRANSLATOR.get(status),
                resultKey,
                proof
            ));

        } else if (m_nodeToEndpointCheckResults.containsKey(nodeDatabaseID)) {
            LoggerConstants.DEFAULT_LOGGER.warn(
                LogUtils.format(
                    "Ignoring endpoint vulnerability check result. Node {} is already marked completed.",
                    LogUtils.forReport(m_reportConfig),
                    LogUtils.forScan(m_scanID)
                ),
                endpointID.getNodeID().getAddress()
            );
        }
    }

    @Override
    public void nodeComplete(ScanNodeID identifier, long completeTime, AssetAssessmentStatus resultStatus) {
        // Results of a node that ends in any other status stay buffered and are never written. A
        // later reset discards them.
        if (AssetAssessmentStatus.COMPLETE != resultStatus) {
            return;
        }

        TypeSafeLongID nodeDatabaseID = m_nodeAddressToDatabaseID.get(identifier);
        if (nodeDatabaseID == null) {
            return;
        }

        // Either list is null if this node was never started or had already completed.
        List<String> nodeResults = m_nodeToNodeCheckResults.get(nodeDatabaseID);
        List<String> endpointResults = m_nodeToEndpointCheckResults.get(nodeDatabaseID);
        // A null entry marks the node as completed
        m_nodeToNodeCheckResults.put(nodeDatabaseID, null);
        m_nodeToEndpointCheckResults.put(nodeDatabaseID, null);

        try {
            // Both entries are marked completed before writing, so no rows are buffered or written
            // twice. If the node write fails, the endpoint rows for this node are never written.
            m_nodeTestsStream.write(nodeResults);
            m_endpointTestsStream.write(endpointResults);
        } catch (IOException e) {
            // Write failures are only logged, and reading continues with the next node.
            LoggerConstants.DEFAULT_LOGGER.warn("Problem writing node and endpoint data for invulnerable reports.", e);
        }

        LoggerConstants.DEFAULT_LOGGER.debug(
            LogUtils.format(
                "Completed reading node {}, releasing check results.",
                LogUtils.forReport(m_reportConfig),
                LogUtils.forScan(m_scanID)
            ),
            identifier.getAddress()
        );
    }

    @Override
    public void scanComplete() throws ScanEventHandlingException {
        // Every terminal scan event discards the rows of nodes that have not completed.
        reset();
    }

    @Override
    public void scanPause(String reason) throws ScanEventHandlingException {
        reset();
    }

    @Override
    public void scanStop(String reason) throws ScanEventHandlingException {
        reset();
    }

    @Override
    public void scanFail(String reason) throws ScanEventHandlingException {
        reset();
    }
}
