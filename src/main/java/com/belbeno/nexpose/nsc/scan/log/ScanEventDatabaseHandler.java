/*
 * Records one scan's lifecycle in the database and keeps that scan's policy bookkeeping in memory.
 * init must run first, and setScanService must come before it unless storage is skipped. init sets
 * the scan and silo IDs and a fresh PolicyScanStructures, which the later status, duration and
 * policy-rule-count events all read. Based on the scan service's status, init either inserts new
 * scan, pool and target rows or updates existing rows for a resumed scan. It then loads policy
 * rule counts and control policy IDs. Each status event becomes a one-letter code stored with the
 * current timestamp.
 */
package com.belbeno.nexpose.nsc.scan.log;

import com.google.common.base.Objects;
import com.belbeno.assessment.policy.Policy;
import com.belbeno.assessment.policy.PolicyManager;
import com.belbeno.db.postgres.Postgres;
import com.belbeno.log.LoggerConstants;
import com.belbeno.multitenant.silo.SiloID;
import com.belbeno.net.AddressRange;
import com.belbeno.net.DNSName;
import com.belbeno.net.IPAddress;
import com.belbeno.nex.domain.policy.PolicyBenchmarkID;
import com.belbeno.nex.domain.policy.PolicyCategoryID;
import com.belbeno.nex.domain.policy.PolicyID;
import com.belbeno.nex.domain.policy.PolicyScanStructures;
import com.belbeno.nex.nsc.asset.group.AssetGroupID;
import com.belbeno.nex.nsc.asset.node.dao.NodeIDRowMapper;
import com.belbeno.nex.scan.ScanID;
import com.belbeno.nex.system.repo.DatabaseRepository;
import com.belbeno.nex.system.silo.MultiTenancyScope;
import com.belbeno.nexpose.log.LogUtils;
import com.belbeno.nexpose.nsc.scan.ScanResultsImportException;
import com.belbeno.nexpose.nsc.scan.ScanService;
import com.belbeno.nexpose.scan.ScanConfig;
import com.belbeno.nexpose.scan.ScanStatus;
import com.belbeno.nexpose.scan.ScanType;
import com.belbeno.nexpose.scan.ScannableScanConfig;
import com.belbeno.scan.log.handler.IScanEventHandler;
import com.belbeno.scan.log.handler.ScanEventHandlingException;
import com.belbeno.spring.jdbc.query.QueryExecutor;
import com.belbeno.spring.jdbc.query.Variables;
import com.belbeno.spring.jdbc.query.parameters.Parameters;

import java.sql.SQLException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jdbc.support.rowset.SqlRowSet;

/**
 * DatabaseRepository supplies the m_queryExecutor field and the getSQL lookups that every write
 * and query in this class goes through.
 */
public class ScanEventDatabaseHandler extends DatabaseRepository<ScanEventDatabaseHandler> implements IScanEventHandler,
                                                                                                      AutoCloseable {

    /**
     * Set by init; scanID() returns it, and the status and duration updates key their rows by it,
     * so those updates have no scan to name until init has run.
     */
    private ScanID m_scanID;
    /**
     * The silo of the scan config's ID, taken in init; getPolicyID adds it to the benchmark ID of
     * each policy that is not in the global scope.
     */
    private SiloID m_siloID;

    /**
     * True when the scan template enables at least one policy; it controls both whether init
     * registers a new policy scan and whether it loads rule counts.
     */
    private boolean m_isPolicyScan;
    /**
     * init reads the scan's status from this service unless skipScanStorage is true, so it must be
     * set before that call.
     */
    private ScanService m_scanService;

    /**
     * Replaced on each init and filled in by setupPolicyScan, scanPolicyEnabledRuleCount and
     * setupControlPolicies with rule counts, per-policy inference flags and control policy IDs.
     */
    private PolicyScanStructures m_policyStateStructures;

    private static final Logger LOGGER = LoggerFactory.getLogger(ScanEventDatabaseHandler.class);

    public void setScanService(ScanService scanService){

        m_scanService = scanService;
    }
    public ScanID scanID() {
        return m_scanID;
    }

    /**
     * Returns the same structures object this handler keeps writing to, so callers see later
     * updates made by policy events.
     */
    public PolicyScanStructures getPolicyScanStateStructures() {
        return m_policyStateStructures;
    }

    //------------------------------------------------------------------------------------------------------------------
    //------------------------------------------------------------------------------------------------------------------
    // Scan completion operations below
    //------------------------------------------------------------------------------------------------------------------
    //------------------------------------------------------------------------------------------------------------------

    @Override
    public synchronized void close() {
    }

    /**
     * updateScanDuration ignores a null duration; a ScanEventHandlingException from the store is
     * wrapped with a message saying the duration could not be stored.
     */
    @Override
    public synchronized void scanDuration(Duration duration) throws ScanEventHandlingException {
        try {
            updateScanDuration(duration);
        } catch (ScanEventHandlingException e) {
            throw new ScanEventHandlingException("Unable to store scan duration.", e);
        }
    }

    /**
     * Stores status code C with no reason; pause, stop and fail below work the same way with P, S
     * and E and pass the caller's reason through.
     */
    public synchronized void scanComplete() throws ScanEventHandlingException {
        try {
            updateScan("C", null);
        } catch (ScanEventHandlingException e) {
            throw new ScanEventHandlingException("Unable to store scan complete status.", e);
        }
    }

    /**
     * Pause status P with the caller's reason; a failure is rewrapped with a pause-specific
     * message.
     */
    public synchronized void scanPause(String reason) throws ScanEventHandlingException {
        try {
            updateScan("P", reason);
        } catch (ScanEventHandlingException e) {
            throw new ScanEventHandlingException("Unable to store scan pause status.", e);
        }
    }

    /**
     * Stop status S with the caller's reason, rewrapped the same way on failure.
     */
    public synchronized void scanStop(String reason) throws ScanEventHandlingException {
        try {
            updateScan("S", reason);
        } catch (ScanEventHandlingException e) {
            throw new ScanEventHandlingException("Unable to store scan stop status.", e);
        }
    }

    /**
     * Failure status E with the caller's reason, rewrapped the same way on failure.
     */
    public synchronized void scanFail(String reason) throws ScanEventHandlingException {
        try {
            updateScan("E", reason);
        } catch (ScanEventHandlingException e) {
            throw new ScanEventHandlingException("Unable to store scan failure status.", e);
        }
    }

    //------------------------------------------------------------------------------------------------------------------
    //------------------------------------------------------------------------------------------------------------------
    // Policy state entry points below
    //------------------------------------------------------------------------------------------------------------------
    //------------------------------------------------------------------------------------------------------------------

    @Override
    public synchronized void scanPolicyEnabledRuleCount(String scope,
                                                        String benchmarkName,
                                                        String benchmarkVersion,
                                                        String policyName,
                                                        int ruleCount)
            throws ScanEventHandlingException
    {
        // The key is built the same way setupPolicyScan built it, so the silo is dropped only for
        // global scope; a difference in any part makes the lookup below miss.
        PolicyID policyID = getPolicyID(scope, benchmarkName, benchmarkVersion, policyName);
        // A policy with no expected count from init is only logged, and no row is written and no
        // inference flag is set for it.
        if (!m_policyStateStructures.getEnabledPolicyRuleCounts().containsKey(policyID)) {
            LoggerConstants.DEFAULT_LOGGER.error("The policy {} does not exist, unable to process the status of the policy.", policyID);
            return;
        }

        int checkRuleCount = m_policyStateStructures.getEnabledPolicyRuleCounts().get(policyID);

        // For example, if init loaded 12 rules for the policy and the engine reports 12, the
        // policy is valid; if the engine reports 10, it is stored as invalid and the warning below
        // is logged.
        boolean isValidPolicy = (checkRuleCount == ruleCount);

        if (!isValidPolicy) {
            Object[] args = new Object[] {policyName.toString(), Integer.toString(checkRuleCount), Integer.toString(ruleCount) };
            LoggerConstants.DEFAULT_LOGGER.warn("Policy N/A inference is turned off for {} expected {} but got {} rules loaded.", args);
        }

        // Saves the validity flag, using the policy's scope short string, name, benchmark name and
        // benchmark version as parameters.
        m_queryExecutor.update(
                getSQL("q_newPolicyLoadStatus"),
                Parameters.params()
                        .set("policyValid", isValidPolicy)
                        .set("scope", policyID.getScope().getShortString())
                        .set("policyName", policyID.getID())
                        .set("benchmarkName", policyID.getPolicyBenchmarkID().getID())
                        .set("benchmarkVersion", policyID.getPolicyBenchmarkID().getVersion())
        );


        // Replaces the FALSE that setupPolicyScan put there, so anyone reading the structures sees
        // the result of this rule-count check.
        m_policyStateStructures.getPolicyRuleInferenceMap().put(
                policyID,
                isValidPolicy
        );

    }

    //------------------------------------------------------------------------------------------------------------------
    //------------------------------------------------------------------------------------------------------------------
    // Private Entry Points Below
    //------------------------------------------------------------------------------------------------------------------
    //------------------------------------------------------------------------------------------------------------------


    @Override
    protected ScanEventDatabaseHandler self() {
        return this;
    }

    /**
     * If the scope equals the global scope's short string, the benchmark ID gets a null silo; any
     * other scope uses m_siloID, so init must have set it before this is called.
     */
    private PolicyID getPolicyID(String scope, String benchmarkName, String benchmarkVersion, String policyName) {

        // global policies carry no silo
        SiloID resolvedPolicySiloID = scope.equals(MultiTenancyScope.GLOBAL.getShortString())
                                      ? null
                                      : m_siloID;

        PolicyBenchmarkID policyBenchmarkID = new PolicyBenchmarkID(benchmarkName, benchmarkVersion, resolvedPolicySiloID);
        PolicyID policyID = new PolicyID(policyBenchmarkID, policyName);
        return policyID;
    }


    //------------------------------------------------------------------------------------------------------------------
    //------------------------------------------------------------------------------------------------------------------
    // This is where the scan started by the console are initialized below
    //------------------------------------------------------------------------------------------------------------------
    //------------------------------------------------------------------------------------------------------------------
    void init(ScannableScanConfig scanTargets,
                     ScanConfig scanConfig,
                     ScanID scanID,
                     boolean resume) throws SQLException, ScanResultsImportException {
        // The console form passes -1 as both parent and engine ID, so neither pool-scan method
        // writes anything, and scan storage is not skipped.
        init(scanTargets,scanConfig,scanID,-1L,-1,false, resume);
    }



    void init(ScannableScanConfig scanTargets,
                     ScanConfig scanConfig,
                     ScanID scanID,
                     int engineID, boolean skipScanStorage) throws SQLException, ScanResultsImportException {
        // The engine form has no parent (-1) and never resumes, so a scan that is not running gets
        // its rows updated but keeps its paused nodes.
        init(scanTargets,scanConfig,scanID,-1L,engineID, skipScanStorage, false);
    }


    /**
     * The order matters: IDs and fresh structures are set first, then storage, then policy setup,
     * because setupPolicyScan and getPolicyID read m_scanID and m_siloID.
     */
    void init(ScannableScanConfig scanTargets,
                     ScanConfig scanConfig,
                     ScanID scanID,
                     long parentEngineID,
                     int engineID,
                     boolean skipScanStorage, boolean resume) throws SQLException, ScanResultsImportException {

        m_scanID = scanID;

        m_siloID = scanConfig.getID().getSiloID();

        // An empty set of enabled policies skips both the new policy scan registration and the
        // rule-count loading.
        m_isPolicyScan = !scanConfig.getScanTemplate().getEnabledPolicies().isEmpty();
        // Created again on every init, which drops any policy state from an earlier init on this
        // instance.
        m_policyStateStructures = new PolicyScanStructures();

        // When storage is skipped, no scan, pool or target rows are touched, but policy and
        // control structures are still built.
        if (!skipScanStorage) {
            // A running status is treated as a new scan, which gets a pool row, target rows and a
            // policy scan; any other status is treated as a resume of rows that already exist.
            if (m_scanService.getScanStatus(m_scanID) == ScanStatus.STATUS_RUNNING){
            storeScanPoolScan(parentEngineID, engineID, m_scanID);
            storeScanTargetConfiguration(scanTargets, m_scanID);

            if (m_isPolicyScan) {
                m_scanService.newPolicyScan(m_scanID, scanConfig);
            }

            }else{
            // The pool row is updated before the scan row; if the scan row update does not change
            // exactly one row, init throws before any paused nodes are deleted or policies loaded.
            storeResumedScanPoolScan(m_scanID, parentEngineID, engineID);
            storeResumedScan(m_scanID, parentEngineID, engineID);
                if(resume){
                    // Only when resume is true are the nodes left incomplete by the pause removed.
                    deletePausedScanNodes(m_scanID);
                }
            }
        }

        if (m_isPolicyScan) {
            setupPolicyScan(scanConfig);
        }

        // Runs whether or not the scan has enabled policies, so control policy IDs are collected
        // for every scan that reaches this point.
        setupControlPolicies();
    }

    /**
     * For the five listed scan types, writes the site-scan link and then six target lists, each as
     * one batch; any other type throws IllegalArgumentException before anything is written.
     */
    private void storeScanTargetConfiguration(ScannableScanConfig scannableScanConfig ,ScanID scanID){
        ScanType scanType = scannableScanConfig.getScanType();

        switch (scanType) {

            case SCAN_TYPE_ADHOC:
            case SCAN_TYPE_SCHEDULED:
            case SCAN_TYPE_IMPORT:
            case SCAN_TYPE_AGENT_IMPORT:
            case SCAN_TYPE_AUTOMATED:

                // Links the scan to the config's consumer ID, stored as the site ID.
                m_queryExecutor.update(getSQL("q_newSiteScan"),
                        Parameters.params()
                                .set("siteID", scannableScanConfig.getConsumerID())
                                .set("scanID", scanID)
                );

                // included starting address
                List<Parameters> includedRanges = new ArrayList<>();
                Iterator<AddressRange<IPAddress>> includedRangeIter = scannableScanConfig.includedAddressRanges();
                while (includedRangeIter.hasNext()) {
                    AddressRange iRange = includedRangeIter.next();
                    includedRanges.add(Parameters.params()
                            .set("scanID", scanID)
                            .set("startIP", ((IPAddress) iRange.from()).toString())
                            .set("endIP", Objects.equal(iRange.from(), iRange.to()) ? null : ((IPAddress) iRange.to()).toString())
                    );
                }

                m_queryExecutor.batchUpdate(getSQL("q_newScanIncludedIPRange"), includedRanges);

                //excluded starting address
                List<Parameters> excludedRanges = new ArrayList<>();
                Iterator<AddressRange<IPAddress>> excludedRangeIter = scannableScanConfig.excludedAddressRanges();
                while (excludedRangeIter.hasNext()) {
                    AddressRange eRange = excludedRangeIter.next();
                    // Excluded ranges follow the same rule: when start equals end, endIP is null.
                    excludedRanges.add(Parameters.params()
                            .set("scanID", scanID)
                            .set("startIP", ((IPAddress) eRange.from()).toString())
                            .set("endIP", Objects.equal(eRange.from(), eRange.to()) ? null : ((IPAddress) eRange.to()).toString())
                    );
                }

                m_queryExecutor.batchUpdate(getSQL("q_newScanExcludedIPRange"), excludedRanges);

                //included named host

                List<Parameters> includedHosts = new ArrayList<>();
                Iterator<DNSName> includedHostsIter = scannableScanConfig.includedNamedHosts();
                while (includedHostsIter.hasNext()) {
                    DNSName host = includedHostsIter.next();
                    // Named hosts are stored as the text of their DNS names, one batch row each.
                    includedHosts.add(Parameters.params()
                            .set("scanID", scanID)
                            .set("hostName", host.toString())
                    );
                }

                m_queryExecutor.batchUpdate(getSQL("q_newIncludedScanHosts"), includedHosts);

                //excluded named host
                List<Parameters> excludedHosts = new ArrayList<>();
                Iterator<DNSName> excludedHostsIter = scannableScanConfig.excludedNamedHosts();
                while (excludedHostsIter.hasNext()) {
                    DNSName host = excludedHostsIter.next();
                    excludedHosts.add(Parameters.params()
                            .set("scanID", scanID)
                            .set("hostName", host.toString())
                    );
                }

                m_queryExecutor.batchUpdate(getSQL("q_newExcludedScanHosts"), excludedHosts);

                //included asset groups
                List<Parameters> includedGroups = new ArrayList<>();
                // The double cast through a raw List lets the returned IDs be used as
                // AssetGroupID; each element is cast only when the loop reads it.
                List<AssetGroupID> includedGroupsIter = (List<AssetGroupID>) (List) scannableScanConfig.getIncludedScanTargets().assetGroupIDs();

                for (AssetGroupID id : includedGroupsIter) {
                    includedGroups.add(Parameters.params()
                            .set("scanID", scanID)
                            .set("groupID", id)
                    );
                }

                m_queryExecutor.batchUpdate(getSQL("q_newIncludedAssetGroups"), includedGroups);

                //excluded asset groups
                List<Parameters> excludedGroups = new ArrayList<>();
                // Excluded groups are cast through a raw List in the same way.
                List<AssetGroupID> excludedGroupsIter = (List<AssetGroupID>) (List) scannableScanConfig.getExcludedScanTargets().assetGroupIDs();

                for (AssetGroupID id : excludedGroupsIter) {
                    excludedGroups.add(Parameters.params()
                            .set("scanID", scanID)
                            .set("groupID", id)
                    );
                }

                m_queryExecutor.batchUpdate(getSQL("q_newExcludedAssetGroups"), excludedGroups);
                break;
            default:
                throw new IllegalArgumentException("Illegal scan type " + scanType + '.');
        }
    }

    /**
     * Resets the scan row for resuming; the update must change exactly one row, and zero or
     * several rows raise ScanResultsImportException.
     */
    private void storeResumedScan(ScanID scanID, long parentEngineID, int engineID)
    throws ScanResultsImportException {
        //Update the scan row for resuming
        int scansRowsUpdated = m_queryExecutor.update(getSQL("q_resumeScan"),
                Parameters.params()
                        .set("scanID", scanID)
        );
        if (scansRowsUpdated != 1){
            throw new ScanResultsImportException("Expected resume update scans count of 1, received " + scansRowsUpdated);
        }
    }

    /**
     * Looks up the node IDs still marked as paused for this scan, then removes them in one
     * statement whose SQL takes the ID set as a template variable; nothing runs when the set is
     * null or empty.
     */
    private void deletePausedScanNodes(ScanID scanID)
            throws ScanResultsImportException {
        // Idea is to delete all paused incomplete nodes associated with the scan.
        Set<?> pausedNodes = (Set<?>) m_queryExecutor.query(getSQL("q_getPausedNodesForScan"),
                Parameters.params()
                        .set("scanID", scanID),
                new NodeIDRowMapper().extractSet()
        );

        if (pausedNodes != null && !pausedNodes.isEmpty()){
            // Start time for the elapsed time shown in the second log line.
            long startTime = System.currentTimeMillis();
            LoggerConstants.DEFAULT_LOGGER.info(LogUtils.format("Deleting {} incomplete nodes.", LogUtils.forScan(scanID)), pausedNodes.size());

            m_queryExecutor.update(getSQL("q_deleteNodesForScan",
                            Variables.vars().set("nodeIDs", pausedNodes)),
                    Parameters.params()
                            .set("scanID", scanID)
            );

            LoggerConstants.DEFAULT_LOGGER.info(LogUtils.format("Deleted {} incomplete nodes.", LogUtils.forScan(scanID), LogUtils.withTime(startTime)), pausedNodes.size());
        }
    }



    /**
     * Seeds the structures from inference results already stored for this scan, falling back to
     * the template's enabled policies when there are none. Each chosen policy then gets its rule
     * count from the database and its inference flag set to FALSE, so flags loaded in the first
     * loop are replaced before the engine reports any counts.
     */
    private void setupPolicyScan(ScanConfig scanConfig) throws SQLException {

        List<PolicyID> scanPolicyIDs = new ArrayList<>();

        // Scan marked as non-applicable previously
        SqlRowSet rsPolicyResults = m_queryExecutor.queryForRowSet(
                getSQL("q_getInferredNotApplicablePoliciesForScan"),
                Parameters.params()
                        .set("scanID", m_scanID)
        );

        while (rsPolicyResults.next()) {
            PolicyID policyID = getPolicyID(
                    rsPolicyResults.getString("policy_scope"),
                    rsPolicyResults.getString("benchmark_name"),
                    rsPolicyResults.getString("benchmark_version"),
                    rsPolicyResults.getString("policy_name")
            );
            // The stored flag recorded here is set to FALSE by the rule-count loop below.
            m_policyStateStructures.getPolicyRuleInferenceMap().put(policyID, rsPolicyResults.getBoolean("policy_valid"));
            scanPolicyIDs.add(policyID);
        }

        // If we don't have policy inference values then initial scan (standalone engine) we need to add the list of policy id's to be prepped for a check against policy load counts.
        if (scanPolicyIDs.isEmpty()) {
            // For example, a new scan with no stored results and two enabled policies goes on to
            // look up rule counts for both.
            scanPolicyIDs.addAll(scanConfig.getScanTemplate().getEnabledPolicies());
        }

        if (!scanPolicyIDs.isEmpty()) {

            // Add all the policies.
            for (PolicyID policyID : scanPolicyIDs) {

                // Get number of rules associated with this policy
                SqlRowSet rsRuleCount = m_queryExecutor.queryForRowSet(
                        getSQL("q_getRuleCountForPolicy"),
                        Parameters.params()
                                .set("scope", policyID.getScope().getShortString())
                                .set("policyName", policyID.getID())
                                .set("benchmarkName", policyID.getPolicyBenchmarkID().getID())
                                .set("benchmarkVersion", policyID.getPolicyBenchmarkID().getVersion())
                );

                // If no count is found, the policy is left out of the count map, so a later
                // scanPolicyEnabledRuleCount call for it is logged as unknown and writes nothing.
                if (rsRuleCount.next()) {
                    m_policyStateStructures.getEnabledPolicyRuleCounts().put(policyID, rsRuleCount.getInt("rule_count"));
                } else {
                    LoggerConstants.DEFAULT_LOGGER.error("Unable to determine rule count for policy {}.", policyID);
                }

                // Initialized these to false
                m_policyStateStructures.getPolicyRuleInferenceMap().put(policyID, Boolean.FALSE);

            }
        }
    }



    /**
     * A null duration writes nothing; otherwise the duration in milliseconds is stored against
     * scanID().
     */
    private void updateScanDuration(Duration duration)
    throws ScanEventHandlingException {
        if(duration!=null) {
            m_queryExecutor.update(getSQL("q_updateScanDuration"),
                    Parameters.params()
                            .set("duration", duration.toMillis())
                            .set("scanID", scanID())
            );
            LOGGER.debug("Cumulate active duration value of {} milisecs for scan ID {}", (long) duration.toMillis(), scanID().getID());
        }
    }


    /**
     * Writes status, reason and the current timestamp in one update; removeNullBytes strips NUL
     * characters from the reason first, because Postgres text values cannot contain them.
     */
    private void updateScan(String status, String reason)
            throws ScanEventHandlingException {
       m_queryExecutor.update(getSQL("q_updateScanWithCurrentTimeStamp"),
               Parameters.params()
                        .set("status", status)
                        .set("reason", Postgres.removeNullBytes(reason))
                        .set("scanID", scanID())
       );
   }


    /**
     * Adds the ID of each policy in the controls category from the shared PolicyManager; a null
     * collection adds nothing.
     */
    private void setupControlPolicies() {
      Collection<Policy> listPolicyObjects = PolicyManager.getInstance().getPolicies(
                PolicyCategoryID.CONTROLS_CATEGORYID);
       if (listPolicyObjects != null) {
            for (Policy policy : listPolicyObjects) {
                m_policyStateStructures.getControlPolicies().add(policy.getID());
            }
       }
   }

    /**
     * Runs only for a sub engine scan, meaning a real engine ID and a parent of -1. For example,
     * engine 3 with parent -1 updates its pool row, while engine 3 with parent 7, or engine -1,
     * does nothing. Zero or one updated row is accepted and any other count throws.
     */
    void storeResumedScanPoolScan(ScanID scanID, long parentEngineID, int engineID)
            throws ScanResultsImportException {
        // if this is a sub engine scan
        if (engineID != -1 && parentEngineID == -1) {
            //Update each scan pool row for resuming
            int scanPoolScansRowsUpdated = queryExecutor().update(getSQL("q_resumeScanPoolScan"),
                    Parameters.params()
                            .set("scanID", scanID)
                            .set("engineID", engineID)
            );
            if (scanPoolScansRowsUpdated != 1 && scanPoolScansRowsUpdated != 0) {
                throw new ScanResultsImportException("Expected resume update scan pool scans count of 1 or 0 for scan "
                        + scanID + " and engine " + engineID + ", received " + scanPoolScansRowsUpdated);
            }
        }
    }

    /**
     * Package-visible access to the inherited executor; storeResumedScanPoolScan goes through this
     * method instead of the field.
     */
    QueryExecutor queryExecutor() {
        return m_queryExecutor;
    }

    /**
     * Uses the same sub engine condition as storeResumedScanPoolScan and inserts the pool row
     * without checking how many rows changed.
     */
    private void storeScanPoolScan(long parentEngineID, int engineID, ScanID scanID)
            throws ScanResultsImportException {

        // if this is a sub engine scan
        if (engineID != -1 && parentEngineID == -1) {

            m_queryExecutor.update(getSQL("q_newScanPoolScan"),
                    Parameters.params()
                            .set("scanID", scanID)
                            .set("engineID", engineID)
            );
        }
    }
}
