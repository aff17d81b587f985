/*
 * Reads and writes policy compliance data by running named SQL statements, fetched with getSQL, on
 * m_queryExecutor and turning the result rows into policy, benchmark, rule, summary and override
 * objects. Most reads rebuild identifiers from each row's scope column: a global scope gives a
 * null silo ID, while silo-scoped rows take the current silo from m_siloIDProvider. Check results
 * are stored per scan, so queries over them first ask the injected ScanRepository for the relevant
 * scan IDs and write those IDs, or one scan's table name, into the SQL text before it runs.
 * Higher-level methods chain several of these queries, folding per-node rows into per-policy or
 * per-rule aggregates and attaching rule and check-result overrides afterwards. Writes cover
 * policy synopses, overrides and, for inferred not-applicable results, a new row in the scan's
 * check result table.
 */
package com.belbeno.nexpose.policy;

import com.google.common.base.Joiner;
import com.google.common.collect.Iterables;
import com.belbeno.assessment.policy.BasePolicyObject;
import com.belbeno.assessment.policy.BasePolicyOverride;
import com.belbeno.assessment.policy.IPolicyChangeWalker;
import com.belbeno.assessment.policy.IPolicyItemParent;
import com.belbeno.assessment.policy.Policy;
import com.belbeno.assessment.policy.PolicyBenchmark;
import com.belbeno.assessment.policy.PolicyCheckLocatorType;
import com.belbeno.assessment.policy.PolicyRule;
import com.belbeno.assessment.policy.PolicyRuleOverride;
import com.belbeno.assessment.policy.PolicyRuleSummary;
import com.belbeno.assessment.policy.PolicySummary;
import com.belbeno.assessment.policy.scap.cce.CCEItem;
import com.belbeno.contracts.Contracts;
import com.belbeno.log.LoggerConstants;
import com.belbeno.logging.LogContext;
import com.belbeno.logging.LogMessageBuilder;
import com.belbeno.model.identity.IIdentifiable;
import com.belbeno.model.scap.SupportedSchema;
import com.belbeno.multitenant.silo.SiloID;
import com.belbeno.nex.domain.policy.IdentifiablePolicyRule;
import com.belbeno.nex.domain.policy.PolicyBenchmarkID;
import com.belbeno.nex.domain.policy.PolicyCategory;
import com.belbeno.nex.domain.policy.PolicyCategoryID;
import com.belbeno.nex.domain.policy.PolicyCheckID;
import com.belbeno.nex.domain.policy.PolicyID;
import com.belbeno.nex.domain.policy.PolicyRuleID;
import com.belbeno.nex.domain.policy.PolicySource;
import com.belbeno.nex.domain.policy.dao.IdentifiablePolicyRuleRowMapper;
import com.belbeno.nex.domain.policy.dao.PolicyIDRowMapper;
import com.belbeno.nex.domain.policy.dao.PolicyRuleSurrogateID;
import com.belbeno.nex.domain.policy.dao.PolicySurrogateID;
import com.belbeno.nex.domain.policy.dao.PolicySurrogateIDRowMapper;
import com.belbeno.nex.domain.policy.dao.ScopedPolicySurrogateID;
import com.belbeno.nex.domain.policy.dao.ScopedPolicySurrogateIDRowMapper;
import com.belbeno.nex.domain.policy.oval.OvalAsset;
import com.belbeno.nex.domain.policy.oval.OvalRule;
import com.belbeno.nex.domain.policy.type.PolicyCheckResultType;
import com.belbeno.nex.domain.policy.type.PolicyResultType;
import com.belbeno.nex.domain.vulnerability.exception.VulnerabilityExceptionScope;
import com.belbeno.nex.nsc.asset.AssetID;
import com.belbeno.nex.nsc.asset.node.NodeID;
import com.belbeno.nex.scan.ScanID;
import com.belbeno.nex.system.silo.MultiTenancyScope;
import com.belbeno.nex.system.user.User;
import com.belbeno.nexpose.assets.Asset;
import com.belbeno.nexpose.node.Node;
import com.belbeno.nexpose.policy.mapper.PolicyRowMapper;
import com.belbeno.nexpose.policy.mapper.PolicyRuleRowMapper;
import com.belbeno.nexpose.scan.ScanRepository;
import com.belbeno.spring.jdbc.query.Variables;
import com.belbeno.spring.jdbc.query.parameters.Parameters;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.sql.DataSource;

import org.springframework.jdbc.core.ResultSetExtractor;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.support.GeneratedKeyHolder;
import org.springframework.jdbc.support.KeyHolder;
import org.springframework.stereotype.Repository;

/**
 * Spring repository whose only field of its own is the scan repository; the silo ID provider, user
 * ID provider, query executor and getSQL come from BasePolicyRepository. Every method runs its own
 * queries and builds new result objects on each call, so callers never share returned instances
 * through this class.
 */
@Repository
public class PolicyRepository extends BasePolicyRepository
{
    /**
     * Supplies scan IDs for nodes and policies. Every method that writes scan IDs or a scan's
     * table name into SQL goes through this field, so setScanRepository has to run before any of
     * those methods is called.
     */
    private ScanRepository m_scanRepository;


    /**
     * The base repository receives the data source first, and only then is the JDBC fetch size set
     * to 1000, a hint to the driver for how many rows to pull per round trip, which matters for
     * the long result sets streamed by the extractors below. The repository itself is returned
     * through self() so configuration calls can be chained.
     */
    @Override
    public PolicyRepository setDataSource(DataSource dataSource)
    {
        super.setDataSource(dataSource);

        setJdbcTemplateFetchSize(1000);

        return self();
    }

    /**
     * @param scanRepository the m_scanRepository to set
     */
    public void setScanRepository(ScanRepository scanRepository)
    {
        // Plain assignment with no null check; a null stored here only shows up later, as a
        // NullPointerException inside the scan lookup helpers.
        m_scanRepository = scanRepository;
    }

    /**
     * Loads the stored policy with populate set to true so its whole tree is present for
     * comparison, asks findDifferences to compare it with the incoming policy and report each
     * change to the walker, then calls updatePolicyObjects on that walker. The stored policy must
     * exist, since getPolicy returns null for an unknown ID, and the incoming object must be a
     * BasePolicyObject or the cast throws ClassCastException.
     */
    public void updatePolicy(Policy policy)
    {
        Policy existingPolicy = getPolicy(policy.getTypedID(), true);
        IPolicyChangeWalker walker = getPolicyChangeWalker(policy.getTypedID());

        // The comparison finishes reporting every difference to the walker before
        // updatePolicyObjects is called on the next line, so the walker acts on the complete set
        // of changes.
        existingPolicy.findDifferences((BasePolicyObject) policy, walker);
        walker.updatePolicyObjects();
    }

    /**
     * Builds one PolicySummary per result row for the given policy over the given nodes. Rows are
     * not merged, so the caller gets separate per-node summaries, each already counted as exactly
     * one passing or failing asset. Both arguments must be non-null, and an empty node collection
     * returns an immutable empty list without touching the database.
     */
    public List<PolicySummary> getPolicySummaries(Collection<Node> nodes, PolicyID policyID)
    {
        Contracts.nonNullValue(nodes, "nodes");
        Contracts.nonNullValue(policyID, "policy ID");

        if (nodes.isEmpty())
        {
            return Collections.emptyList();
        }

        // Collect the IDs of the nodes
        Set<Long> nodeIDs = new HashSet<>();
        for (Node node : nodes)
        {
            // A set removes duplicates before the IN-list is bound: nodes with IDs 4, 4 and 7 send
            // just {4, 7}. getID().getID() unwraps the NodeID to the raw long.
            nodeIDs.add(node.getID().getID());
        }

        // The policy is matched on its natural key, that is benchmark name, benchmark version,
        // policy name and the short string of the policy scope, the same key most queries in this
        // class bind.
        return m_queryExecutor.query(getSQL("q_getPolicyDetailsForNodesAndPolicyID"),
                Parameters.params().setCollection("nodeIDs", nodeIDs).
                set("benchmarkName", policyID.getPolicyBenchmarkID().getID()).
                set("benchmarkVersion", policyID.getPolicyBenchmarkID().getVersion()).
                set("policyName", policyID.getID()).
                set("scope", policyID.getScope().getShortString()),
                new ResultSetExtractor<List<PolicySummary>>()
                {
                    @Override
                    public List<PolicySummary> extractData(ResultSet results) throws SQLException
                    {
                        List<PolicySummary> policySummaaries = new ArrayList<>();

                        while (results.next())
                        {
                            // Generate the ID for the benchmark
                            MultiTenancyScope scope = MultiTenancyScope.getMultiTenancyScope(results.getString("scope"));
                            // Global rows get a null silo ID and every other scope takes the
                            // current silo; the same silo ID is reused for the category ID further
                            // down, so category and benchmark always agree on tenancy.
                            SiloID siloID = MultiTenancyScope.GLOBAL.equals(scope) ? null : m_siloIDProvider.getID();
                            // Benchmark name and version are trimmed of surrounding whitespace
                            // before the ID is built; a null column would throw
                            // NullPointerException on trim.
                            PolicyBenchmarkID policyBenchmarkID = new PolicyBenchmarkID(
                                    results.getString("benchmark_name").trim(),
                                    results.getString("benchmark_version").trim(),
                                    siloID);
                            String title = results.getString("title");

                            // Generate the policy
                            PolicySummary policySummary = new PolicySummary(new PolicyID(policyBenchmarkID,
                                    results.getString("policy_name")),
                                    title);

                            // Add all result set data to the policy
                            policySummary.setRulesPassedCount(results.getInt("passed_rules_count"));
                            // The three rule counts must all be set before the compliance test
                            // below, which reads them through isRuleCompliant and isNotApplicable.
                            policySummary.setRulesFailedCount(results.getInt("failed_rules_count"));
                            policySummary.setRulesNACount(results.getInt("na_rules_count"));

                            // Apply compliance
                            if (!policySummary.isRuleCompliant() && !policySummary.isNotApplicable())
                            {
                                // An asset counts as failing only when the summary is neither rule
                                // compliant nor not applicable; every other row, not-applicable
                                // ones included, goes to the pass count. Each row therefore adds
                                // exactly one to one of the two asset counters.
                                policySummary.incrementAssetFailCount();
                            }
                            else
                            {
                                policySummary.incrementAssetPassCount();
                            }

                            // getDate returns a java.sql.Date, so only the date part of scan_end
                            // is kept on the summary.
                            policySummary.setDate(results.getDate("scan_end"));
                            policySummary.addNodeID(new NodeID(results.getLong("node_id")));

                            // Set the category of the policy summary
                            policySummary.setPolicyCategoryID(new PolicyCategoryID(results.getString("category_id"), siloID));

                            // Add this policy to the list for the node
                            policySummaaries.add(policySummary);
                        }

                        return policySummaaries;
                    }

                });
    }

    /**
     * Fetches one rule by benchmark, policy and numeric rule key, then fills its rationale and
     * remediation text lists with two more queries against the same key. The returned rule
     * therefore always carries both lists, each possibly empty.
     */
    public PolicyRule getPolicyRule(PolicyRuleID policyRuleID)
    {
        PolicyRuleRowMapper policyRuleRowMapper = new PolicyRuleRowMapper(policyRuleID.getSiloID());

        PolicyID policyID = Contracts.nonNullValue(policyRuleID, "policy rule ID").getPolicyID();
        PolicyBenchmarkID policyBenchmarkID = policyID.getPolicyBenchmarkID();
        String ruleScope = policyRuleID.getScope().getShortString();

        // Resolves the rule's numeric key once; the same value is bound as BIGINT to the rule
        // query and to both follow-up queries.
        Long ruleID = getPolicyRuleID(policyRuleID);

        // The rule itself is matched on benchmark, policy and numeric key only; the rule's scope
        // affects just which follow-up statements run.
        PolicyRule policyRule = m_queryExecutor.queryForObject(getSQL("q_getPolicyRuleByID"),
                Parameters.params().set("benchmarkName", policyBenchmarkID.getID()).
                set("benchmarkVersion", policyBenchmarkID.getVersion()).
                set("policyName", policyID.getID()).
                set("ruleID", ruleID, Types.BIGINT),
                policyRuleRowMapper);

        // The rule's scope selects the statement pair: a global rule reads rationales and
        // remediations through the global queries, any other scope through the silo queries.
        Boolean global = MultiTenancyScope.GLOBAL.equals(MultiTenancyScope.getMultiTenancyScope(ruleScope));
        String rationaleString = (global) ? "q_getGlobalPolicyRuleRationales" : "q_getSiloPolicyRuleRationales";
        String remediationString = (global) ? "q_getGlobalPolicyRuleRemediations" : "q_getSiloPolicyRuleRemediations";
        policyRule.setRationales(
                m_queryExecutor.queryForList(getSQL(rationaleString),
                Parameters.params().set("ruleID", ruleID, Types.BIGINT),
                String.class));
        policyRule.setRemediations(
                m_queryExecutor.queryForList(getSQL(remediationString),
                Parameters.params().set("ruleID", ruleID, Types.BIGINT),
                String.class));

        return policyRule;
    }

    /**
     * Returns every policy q_getPolicies yields, each mapped with the current silo ID; there are
     * no filter arguments.
     */
    public List<Policy> getPolicies()
    {
        return m_queryExecutor.query(getSQL("q_getPolicies"),
                Parameters.noParams(), new PolicyRowMapper(m_siloIDProvider.getID()));
    }

    /**
     * Builds one summary per known policy and folds into it the per-node rows of scans newer than
     * 90 days for the current user. Policies with no recent rows still appear, with empty counts,
     * and the list keeps the order getPolicies returned because the base map is a LinkedHashMap.
     */
    public List<PolicySummary> getPolicySummaries()
    {
        // The minus 90 days date is a HARD CODED setting for now
        Calendar queryDate =  Calendar.getInstance();
        // Calendar.add rolls across month and year boundaries, so during the first 90 days of a
        // year the cutoff falls in the previous year.
        queryDate.add(Calendar.DAY_OF_YEAR, -90);

        // Set all the policies as the base
        final Map<PolicyID, PolicySummary> policySummaries = new LinkedHashMap<>();
        for (Policy policy : getPolicies())
        {
            // Each base summary is keyed by the policy's typed ID and carries title and category;
            // per-node rows are attached to it later by that key.
            policySummaries.put(policy.getTypedID(), new PolicySummary(policy.getTypedID(), policy.getTitle(), policy.getPolicyCategoryID()));
        }
        // The query is bound to the current user's ID and the cutoff date. The extractor fills the
        // base summaries in place and returns them as a new list, which becomes the method's
        // result.
        List<PolicySummary> summaries = m_queryExecutor.query(getSQL("q_getPolicySummaries"),
                Parameters.params().
                set("userID", m_userIDProvider.getID().getID()).
                set("scanDate", queryDate.getTime()),
                new ResultSetExtractor<List<PolicySummary>>()
                {
                    @Override
                    public List<PolicySummary> extractData(ResultSet results) throws SQLException
                    {
                        while (results.next())
                        {
                            // Scope is compared as a short string here instead of being parsed,
                            // with the same outcome as elsewhere: global gives a null silo ID, any
                            // other value the current silo.
                            SiloID siloID = (MultiTenancyScope.GLOBAL.getShortString().equals(results.getString("scope"))) ? null : m_siloIDProvider.getID();

                            // Creating the policy node details
                            PolicyBenchmarkID benchmarkID = new PolicyBenchmarkID(
                                    results.getString("benchmark_name"),
                                    results.getString("benchmark_version"),
                                    siloID);
                            // The PolicyID is rebuilt from the row without trimming, and it must
                            // equal a typed ID from getPolicies for the base lookup below to find
                            // its summary.
                            PolicyID policyID = new PolicyID(benchmarkID, results.getString("policy_name"));

                            // Getting the policy base
                            PolicySummary policySummaryBase = policySummaries.get(policyID);

                            // Creating the policy node details (to be joined to the policy base)
                            PolicySummary policySummary = new PolicySummary(policyID, policySummaryBase.getPolicyTitle());

                            // Add all result set data to the policy
                            policySummary.setRulesFailedCount(results.getInt("failed_rules_count"));
                            // Each row is one node's counts for one policy, held in a fresh
                            // summary that is then joined to the policy's base.
                            policySummary.setRulesPassedCount(results.getInt("passed_rules_count"));
                            policySummary.setRulesNACount(results.getInt("na_rules_count"));

                            // Adding the node details
                            policySummary.addNodeID(new NodeID(results.getLong("node_id")));

                            // Set the compliance
                            if (!policySummary.isRuleCompliant() && !policySummary.isNotApplicable())
                            {
                                // Same asset-compliance rule as the other summary builders: a fail
                                // only when neither rule compliant nor not applicable.
                                policySummary.incrementAssetFailCount();
                            }
                            else
                            {
                                policySummary.incrementAssetPassCount();
                            }

                            // Join the node policy back into the list of node policies
                            policySummaryBase.addPolicySummary(policySummary);
                        }

                        // Returns every base summary, including policies that had no rows in the
                        // window, in getPolicies order.
                        return new ArrayList<>(policySummaries.values());
                    }

                });

        return summaries;
    }

    /**
     * Lists the check results of one rule on one node. Only the node's own scans are written into
     * the SQL, so only their result tables are read; the rule is matched by name, policy and
     * benchmark key and the rule's scope.
     */
    public List<PolicyCheckResultSummary> getPolicyCheckResults(NodeID nodeID, PolicyRuleID policyRuleID)
    {
        Contracts.nonNullValue(nodeID, "node ID");
        Contracts.nonNullValue(policyRuleID, "policy rule ID");

        // Querying for the results
        PolicyID policyID = policyRuleID.getPolicyID();
        PolicyBenchmarkID policyBenchmarkID = policyID.getPolicyBenchmarkID();

        List<PolicyCheckResultSummary> checkResults =
                m_queryExecutor.query(findReplaceScanIDsForNodes("q_getPolicyCheckResultsForNodeAndPolicyRule",
                Arrays.asList(nodeID)),
                Parameters.params().
                set("nodeID", nodeID.getID()).
                set("ruleName", policyRuleID.getID()).
                set("policyName", policyID.getID()).
                set("benchmarkName", policyBenchmarkID.getID()).
                set("benchmarkVersion", policyBenchmarkID.getVersion()).
                set("scope", policyRuleID.getScope().getShortString()),
                new PolicyCheckResultRowMapper());

        return checkResults;
    }

    /**
     * Summarizes each known policy over the given assets, using for each policy only the newest
     * node of each asset that holds it. Nodes are copied rather than changed: each copy starts
     * with no policy IDs, receives exactly the policies it is newest for, and then per-node rows
     * from getPolicySummaries(NodeID) are folded into the matching policy base. The assets
     * argument must be non-null.
     */
    public List<PolicySummary> getPolicySummaries(Collection<Asset> assets)
    {
        // Validating the input
        if (assets == null)
        {
            throw new IllegalArgumentException("The assets parameter cannot be null");
        }

        // Generate set of nodes that have the latest results against the list of policoes
        // Note: Check the definition -- the last node to ever be scanned for this policy
        Map<NodeID, Node> nodeMap = new HashMap<>();
        for (Asset asset : assets)
        {
            // Holds, for this asset only, the highest node ID seen per policy; the code treats the
            // larger node ID as the later node.
            Map<PolicyID, NodeID> policyIDs = new HashMap<>();
            for (Node node : asset.getNodes())
            {
                if (node.isPolicyNode())
                {
                    // Generate the copy of the node
                    Node nodeToAdd = new Node(node.getID());
                    // The copy keeps only ID, scan end and scan status; policy IDs are added later
                    // so the copy lists only policies it wins.
                    nodeToAdd.setScanEnd(node.getScanEnd());
                    nodeToAdd.setScanStatus(node.getScanStatus());

                    // Tag each node to the relevant policies
                    for (PolicyID policyID : node.getPolicyIDs())
                    {
                        NodeID currentNodeID = policyIDs.get(policyID);
                        // For an asset whose nodes 5 and 9 both hold policy P, node 5 may first
                        // become P's entry and is then replaced by 9 because 5 < 9; if 9 is
                        // visited first, 5 never replaces it.
                        if (currentNodeID == null || currentNodeID.getID() < node.getID().getID())
                        {
                            policyIDs.put(policyID, node.getID());
                        }
                    }

                    // Every policy node is stored here, even ones the loop below removes again.
                    nodeMap.put(nodeToAdd.getID(), nodeToAdd);
                }
            }

            // Remove any nodes that are not the latest node for a policy
            for (NodeID nodeID : asset.getNodeIDs())
            {
                // Continuing the example, node 5 is no longer any policy's value and is removed,
                // while node 9 stays. A node that wins at least one policy survives even when it
                // lost another.
                if (!policyIDs.containsValue(nodeID))
                {
                    nodeMap.remove(nodeID);
                }
            }

            // Apply the policies to each node
            for (Map.Entry<PolicyID, NodeID> entry : policyIDs.entrySet())
            {
                // Each winning node was put into nodeMap above and is kept by the removal loop, so
                // the lookup finds its copy; the copy now lists exactly the policies it is newest
                // for.
                nodeMap.get(entry.getValue()).addPolicyID(entry.getKey());
            }
        }

        // Set all the policies as the base
        Map<PolicyID, PolicySummary> policySummaries = new LinkedHashMap<>();
        List<Policy> policies = getPolicies();
        PolicySurrogateID surrogate = null;

        for (Policy policy : policies)
        {
            // One surrogate ID query runs per policy, so this loop issues as many extra queries as
            // getPolicies returned policies.
            surrogate = getPolicySurrogateID(policy.getTypedID());
            PolicySummary summary = new PolicySummary(policy.getTypedID(), policy.getTitle(), policy.getPolicyCategoryID());
            summary.setPolicySurrogateID(surrogate);
            policySummaries.put(policy.getTypedID(), summary);
        }

        // Get the details for the nodes
        for (Node node : nodeMap.values())
        {
            Set<PolicyID> policyIDs = node.getPolicyIDs();
            // One more query runs per surviving node, so the total cost grows with the number of
            // latest policy nodes.
            for (PolicySummary summary : getPolicySummaries(node.getID()))
            {
                // Accommodating the potential race-condition where the asset policy detail
                // is out of sync with the actual node, so verify here that the found policy
                // is one attached to the node
                if (!policyIDs.contains(summary.getPolicyID()))
                {
                    continue;
                }

                PolicySummary base = policySummaries.get(summary.getPolicyID());

                // Folding adds the node's counts and asset pass or fail to the policy base.
                base.addPolicySummary(summary);

                // Set the date
                base.setDate(summary.getDate());
            }
        }

        // Policies with no surviving node rows are still returned with empty counts.
        return new ArrayList<PolicySummary>(policySummaries.values());
    }

    /**
     * Returns one summary per policy row recorded for a single node, each counted as one passing
     * or failing asset and carrying the policy's surrogate ID from policy_uid. The NodeID object
     * itself, after the null contract, is what gets bound as nodeID.
     */
    public List<PolicySummary> getPolicySummaries(NodeID nodeID)
    {
        return m_queryExecutor.query(getSQL("q_getPolicyDetailsForNode"),
                Parameters.params().set("nodeID", Contracts.nonNullValue(nodeID, "node ID")),
                new ResultSetExtractor<List<PolicySummary>>()
                {

                    @Override
                    public List<PolicySummary> extractData(ResultSet results) throws SQLException
                    {
                        // Gather the policies for the given node
                        List<PolicySummary> policyList = new ArrayList<>();

                        while (results.next())
                        {
                            // Generate the ID for the benchmark
                            MultiTenancyScope scope = MultiTenancyScope.getMultiTenancyScope(results.getString("scope"));
                            // Global rows get a null silo ID; the same silo feeds the benchmark ID
                            // and the category ID built below.
                            SiloID siloID = MultiTenancyScope.GLOBAL.equals(scope) ? null : m_siloIDProvider.getID();
                            PolicyBenchmarkID policyBenchmarkID = new PolicyBenchmarkID(
                                    results.getString("benchmark_name").trim(),
                                    results.getString("benchmark_version").trim(),
                                    siloID);

                            // Generate the policy
                            PolicyID policyID = new PolicyID(policyBenchmarkID, results.getString("policy_name"));
                            String policyTitle = results.getString("title");
                            PolicySummary policySummary = new PolicySummary(policyID, policyTitle);

                            // Add all result set data to the policy
                            policySummary.setRulesPassedCount(results.getInt("passed_rules_count"));
                            policySummary.setRulesFailedCount(results.getInt("failed_rules_count"));
                            policySummary.setRulesNACount(results.getInt("na_rules_count"));
                            // Of the row-level summary builders in this class, only this one fills
                            // the surrogate ID straight from the row.
                            policySummary.setPolicySurrogateID(new PolicySurrogateID(results.getLong("policy_uid")));

                            // Setting the compliance
                            if (!policySummary.isRuleCompliant() && !policySummary.isNotApplicable())
                            {
                                // Same one-asset-per-row rule as the other builders, counted
                                // before the summary is returned to the asset-based overload for
                                // folding.
                                policySummary.incrementAssetFailCount();
                            }
                            else
                            {
                                policySummary.incrementAssetPassCount();
                            }

                            policySummary.setDate(results.getDate("scan_end"));
                            // The node ID comes from the row, so it matches the node passed in.
                            policySummary.addNodeID(new NodeID(results.getLong("node_id")));

                            // Set the category of the policy
                            policySummary.setPolicyCategoryID(new PolicyCategoryID(results.getString("category_id"), siloID));

                            // Add the policy to the list of policies
                            policyList.add(policySummary);
                        }

                        return policyList;
                    }

                });
    }

    /**
     * Stores a check-result override and returns its generated ID, or null when the insert reports
     * no rows. When the overridden result is an inferred not-applicable one, a real result row is
     * inserted first into the scan's own result table and its generated result_id replaces the ID
     * carried by the override, so the override row points at a stored result. A null argument
     * throws IllegalArgumentException.
     */
    public BasePolicyOverride.PolicyOverrideID createPolicyCheckResultOverride(PolicyCheckResultOverride policyCheckResultOverride)
    {
        if (policyCheckResultOverride == null)
        {
            throw new IllegalArgumentException("Policy check result override cannot be null.");
        }

        // Data needed to add a record should be given directly from client
        long policyCheckResultID = policyCheckResultOverride.getPolicyCheckResult().getID().getID();
        // Both IDs are read before the inferred-result branch; policyCheckResultID may be replaced
        // there, while assetPolicyResultID is bound unchanged.
        long assetPolicyResultID = policyCheckResultOverride.getAssetPolicyRuleCheckResultID().getID();

        // adding the policy check result when the data for this didn't currently exist
        PolicyCheckResultSummary policyCheckResult = policyCheckResultOverride.getPolicyCheckResult();
        // Only a result that is both inferred and NOT_APPLICABLE takes this branch; an inferred
        // result of any other type keeps the ID it already has.
        if (policyCheckResult.getID().isInferredResult() &&
            policyCheckResult.getPolicyCheckResultType().equals(PolicyCheckResultType.NOT_APPLICABLE))
        {
            // Add directly into the scan's check result table to make this an actual result
            String table = ScanRepository.getPolicyCheckResultTableName(policyCheckResult.getScanID());

            // Using a key-holder for the generated key after inserting
            KeyHolder keyHolder = new GeneratedKeyHolder();

            // Execute insert and set the result key returned
            int totalAdded = m_queryExecutor.update(getSQL("q_createSiloCpResult").replace("silo_cp_result", table),
                    Parameters.params().
                    set("ruleScope", policyCheckResult.getRuleScope().getShortString()).
                    set("ruleID", policyCheckResult.getRuleID()).
                    set("status", PolicyCheckResultType.NOT_APPLICABLE.getStatus()).
                    set("proof", policyCheckResult.getProof()).
                    set("nodeID", policyCheckResultOverride.getNodeID().getID()).
                    set("epID", (policyCheckResult.getEndPointID() != null) ? policyCheckResult.getEndPointID().getID() : null).
                    set("scanID", policyCheckResult.getScanID().getID()),
                    keyHolder);

            // Set the new ID returned
            if (totalAdded > 0)
            {
                // The key is read by the column name result_id, so the insert statement must
                // return that column as a Long or the cast fails.
                policyCheckResultID = (Long)keyHolder.getKeys().get("result_id");
            }
            else
            {
                // Throwing here stops before any override row is written, so no override is
                // created for a result row that failed to insert.
                throw new IllegalStateException("Unable to add a check result against table " + table);
            }
        }

        User approvedUser = policyCheckResultOverride.getApprovedUser();
        Date approvedDate = policyCheckResultOverride.getApprovedDate();
        Date expiredDate = policyCheckResultOverride.getExpiredDate();

        // Using a key-holder for the generated key after inserting
        KeyHolder keyHolder = new GeneratedKeyHolder();

        // Execute
        int totalAdded = m_queryExecutor.update(getSQL("q_createPolicyCheckResultOverride"),
                Parameters.params().
                set("resultID", policyCheckResultID).
                set("assetPolicyResultID", assetPolicyResultID).
                set("oldStatus", policyCheckResultOverride.getOldResultType().getStatus()).
                set("newStatus", policyCheckResultOverride.getNewResultType().getStatus()).
                set("remark", policyCheckResultOverride.getRemark()).
                set("submittedUserID", policyCheckResultOverride.getSubmittedUser().getUserID()).
                set("submittedUserName", policyCheckResultOverride.getSubmittedUser().getUserName()).
                set("submitTime", new java.sql.Timestamp(policyCheckResultOverride.getSubmittedDate().getTime())).
                set("approvedUserID", (approvedUser == null) ? null : approvedUser.getUserID(), Types.INTEGER).
                set("approvedUserName", (approvedUser == null) ? null : approvedUser.getUserName(), Types.VARCHAR).
                set("approvedTime", (approvedDate != null) ? new java.sql.Timestamp(approvedDate.getTime()) : null, Types.TIMESTAMP).
                set("expiredTime", (expiredDate != null) ? new java.sql.Timestamp(expiredDate.getTime()) : null, Types.TIMESTAMP).
                set("state", policyCheckResultOverride.getState().getCode()).
                set("scope", policyCheckResultOverride.getScope().getCode()).
                set("reviewReason", policyCheckResultOverride.getReviewReason(), Types.VARCHAR),
                keyHolder);

        // Return the key
        if (totalAdded > 0)
        {
            // The generated key is read by the column name override_id; a zero row count returns
            // null, unlike the result insert above, which throws.
            return new BasePolicyOverride.PolicyOverrideID((Long)keyHolder.getKeys().get("override_id"));
        }
        else
        {
            return null;
        }
    }

    /**
     * Loads one benchmark by name and version, returning the first matching row as a
     * PolicyBenchmark or null when there are none. Rows after the first are never read because the
     * loop returns on its first pass.
     */
    public PolicyBenchmark getPolicyBenchmark(PolicyBenchmarkID policyBenchmarkID)
    {
        return m_queryExecutor.query(getSQL("q_getPolicyBenchmark"),
                Parameters.params().set("name", Contracts.nonNullValue(policyBenchmarkID, "policy benchmark ID").getID()).
                set("version", policyBenchmarkID.getVersion()),
                new ResultSetExtractor<PolicyBenchmark>()
                {

                    @Override
                    public PolicyBenchmark extractData(ResultSet results) throws SQLException
                    {
                        while (results.next())
                        {
                            MultiTenancyScope scope = MultiTenancyScope.getMultiTenancyScope(results.getString("benchmark_scope"));
                            long uniqueID = results.getLong("benchmark_id");
                            String name = results.getString("benchmark_name");
                            String version = results.getString("benchmark_version");
                            java.sql.Date creationDate = results.getDate("creation_date");
                            boolean deleted = results.getBoolean("deleted");
                            java.sql.Date loadedDate = results.getDate("loaded_date");
                            java.sql.Date deletedDate = results.getDate("deleted_date");
                            String hash = results.getString("hash");
                            // The schema_version text must match a SupportedSchema constant
                            // exactly; Enum.valueOf throws IllegalArgumentException for an unknown
                            // name and NullPointerException for a null column.
                            SupportedSchema version_string = SupportedSchema.valueOf(results.getString("schema_version"));
                            String title = results.getString("title");
                            String description = results.getString("description");

                            // Only the SILO scope takes the current silo; global and every other
                            // scope give a null silo ID.
                            SiloID siloID = (scope == MultiTenancyScope.SILO) ? m_siloIDProvider.getID() : null;

                            PolicyBenchmark policyBenchmark = new PolicyBenchmark(name, version, version_string, siloID);
                            policyBenchmark.setCreationDate(creationDate);
                            policyBenchmark.setLoadedDate(loadedDate);

                            if (deletedDate != null)
                            {
                                policyBenchmark.setDeletedDate(deletedDate);
                            }

                            policyBenchmark.setDeleted(deleted);
                            policyBenchmark.setHash(hash);
                            policyBenchmark.setTitle(title);
                            policyBenchmark.setDescription(description);

                            // The benchmark_id key is stored on the new benchmark's typed ID; the
                            // argument passed in is left untouched.
                            policyBenchmark.getTypedID().setUniqueID(uniqueID);

                            return policyBenchmark;
                        }

                        // Reached only when the query returns no row.
                        return null;
                    }

                });
    }

    /**
     * Lists the overrides of one rule that apply to the given node. Both arguments must be
     * non-null; the node's numeric ID is bound as nodeID, and the rule's scope is not bound to
     * this query.
     */
    public List<PolicyRuleOverride> getPolicyRuleOverrides(PolicyRuleID policyRuleID, NodeID deviceID)
    {
        Contracts.nonNullValue(policyRuleID, "policy rule ID");
        Contracts.nonNullValue(deviceID, "node ID");

        // Querying for the results
        PolicyID policyID = policyRuleID.getPolicyID();
        PolicyBenchmarkID policyBenchmarkID = policyID.getPolicyBenchmarkID();

        List<PolicyRuleOverride> ruleOverrides =
                m_queryExecutor.query(getSQL("q_getPolicyRuleOverridesForRule"),
                                             Parameters.params().set("ruleName", policyRuleID.getID()).
                                             set("policyName", policyID.getID()).
                                             set("benchmarkName", policyBenchmarkID.getID()).
                                             set("benchmarkVersion", policyBenchmarkID.getVersion()).
                                             set("nodeID", deviceID.getID()),
                                     new PolicyRuleOverrideRowMapper(m_siloIDProvider.getID()));

        return ruleOverrides;
    }

    /**
     * Lists the check-result overrides of one rule across every scan the scan repository links to
     * the rule's policy, whose IDs are written into the SQL. The scope bound is that of the policy
     * ID, and each override is mapped with the current silo.
     */
    public List<PolicyCheckResultOverride> getPolicyCheckResultOverrides(PolicyRuleID policyRuleID)
    {
        // Contract
        PolicyID policyID = Contracts.nonNullValue(policyRuleID, "policy rule ID").getPolicyID();
        PolicyBenchmarkID policyBenchmarkID = policyID.getPolicyBenchmarkID();

        // Querying for the results
        List<PolicyCheckResultOverride> ruleOverrides =
                m_queryExecutor.query(findReplaceScanIDs("q_getPolicyCheckResultOverridesForPolicyRule", policyID),
                                      Parameters.params().set("ruleName", policyRuleID.getID()).
                                              set("policyName", policyID.getID()).
                                              set("benchmarkName", policyBenchmarkID.getID()).
                                              set("benchmarkVersion", policyBenchmarkID.getVersion()).
                                              set("scope", policyID.getScope().getShortString()),
                                      new PolicyCheckResultOverrideRowMapper(m_siloIDProvider.getID()));

        return ruleOverrides;
    }

    /**
     * Builds the full result of one rule on one node: its check results from the node's scans,
     * then the rule's check-result overrides and the rule overrides for that node. Returns null
     * when the node has no check results for the rule, and then no override queries run.
     */
    public PolicyRuleResultSummary getPolicyRuleResultSummary(NodeID node, PolicyRuleID policyRuleID)
    {
        Contracts.nonNullValue(node, "node ID");
        Contracts.nonNullValue(policyRuleID, "policy rule ID");

        // Querying for the results
        PolicyID policyID = policyRuleID.getPolicyID();
        PolicyBenchmarkID policyBenchmarkID = policyID.getPolicyBenchmarkID();

        PolicyRuleResultSummary policyRuleResults =
                m_queryExecutor.query(findReplaceScanIDsForNodes("q_getPolicyCheckResultsForNodeAndPolicyRule",
                Arrays.asList(node)),
                Parameters.params().
                set("nodeID", node.getID()).
                set("ruleName", policyRuleID.getID()).
                set("policyName", policyID.getID()).
                set("benchmarkName", policyBenchmarkID.getID()).
                set("benchmarkVersion", policyBenchmarkID.getVersion()).
                set("scope", policyID.getScope().getShortString()),
                new ResultSetExtractor<PolicyRuleResultSummary>()
                {
                    @Override
                    public PolicyRuleResultSummary extractData(ResultSet resultSet) throws SQLException
                    {
                        PolicyRuleResultSummary policyRuleResults = null;

                        AssetID assetID = null;
                        PolicyCheckResultRowMapper rowMapper =
                                new PolicyCheckResultRowMapper();

                        // The counter starts at 0 and rises once per row so each mapped check
                        // result gets its row index.
                        int rowNumber = 0;
                        while (resultSet.next())
                        {
                            // Create the rule summary on the first pass through the result set
                            if (assetID == null)
                            {
                                // assetID doubles as a first-row flag: the summary is created once
                                // from the first row's dev_id, title and description, and later
                                // rows only add check results.
                                assetID = new AssetID(resultSet.getLong("dev_id"));
                                String title = resultSet.getString("title");
                                String description = resultSet.getString("description");

                                policyRuleResults = new PolicyRuleResultSummary(policyRuleID, node, assetID, title, description);
                            }

                            // Add the policy to the summary
                            PolicyCheckResultSummary policyCheckResultSummary =
                                    (PolicyCheckResultSummary) rowMapper.mapRow(resultSet, rowNumber);
                            policyRuleResults.addPolicyCheckResult(policyCheckResultSummary);

                            rowNumber++;
                        }

                        return policyRuleResults;
                    }

                });

        // A null summary means no rows came back, so the override lookups are skipped and null is
        // returned.
        if (policyRuleResults != null)
        {
            // These overrides cover the whole rule, not just this node; the summary receives all
            // of them.
            policyRuleResults.addPolicyCheckResultOverrides(
                    getPolicyCheckResultOverrides(policyRuleResults.getPolicyRuleID()));
            policyRuleResults.addPolicyRuleOverrides(
                    getPolicyRuleOverrides(policyRuleResults.getPolicyRuleID(), policyRuleResults.getNodeID()));
        }

        return policyRuleResults;
    }

    public PolicyID getPolicyID(PolicySurrogateID uid)
    {
        return m_queryExecutor.query(getSQL("q_getPolicyIDByPolicyUID"),
                Parameters.params().set("policyUID", uid.getID()),
                new PolicyIDRowMapper(m_siloIDProvider).nullableObject());
    }

    public PolicyRuleID getPolicyRuleID(PolicyRuleSurrogateID surrogateID)
    {
        return m_queryExecutor.query(getSQL("q_getPolicyRuleIDByPolicyRuleUID"),
                Parameters.params().set("ruleUID", surrogateID.getID()),
                new ResultSetExtractor<PolicyRuleID>()
                {
                    @Override
                    public PolicyRuleID extractData(ResultSet resultSet) throws SQLException
                    {
                        if ( ! resultSet.next())
                        {
                            return null;
                        }

                        // Getting all the details
                        MultiTenancyScope scope = MultiTenancyScope.getMultiTenancyScope(resultSet.getString("rule_scope"));
                        String benchmarkName = resultSet.getString("benchmark_name");
                        String benchmarkVersion = resultSet.getString("benchmark_version");
                        String policyName = resultSet.getString("policy_name");
                        String ruleName = resultSet.getString("rule_name");

                        // Generate the policy rule ID
                        PolicyBenchmarkID benchmarkID = new PolicyBenchmarkID(
                                benchmarkName, benchmarkVersion,
                                (MultiTenancyScope.GLOBAL.equals(scope)) ? null : m_siloIDProvider.getID());
                        PolicyID policyID = new PolicyID(benchmarkID, policyName);

                        return new PolicyRuleID(policyID, ruleName);
                    }

                });
    }

    /**
     * Returns one rule result summary per asset, built from the check results of each asset's most
     * recent policy node. Every summary receives all rule overrides fetched for the assets, and
     * each check result gets the check-result overrides recorded against its own ID. Null
     * arguments throw IllegalArgumentException; an empty asset collection returns an empty list
     * before any query.
     */
    public List<PolicyRuleResultSummary> getPolicyRuleResultSummaries(Collection<Asset> assets, PolicyRuleID policyRuleID)
    {
        // Validating the input
        if (assets == null)
        {
            throw new IllegalArgumentException("The collection of assets cannot be null");
        }

        if (policyRuleID == null)
        {
            throw new IllegalArgumentException("The policy rule ID cannot be null");
        }

        // As it will be easier to use UIDs for the underlying in-clause, generate
        // a map-to facilitate and index lookup through these objects
        Map<Long, Asset> assetMap = new HashMap<>();
        Set<ScanID> scanIDs = new HashSet<>();
        for (Asset asset : assets)
        {
            // Assets are indexed by the numeric ID of their last policy node, the value each
            // result row is matched against below.
            assetMap.put(asset.lastPolicyNode().getID().getID(), asset);
            // The scans of the last policy nodes decide which per-scan result tables the query
            // reads.
            scanIDs.add(asset.lastPolicyNode().getScanID());
        }

        if (assetMap.isEmpty())
        {
            return Collections.emptyList();
        }

        // Create a map of all the overrides for the check results
        Map<PolicyCheckResultSummary.PolicyCheckResultID, List<PolicyCheckResultOverride>> checkResultOverrides = new HashMap<>();
        // Overrides are grouped by check result ID so each result row can take its list with a
        // single map lookup; list order follows the query.
        for (PolicyCheckResultOverride override : getPolicyCheckResultOverrides(policyRuleID))
        {
            List<PolicyCheckResultOverride> results = checkResultOverrides.get(override.getPolicyCheckResultID());
            if (results == null)
            {
                results = new ArrayList<>();
                checkResultOverrides.put(override.getPolicyCheckResultID(), results);
            }

            results.add(override);
        }

        // Get all the overrides for the rules
        List<PolicyRuleOverride> ruleOverrides = getPolicyRuleOverrides(policyRuleID, assets);

        // The SQL text is fetched first and passed to the overload that takes a scan collection,
        // so the scans read are those of the assets' last policy nodes.
        return m_queryExecutor.query(findReplaceScanIDs(getSQL("q_getPolicyResultsByNodeIDsAndRule"), scanIDs),
                Parameters.params().set("ruleName", policyRuleID.getID()).
                set("policyName", policyRuleID.getPolicyID().getID()).
                set("benchmarkName", policyRuleID.getPolicyID().getPolicyBenchmarkID().getID()).
                set("benchmarkVersion", policyRuleID.getPolicyID().getPolicyBenchmarkID().getVersion()).
                set("scope", policyRuleID.getScope().getShortString()).
                set("userID", m_userIDProvider.getID().getID()),
                new ResultSetExtractor<List<PolicyRuleResultSummary>>()
                {
                    @Override
                    public List<PolicyRuleResultSummary> extractData(ResultSet resultSet) throws SQLException
                    {
                        // Setting up variables
                        Map<NodeID, PolicyRuleResultSummary> ruleResultSummaries = new HashMap<>();
                        int rowNum = 0;
                        PolicyCheckResultRowMapper rowMapper = new PolicyCheckResultRowMapper();

                        while (resultSet.next())
                        {
                            PolicyCheckResultSummary checkResult = (PolicyCheckResultSummary) rowMapper.mapRow(resultSet, rowNum);
                            NodeID nodeID = checkResult.getNodeID();
                            Asset asset = assetMap.get(nodeID.getID());

                            if (asset == null)
                            {
                                // Rows from nodes that are not an asset's last policy node are
                                // skipped, but the counter still advances so mapper indices stay
                                // in step with the cursor.
                                rowNum++;
                                continue;
                            }

                            PolicyRuleResultSummary ruleResultSummary = ruleResultSummaries.get(nodeID);
                            if (ruleResultSummary == null)
                            {
                                ruleResultSummary = new PolicyRuleResultSummary(policyRuleID,
                                        nodeID, asset.getID(),
                                        resultSet.getString("title"), resultSet.getString("description"));
                                // Title and description come from the first row of each node, and
                                // the shared rule overrides are added once, when the node's
                                // summary is created.
                                ruleResultSummaries.put(nodeID, ruleResultSummary);

                                // Add global rule data for each rule
                                ruleResultSummary.addPolicyRuleOverrides(ruleOverrides);
                            }

                            // Apply any check result overrides (if they exist)
                            List<PolicyCheckResultOverride> overrides = checkResultOverrides.get(
                                    checkResult.getID());
                            if (overrides != null)
                            {
                                // A result with no recorded overrides keeps whatever overrides the
                                // mapper gave it; the list is set only when the map has an entry.
                                checkResult.setPolicyCheckResultOverrides(overrides);
                            }

                            ruleResultSummary.addPolicyCheckResult(checkResult);

                            // Keeping the cursor updated
                            rowNum++;
                        }

                        // One summary per node that had rows; the list order follows the HashMap.
                        return new ArrayList<>(ruleResultSummaries.values());
                    }

                });
    }

    /**
     * Lists the overrides of one rule limited to the given assets. The asset IDs are joined with
     * commas and written into the SQL text over every :assetIDs marker instead of being bound as a
     * parameter; for assets 3 and 7 the fragment becomes 3,7, in whatever order the HashSet
     * yields. Both arguments must be non-null.
     */
    public List<PolicyRuleOverride> getPolicyRuleOverrides(PolicyRuleID policyRuleID, Collection<Asset> assets)
    {
        // Validating input data
        Contracts.nonNullValue(policyRuleID, "policy rule ID");
        Contracts.nonNullValue(assets, "assets");

        // Process the assets to get the asset IDs out
        Set<Long> assetIDs = new HashSet<>();
        for (Asset asset : assets)
        {
            assetIDs.add(asset.getID().getID());
        }

        // Querying for the results
        PolicyID policyID = policyRuleID.getPolicyID();
        PolicyBenchmarkID policyBenchmarkID = policyID.getPolicyBenchmarkID();

        // Applying the device IDs
        String assetIDList = Joiner.on(',').join(assetIDs);

        List<PolicyRuleOverride> ruleOverrides =
                m_queryExecutor.query(getSQL("q_getPolicyRuleOverridesForRuleAndDevIDs")
                                              .replaceAll(":assetIDs", assetIDList),
                                      Parameters.params().set("ruleName", policyRuleID.getID()).
                                              set("policyName", policyID.getID()).
                                              set("benchmarkName", policyBenchmarkID.getID()).
                                              set("benchmarkVersion", policyBenchmarkID.getVersion()),
                                      new PolicyRuleOverrideRowMapper(m_siloIDProvider.getID()));

        return ruleOverrides;
    }

    /**
     * Finds the rules linked to one CCE item on one platform, each mapped with the current silo;
     * the CCE ID must be non-null.
     */
    public Collection<PolicyRule> getPolicyRules(CCEItem.CCEItemID cceID)
    {
        return m_queryExecutor.query(getSQL("q_getPolicyRulesForCCE"),
                Parameters.params().set("cceItemID", Contracts.nonNullValue(cceID, "CCE item ID").getID()).
                set("ccePlatform", cceID.getPlatform()),
                new PolicyRuleRowMapper(m_siloIDProvider.getID()));
    }

    /**
     * Computes, for each rule of the policy, how many assets pass and how many fail it, judged on
     * each asset's most recent policy node. Rule summaries are seeded from getPolicyRules, the
     * result rows are streamed once, and counts are written into those seeded summaries as a side
     * effect of the extractor, whose return value is discarded. Null arguments throw
     * IllegalArgumentException.
     */
    public List<PolicyRuleSummary> getPolicyRuleResults(Collection<Asset> assets, PolicyID policyID)
    {
        // Validating the input
        if (assets == null)
        {
            throw new IllegalArgumentException("The collection assets passed in cannot be null");
        }

        if (policyID == null)
        {
            throw new IllegalArgumentException("The policy ID cannot be null");
        }

        final Map<NodeID, AssetID> policyNodeIDs = new HashMap<>();
        Set<ScanID> scanIDs = new HashSet<>();
        for (Asset asset : assets)
        {
            // Maps each asset's last policy node to the asset, so a result row can be tied back to
            // its asset and rows from other nodes can be dropped.
            policyNodeIDs.put(asset.lastPolicyNode().getID(), asset.getID());
            scanIDs.add(asset.getLastPolicyNode(policyID).getScanID());
        }

        // Get all the overrides for the check results across the policy
        List<PolicyCheckResultOverride> allPolicyCheckOverrides = getPolicyCheckResultOverrides(policyID);

        // Get all the overrides for the rules across the policy
        List<PolicyRuleOverride> allPolicyRuleOverrides = getPolicyRuleOverrides(policyID);
        // Sort the rule overrides by the rule
        Map<PolicyRuleID, Collection<PolicyRuleOverride>> allRuleOverrides = new HashMap<>();
        // Buckets the policy's rule overrides by rule ID; a rule with no overrides has no entry,
        // so the later lookup gives null for it.
        for (PolicyRuleOverride override : allPolicyRuleOverrides)
        {
            Collection<PolicyRuleOverride> oneRuleOverrides = allRuleOverrides.get(override.getPolicyRuleID());
            if (oneRuleOverrides == null)
            {
                oneRuleOverrides = new ArrayList<>();
                allRuleOverrides.put(override.getPolicyRuleID(), oneRuleOverrides);
            }
            oneRuleOverrides.add(override);
        }

        Map<PolicyRuleID, PolicyRuleSummary> ruleSummaries = new HashMap<>();

        // Every rule of the policy gets a summary up front, keyed by its typed ID, so rules with
        // no result rows are still returned, with their counts unset.
        for (PolicyRule rule : getPolicyRules(policyID))
        {
            PolicyRuleSummary rsum = new PolicyRuleSummary(rule.getTypedID());
            rsum.setPolicyRuleTitle(rule.getTitle());
            rsum.setDescription(rule.getDescription());

            ruleSummaries.put(rule.getTypedID(), rsum);
        }

        // The extractor closes a node summary whenever the rule or the node changes between rows,
        // so it needs the statement to return rows grouped by rule and, within a rule, by node.
        m_queryExecutor.query(findReplaceScanIDs(getSQL("q_getPolicyResultsByNodeIDs"), scanIDs),
                Parameters.params().
                set("policyName", policyID.getID()).
                set("benchmarkName", policyID.getPolicyBenchmarkID().getID()).
                set("benchmarkVersion", policyID.getPolicyBenchmarkID().getVersion()).
                set("scope", policyID.getScope().getShortString()).
                set("userID", m_userIDProvider.getID().getID()),
                new ResultSetExtractor<List<PolicyRuleResultSummary>>()
                {
                    @Override
                    public List<PolicyRuleResultSummary> extractData(ResultSet resultSet) throws SQLException
                    {
                        // Setting up needed variables
                        int rowNum = 0;
                        List<PolicyRuleResultSummary> ruleResults = new ArrayList<>();
                        PolicyCheckResultRowMapper rowMapper = new PolicyCheckResultRowMapper();
                        // -1 and a null rule ID mean no row has been accepted yet; the change test
                        // below only runs once both are set.
                        long currentNodeID = -1;
                        PolicyRuleID currentRuleID = null;
                        PolicyRuleResultSummary currentRuleResultSummary = null;

                        while (resultSet.next())
                        {
                            // This rule ID includes the row's rule version; it has to equal the
                            // typed IDs that seeded ruleSummaries for the counts to land there.
                            PolicyRuleID ruleID = new PolicyRuleID(policyID, resultSet.getString("rule_name"),
                                    resultSet.getString("rule_version"));

                            PolicyCheckResultSummary checkResultSummary =
                                    (PolicyCheckResultSummary) rowMapper.mapRow(resultSet, rowNum);
                            long newNodeID = checkResultSummary.getNodeID().getID();

                            // Skip results of nodes that are not the latest policy nodes
                            if (!policyNodeIDs.containsKey(checkResultSummary.getNodeID()))
                            {
                                continue;
                            }

                            // If there is a node context change or rule context change
                            if (currentNodeID != -1 && currentRuleID != null)
                            {
                                if (currentNodeID != newNodeID || !currentRuleID.equals(ruleID))
                                {
                                    // Applying check overrides
                                    currentRuleResultSummary.addPolicyCheckResultOverrides(allPolicyCheckOverrides);

                                    // Applying rule overrides
                                    currentRuleResultSummary.addPolicyRuleOverrides(
                                            allRuleOverrides.get(currentRuleResultSummary.getPolicyRuleID()));

                                    // Evaluate the result type before the check results are cleared
                                    currentRuleResultSummary.getPolicyResultType();

                                    // Clearing the check results after the type is evaluated means
                                    // the retained summaries no longer hold their check results,
                                    // while each summary stays in ruleResults for counting.
                                    currentRuleResultSummary.clearCheckResults();
                                    ruleResults.add(currentRuleResultSummary);
                                    currentRuleResultSummary = null;
                                }

                                // Have we moved on from the rule
                                if (!currentRuleID.equals(ruleID))
                                {
                                    // Any result type other than FAIL counts as compliant: three
                                    // node summaries of which one is FAIL give the rule 2
                                    // compliant and 1 non-compliant assets.
                                    int compliantAssets = 0;
                                    int nonCompliantAssets = 0;
                                    for (PolicyRuleResultSummary nth : ruleResults)
                                    {
                                        // Evaluate compliance
                                        if (nth.getPolicyResultType().equals(PolicyResultType.FAIL))
                                        {
                                            nonCompliantAssets++;
                                        }
                                        else
                                        {
                                            compliantAssets++;
                                        }
                                    }

                                    // Getting the policy rule summary
                                    PolicyRuleSummary policyRuleSummary =
                                            ruleSummaries.get(currentRuleID);
                                    if (policyRuleSummary != null)
                                    {
                                        // Apply the count
                                        policyRuleSummary.setCompliantAssets(compliantAssets);
                                        policyRuleSummary.setNonCompliantAssets(nonCompliantAssets);
                                    }
                                    else
                                    {
                                        // A rule found in the results but absent from the seeded
                                        // rules only logs a warning, and its counts are dropped.
                                        LoggerConstants.DEFAULT_LOGGER.warn(
                                                "Unable to find policy rule summary for rule: {}",
                                                currentRuleID);
                                    }

                                    // Clearing starts the next rule's count from zero; otherwise
                                    // the previous rule's node summaries would be counted again.
                                    ruleResults.clear();
                                }
                            }

                            // Setting up the current items
                            currentRuleID = ruleID;
                            // Both current values are updated only after the change test, so the
                            // test always compares the new row with the previous accepted row.
                            currentNodeID = newNodeID;

                            // Setting up the result into the rule
                            if (currentRuleResultSummary == null)
                            {
                                // The summary is created for the first row of each node-and-rule
                                // run, without title or description, since only its result type is
                                // needed.
                                currentRuleResultSummary = new PolicyRuleResultSummary(currentRuleID,
                                        checkResultSummary.getNodeID(),
                                        policyNodeIDs.get(checkResultSummary.getNodeID()),
                                        null, null);
                            }
                            currentRuleResultSummary.addPolicyCheckResult(checkResultSummary);

                            // Keep cursor moving along
                            rowNum++;
                        }

                        // After the last row the still-open node summary is closed and the final
                        // rule counted exactly as in the loop; when no row was accepted the
                        // condition is false and every seeded summary keeps unset counts.
                        if (currentNodeID != -1 && currentRuleID != null)
                        {
                            // Applying overrides that are relevant
                            currentRuleResultSummary.addPolicyCheckResultOverrides(allPolicyCheckOverrides);
                            // Applying rule overrides
                            currentRuleResultSummary.addPolicyRuleOverrides(
                                    allRuleOverrides.get(currentRuleResultSummary.getPolicyRuleID()));

                            // Evaluate the result type before the check results are cleared
                            currentRuleResultSummary.getPolicyResultType();

                            currentRuleResultSummary.clearCheckResults();

                            ruleResults.add(currentRuleResultSummary);
                            currentRuleResultSummary = null;

                            // Evaluating the summary
                            int compliantAssets = 0;
                            int nonCompliantAssets = 0;
                            for (PolicyRuleResultSummary sum : ruleResults)
                            {
                                // Evaluate compliance
                                if (sum.getPolicyResultType().equals(PolicyResultType.FAIL))
                                {
                                    nonCompliantAssets++;
                                }
                                else
                                {
                                    compliantAssets++;
                                }
                            }

                            // Getting the policy rule summary
                            PolicyRuleSummary policyRuleSummary = ruleSummaries.get(currentRuleID);
                            if (policyRuleSummary != null)
                            {
                                // Apply the count
                                policyRuleSummary.setCompliantAssets(compliantAssets);
                                policyRuleSummary.setNonCompliantAssets(nonCompliantAssets);
                            }
                            else
                            {
                                LoggerConstants.DEFAULT_LOGGER.warn(
                                        "Unable to find policy rule summary for rule: {}",
                                        currentRuleID);
                            }

                            ruleResults.clear();
                        }

                        // The return value is ignored by the caller; results reach it through
                        // ruleSummaries.
                        return null;
                    }
                });

        // List order follows the HashMap, not the policy's rule order.
        return new ArrayList<>(ruleSummaries.values());
    }

    /**
     * Lists the rule results of one asset, pairing each row's ip column with the rule that the
     * shared IdentifiablePolicyRuleRowMapper builds from the same row. The mapper is created once
     * and reused for every row.
     */
    public List<AssetPolicyRule> getPolicyRuleResults(AssetID id)
    {
        final IdentifiablePolicyRuleRowMapper mapper = new IdentifiablePolicyRuleRowMapper();

        return m_queryExecutor.query(getSQL("q_getAssetPolicyRules"),
                                     Parameters.params().set("assetID", id.getID()),
                                     new RowMapper<AssetPolicyRule>()
                                     {
                                         @Override
                                         public AssetPolicyRule mapRow(ResultSet rs,
                                                                       int rowNum) throws SQLException
                                         {
                                             String ip = rs.getString("ip");

                                             IdentifiablePolicyRule rule = mapper.mapRow(rs, rowNum);

                                             return new AssetPolicyRule(ip, rule);
                                         }
                                     });
    }

    /**
     * Lists every check-result override of a policy, reading the result tables of all scans the
     * scan repository associates with that policy; the policy ID must be non-null.
     */
    public List<PolicyCheckResultOverride> getPolicyCheckResultOverrides(PolicyID policyID)
    {
        Contracts.nonNullValue(policyID, "policy ID");

        return m_queryExecutor.query(findReplaceScanIDs("q_getPolicyCheckResultOverridesForPolicy", policyID),
                Parameters.params().
                set("policyName", policyID.getID()).
                set("benchmarkName", policyID.getPolicyBenchmarkID().getID()).
                set("benchmarkVersion", policyID.getPolicyBenchmarkID().getVersion()).
                set("scope", policyID.getScope().getShortString()),
                new PolicyCheckResultOverrideRowMapper(m_siloIDProvider.getID()));
    }

    /**
     * Lists a policy's check-result overrides from the result table of the scan that holds the
     * given node's results. That table name is passed to getSQL as a template variable rather than
     * written in with replace.
     */
    public List<PolicyCheckResultOverride> getPolicyCheckResultOverrides(PolicyID policyID, NodeID nodeID)
    {
        Contracts.nonNullValue(policyID, "policy ID");
        Contracts.nonNullValue(nodeID, "node ID");

        // Find the scan holding the results of the node
        Collection<ScanID> scanIDs = m_scanRepository.getScanIDs(com.belbeno.lang.Collections.listOf(new NodeID[]{nodeID}));
        // No scan means no result table to read, so an empty list is returned after a warning and
        // no query runs.
        if (scanIDs.isEmpty())
        {
            LoggerConstants.DEFAULT_LOGGER.warn(LogMessageBuilder.log("Found no scan IDs for the given node").
                    with(new LogContext[]{LogContext.context(nodeID)}));
            return Collections.emptyList();
        }

        if (scanIDs.size() > 1)
        {
            LoggerConstants.DEFAULT_LOGGER.warn(LogMessageBuilder.log("Found more than one scan ID for the given node").
                    with(new LogContext[]{LogContext.context(nodeID)}));
        }

        // With several scans only the first one the collection yields is used, after the warning
        // above; the others are not read.
        ScanID scanID = Iterables.getFirst(scanIDs, null);

        return m_queryExecutor.query(getSQL("q_getPolicyCheckResultOverridesForPolicyAndNode",
                Variables.vars().set("policyScanResultTable", ScanRepository.getPolicyCheckResultTableName(scanID))),
                Parameters.params().
                set("policyName", policyID.getID()).
                set("benchmarkName", policyID.getPolicyBenchmarkID().getID()).
                set("benchmarkVersion", policyID.getPolicyBenchmarkID().getVersion()).
                set("scope", policyID.getScope().getShortString()),
                new PolicyCheckResultOverrideRowMapper(m_siloIDProvider.getID()));
    }

    /**
     * Lists all rule overrides of a policy; only benchmark name, version and policy name are
     * bound, so scope is not part of the match.
     */
    public List<PolicyRuleOverride> getPolicyRuleOverrides(PolicyID policyID)
    {
        Contracts.nonNullValue(policyID, "policy ID");

        PolicyBenchmarkID policyBenchmarkID = policyID.getPolicyBenchmarkID();

        return m_queryExecutor.query(getSQL("q_getPolicyRuleOverridesForPolicy"),
                Parameters.params().
                set("policyName", policyID.getID()).
                set("benchmarkName", policyBenchmarkID.getID()).
                set("benchmarkVersion", policyBenchmarkID.getVersion()),
                new PolicyRuleOverrideRowMapper(m_siloIDProvider.getID()));
    }

    /**
     * Lists the category IDs attached to a benchmark; SILO-scoped rows carry the current silo and
     * every other scope a null silo.
     */
    public List<PolicyCategoryID> getPolicyCategoryIDs(PolicyBenchmarkID policyBenchmarkID)
    {
        Contracts.nonNullValue(policyBenchmarkID, "policy benchmark ID");

        return m_queryExecutor.query(getSQL("q_getPolicyCategoryIDsForBenchmark"),
                Parameters.params().
                set("benchmarkName", policyBenchmarkID.getID()).
                set("benchmarkVersion", policyBenchmarkID.getVersion()),
                new ResultSetExtractor<List<PolicyCategoryID>>()
                {
                    @Override
                    public List<PolicyCategoryID> extractData(ResultSet results) throws SQLException
                    {
                        List<PolicyCategoryID> categoryIDs = new ArrayList<>();

                        while (results.next())
                        {
                            MultiTenancyScope scope = MultiTenancyScope.getMultiTenancyScope(results.getString("category_scope"));
                            SiloID siloID = null;
                            if (scope == MultiTenancyScope.SILO)
                            {
                                siloID = m_siloIDProvider.getID();
                            }

                            String categoryName = results.getString("category_id");
                            categoryIDs.add(new PolicyCategoryID(categoryName, siloID));
                        }

                        return categoryIDs;
                    }

                });
    }

    /**
     * Builds a map from each policy category to its benchmarks, each benchmark holding the
     * policies named in the rows. Categories and benchmarks are created on first sight and reused
     * for later rows, and the map keys are the PolicyCategory objects made here.
     */
    public Map<PolicyCategory, List<PolicyBenchmark>> getPolicyCategoriesWithBenchmarks()
    {
        return m_queryExecutor.query(getSQL("q_getPolicyCategories"),
                new ResultSetExtractor<Map<PolicyCategory, List<PolicyBenchmark>>>()
                {
                    @Override
                    public Map<PolicyCategory, List<PolicyBenchmark>> extractData(ResultSet results) throws SQLException
                    {
                        Map<PolicyCategoryID, PolicyCategory> categories = new HashMap<>();
                        Map<PolicyBenchmarkID, PolicyBenchmark> benchmarks = new HashMap<>();
                        Map<PolicyCategory, List<PolicyBenchmark>> categoryBenchmarks = new HashMap<>();

                        while (results.next())
                        {
                            String categoryName = results.getString("category_id");
                            MultiTenancyScope scope = MultiTenancyScope.getMultiTenancyScope(results.getString("category_scope"));
                            SiloID siloID = null;
                            if (scope == MultiTenancyScope.SILO)
                            {
                                siloID = m_siloIDProvider.getID();
                            }
                            String description = results.getString("description");

                            // Getting or creating the category
                            PolicyCategoryID categoryID = new PolicyCategoryID(categoryName, siloID);
                            PolicyCategory category = categories.get(categoryID);
                            // On a category's first row the category is still null and this lookup
                            // returns null; the list is then created in the branch below. Later
                            // rows of the category get its existing list.
                            List<PolicyBenchmark> benchmarkList = categoryBenchmarks.get(category);
                            if (category == null)
                            {
                                PolicyCategory newCategory = new PolicyCategory(categoryID);
                                newCategory.setDescription(description);
                                categories.put(categoryID, newCategory);
                                benchmarkList = new ArrayList<>();
                                categoryBenchmarks.put(newCategory, benchmarkList);
                            }

                            // Getting or loading the benchmark
                            PolicyBenchmarkID benchmarkID = new PolicyBenchmarkID(
                                    results.getString("benchmark_name"),
                                    results.getString("benchmark_version"),
                                    siloID);
                            PolicyBenchmark benchmark = benchmarks.get(benchmarkID);
                            if (benchmark == null)
                            {
                                // Each distinct benchmark costs one getPolicyBenchmark query;
                                // because the cache spans all categories, a benchmark is loaded
                                // and listed once, under the category of the first row it appears
                                // in.
                                benchmark = getPolicyBenchmark(benchmarkID);
                                benchmarks.put(benchmarkID, benchmark);
                                benchmarkList.add(benchmark);
                            }

                            // Adding the policy to the benchmark
                            Policy policy = new Policy(benchmark, results.getString("policy_name"), results.getString("version"));
                            // The same description column fills both the category description
                            // above and this policy's description.
                            policy.setTitle(results.getString("title"));
                            policy.setDescription(results.getString("description"));
                            benchmark.addPolicy(policy);
                        }

                        return categoryBenchmarks;
                    }

                });
    }

    /**
     * Groups one node's check results for a policy by rule, returning one summary per rule whose
     * asset, title and description come from that rule's first row. No overrides are attached
     * here, and a node with no scan returns an empty list after a warning.
     */
    public List<PolicyRuleResultSummary> getPolicyRuleResults(NodeID nodeID, PolicyID policyID)
    {
        Contracts.nonNullValue(nodeID, "node ID");
        Contracts.nonNullValue(policyID, "policy ID");

        PolicyBenchmarkID policyBenchmarkID = policyID.getPolicyBenchmarkID();

        // Find the scan holding the results of the node
        Collection<ScanID> scanIDs = m_scanRepository.getScanIDs(com.belbeno.lang.Collections.listOf(new NodeID[]{nodeID}));
        if (scanIDs.isEmpty())
        {
            LoggerConstants.DEFAULT_LOGGER.warn(LogMessageBuilder.log("Found no scan IDs for the given node").
                    with(new LogContext[]{LogContext.context(nodeID)}));
            return Collections.emptyList();
        }

        if (scanIDs.size() > 1)
        {
            LoggerConstants.DEFAULT_LOGGER.warn(LogMessageBuilder.log("Found more than one scan ID for the given node").
                    with(new LogContext[]{LogContext.context(nodeID)}));
        }

        ScanID scanID = Iterables.getFirst(scanIDs, null);

        return m_queryExecutor.query(getSQL("q_getPolicyCheckResultsForNodeAndPolicy",
                Variables.vars().set("policyScanResultTable", ScanRepository.getPolicyCheckResultTableName(scanID))),
                Parameters.params().
                set("nodeID", nodeID.getID()).
                set("policyName", policyID.getID()).
                set("benchmarkName", policyBenchmarkID.getID()).
                set("benchmarkVersion", policyBenchmarkID.getVersion()).
                set("scope", policyID.getScope().getShortString()),
                new ResultSetExtractor<List<PolicyRuleResultSummary>>()
                {
                    @Override
                    public List<PolicyRuleResultSummary> extractData(ResultSet resultSet) throws SQLException
                    {
                        Map<PolicyRuleID, PolicyRuleResultSummary> ruleResults = new HashMap<>();
                        PolicyCheckResultRowMapper rowMapper = new PolicyCheckResultRowMapper();

                        int rowNum = 0;
                        while (resultSet.next())
                        {
                            String ruleName = resultSet.getString("rule_name");
                            // Rule IDs are built from the rule name alone, so all rows with the
                            // same rule_name share one summary.
                            PolicyRuleID ruleID = new PolicyRuleID(policyID, ruleName);

                            // Create the rule summary on the first result of the rule
                            PolicyRuleResultSummary ruleResult = ruleResults.get(ruleID);
                            if (ruleResult == null)
                            {
                                AssetID assetID = new AssetID(resultSet.getLong("dev_id"));
                                ruleResult = new PolicyRuleResultSummary(ruleID, nodeID, assetID,
                                        resultSet.getString("title"), resultSet.getString("description"));
                                ruleResults.put(ruleID, ruleResult);
                            }

                            ruleResult.addPolicyCheckResult((PolicyCheckResultSummary) rowMapper.mapRow(resultSet, rowNum));

                            rowNum++;
                        }

                        // Order follows the HashMap, not the rows.
                        return new ArrayList<>(ruleResults.values());
                    }

                });
    }

    public List<PolicyRule> getPolicyRules(PolicyID policyID)
    {
        Contracts.nonNullValue(policyID, "policy ID");

        PolicyBenchmarkID policyBenchmarkID = policyID.getPolicyBenchmarkID();

        return m_queryExecutor.query(getSQL("q_getRulesByPolicyID"),
                Parameters.params().
                set("benchmarkName", policyBenchmarkID.getID()).
                set("benchmarkVersion", policyBenchmarkID.getVersion()).
                set("policyName", policyID.getID()),
                new ResultSetExtractor<List<PolicyRule>>()
                {
                    @Override
                    public List<PolicyRule> extractData(ResultSet results) throws SQLException
                    {
                        List<PolicyRule> rules = new ArrayList<>();

                        while (results.next())
                        {
                            PolicyRule rule = new PolicyRule(policyID, results.getString("rule_name"),
                                    results.getString("version"), null);
                            rule.setDescription(results.getString("description"));
                            rule.setTitle(results.getString("title"));
                            rules.add(rule);
                        }

                        return rules;
                    }

                });
    }

    /**
     * Returns one result summary per node and rule for the given rules on the given nodes, with
     * overrides applied. An empty rule list returns an empty list before any query. All rules must
     * belong to one policy, which supplies the benchmark key and scope bound to the query.
     */
    public List<PolicyRuleResultSummary> getPolicyRuleResults(List<NodeID> nodeIDs, List<PolicyRuleID> ruleIDs)
    {
        Contracts.nonNullValue(nodeIDs, "node IDs");
        Contracts.nonNullValue(ruleIDs, "rule IDs");

        if (ruleIDs.isEmpty())
        {
            return Collections.emptyList();
        }

        // All rules have to belong to the same policy
        List<String> ruleNames = new ArrayList<>();
        PolicyID policyID = ruleIDs.get(0).getPolicyID();
        for (PolicyRuleID ruleID : ruleIDs)
        {
            // For rules R1 and R2 of policy P and R3 of policy Q, the check throws on R3 and
            // nothing is queried.
            if (!policyID.equals(ruleID.getPolicyID()))
            {
                throw new IllegalArgumentException("All rules specified must be from within the same policy");
            }
            ruleNames.add(ruleID.getID());
        }

        List<Long> nodeIDValues = new ArrayList<>();
        for (NodeID nodeID : nodeIDs)
        {
            // Raw node IDs for the IN-list; the NodeID objects themselves go to the scan lookup.
            nodeIDValues.add(nodeID.getID());
        }

        // Gather the rule results per node
        Map<NodeID, Map<PolicyRuleID, PolicyRuleResultSummary>> nodeResults =
                m_queryExecutor.query(findReplaceScanIDsForNodes("q_getPolicyResultsByNodeIDsAndRuleIDs", nodeIDs),
                Parameters.params().
                setCollection("nodeIDs", nodeIDValues).
                setCollection("ruleNames", ruleNames).
                set("policyName", policyID.getID()).
                set("benchmarkName", policyID.getPolicyBenchmarkID().getID()).
                set("benchmarkVersion", policyID.getPolicyBenchmarkID().getVersion()).
                set("ruleScope", policyID.getScope().getShortString()),
                new ResultSetExtractor<Map<NodeID, Map<PolicyRuleID, PolicyRuleResultSummary>>>()
                {
                    @Override
                    public Map<NodeID, Map<PolicyRuleID, PolicyRuleResultSummary>> extractData(ResultSet resultSet)
                            throws SQLException
                    {
                        // Two-level grouping, node then rule, gives each node-and-rule pair
                        // exactly one summary whatever the row order, unlike the streaming
                        // extractor that depends on row grouping.
                        Map<NodeID, Map<PolicyRuleID, PolicyRuleResultSummary>> results = new HashMap<>();
                        PolicyCheckResultRowMapper rowMapper = new PolicyCheckResultRowMapper();

                        int rowNum = 0;
                        while (resultSet.next())
                        {
                            PolicyRuleID ruleID = new PolicyRuleID(policyID, resultSet.getString("rule_name"));
                            PolicyCheckResultSummary checkResult =
                                    (PolicyCheckResultSummary) rowMapper.mapRow(resultSet, rowNum);

                            Map<PolicyRuleID, PolicyRuleResultSummary> ruleResults = results.get(checkResult.getNodeID());
                            if (ruleResults == null)
                            {
                                ruleResults = new HashMap<>();
                                results.put(checkResult.getNodeID(), ruleResults);
                            }

                            PolicyRuleResultSummary ruleResult = ruleResults.get(ruleID);
                            if (ruleResult == null)
                            {
                                // Summaries built here carry no title or description.
                                ruleResult = new PolicyRuleResultSummary(ruleID, checkResult.getNodeID(),
                                        new AssetID(resultSet.getLong("dev_id")), null, null);
                                ruleResults.put(ruleID, ruleResult);
                            }

                            ruleResult.addPolicyCheckResult(checkResult);

                            rowNum++;
                        }

                        return results;
                    }

                });

        // Flattening drops the per-node grouping; order follows the HashMaps.
        List<PolicyRuleResultSummary> ruleResultSummaries = new ArrayList<>();
        for (Map<PolicyRuleID, PolicyRuleResultSummary> ruleResults : nodeResults.values())
        {
            ruleResultSummaries.addAll(ruleResults.values());
        }

        // Get all the overrides across the policy
        List<PolicyCheckResultOverride> allPolicyCheckOverrides = getPolicyCheckResultOverrides(policyID);
        List<PolicyRuleOverride> allPolicyRuleOverrides = getPolicyRuleOverrides(policyID);

        // Sort the rule overrides by the rule
        Map<PolicyRuleID, List<PolicyRuleOverride>> allRuleOverrides = new HashMap<>();
        // Rule overrides are bucketed by rule ID so each summary gets only its own rule's
        // overrides.
        for (PolicyRuleOverride override : allPolicyRuleOverrides)
        {
            List<PolicyRuleOverride> oneRuleOverrides = allRuleOverrides.get(override.getPolicyRuleID());
            if (oneRuleOverrides == null)
            {
                oneRuleOverrides = new ArrayList<>();
                allRuleOverrides.put(override.getPolicyRuleID(), oneRuleOverrides);
            }
            oneRuleOverrides.add(override);
        }

        List<PolicyCheckResultOverride> checkOverrides = new ArrayList<>();
        // One copied list of check-result overrides is shared by every summary below.
        checkOverrides.addAll(allPolicyCheckOverrides);

        // Apply the overrides
        for (PolicyRuleResultSummary ruleResultSummary : ruleResultSummaries)
        {
            // Every summary receives all of the policy's check-result overrides, while rule
            // overrides are limited to the summary's own rule and skipped when there are none.
            ruleResultSummary.addPolicyCheckResultOverrides(checkOverrides);

            List<PolicyRuleOverride> ruleOverrides = allRuleOverrides.get(ruleResultSummary.getPolicyRuleID());
            if (ruleOverrides != null)
            {
                ruleResultSummary.addPolicyRuleOverrides(ruleOverrides);
            }
        }

        return ruleResultSummaries;
    }

    /**
     * Inserts one synopsis row per node and policy with its passed, failed and not-applicable rule
     * counts. The counts arrive as strings and are parsed with Integer.parseInt, so a null or
     * non-numeric count throws NumberFormatException and stops the loop, leaving earlier rows
     * already written.
     */
    public void createPolicySummaries(List<PolicyResultSummary> policyResultSummaries)
    {
        Contracts.nonNullValue(policyResultSummaries, "policy result summaries");

        for (PolicyResultSummary summary : policyResultSummaries)
        {
            int passedRulesCount = Integer.parseInt(summary.getPassedRulesCount());
            int failedRulesCount = Integer.parseInt(summary.getFailedRulesCount());
            int naRulesCount = Integer.parseInt(summary.getNARulesCount());

            // Only store summaries that have rule results
            if (passedRulesCount + failedRulesCount + naRulesCount > 0)
            {
                // For counts 0, 0 and 2 the sum is 2 and a row is written; for 0, 0 and 0 the
                // summary is skipped entirely. The scope bound comes from the policy's benchmark
                // ID.
                m_queryExecutor.update(getSQL("q_createPolicySynopsis"),
                        Parameters.params().
                        set("nodeID", summary.getNodeID().getID()).
                        set("scope", summary.getPolicyID().getPolicyBenchmarkID().getScope().getShortString()).
                        set("benchmarkName", summary.getPolicyID().getPolicyBenchmarkID().getID()).
                        set("benchmarkVersion", summary.getPolicyID().getPolicyBenchmarkID().getVersion()).
                        set("policyName", summary.getPolicyID().getID()).
                        set("passedRulesCount", passedRulesCount).
                        set("failedRulesCount", failedRulesCount).
                        set("naRulesCount", naRulesCount));
            }
        }
    }

    /**
     * Rewrites an existing rule override identified by its override ID. The helper is called with
     * isRule false, so neither the rule's natural key nor the submitting user is bound; status,
     * remark, approval, expiry, state, scope and review reason are bound, with submitTime set to
     * the current time.
     */
    public void updatePolicyRuleOverride(PolicyRuleOverride override)
    {
        Contracts.nonNullValue(override, "policy override");
        Contracts.nonNullValue(override.getPolicyOverrideID(), "policy override ID");

        Parameters parameters = Parameters.params();
        populatePolicyOverrideStatement(override, override.getPolicyRuleID(), parameters, false);
        parameters.set("overrideID", override.getPolicyOverrideID().getID());

        m_queryExecutor.update(getSQL("q_updatePolicyRuleOverride"), parameters);
    }

    /**
     * For each summary either updates the stored synopsis counts or, when all three counts are
     * zero, deletes the synopsis. Parsing follows the same rules as createPolicySummaries.
     */
    public void updatePolicySummaries(List<PolicyResultSummary> policyResultSummaries)
    {
        Contracts.nonNullValue(policyResultSummaries, "policy result summaries");

        for (PolicyResultSummary summary : policyResultSummaries)
        {
            int failedRulesCount = Integer.parseInt(summary.getFailedRulesCount());
            int passedRulesCount = Integer.parseInt(summary.getPassedRulesCount());
            int naRulesCount = Integer.parseInt(summary.getNARulesCount());

            Parameters parameters = Parameters.params().
                    set("nodeID", summary.getNodeID().getID()).
                    set("policyName", summary.getPolicyID().getID()).
                    set("benchmarkName", summary.getPolicyID().getPolicyBenchmarkID().getID()).
                    set("benchmarkVersion", summary.getPolicyID().getPolicyBenchmarkID().getVersion()).
                    set("scope", summary.getPolicyID().getScope().getShortString());

            // Summaries without any rule results are removed
            if (failedRulesCount + passedRulesCount + naRulesCount > 0)
            {
                // Count parameters are added only on the update path; the delete needs just the
                // node and policy key.
                parameters.set("passedRulesCount", passedRulesCount);
                parameters.set("failedRulesCount", failedRulesCount);
                parameters.set("naRulesCount", naRulesCount);
                m_queryExecutor.update(getSQL("q_updatePolicySummary"), parameters);
            }
            else
            {
                m_queryExecutor.update(getSQL("q_deletePolicySummary"), parameters);
            }
        }
    }

    /**
     * Returns the distinct node IDs the database links to the given policy; duplicate rows
     * collapse in the set.
     */
    public Set<NodeID> getNodeIDs(PolicyID policyID)
    {
        Contracts.nonNullValue(policyID, "policy ID");

        return m_queryExecutor.query(getSQL("q_getNodesForPolicy"),
                Parameters.params().
                set("policyName", policyID.getID()).
                set("benchmarkName", policyID.getPolicyBenchmarkID().getID()).
                set("benchmarkVersion", policyID.getPolicyBenchmarkID().getVersion()).
                set("scope", policyID.getScope().getShortString()),
                new ResultSetExtractor<Set<NodeID>>()
                {
                    @Override
                    public Set<NodeID> extractData(ResultSet results) throws SQLException
                    {
                        Set<NodeID> nodeIDs = new HashSet<>();

                        while (results.next())
                        {
                            nodeIDs.add(new NodeID(results.getLong("node_id")));
                        }

                        return nodeIDs;
                    }

                });
    }

    /**
     * Updates a check-result override by ID; the helper receives a null rule ID, which it never
     * reads when isRule is false.
     */
    public void updatePolicyCheckResultOverride(PolicyCheckResultOverride override)
    {
        Contracts.nonNullValue(override, "policy check result override");
        Contracts.nonNullValue(override.getPolicyOverrideID(), "policy check result override ID");

        Parameters parameters = Parameters.params();
        populatePolicyOverrideStatement(override, null, parameters, false);
        parameters.set("overrideID", override.getPolicyOverrideID().getID());

        m_queryExecutor.update(getSQL("q_updatePolicyCheckResultOverride"), parameters);
    }

    /**
     * Returns every policy ID, collected into a set by the row mapper's set extractor.
     */
    public Set<PolicyID> getPolicyIDs()
    {
        return m_queryExecutor.query(getSQL("q_getPolicyIDs"),
                new PolicyIDRowMapper(m_siloIDProvider).extractSet());
    }

    /**
     * Policies of one benchmark, with the key bound through PolicyParameterBuilder.
     */
    public Set<PolicyID> getPolicyIDs(PolicyBenchmarkID policyBenchmarkID)
    {
        return m_queryExecutor.query(getSQL("q_getBenchmarkPolicies"),
                PolicyParameterBuilder.toParameters(policyBenchmarkID),
                new PolicyIDRowMapper(m_siloIDProvider).extractSet());
    }

    /**
     * Policies that have results recorded for one scan.
     */
    public Set<PolicyID> getPolicyIDs(ScanID scanID)
    {
        return m_queryExecutor.query(getSQL("q_getPolicyIDsForScanID"),
                Parameters.params().set("scanID", scanID.getID()),
                new PolicyIDRowMapper(m_siloIDProvider).extractSet());
    }

    /**
     * Resolves a scoped surrogate key back to the natural policy ID; both the scope's short string
     * and the numeric ID take part in the match.
     */
    public PolicyID getPolicyID(ScopedPolicySurrogateID surrogateID)
    {
        return m_queryExecutor.query(getSQL("q_getPolicyNaturalIDBySurrogateID"),
                Parameters.params().
                set("policyScope", surrogateID.getScope().getShortString()).
                set("policyID", surrogateID.getID()),
                new PolicyIDRowMapper(m_siloIDProvider).nullableObject());
    }

    /**
     * Looks up the surrogate ID for a policy's natural key, with parameters built by
     * PolicyParameterBuilder.
     */
    public PolicySurrogateID getPolicySurrogateID(PolicyID policyID)
    {
        return m_queryExecutor.query(getSQL("q_getPolicySurrogateIDFromDeprecatedID"),
                PolicyParameterBuilder.toParameters(policyID),
                new PolicySurrogateIDRowMapper().nullableObject());
    }

    /**
     * Like getPolicySurrogateID, but the result also carries the scope, and the four key parts are
     * bound explicitly.
     */
    public ScopedPolicySurrogateID getScopedPolicySurrogateID(PolicyID policyID)
    {
        return m_queryExecutor.query(getSQL("q_getPolicySurrogateIDByNaturalID"),
                Parameters.params().
                set("policyScope", policyID.getScope().getShortString()).
                set("benchmarkName", policyID.getPolicyBenchmarkID().getID()).
                set("benchmarkVersion", policyID.getPolicyBenchmarkID().getVersion()).
                set("policyName", policyID.getID()),
                new ScopedPolicySurrogateIDRowMapper().nullableObject());
    }

    /**
     * Returns the policies a node has results for, each ID carrying its database key from
     * policy_id; only SILO-scoped rows get the current silo.
     */
    public Set<PolicyID> getPolicyIDs(NodeID nodeID)
    {
        return m_queryExecutor.query(getSQL("q_getPolicyIDsForNode"),
                Parameters.params().set("nodeID", Contracts.nonNullValue(nodeID, "node ID")),
                new ResultSetExtractor<Set<PolicyID>>()
                {
                    @Override
                    public Set<PolicyID> extractData(ResultSet results) throws SQLException
                    {
                        Set<PolicyID> policyIDs = new HashSet<>();

                        while (results.next())
                        {
                            MultiTenancyScope scope = MultiTenancyScope.getMultiTenancyScope(results.getString("policy_scope"));
                            String policyName = results.getString("policy_name");
                            String benchmarkName = results.getString("benchmark_name");
                            String benchmarkVersion = results.getString("benchmark_version");

                            SiloID siloID = null;
                            if (scope == MultiTenancyScope.SILO)
                            {
                                siloID = m_siloIDProvider.getID();
                            }

                            PolicyBenchmarkID benchmarkID = new PolicyBenchmarkID(benchmarkName, benchmarkVersion, siloID);
                            PolicyID policyID = new PolicyID(benchmarkID, policyName);
                            policyID.setUniqueID(results.getLong("policy_id"));
                            policyIDs.add(policyID);
                        }

                        return policyIDs;
                    }

                });
    }

    /**
     * Inserts a rule override and returns the generated override_id, or null when no row is added.
     * isRule true makes the helper bind the rule's natural key and the submitting user, so
     * getPolicyRuleID must be non-null.
     */
    public BasePolicyOverride.PolicyOverrideID createPolicyRuleOverride(PolicyRuleOverride override)
    {
        Contracts.nonNullValue(override, "policy rule override");

        Parameters parameters = Parameters.params();
        populatePolicyOverrideStatement(override, override.getPolicyRuleID(), parameters, true);

        // Using a key-holder for the generated key after inserting
        KeyHolder keyHolder = new GeneratedKeyHolder();

        if (m_queryExecutor.update(getSQL("q_createPolicyRuleOverride"), parameters, keyHolder) > 0)
        {
            return new BasePolicyOverride.PolicyOverrideID((Long)keyHolder.getKeys().get("override_id"));
        }

        return null;
    }

    /**
     * Lists the overrides of a rule, optionally narrowed to one asset; a null asset binds a null
     * deviceID.
     */
    public List<PolicyRuleOverride> getPolicyRuleOverrides(PolicyRuleID policyRuleID, AssetID assetID)
    {
        Contracts.nonNullValue(policyRuleID, "policy rule ID");

        PolicyID policyID = policyRuleID.getPolicyID();
        PolicyBenchmarkID policyBenchmarkID = policyID.getPolicyBenchmarkID();

        return m_queryExecutor.query(getSQL("q_getPolicyRuleOverrides"),
                Parameters.params().
                set("ruleName", policyRuleID.getID()).
                set("policyName", policyID.getID()).
                set("benchmarkName", policyBenchmarkID.getID()).
                set("benchmarkVersion", policyBenchmarkID.getVersion()).
                set("scope", policyRuleID.getScope().getShortString()).
                set("deviceID", (assetID == null) ? null : assetID.getID()),
                new PolicyRuleOverrideRowMapper(m_siloIDProvider.getID()));
    }

    /**
     * Finds the check-result overrides of a rule matching a given status change, submitter and
     * submit time, across every scan of the rule's policy. Each row is mapped to an override, then
     * given the result ID from the row and the rule ID argument.
     */
    public Collection<PolicyCheckResultOverride> getPolicyCheckResultOverrides(PolicyRuleID policyRuleID,
            PolicyCheckResultType oldResultType, PolicyCheckResultType newResultType, int userID, String userName,
            Date submitDate)
    {
        Contracts.nonNullValue(policyRuleID, "policy rule ID");
        Contracts.nonNullValue(oldResultType, "old result status");
        Contracts.nonNullValue(newResultType, "new result status");
        Contracts.nonNullValue(userName, "user name");
        Contracts.nonNullValue(submitDate, "submit date");

        PolicyID policyID = policyRuleID.getPolicyID();
        PolicyBenchmarkID policyBenchmarkID = policyID.getPolicyBenchmarkID();

        return m_queryExecutor.query(findReplaceScanIDs("q_getDistinctPolicyCheckResultOverridesForPolicyRule", policyID),
                Parameters.params().
                set("ruleName", policyRuleID.getID()).
                set("policyName", policyID.getID()).
                set("benchmarkName", policyBenchmarkID.getID()).
                set("benchmarkVersion", policyBenchmarkID.getVersion()).
                set("oldStatus", Byte.toString(oldResultType.getStatus())).
                set("newStatus", Byte.toString(newResultType.getStatus())).
                set("userID", userID).
                set("username", userName).
                set("submitTime", new java.sql.Timestamp(submitDate.getTime())).
                set("scope", policyRuleID.getScope().getShortString()),
                new ResultSetExtractor<Collection<PolicyCheckResultOverride>>()
                {
                    @Override
                    public Collection<PolicyCheckResultOverride> extractData(ResultSet results) throws SQLException
                    {
                        List<PolicyCheckResultOverride> overrides = new ArrayList<>();

                        int rowNum = 0;
                        while (results.next())
                        {
                            // A new mapper is built for each row here, while the other extractors
                            // reuse one.
                            PolicyCheckResultOverride override = (PolicyCheckResultOverride)
                                    new PolicyCheckResultOverrideRowMapper(m_siloIDProvider.getID()).mapRow(results, rowNum);
                            override.setPolicyCheckResultID(
                                    new PolicyCheckResultSummary.PolicyCheckResultID(results.getLong("result_id")));
                            override.setPolicyRuleID(policyRuleID);
                            overrides.add(override);

                            rowNum++;
                        }

                        return overrides;
                    }

                });
    }

    /**
     * Collects the current user's rule overrides and check-result overrides into one set, choosing
     * the mapper from the first character of each row's type column. Rows whose type matches none
     * of the three scope codes are skipped.
     */
    public Set<BasePolicyOverride> getPolicyOverrides()
    {
        return m_queryExecutor.query(getSQL("q_getPolicyRuleOverridesForUser"),
                Parameters.params().set("userID", (IIdentifiable) m_userIDProvider),
                new ResultSetExtractor<Set<BasePolicyOverride>>()
                {
                    @Override
                    public Set<BasePolicyOverride> extractData(ResultSet results) throws SQLException
                    {
                        Set<BasePolicyOverride> overrides = new HashSet<>();

                        int ruleRowNum = 0;
                        int checkRowNum = 0;
                        PolicyRuleOverrideRowMapper ruleMapper = new PolicyRuleOverrideRowMapper(m_siloIDProvider.getID());
                        PolicyCheckResultOverrideRowMapper checkMapper =
                                new PolicyCheckResultOverrideRowMapper(m_siloIDProvider.getID());

                        while (results.next())
                        {
                            // The type of the override tells which mapper applies
                            char type = results.getString("type").charAt(0);
                            if (VulnerabilityExceptionScope.ALL_DEVICE.getCode() == type
                                    || type == VulnerabilityExceptionScope.SINGLE_DEVICE.getCode())
                            {
                                overrides.add((BasePolicyOverride) ruleMapper.mapRow(results, ruleRowNum));
                                // Each mapper keeps its own counter, so indices count rows of that
                                // kind only.
                                ruleRowNum++;
                            }
                            else if (VulnerabilityExceptionScope.INSTANCE_ON_DEVICE.getCode() == type)
                            {
                                overrides.add((BasePolicyOverride) checkMapper.mapRow(results, checkRowNum));
                                checkRowNum++;
                            }
                        }

                        return overrides;
                    }

                });
    }

    /**
     * Lists the check IDs of a benchmark, building each from its source file, check name and
     * locator type and storing check_locator_id as its unique ID.
     */
    public List<PolicyCheckID> getPolicyCheckIDs(PolicyBenchmarkID policyBenchmarkID)
    {
        Contracts.nonNullValue(policyBenchmarkID, "policy benchmark ID");

        return m_queryExecutor.query(getSQL("q_getPolicyChecksByBenchmark"),
                Parameters.params().
                set("benchmarkName", policyBenchmarkID.getID()).
                set("benchmarkVersion", policyBenchmarkID.getVersion()),
                new ResultSetExtractor<List<PolicyCheckID>>()
                {
                    @Override
                    public List<PolicyCheckID> extractData(ResultSet results) throws SQLException
                    {
                        List<PolicyCheckID> checkIDs = new ArrayList<>();

                        while (results.next())
                        {
                            MultiTenancyScope scope = MultiTenancyScope.getMultiTenancyScope(results.getString("scope"));
                            long uniqueID = results.getLong("check_locator_id");
                            String filePath = results.getString("file_path");
                            String checkName = results.getString("check_name");
                            PolicyCheckLocatorType locatorType =
                                    PolicyCheckLocatorType.valueOf(results.getString("check_locator_type"));

                            PolicyCheckID checkID = null;
                            PolicySource source = PolicySource.valueOf(filePath);
                            // Global rows get a null silo ID, every other scope the current silo.
                            SiloID siloID = scope.equals(MultiTenancyScope.GLOBAL) ? null : m_siloIDProvider.getID();

                            switch (locatorType)
                            {
                                // An EXTERNAL locator names one check, resolved from the check
                                // name through the source; an EXTERNAL_ALL ID is built from scope
                                // and source only, without the check name.
                                case EXTERNAL:
                                    checkID = new PolicyCheckID(source, source.resolve(checkName), siloID);
                                    break;
                                case EXTERNAL_ALL:
                                    checkID = new PolicyCheckID(scope, source, siloID);
                                    break;
                                default:
                                    break;
                            }

                            checkID.setUniqueID(uniqueID);
                            checkIDs.add(checkID);
                        }

                        return checkIDs;
                    }

                });
    }

    /**
     * Returns the check IDs of one rule that the statement reports as non-compliant on a node,
     * reading all scans of the policy. Rows with a null check_id are skipped, and each string is
     * converted with the policy's own silo ID.
     */
    public List<PolicyCheckID> getNonCompliantCheckIDs(NodeID nodeID, PolicyRuleID policyRuleID)
    {
        PolicyID policyID = policyRuleID.getPolicyID();

        return m_queryExecutor.query(findReplaceScanIDs("q_getNonCompliantCheckResults", policyID),
                Parameters.params().
                set("ruleScope", policyID.getScope().getShortString()).
                set("ruleName", policyRuleID.getID()).
                set("benchmarkName", policyID.getPolicyBenchmarkID().getID()).
                set("benchmarkVersion", policyID.getPolicyBenchmarkID().getVersion()).
                set("policyName", policyID.getID()).
                set("nodeID", nodeID.getID()),
                new ResultSetExtractor<List<PolicyCheckID>>()
                {
                    @Override
                    public List<PolicyCheckID> extractData(ResultSet results) throws SQLException
                    {
                        List<PolicyCheckID> checkIDs = new ArrayList<>();

                        while (results.next())
                        {
                            String checkID = results.getString("check_id");
                            if (checkID != null)
                            {
                                checkIDs.add(PolicyCheckID.convertPolicyCheckID(checkID, policyID.getSiloID()));
                            }
                        }

                        return checkIDs;
                    }

                });
    }

    /**
     * Loads one override by ID, using the row's type code to choose the rule or check-result
     * mapper as getPolicyOverrides does; returns null when there is no row or the type matches no
     * code.
     */
    public BasePolicyOverride getPolicyOverride(BasePolicyOverride.PolicyOverrideID overrideID)
    {
        Contracts.nonNullValue(overrideID, "policy override ID");

        return m_queryExecutor.query(getSQL("q_getPolicyOverridesByID"),
                Parameters.params().set("overrideID", overrideID.getID()),
                new ResultSetExtractor<BasePolicyOverride>()
                {
                    @Override
                    public BasePolicyOverride extractData(ResultSet results) throws SQLException
                    {
                        int ruleRowNum = 0;
                        int checkRowNum = 0;
                        PolicyRuleOverrideRowMapper ruleMapper = new PolicyRuleOverrideRowMapper(m_siloIDProvider.getID());
                        PolicyCheckResultOverrideRowMapper checkMapper =
                                new PolicyCheckResultOverrideRowMapper(m_siloIDProvider.getID());

                        if (results.next())
                        {
                            // The type of the override tells which mapper applies
                            char type = results.getString("type").charAt(0);
                            if (VulnerabilityExceptionScope.ALL_DEVICE.getCode() == type
                                    || type == VulnerabilityExceptionScope.SINGLE_DEVICE.getCode())
                            {
                                ruleRowNum++;
                                return (BasePolicyOverride) ruleMapper.mapRow(results, ruleRowNum);
                            }

                            if (VulnerabilityExceptionScope.INSTANCE_ON_DEVICE.getCode() == type)
                            {
                                checkRowNum++;
                                return (BasePolicyOverride) checkMapper.mapRow(results, checkRowNum);
                            }
                        }

                        return null;
                    }

                });
    }

    /**
     * Summarizes one policy over the given assets, folding in the result of each asset's newest
     * node that holds the policy. The policy is loaded without population, and an asset with no
     * such node adds nothing.
     */
    public PolicySummary getPolicySummary(Collection<Asset> assets, PolicyID policyID)
    {
        Contracts.nonNullValue(assets, "assets");
        Contracts.nonNullValue(policyID, "policy ID");

        // Find the latest node of each asset that holds the policy
        List<Node> latestNodes = new ArrayList<>();
        for (Asset asset : assets)
        {
            Node latestNode = null;
            for (Node node : asset.getNodes())
            {
                if (node.isPolicyNode() && node.hasPolicyID(policyID))
                {
                    // Generate the copy of the node
                    Node nodeCopy = new Node(node.getID());
                    nodeCopy.setScanEnd(node.getScanEnd());
                    nodeCopy.setScanStatus(node.getScanStatus());
                    nodeCopy.addPolicyID(policyID);

                    // For an asset with nodes 4 and 8 holding the policy, node 8 replaces node 4;
                    // node 4 seen after 8 is skipped. The copy is built before this test and
                    // discarded when skipped.
                    if (latestNode != null && latestNode.getID().getID() >= node.getID().getID())
                    {
                        continue;
                    }

                    latestNode = nodeCopy;
                }
            }

            if (latestNode != null)
            {
                latestNodes.add(latestNode);
            }
        }

        Policy policy = getPolicy(policyID, false);
        // Only title, typed ID and category of the loaded policy are used, which is why populate
        // is false.
        PolicySummary policySummary = new PolicySummary(policy.getTypedID(), policy.getTitle());
        policySummary.setPolicyCategoryID(policy.getPolicyCategoryID());

        // Join the details of each node into the summary
        for (Node node : latestNodes)
        {
            // One query runs per latest node; a node with no synopsis row yields null and is left
            // out.
            PolicySummary nodeSummary = getPolicySummary(node, policyID);
            if (nodeSummary != null)
            {
                policySummary.addPolicySummary(nodeSummary);
                // Each folded node overwrites the date, so the summary ends with the date of the
                // last node in asset order.
                policySummary.setDate(nodeSummary.getDate());
            }
        }

        return policySummary;
    }

    /**
     * Returns the policies that have a synopsis row for a node, rebuilding IDs from the trimmed
     * benchmark name and version.
     */
    public Set<PolicyID> getPolicyIDsSynopsisForNode(NodeID nodeID)
    {
        return m_queryExecutor.query(getSQL("q_policyIDsSynopsisForNode"),
                Parameters.params().set("nodeID", Contracts.nonNullValue(nodeID, "node ID")),
                new ResultSetExtractor<Set<PolicyID>>()
                {
                    @Override
                    public Set<PolicyID> extractData(ResultSet results) throws SQLException
                    {
                        Set<PolicyID> policyIDs = new HashSet<>();

                        while (results.next())
                        {
                            MultiTenancyScope scope = MultiTenancyScope.getMultiTenancyScope(results.getString("scope"));
                            SiloID siloID = MultiTenancyScope.GLOBAL.equals(scope) ? null : m_siloIDProvider.getID();
                            PolicyBenchmarkID policyBenchmarkID = new PolicyBenchmarkID(
                                    results.getString("benchmark_name").trim(),
                                    results.getString("benchmark_version").trim(),
                                    siloID);
                            policyIDs.add(new PolicyID(policyBenchmarkID, results.getString("policy_name")));
                        }

                        return policyIDs;
                    }

                });
    }

    /**
     * Reads the synopsis of one policy on one node, returning a summary counted as one passing or
     * failing asset, or null when no row exists. Only the first row is read.
     */
    public PolicySummary getPolicySummary(Node node, PolicyID policyID)
    {
        Contracts.nonNullValue(node, "node");
        Contracts.nonNullValue(policyID, "policy ID");

        return m_queryExecutor.query(getSQL("q_getPolicyDetailsForNodeAndPolicyID"),
                Parameters.params().
                set("nodeID", node.getID().getID()).
                set("benchmarkName", policyID.getPolicyBenchmarkID().getID()).
                set("benchmarkVersion", policyID.getPolicyBenchmarkID().getVersion()).
                set("policyName", policyID.getID()).
                set("scope", policyID.getScope().getShortString()),
                new ResultSetExtractor<PolicySummary>()
                {
                    @Override
                    public PolicySummary extractData(ResultSet results) throws SQLException
                    {
                        if (results.next())
                        {
                            // Generate the ID for the benchmark
                            MultiTenancyScope scope = MultiTenancyScope.getMultiTenancyScope(results.getString("scope"));
                            SiloID siloID = MultiTenancyScope.GLOBAL.equals(scope) ? null : m_siloIDProvider.getID();
                            PolicyBenchmarkID policyBenchmarkID = new PolicyBenchmarkID(
                                    results.getString("benchmark_name").trim(),
                                    results.getString("benchmark_version").trim(),
                                    siloID);
                            String title = results.getString("title");

                            // Generate the policy
                            PolicySummary policySummary = new PolicySummary(new PolicyID(policyBenchmarkID,
                                    results.getString("policy_name")),
                                    title);

                            // Add all result set data to the policy
                            policySummary.setRulesPassedCount(results.getInt("passed_rules_count"));
                            policySummary.setRulesFailedCount(results.getInt("failed_rules_count"));
                            policySummary.setRulesNACount(results.getInt("na_rules_count"));

                            // Apply compliance
                            if (!policySummary.isRuleCompliant() && !policySummary.isNotApplicable())
                            {
                                policySummary.incrementAssetFailCount();
                            }
                            else
                            {
                                policySummary.incrementAssetPassCount();
                            }

                            // Date and node ID come from the Node argument, not the row, so the
                            // scan end the caller copied onto the node becomes the summary date.
                            policySummary.setDate(node.getScanEnd());
                            policySummary.addNodeID(node.getID());

                            return policySummary;
                        }

                        return null;
                    }

                });
    }

    /**
     * Loads a policy and its benchmark from one joined row, adding the policy to the benchmark,
     * and optionally populates the policy's contents. Returns null when nothing matches; only the
     * first row is read.
     */
    public Policy getPolicy(PolicyID policyID, boolean populate)
    {
        Contracts.nonNullValue(policyID, "policy ID");

        PolicyBenchmarkID policyBenchmarkID = policyID.getPolicyBenchmarkID();

        Policy policy = m_queryExecutor.query(getSQL("q_getPolicyAndBenchmark"),
                Parameters.params().
                set("benchmarkName", policyBenchmarkID.getID()).
                set("benchmarkVersion", policyBenchmarkID.getVersion()).
                set("policyName", policyID.getID()).
                set("scope", policyID.getScope().getShortString()),
                new ResultSetExtractor<Policy>()
                {
                    @Override
                    public Policy extractData(ResultSet results) throws SQLException
                    {
                        if (results.next())
                        {
                            // Policy details
                            MultiTenancyScope scope = MultiTenancyScope.getMultiTenancyScope(results.getString("policy_scope"));
                            long policyUniqueID = results.getLong("policy_id");
                            String policyName = results.getString("policy_name");
                            String policyTitle = results.getString("policy_title");
                            String policyDescription = results.getString("policy_description");
                            // The policy's scope decides the silo for the category, the benchmark
                            // and therefore the policy.
                            SiloID siloID = scope.equals(MultiTenancyScope.GLOBAL) ? null : m_siloIDProvider.getID();
                            PolicyCategoryID categoryID = new PolicyCategoryID(results.getString("category_id"), siloID);

                            // Benchmark details
                            long benchmarkUniqueID = results.getLong("benchmark_id");
                            String benchmarkName = results.getString("benchmark_name");
                            String benchmarkVersion = results.getString("benchmark_version");
                            java.sql.Date creationDate = results.getDate("creation_date");
                            boolean deleted = results.getBoolean("deleted");
                            java.sql.Date loadedDate = results.getDate("loaded_date");
                            java.sql.Date deletedDate = results.getDate("deleted_date");
                            String hash = results.getString("hash");
                            SupportedSchema schema = SupportedSchema.valueOf(results.getString("schema_version"));
                            String benchmarkTitle = results.getString("benchmark_title");
                            String benchmarkDescription = results.getString("benchmark_description");

                            PolicyBenchmark policyBenchmark = new PolicyBenchmark(benchmarkName, benchmarkVersion, schema, siloID);
                            policyBenchmark.setCreationDate(creationDate);
                            policyBenchmark.setLoadedDate(loadedDate);

                            if (deletedDate != null)
                            {
                                policyBenchmark.setDeletedDate(deletedDate);
                            }

                            policyBenchmark.setDeleted(deleted);
                            policyBenchmark.setHash(hash);
                            policyBenchmark.setTitle(benchmarkTitle);
                            policyBenchmark.setDescription(benchmarkDescription);
                            policyBenchmark.getTypedID().setUniqueID(benchmarkUniqueID);
                            // The benchmark key is also written onto the caller's
                            // PolicyBenchmarkID, so the argument leaves with its unique ID set.
                            policyBenchmarkID.setUniqueID(benchmarkUniqueID);
                            policyBenchmark.setPolicyCategoryID(categoryID);

                            // Generate the policy within the benchmark
                            String policyVersion = results.getString("policy_version");
                            Policy policy = new Policy(policyBenchmark, policyName, policyVersion);
                            policy.setTitle(policyTitle);
                            policy.setDescription(policyDescription);
                            policy.getTypedID().setUniqueID(policyUniqueID);
                            policyBenchmark.addPolicy(policy);

                            return policy;
                        }

                        return null;
                    }

                });

        // populatePolicy is reached only for a found policy with populate true; updatePolicy
        // passes true for the full tree, getPolicySummary passes false.
        if (populate && policy != null)
        {
            populatePolicy(policy);
        }

        return policy;
    }

    /**
     * Maps each rule of the policy to the row's is_patch flag, binding the fixed text shown as the
     * checkName parameter. A rule name repeated across rows keeps the flag of its last row.
     */
    public Map<PolicyRuleID, Boolean> getPolicyRuleIDs(PolicyID policyID)
    {
        Contracts.nonNullValue(policyID, "policy ID");

        PolicyBenchmarkID policyBenchmarkID = policyID.getPolicyBenchmarkID();

        return m_queryExecutor.query(getSQL("q_getRuleNamesByPolicyID"),
                Parameters.params().
                set("ruleScope", policyID.getScope().getShortString()).
                set("benchmarkName", policyBenchmarkID.getID()).
                set("benchmarkVersion", policyBenchmarkID.getVersion()).
                set("policyName", policyID.getID()).
                set("checkName", "~!ALL_CHECKS_IN_FILE!~"),
                new ResultSetExtractor<Map<PolicyRuleID, Boolean>>()
                {
                    @Override
                    public Map<PolicyRuleID, Boolean> extractData(ResultSet results) throws SQLException
                    {
                        Map<PolicyRuleID, Boolean> ruleIDs = new HashMap<>();

                        while (results.next())
                        {
                            ruleIDs.put(new PolicyRuleID(policyID, results.getString("rule_name")),
                                    results.getBoolean("is_patch"));
                        }

                        return ruleIDs;
                    }

                });
    }

    /**
     * Returns all benchmarks, each mapped with the current silo ID.
     */
    @Override
    public Collection<PolicyBenchmark> getPolicyBenchmarks()
    {
        return m_queryExecutor.query(getSQL("q_getPolicyBenchmarks"),
                Parameters.noParams(), new PolicyBenchmarkRowMapper(m_siloIDProvider.getID()));
    }

    /**
     * Groups check names by the numeric rule key, turning every hyphen in a name into a colon: a
     * check named a-b-c is stored as a:b:c. Duplicate names within a rule collapse in the set.
     */
    public Map<Long, Set<String>> getPolicyRuleChecksByPolicy(PolicyID policyID)
    {
        return m_queryExecutor.query(getSQL("q_getPolicyRuleChecksByPolicy"),
                PolicyParameterBuilder.toParameters(Contracts.nonNullValue(policyID, "policy ID")),
                new ResultSetExtractor<Map<Long, Set<String>>>()
                {
                    @Override
                    public Map<Long, Set<String>> extractData(ResultSet results) throws SQLException
                    {
                        Map<Long, Set<String>> ruleChecks = new HashMap<>();

                        while (results.next())
                        {
                            Long ruleUID = results.getLong("rule_uid");
                            if (!ruleChecks.containsKey(ruleUID))
                            {
                                ruleChecks.put(ruleUID, new HashSet<>());
                            }

                            // A null check_name would throw NullPointerException on replace.
                            String checkName = results.getString("check_name").replace("-", ":");
                            ruleChecks.get(ruleUID).add(checkName);
                        }

                        return ruleChecks;
                    }

                });
    }

    /**
     * Builds OvalAsset objects for the given assets, each holding one OvalRule per result row of
     * the policy, keyed by asset ID. An empty asset set returns an immutable empty map before the
     * policy null check or any query.
     */
    public Map<Long, OvalAsset> getRuleResultsForAssetsAndPolicy(PolicyID policyID, Set<AssetID> assetIDs)
    {
        if (assetIDs.isEmpty())
        {
            return Collections.emptyMap();
        }

        return m_queryExecutor.query(getSQL("q_getRuleResultsForAssetsAndPolicy"),
                PolicyParameterBuilder.toParameters(Contracts.nonNullValue(policyID, "policy ID")).
                setArray("assetIDs", assetIDs),
                new ResultSetExtractor<Map<Long, OvalAsset>>()
                {
                    @Override
                    public Map<Long, OvalAsset> extractData(ResultSet results) throws SQLException
                    {
                        Map<Long, OvalAsset> assets = new HashMap<>();

                        while (results.next())
                        {
                            // Rule details
                            Long ruleUID = results.getLong("rule_uid");
                            String title = results.getString("title");
                            String status = results.getString("rule_status");
                            String remediation = results.getString("remediation_desc");
                            OvalRule rule = new OvalRule();
                            // The row's rule_status text becomes the rule result and
                            // remediation_desc its fix text.
                            rule.setRuleID(ruleUID).setTitle(title).setFixtext(remediation).setResult(status);

                            // Asset details on the first rule of the asset
                            Long assetID = results.getLong("asset_id");
                            // Asset fields are read only from each asset's first row; later rows
                            // of that asset only add rules.
                            if (!assets.containsKey(assetID))
                            {
                                String ip = results.getString("asset_ip");
                                String hostname = results.getString("hostname");
                                String product = results.getString("product");
                                String productVersion = results.getString("product_version");
                                OvalAsset asset = new OvalAsset();
                                asset.setAssetID(assetID).setIP(ip).setHostname(hostname).setProduct(product).
                                        setProductVersion(productVersion);
                                assets.put(assetID, asset);
                            }

                            assets.get(assetID).addRule(rule);
                        }

                        return assets;
                    }

                });
    }

    /**
     * Same row-to-asset grouping as getRuleResultsForAssetsAndPolicy, but over every asset the
     * statement returns for the policy, with no asset filter and no empty-input shortcut.
     */
    public Map<Long, OvalAsset> getAssetRuleResultsForPolicy(PolicyID policyID)
    {
        return m_queryExecutor.query(getSQL("q_getAssetRuleResultsForPolicy"),
                PolicyParameterBuilder.toParameters(Contracts.nonNullValue(policyID, "policy ID")),
                new ResultSetExtractor<Map<Long, OvalAsset>>()
                {
                    @Override
                    public Map<Long, OvalAsset> extractData(ResultSet results) throws SQLException
                    {
                        Map<Long, OvalAsset> assets = new HashMap<>();

                        while (results.next())
                        {
                            // Rule details
                            Long ruleUID = results.getLong("rule_uid");
                            String title = results.getString("title");
                            String status = results.getString("rule_status");
                            String remediation = results.getString("remediation_desc");
                            OvalRule rule = new OvalRule();
                            rule.setRuleID(ruleUID).setTitle(title).setFixtext(remediation).setResult(status);

                            // Asset details on the first rule of the asset
                            Long assetID = results.getLong("asset_id");
                            if (!assets.containsKey(assetID))
                            {
                                String ip = results.getString("asset_ip");
                                String hostname = results.getString("hostname");
                                String product = results.getString("product");
                                String productVersion = results.getString("product_version");
                                OvalAsset asset = new OvalAsset();
                                asset.setAssetID(assetID).setIP(ip).setHostname(hostname).setProduct(product).
                                        setProductVersion(productVersion);
                                assets.put(assetID, asset);
                            }

                            assets.get(assetID).addRule(rule);
                        }

                        return assets;
                    }

                });
    }

    /**
     * Returns this instance so inherited fluent setters such as setDataSource can return the
     * concrete repository type.
     */
    @Override
    protected PolicyRepository self()
    {
        return this;
    }

    /**
     * Gives the base class a rule mapper holding this repository together with the policy and
     * parent being built.
     */
    @Override
    protected PolicyRuleRowMapper buildPolicyRuleRowMapper(Policy policy, IPolicyItemParent policyParent)
    {
        return new PolicyRuleRowMapper(this, policy, policyParent);
    }

    /**
     * Adds the override columns shared by insert and update statements to parameters. With isRule
     * true it binds the rule's natural key and the submitting user; with false it binds overrideID
     * instead and never reads policyRuleID. submitTime, and authGrantedTime when an approver
     * exists, take the current time rather than values stored on the override.
     */
    private void populatePolicyOverrideStatement(
            BasePolicyOverride override, PolicyRuleID policyRuleID, Parameters parameters, boolean isRule)
    {
        // data
        AssetID id = override.getAssetID();
        User submittedUser = override.getSubmittedUser();
        User approvedUser = override.getApprovedUser();
        Date expiredDate = override.getExpiredDate();

        // populate params
        if (isRule)
        {
            // On this path policyRuleID must be non-null.
            PolicyID policyID = policyRuleID.getPolicyID();
            PolicyBenchmarkID policyBenchmarkID = policyID.getPolicyBenchmarkID();
            parameters.addValue("ruleScope", policyRuleID.getScope().getShortString());
            parameters.addValue("ruleName", policyRuleID.getID());
            parameters.addValue("policyName", policyID.getID());
            parameters.addValue("benchmarkName", policyBenchmarkID.getID());
            parameters.addValue("benchmarkVersion", policyBenchmarkID.getVersion());
        }
        else
        {
            parameters.addValue("overrideID", override.getPolicyOverrideID().getID());
        }

        // deviceID is bound only for global or single-device overrides, as the asset ID or a typed
        // null; other kinds leave it out, so their statements must not reference it.
        if (override.isGlobal() || override.isSingleDevice())
        {
            if (id != null)
            {
                parameters.addValue("deviceID", id.getID());
            }
            else
            {
                parameters.addValue("deviceID", null, Types.BIGINT);
            }
        }

        // Both result types must be non-null; their status values are bound as given.
        parameters.addValue("oldStatus", override.getOldResultType().getStatus());
        parameters.addValue("newStatus", override.getNewResultType().getStatus());

        parameters.addValue("remark", override.getRemark());

        // user and submit info
        if (isRule)
        {
            parameters.addValue("submitUserID", submittedUser.getUserID());
            parameters.addValue("submitUserName", submittedUser.getUserName());
        }

        // Every call stamps the current clock, so updating an override also resets its submit
        // time.
        parameters.addValue("submitTime", new java.sql.Timestamp(System.currentTimeMillis()));

        // approval user and time
        if (approvedUser != null)
        {
            // Approval time is also now, so an approved override records the moment this statement
            // was built.
            parameters.addValue("authUserID", approvedUser.getUserID());
            parameters.addValue("authUserName", approvedUser.getUserName());
            parameters.addValue("authGrantedTime", new java.sql.Timestamp(System.currentTimeMillis()));
        }
        else
        {
            parameters.addValue("authUserID", null, Types.INTEGER);
            parameters.addValue("authUserName", null, Types.VARCHAR);
            parameters.addValue("authGrantedTime", null, Types.TIMESTAMP);
        }

        if (expiredDate != null)
        {
            // A non-null expiry is bound as the Date given; null is bound with the TIMESTAMP type.
            parameters.addValue("authExpiredTime", expiredDate);
        }
        else
        {
            parameters.addValue("authExpiredTime", null, Types.TIMESTAMP);
        }

        // State and scope are bound by their codes, and neither may be null.
        parameters.addValue("state", override.getState().getCode());
        parameters.addValue("scope", override.getScope().getCode());

        // Adding review reason to override
        String reason = override.getReviewReason();
        if (reason != null)
        {
            parameters.addValue("reviewReason", reason);
        }
        else
        {
            parameters.addValue("reviewReason", null, Types.VARCHAR);
        }
    }

    /**
     * Fetches the named SQL and writes the scans that hold results for the given nodes over its
     * :scanIDs marker.
     */
    private String findReplaceScanIDsForNodes(String sqlName, Collection<NodeID> nodeIDs)
    {
        final String sql = getSQL(sqlName);
        final Collection<ScanID> scanIDs = m_scanRepository.getScanIDs(nodeIDs);
        return findReplaceScanIDs(sql, scanIDs);
    }

    /**
     * Same substitution using every scan the scan repository links to the policy; the first
     * argument is a statement name passed through getSQL.
     */
    private String findReplaceScanIDs(String sqlName, PolicyID policyID)
    {
        final String sql = getSQL(sqlName);
        final Collection<ScanID> scanIDs = m_scanRepository.getScanIDs(policyID);
        return findReplaceScanIDs(sql, scanIDs);
    }

    /**
     * Writes a comma-separated list of scan IDs over every :scanIDs marker in the SQL text; for
     * scans 12 and 15 the marker becomes 12,15, in the collection's iteration order. The marker
     * contains no regular-expression metacharacters, so replaceAll matches it literally.
     */
    private String findReplaceScanIDs(String sql, Collection<ScanID> scanIDs)
    {
        if (scanIDs.isEmpty())
        {
            // An empty collection receives a scan ID of 0 so the substituted list holds one value;
            // this adds to the caller's collection, which therefore must be modifiable.
            scanIDs.add(new ScanID(0L));
        }

        List<Long> scanIDLongList = new ArrayList<>();

        for (ScanID id : scanIDs)
        {
            scanIDLongList.add(id.getID());
        }

        // Joiner renders each Long with toString and joins them with commas and no spaces.
        final String scanIDClause = Joiner.on(",").join(scanIDLongList.toArray());

        return sql.replaceAll(":scanIDs", scanIDClause);
    }
}
