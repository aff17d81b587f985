/*
 * Reads and writes policy benchmark content through named SQL statements fetched by getSQL and run
 * by the query executor. The content covers policies, their groups, rules and values, check
 * locators, CCE links, rule text and OVAL tests, objects and states. Creation goes depth-first:
 * createPolicy hands each top-level item to createPolicyItem, and groups recurse through
 * createPolicyGroupItem; an item whose natural ID already maps to a row is reused, not inserted
 * again. Reading goes getPolicyForComparison, then populatePolicy, then items and groups, and
 * finally checks. Updating diffs the stored copy against the new one through a walker that writes
 * new and removed items at once but queues changed ones for batch writes. Every stored object has
 * an internal ID and a unique ID, and lookups return -1 or null when no row matches.
 */
package com.belbeno.nexpose.policy;

import static com.belbeno.log.LoggerConstants.DEFAULT_LOGGER;

import com.belbeno.assessment.policy.BasePolicyObject;
import com.belbeno.assessment.policy.IPolicyChangeWalker;
import com.belbeno.assessment.policy.IPolicyItemParent;
import com.belbeno.assessment.policy.Policy;
import com.belbeno.assessment.policy.PolicyBenchmark;
import com.belbeno.assessment.policy.PolicyCheck;
import com.belbeno.assessment.policy.PolicyCheckLocatorType;
import com.belbeno.assessment.policy.PolicyGroup;
import com.belbeno.assessment.policy.PolicyItem;
import com.belbeno.assessment.policy.PolicyItem.PolicyItemType;
import com.belbeno.assessment.policy.PolicyItemParentType;
import com.belbeno.assessment.policy.PolicyRule;
import com.belbeno.assessment.policy.PolicyValue;
import com.belbeno.assessment.policy.plugin.oval.OvalState;
import com.belbeno.assessment.policy.plugin.oval.entity.OvalEntityBaseType;
import com.belbeno.assessment.policy.plugin.oval.entity.OvalEntityStateSimpleBaseType;
import com.belbeno.assessment.policy.scap.cce.CCEItem.CCEItemID;
import com.belbeno.contracts.Contracts;
import com.belbeno.framework.plugin.oval.IOvalObject;
import com.belbeno.framework.plugin.oval.IOvalState;
import com.belbeno.handlers.plugin.oval.OvalObject;
import com.belbeno.model.identity.typesafe.TypeSafeLongID;
import com.belbeno.model.scap.SupportedSchema;
import com.belbeno.multitenant.silo.SiloID;
import com.belbeno.nex.domain.policy.BasePolicyItemID;
import com.belbeno.nex.domain.policy.BasePolicyObjectID;
import com.belbeno.nex.domain.policy.PolicyBenchmarkID;
import com.belbeno.nex.domain.policy.PolicyCategory;
import com.belbeno.nex.domain.policy.PolicyCategoryID;
import com.belbeno.nex.domain.policy.PolicyCheckID;
import com.belbeno.nex.domain.policy.PolicyGroupID;
import com.belbeno.nex.domain.policy.PolicyID;
import com.belbeno.nex.domain.policy.PolicyRuleID;
import com.belbeno.nex.domain.policy.PolicySource;
import com.belbeno.nex.domain.policy.PolicyValueID;
import com.belbeno.nex.domain.policy.dao.PolicyBenchmarkSurrogateID;
import com.belbeno.nex.domain.policy.dao.PolicyRuleSurrogateID;
import com.belbeno.nex.domain.policy.dao.PolicyRuleSurrogateIDRowMapper;
import com.belbeno.nex.domain.policy.dao.PolicySurrogateID;
import com.belbeno.nex.system.repo.DatabaseRepository;
import com.belbeno.nex.system.silo.MultiTenancyScope;
import com.belbeno.nexpose.log.LogUtils;
import com.belbeno.nexpose.policy.mapper.PolicyGroupRowMapper;
import com.belbeno.nexpose.policy.mapper.PolicyRuleRowMapper;
import com.belbeno.nexpose.policy.mapper.PolicyValueRowMapper;
import com.belbeno.nexpose.policy.oval.OvalObjectSurrogateID;
import com.belbeno.nexpose.policy.oval.OvalObjectSurrogateIDRowMapper;
import com.belbeno.nexpose.policy.oval.OvalStateSurrogateID;
import com.belbeno.nexpose.policy.oval.OvalStateSurrogateIDRowMapper;
import com.belbeno.nexpose.policy.oval.OvalTestRowMapper;
import com.belbeno.nexpose.policy.oval.OvalTestSurrogateID;
import com.belbeno.nexpose.policy.oval.OvalTestSurrogateIDRowMapper;
import com.belbeno.nexpose.policy.oval.SimpleOvalTest;
import com.belbeno.nexpose.policy.repo.PolicyRepositoryException;
import com.belbeno.plugin.vulnck.TestException;
import com.belbeno.spring.jdbc.GeneratedID;
import com.belbeno.spring.jdbc.mapper.LongRowMapper;
import com.belbeno.spring.jdbc.query.parameters.Parameters;
import com.belbeno.util.StringUtils;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;

import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.jdbc.support.GeneratedKeyHolder;
import org.springframework.jdbc.support.rowset.SqlRowSet;

/**
 * Base for policy repositories; a subclass must supply buildPolicyRuleRowMapper, and every method
 * here uses the inherited query executor, SQL lookup and silo ID provider.
 */
public abstract class BasePolicyRepository
        extends DatabaseRepository<BasePolicyRepository>
{
    // Pairs a changed policy value with the ID of its parent (benchmark or group) so that the values can be updated in batch.
    public static class PolicyValueRecord
    {
        /**
         * The changed value as the walker received it; updatePolicyValues writes its looked-up
         * stored ID back into its typed ID.
         */
        final PolicyValue m_policyValue;

        /**
         * Internal ID of the parent: the benchmark ID for a top-level value, or the group ID
         * looked up when the change was queued.
         */
        long m_parentID;

        public PolicyValueRecord(PolicyValue value, long parentID)
        {
            m_policyValue = value;
            m_parentID = parentID;
        }
    }

    /**
     * Pairs a changed rule with its parent ID so that updatePolicyRules and the rationale and
     * remediation updaters can rewrite many rules in batches.
     */
    public static class PolicyRuleRecord
    {
        final PolicyRule m_policyRule;

        /**
         * Either the benchmark ID, for a rule directly under the policy, or the stored ID of its
         * parent group.
         */
        long m_parentID;

        public PolicyRuleRecord(PolicyRule rule, long parentID)
        {
            m_policyRule = rule;
            m_parentID = parentID;
        }
    }

    /**
     * Pairs a changed group with its parent ID; updatePolicyGroups rewrites only the group rows,
     * because changed children arrive as records of their own.
     */
    public static class PolicyGroupRecord
    {
        final PolicyGroup m_policyGroup;

        /**
         * Either the benchmark ID or the stored ID of the enclosing group, set when the change was
         * queued.
         */
        long m_parentID;

        public PolicyGroupRecord(PolicyGroup group, long parentID)
        {
            m_policyGroup = group;
            m_parentID = parentID;
        }
    }

    public boolean removePolicy(PolicySurrogateID policyID)
    {
        // Returns true only if q_removePolicy affected at least one row, so a policy ID with no
        // stored row gives false rather than an error.
        int count = m_queryExecutor.update(getSQL("q_removePolicy"), PolicyParameterBuilder.toParameters(policyID));

        return count > 0;
    }

    /**
     * Create a policy within the database.
     *
     * @param policy The policy object to be inserted into the database.
     * @param addItems Specify whether the of the items associated with the policy should be added.
     * @return An internal ID for the policy object, or -1 if the policy could not be inserted.
     * @throws PolicyRepositoryException If the policy (as identified by the natural ID) already exists.
     */
    protected long createPolicy(Policy policy, boolean addItems)
            throws PolicyRepositoryException
    {
        Contracts.nonNullValue(policy, "policy");

        // Stays -1 unless the insert reports an affected row, so a failed insert gives -1 and no
        // items are created.
        long policyID = -1;

        // The create method will not insert the policy if it matches the natural ID of an existing policy. Attempt updates should be handled by the update method.
        PolicyID naturalID = policy.getTypedID();
        // getPolicyID returns -1 when no row matches, so any other value means the natural ID is
        // already stored.
        if (getPolicyID(naturalID) != -1) {
            throw new PolicyRepositoryException("Cannot create the policy " + naturalID + ". The policy already exists.");
        }

        PolicyBenchmarkID naturalBenchmarkID = policy.getPolicyBenchmarkID();
        // Both benchmark IDs are looked up once and reused for the policy row and for every item
        // created beneath it.
        long benchmarkID = getPolicyBenchmarkID(naturalBenchmarkID);
        long benchmarkUID = getPolicyBenchmarkUID(naturalBenchmarkID);

        // Collects the generated columns of the insert; only policy_id is read from it.
        GeneratedKeyHolder holder = new GeneratedKeyHolder();
        int count = m_queryExecutor.update(getSQL("q_createPolicy"),
                Parameters.params()
                        .set("benchmarkUID", benchmarkUID)
                        .set("benchmarkID", benchmarkID)
                        .set("policyName", policy.getID())
                        .set("version", policy.getVersion(), Types.VARCHAR)
                        .set("title", policy.getTitle(), Types.VARCHAR)
                        .set("description", StringUtils.collapseWhitespace(policy.getDescription()), Types.VARCHAR),
                holder);

        // The generated key is written back into the natural ID and that ID is re-set on the
        // policy, so callers and later lookups see the stored row.
        if (count > 0) {
            policyID = (Long) holder.getKeys().get("policy_id");
            naturalID.setUniqueID(policyID);
            policy.setTypedID(naturalID);

            if (addItems) {
                // The insert returns only policy_id, so the unique ID is read back by natural ID
                // before items are created.
                long policyUID = getPolicyUID(policy.getTypedID());

                for (PolicyItem<?> item : policy.getPolicyItems()) {
                    // Each top-level group, rule or value gets its own row and a bridge row
                    // linking it to this policy.
                    createPolicyItem(item, policyUID, policyID, benchmarkUID, benchmarkID);
                }
            }
        }

        return policyID;
    }

    /**
     * Inserts a list of policies that share one benchmark, following the same steps as
     * createPolicy; the duplicate check runs per policy inside the loop, so a policy that already
     * exists stops the loop at that policy.
     */
    protected void createPolicies(List<Policy> policies, PolicyBenchmarkID naturalBenchmarkID, boolean addItems)
            throws PolicyRepositoryException
    {
        Contracts.nonNullValue(policies, "policies");

        // An empty list returns before any benchmark lookup is made.
        if (policies.isEmpty()) {
            return;
        }

        // Looked up once for the whole list rather than once per policy.
        long benchmarkID = getPolicyBenchmarkID(naturalBenchmarkID);
        long benchmarkUID = getPolicyBenchmarkUID(naturalBenchmarkID);

        for (Policy policy : policies)
        {
            // The create method will not insert the policy if it matches the natural ID of an existing policy. Attempt updates should be handled by the update method.
            PolicyID naturalID = policy.getTypedID();
            if (getPolicyID(naturalID) != -1) {
                throw new PolicyRepositoryException("Cannot create the policy " + naturalID + ". The policy already exists.");
            }

            GeneratedKeyHolder holder = new GeneratedKeyHolder();
            int count = m_queryExecutor.update(getSQL("q_createPolicy"),
                                               Parameters.params()
                                                         .set("benchmarkUID", benchmarkUID)
                                                         .set("benchmarkID", benchmarkID)
                                                         .set("policyName", policy.getID())
                                                         .set("version", policy.getVersion(), Types.VARCHAR)
                                                         .set("title", policy.getTitle(), Types.VARCHAR)
                                                         .set("description", StringUtils.collapseWhitespace(policy.getDescription()), Types.VARCHAR),
                                               holder);

            if (count > 0) {
                // Unlike createPolicy, the generated ID is local to each pass and nothing is
                // returned; callers read it from each policy's typed ID.
                long policyID = (Long) holder.getKeys().get("policy_id");
                naturalID.setUniqueID(policyID);
                policy.setTypedID(naturalID);

                if (addItems) {
                    long policyUID = getPolicyUID(policy.getTypedID());

                    for (PolicyItem<?> item : policy.getPolicyItems()) {
                        createPolicyItem(item, policyUID, policyID, benchmarkUID, benchmarkID);
                    }
                }
            }
        }
    }

    /**
     * Get a policy ready for comparison with an updated policy object.
     *
     * @param naturalID The natural ID of the policy object to retrieve from the database.
     * @return The comparison suitable policy object with its child items populated. Null if the policy
     *         does not exist.
     */
    protected Policy getPolicyForComparison(PolicyID naturalID)
    {
        // Builds a stored policy, with its benchmark and every child item and check, so that it
        // can be diffed against a newer in-memory copy.
        Contracts.nonNullValue(naturalID, "policy ID");

        PolicyBenchmarkID naturalBenchmarkID = naturalID.getPolicyBenchmarkID();

        // The row is selected by benchmark name and version, policy name and the short string of
        // the policy's scope.
        Policy policy = m_queryExecutor.query(getSQL("q_getPolicyForComparison"),
                                              Parameters.params()
                                                        .set("benchmarkName", naturalBenchmarkID.getID())
                                                        .set("benchmarkVersion", naturalBenchmarkID.getVersion())
                                                        .set("policyName", naturalID.getID())
                                                        .set("scope", naturalID.getScope().getShortString()),
                                              set -> {
                                                  // Only the first row is read; p stays null when the
                                                  // query finds nothing, and the caller then gets
                                                  // null.
                                                  Policy p = null;
                                                  if (set.next()) {
                                                      String benchmarkID = set.getString("benchmark_name");
                                                      String version = set.getString("benchmark_version");
                                                      SupportedSchema schema = SupportedSchema.valueOf(set.getString("schema_version"));
                                                      // A GLOBAL scope gives a benchmark with no silo ID;
                                                      // any other scope binds it to the current silo.
                                                      SiloID siloID = MultiTenancyScope.getMultiTenancyScope(set.getString("policy_scope"))
                                                                                                 .equals(MultiTenancyScope.GLOBAL) ? null : m_siloIDProvider.getID();

                                                      PolicyBenchmark benchmark = new PolicyBenchmark(benchmarkID, version, schema, siloID);
                                                      benchmark.setTitle(set.getString("benchmark_title"));
                                                      benchmark.setDescription(set.getString("benchmark_description"));
                                                      // Setting the benchmark's unique ID matters:
                                                      // createPolicyCheckLocator throws when a rule's
                                                      // benchmark ID lacks one.
                                                      benchmark.getTypedID().setUniqueID(set.getLong("benchmark_id"));

                                                      String policyID = set.getString("policy_name");
                                                      String policyVersion = set.getString("policy_version");

                                                      p = new Policy(benchmark, policyID, policyVersion);
                                                      p.setTitle(set.getString("policy_title"));
                                                      p.setDescription(set.getString("policy_description"));
                                                      p.getTypedID().setUniqueID(set.getLong("policy_id"));
                                                  }

                                                  return p;
                                              });
        // Child items are loaded only once the policy row is found.
        if (policy != null) {
            populatePolicy(policy);
        }

        return policy;
    }

    /**
     * Applies a list of updated policies one at a time; each one must already be stored, because
     * getPolicyForComparison returns null for an unknown policy.
     */
    protected void updatePolicies(List<Policy> policies)
    {
        for (Policy policy : policies) {
            // Start time for the elapsed time written to the debug log after the update.
            long time = System.currentTimeMillis();
            Policy origPolicy = getPolicyForComparison(policy.getTypedID());

            // The walker captures the stored IDs of this policy and its benchmark, so one walker
            // serves only this policy.
            IPolicyChangeWalker walker = getPolicyChangeWalker(policy.getTypedID());
            // findDifferences calls the walker for new, removed and changed objects; changed items
            // are only queued there.
            origPolicy.findDifferences(policy, walker);
            // Flushes the queued changes; it must follow the whole diff, or queued rules, values
            // and groups would never be written.
            walker.updatePolicyObjects();

            DEFAULT_LOGGER.debug(LogUtils.format("Updated policy: {}", LogUtils.withTime(time)), policy.getID());
        }
    }

    /**
     * Lookup the unique identifier for a check locator corresponding to the given policy check.
     *
     * @param policyID The natural identifier for a policy (as identified by benchmark).
     * @param checkID The policy check natural identifier to lookup in the policy check locator table.
     * @return If found, the unique identifier of the policy check locator database row is returned.
     *         Otherwise, -1 is returned.
     */
    protected long getPolicyCheckIDByPolicy(PolicyID policyID, PolicyCheckID checkID)
    {
        // The locator is matched on the policy, the full path of the check's source and the check
        // name; nullableObject turns an empty result into null.
        Long locatorID = m_queryExecutor.query(getSQL("q_getPolicyCheckLocator"),
                                               PolicyParameterBuilder.toParameters(policyID)
                                                                     .set("filePath", checkID.getPolicySource().getFullPath())
                                                                     .set("checkName", checkID.getID()),
                                               new LongRowMapper("check_locator_id").nullableObject());
        long id = (locatorID == null) ? -1 : locatorID.longValue();

        return id;
    }

    /**
     * Reports whether a bridge row already links the check locator to the value, so that
     * createPolicyCheckLocator does not insert it twice.
     */
    protected boolean checkToValueExists(long checkLocatorID, long valueID)
    {
        Boolean retval;
        retval = m_queryExecutor.query(getSQL("q_getPolicyCheckValueAssociation"),
                Parameters.params()
                        .set("valueID", valueID)
                        .set("checkLocatorID", checkLocatorID),
                set -> {
                    // Any returned row counts as a match; the row's contents are not read.
                    if (set.next()) {
                        return true;
                    }

                    return false;
                });

        return retval;
    }

    /**
     * Creates a new external check locator entry in the database for a policy check.
     *
     * @param ruleID The natural identifier of the policy rule.
     * @param policyCheck The policy check object to add into the database table.
     * @param benchmarkUID The unique identifier for the benchmark to which the check belongs.
     * @param benchmarkID The internal identifier of the benchmark.
     * @return The unique identifier of the newly inserted check locator structure. If the
     *         locator already exists, then that locator ID will be returned. If the locator
     *         is not found and cannot be created, then the error code -1 is returned.
     */
    protected long createPolicyCheckLocator(PolicyRuleID ruleID, PolicyCheck policyCheck, long benchmarkUID, long benchmarkID)
    {
        // Returns the ID of an existing or newly inserted locator and then makes sure that it is
        // linked to each value the check references.
        Objects.requireNonNull(policyCheck, "Policy check locator cannot be null.");

        // The unique ID on the benchmark's natural ID must already be set, as createPolicy and
        // getPolicyForComparison leave it; otherwise the method fails before any query.
        if (!ruleID.getPolicyID().getPolicyBenchmarkID().hasUniqueID()) {
            throw new IllegalStateException("The policy benchmark unique id field is not populated.");
        }

        PolicyCheckID checkID = policyCheck.getID();

        // An existing locator for the same policy, source path and check name is reused, so rules
        // sharing a check share one locator.
        long locatorID = getPolicyCheckIDByPolicy(ruleID.getPolicyID(), checkID);
        if (locatorID == -1) {
            // Insert the locator into the database table
            String checkName = checkID.getID();
            GeneratedKeyHolder holder = new GeneratedKeyHolder();
            // Inserted locators always get type EXTERNAL and are tied to both benchmark IDs.
            int count = m_queryExecutor.update(getSQL("q_createPolicyCheckLocator"),
                                               Parameters.params()
                                                         .set("filePath", checkID.getPolicySource().getFullPath())
                                                         .set("checkName", checkName)
                                                         .set("type", "EXTERNAL")
                                                         .set("benchmarkUID", benchmarkUID)
                                                         .set("benchmarkID", benchmarkID),
                                               holder);

            if (count > 0) {
                locatorID = (Long) holder.getKeys().get("check_locator_id");
                // Writes the new locator ID into the check's natural ID so that the in-memory
                // check matches its row.
                checkID.setUniqueID(locatorID);
            }
        }

        // Associate check locators with the correct values (the check might be referencing new values that have not been previously associated)
        if (locatorID != -1) {
            // Runs for new and reused locators alike, because a check may reference values that
            // were not linked before; pairs already linked are skipped.
            for (PolicyValueID valueID : policyCheck.getPolicyValueIDs()) {
                long dbValueID = getPolicyValueID(valueID);

                if (!checkToValueExists(locatorID, dbValueID)) {
                    m_queryExecutor.update(getSQL("q_createPolicyCheckValueAssociation"),
                                           Parameters.params()
                                                     .set("checkLocatorID", locatorID)
                                                     .set("valueID", dbValueID));
                }
            }
        }

        return locatorID;
    }

    /**
     * Unlike the other ID lookups, this one returns null rather than -1 when the rule is not
     * stored.
     */
    protected Long getPolicyRuleID(PolicyRuleID naturalID)
    {
        Objects.requireNonNull(naturalID, "The policy rule ID parameter must not be null.");

        Long id = m_queryExecutor.query(getSQL("q_getPolicyRuleIDByNaturalID"),
                                        PolicyParameterBuilder.toParameters(naturalID),
                                        new LongRowMapper("rule_id").nullableObject());

        return id;
    }

    /**
     * Looks up a locator that is already linked to this rule for the given check; -1 means the
     * rule-to-locator bridge row does not exist yet.
     */
    protected long getPolicyCheckID(PolicyRuleID ruleID, PolicyCheckID checkID)
    {
        Parameters params = PolicyParameterBuilder.toParameters(ruleID)
                                                  .set("filePath", checkID.getPolicySource().getFullPath())
                                                  .set("checkName", checkID.getID());

        Long id = m_queryExecutor.query(getSQL("q_getPolicyCheckLocatorsByRuleAndCheck"),
                                        params,
                                        new LongRowMapper("check_locator_id").nullableObject());
        long retval = (id == null) ? -1 : id;

        return retval;
    }

    /**
     * Inserts a rule with its CCE links, check locators, rationales and remediations, returning
     * the rule ID, an existing ID, or -1 when the insert fails.
     */
    protected long createPolicyRule(PolicyRule policyRule, long policyUID, long policyID, long benchmarkUID, long benchmarkID, long parentID)
    {
        // The create method will not insert the policy rule if it matches the natural ID of an existing policy rule. Attempts at updating rules should only happen when updating within a policy object.
        PolicyRuleID naturalRuleID = policyRule.getTypedID();
        // An already stored rule returns its ID at once; its CCEs, checks and text are left
        // untouched here, as updatePolicyRules handles those.
        Long ruleID = getPolicyRuleID(naturalRuleID);
        if (ruleID != null) {
            return ruleID.longValue();
        }

        // The same parameter object is extended by later set calls for the CCE and locator
        // statements, so each of those statements sees the rule's columns plus the values set most
        // recently.
        Parameters params = PolicyParameterBuilder.toParameters(policyRule, policyID, parentID)
                                                  .set("policyUID", policyUID);

        GeneratedKeyHolder holder = new GeneratedKeyHolder();
        int count = m_queryExecutor.update(getSQL("q_createPolicyRule"), params, holder);

        boolean idsInsered = count > 0;
        if (!idsInsered) {
            return -1;
        }

        // A missing rule_id key in the generated keys also gives -1, before any child row is
        // written.
        ruleID = (Long) holder.getKeys().get("rule_id");
        if (ruleID == null) {
            return -1;
        }

        // The rule's typed ID carries the new row ID from here on.
        policyRule.getTypedID().setUniqueID(ruleID);

        // Insert the CCE item IDs
        for (CCEItemID cceItemID : policyRule.getCCEItemIDs()) {
            // One bridge row per CCE item ID; the rule ID and CCE ID are set on the shared
            // parameters before each insert.
            m_queryExecutor.update(getSQL("q_createPolicyRuleCCEAssociation"),
                                   params.set("ruleID", ruleID)
                                         .set("cceItemID", cceItemID.getID()));
        }

        // Update or insert the policy check locator associated with the rule.
        for (PolicyCheck ref : policyRule.getPolicyChecks()) {
            // Creates or reuses the locator and links it to the check's values; this needs the
            // benchmark unique ID to be populated.
            long locatorID = createPolicyCheckLocator(naturalRuleID, ref, benchmarkUID, benchmarkID);

            // The rule-to-locator link is inserted only when getPolicyCheckID finds none, so a
            // repeated check does not create a second bridge row.
            long association = getPolicyCheckID(naturalRuleID, ref.getID());
            if (association == -1) {
                m_queryExecutor.update(getSQL("q_createPolicyRuleCheckLocatorAssociation"),
                                       params.set("checkLocatorID", locatorID)
                                             .set("ruleID", ruleID));
            }
        }

        // The rule text rows reference the rule ID, so they are written only after the rule row
        // exists.
        createPolicyRuleRationales(ruleID, policyRule);
        createPolicyRuleRemediations(ruleID, policyRule);

        return ruleID;
    }

    /**
     * Resolves a group's internal ID from its natural ID; -1 means the group is not stored.
     */
    protected long getPolicyGroupID(PolicyGroupID groupID)
    {
        Long id = m_queryExecutor.query(getSQL("q_getPolicyGroupID"),
                                        PolicyParameterBuilder.toParameters(groupID),
                                        new LongRowMapper("group_id").nullableObject());

        return (id == null) ? -1 : id;
    }

    /**
     * Resolves a group's unique ID; -1 means the group is not stored.
     */
    protected long getPolicyGroupUID(PolicyGroupID groupID)
    {
        Long id = m_queryExecutor.query(getSQL("q_getPolicyGroupUID"),
                                        PolicyParameterBuilder.toParameters(groupID),
                                        new LongRowMapper("group_uid").nullableObject());

        return ((id == null) ? -1 : id);
    }

    /**
     * Inserts a group and then, recursively, its values, subgroups and rules, each linked to the
     * group by a bridge row.
     */
    protected long createPolicyGroup(PolicyGroup policyGroup, long policyUID, long policyID, long benchmarkUID, long benchmarkID, long parentID)
    {
        // Empty groups are not stored.
        if (policyGroup.getPolicyItems().isEmpty()) {
            // The caller sees -1 and writes no bridge row, so an empty group leaves nothing in the
            // database.
            return -1;
        }

        // The create method will not insert the policy group if it matches the natural ID of an existing policy group. Attempts at updating groups should only happen when updating within a policy object.
        PolicyGroupID naturalGroupID = policyGroup.getTypedID();
        // A stored group returns its ID and its children are not visited again.
        long groupID = getPolicyGroupID(naturalGroupID);
        if (groupID != -1) {
            return groupID;
        }

        GeneratedKeyHolder holder = new GeneratedKeyHolder();
        int count = m_queryExecutor.update(getSQL("q_createPolicyGroup"),
                                           PolicyParameterBuilder.toParameters(policyGroup, policyID, parentID)
                                                                 .set("policyUID", policyUID),
                                           holder);

        boolean idsInsered = count > 0;
        if (!idsInsered) {
            return -1;
        }

        // The group row exists from here on, so its unique ID can be looked up by natural ID on
        // the next step.
        groupID = (Long) holder.getKeys().get("group_id");

        // Both group IDs are needed: each child's bridge row records the groupUID and the groupID.
        long groupUID = getPolicyGroupUID(policyGroup.getTypedID());
        policyGroup.getTypedID().setUniqueID(groupID);

        // Values are written before subgroups and rules, so rules of this group that reference its
        // values find them stored when their check locators link value IDs.
        for (PolicyValue policyValue : policyGroup.getPolicyValues()) {
            createPolicyGroupItem(policyValue, groupUID, groupID, policyUID, policyID, benchmarkUID, benchmarkID);
        }

        for (PolicyGroup subgroup : policyGroup.getPolicyGroups()) {
            createPolicyGroupItem(subgroup, groupUID, groupID, policyUID, policyID, benchmarkUID, benchmarkID);
        }

        for (PolicyRule rule : policyGroup.getPolicyRules()) {
            createPolicyGroupItem(rule, groupUID, groupID, policyUID, policyID, benchmarkUID, benchmarkID);
        }

        return groupID;
    }

    /**
     * Resolves a value's internal ID from its natural ID; -1 means the value is not stored.
     */
    protected long getPolicyValueID(PolicyValueID naturalValueID)
    {
        Long retval = m_queryExecutor.query(getSQL("q_getPolicyValue"),
                                            PolicyParameterBuilder.toParameters(naturalValueID),
                                            new LongRowMapper("value_id").nullableObject());

        return (retval == null) ? -1 : retval.longValue();
    }

    /**
     * Inserts a value and its selectors, returning the new ID, the ID of an existing value with
     * the same natural ID, or -1 when the insert fails.
     */
    protected long createPolicyValue(PolicyValue policyValue, long policyUID, long policyID, long parentID)
    {
        // The create method will not insert the policy value if it matches the natural ID of an existing policy value. Attempts at updating values should only happen when updating within a policy object.
        long valueID = getPolicyValueID(policyValue.getTypedID());
        // An existing value keeps its stored selectors; updatePolicyValues is where selectors are
        // replaced.
        if (valueID != -1) {
            return valueID;
        }

        GeneratedKeyHolder holder = new GeneratedKeyHolder();
        int count = m_queryExecutor.update(getSQL("q_createPolicyValue"),
                                           PolicyParameterBuilder.toParameters(policyValue, policyID, parentID)
                                                                 .set("policyUID", policyUID),
                                           holder);
        boolean idsInsered = count > 0;
        if (!idsInsered) {
            return -1;
        }

        // Sets the typed ID before the selectors are written, so the value and its selector rows
        // agree on the ID.
        valueID = (Long) holder.getKeys().get("value_id");
        policyValue.getTypedID().setUniqueID(valueID);
        createPolicyValueSelectors(valueID, policyValue.getSelectors());

        return valueID;
    }

    /**
     * Writes one selector row per map entry for a single value.
     */
    protected void createPolicyValueSelectors(long valueID, Map<String, String> selectors)
    {
        // An empty map issues no statements.
        if (selectors.isEmpty()) {
            return;
        }

        for (Entry<String, String> entry : selectors.entrySet()) {
            m_queryExecutor.update(getSQL("q_createValueSelector"),
                                   Parameters.params()
                                             .set("valueID", valueID)
                                             .set("selectorName", entry.getKey())
                                             .set("selectorValue", entry.getValue()));
        }
    }

    /**
     * Batched form used during updates: every selector of every record becomes one parameter set
     * of a single batch insert.
     */
    protected void createPolicyValueSelectors(List<PolicyValueRecord> valueRecords)
    {
        List<Parameters> parameters = new ArrayList<>();

        for (PolicyValueRecord record : valueRecords) {
            // The value ID comes from the value's typed ID, so the caller must set it first, as
            // updatePolicyValues does.
            PolicyValue policyValue = record.m_policyValue;

            Map<String, String> selectors = policyValue.getSelectors();

            // Values with no selectors add nothing to the batch.
            if (selectors.isEmpty()) {
                continue;
            }

            for (Entry<String, String> entry : selectors.entrySet()) {
                parameters.add(Parameters.params()
                                         .set("valueID", policyValue.getTypedID().getUniqueID())
                                         .set("selectorName", entry.getKey())
                                         .set("selectorValue", entry.getValue()));
            }
        }

        m_queryExecutor.batchUpdate(getSQL("q_createValueSelector"), parameters);
    }

    /**
     * Insert an item into a policy group.
     *
     * @param policyItem The item to be inserted into the group.
     * @param groupUID The unique internal identifier of the group.
     * @param groupID The internal identifier of the group.
     * @param policyUID The unique identifier of the policy containing the group.
     * @param policyID The internal idenfitier of the policy.
     * @param benchmarkUID The unique identifier of the benchmark.
     * @param benchmarkID The internal identifier of the benchmark.
     */
    protected void createPolicyGroupItem(PolicyItem<? extends BasePolicyItemID> policyItem, long groupUID, long groupID, long policyUID, long policyID, long benchmarkUID, long benchmarkID)
    {
        // Creates a child item of a group and, when that yields an ID, a bridge row that attaches
        // it to the group.
        Objects.requireNonNull(policyItem, "The policy item cannot be null.");

        long itemID = -1;
        // The group's internal ID is passed as the parent ID, so the child row points at its
        // enclosing group.
        switch (policyItem.getItemType())
        {
            case GROUP:
                itemID = createPolicyGroup((PolicyGroup) policyItem, policyUID, policyID, benchmarkUID, benchmarkID, groupID);
                break;

            case RULE:
                itemID = createPolicyRule((PolicyRule) policyItem, policyUID, policyID, benchmarkUID, benchmarkID, groupID);
                break;

            case VALUE:
                itemID = createPolicyValue((PolicyValue) policyItem, policyUID, policyID, groupID);
                break;

            default:
                // Only GROUP, RULE and VALUE items can be stored in a group.
                throw new IllegalArgumentException("The object type " + policyItem.getClass().getSimpleName() + " is not supported.");
        }

        // -1, as from an empty subgroup or a failed insert, skips the bridge row; an existing
        // item's ID still gets one.
        if (itemID != -1) {
            m_queryExecutor.update(getSQL("q_createPolicyGroupItem"),
                                   Parameters.params()
                                             .set("groupUID", groupUID)
                                             .set("groupID", groupID)
                                             .set("itemID", itemID)
                                             .set("itemType", policyItem.getItemType().toString()));
        }
    }

    /**
     * Insert an item into a policy.
     *
     * @param policyItem The item to be inserted into the policy.
     * @param policyUID The unique id of the policy containing the item.
     * @param policyID The internal idenfitier of the policy.
     * @param benchmarkUID The unique identifier of the benchmark.
     * @param benchmarkID The internal identifier of the benchmark.
     */
    protected void createPolicyItem(PolicyItem<? extends BasePolicyItemID> policyItem, long policyUID, long policyID, long benchmarkUID, long benchmarkID)
    {
        // Stays -1 unless the matching create call returns an ID.
        long itemID = -1;

        if (policyItem.getItemType().equals(PolicyItemType.GROUP)) {
            // Top-level items take the benchmark ID as their parent ID, the same value
            // changedPolicyObject records for items whose parent is the benchmark.
            itemID = createPolicyGroup((PolicyGroup) policyItem, policyUID, policyID, benchmarkUID, benchmarkID, benchmarkID);
        }
        else if (policyItem.getItemType().equals(PolicyItemType.RULE)) {
            itemID = createPolicyRule((PolicyRule) policyItem, policyUID, policyID, benchmarkUID, benchmarkID, benchmarkID);
        }
        else if (policyItem.getItemType().equals(PolicyItemType.VALUE)) {
            // A top-level value gets no benchmark unique ID, since values have no check locators.
            itemID = createPolicyValue((PolicyValue) policyItem, policyUID, policyID, benchmarkID);
        }
        else {
            throw new IllegalStateException("Unknown policy item type (" + policyItem.getItemType().toString() + "). Unable to create policy item: " + policyItem.getID());
        }

        // Links the item to the policy by both policy IDs and its type name, skipped when creation
        // gave -1.
        if (itemID != -1) {
            m_queryExecutor.update(getSQL("q_createPolicyItem"),
                                   Parameters.params()
                                             .set("policyUID", policyUID)
                                             .set("policyID", policyID)
                                             .set("itemID", itemID)
                                             .set("itemType", policyItem.getItemType().toString()));
        }
    }

    /**
     * Deletes the rule's row, matched by the parameters PolicyParameterBuilder builds from the
     * rule.
     */
    protected void removePolicyRule(PolicyRule rule)
    {
        Objects.requireNonNull(rule, "Policy rule ID cannot be null.");

        m_queryExecutor.update(getSQL("q_removePolicyRule"), PolicyParameterBuilder.toParameters(rule));
    }

    /**
     * Deletes only the group's own row; removePolicyItem removes the children first.
     */
    protected void removePolicyGroup(PolicyGroup group)
    {
        Objects.requireNonNull(group, "Policy group parameter cannot be null.");

        m_queryExecutor.update(getSQL("q_removePolicyGroup"), PolicyParameterBuilder.toParameters(group));
    }

    /**
     * Deletes the value's row, matched by the parameters built from the value.
     */
    protected void removePolicyValue(PolicyValue value)
    {
        Objects.requireNonNull(value, "The policy value parameter cannot be null");

        m_queryExecutor.update(getSQL("q_removePolicyValue"), PolicyParameterBuilder.toParameters(value));
    }

    /**
     * Removes an item and its bridge row; for a group, every descendant is removed first,
     * depth-first.
     */
    protected void removePolicyItem(PolicyItem<? extends BasePolicyItemID> policyItem, long policyID)
    {
        Objects.requireNonNull(policyItem, "The policy item parameter cannot be null");

        Long itemID = null;

        switch (policyItem.getItemType())
        {
            // The ID is read before the row is deleted, because the bridge-row delete below needs
            // it.
            case GROUP:
                itemID = getPolicyGroupID(((PolicyGroup) policyItem).getTypedID());

                PolicyGroup group = (PolicyGroup) policyItem;
                // Children go first, each with its own bridge-row removal, so no group bridge row
                // is left pointing at a deleted child.
                for (PolicyItem<? extends BasePolicyItemID> item : group.getPolicyItems()) {
                    removePolicyItem(item, policyID);
                }

                removePolicyGroup(group);
                break;

            case RULE:
                itemID = getPolicyRuleID(((PolicyRule) policyItem).getTypedID());

                removePolicyRule((PolicyRule) policyItem);
                break;

            case VALUE:
                itemID = getPolicyValueID(((PolicyValue) policyItem).getTypedID());

                removePolicyValue((PolicyValue) policyItem);
                break;

            default:
                throw new IllegalArgumentException("The item type " + policyItem.getItemType() + " is not recognized.");
        }

        // The parent type decides which bridge table is cleared: the policy's item bridge or the
        // parent group's item bridge.
        PolicyItemParentType type = policyItem.getParentItem().getParentType();

        // Types.BIGINT binds itemID even when it is null, as getPolicyRuleID returns for an
        // unknown rule.
        Parameters params = Parameters.params()
                                      .set("itemID", itemID, Types.BIGINT)
                                      .set("itemType", policyItem.getItemType().name());

        String queryName;
        if (type.equals(PolicyItemParentType.BENCHMARK)) {
            queryName = "q_removePolicyItem";
            params.set("policyID", policyID);
        }
        else if (type.equals(PolicyItemParentType.GROUP)) {
            queryName = "q_removeGroupItem";

            PolicyGroup parentGroup = (PolicyGroup) policyItem.getParentItem();
            PolicyGroupID parentID = parentGroup.getTypedID();
            // The parent group's ID is looked up from its natural ID and gives -1 when the parent
            // is not stored.
            long groupID = getPolicyGroupID(parentID);

            params.set("groupID", groupID);
        }
        else {
            // Items whose parent is neither the benchmark nor a group are rejected.
            throw new IllegalArgumentException("The parent type " + type + " is not recognized.");
        }

        m_queryExecutor.update(getSQL(queryName), params);
    }

    /**
     * Resolves a benchmark's internal ID; -1 means it is not stored.
     */
    protected long getPolicyBenchmarkID(PolicyBenchmarkID naturalID)
    {
        Long id = m_queryExecutor.query(getSQL("q_getBenchmark"),
                                        PolicyParameterBuilder.toParameters(naturalID),
                                        new LongRowMapper("benchmark_id").nullableObject());

        return (id == null) ? -1 : id;
    }

    /**
     * Resolves a benchmark's unique ID; -1 means it is not stored.
     */
    protected long getPolicyBenchmarkUID(PolicyBenchmarkID naturalID)
    {
        Long id = m_queryExecutor.query(getSQL("q_getBenchmarkUID"),
                                        PolicyParameterBuilder.toParameters(naturalID),
                                        new LongRowMapper("benchmark_uid").nullableObject());

        return ((id == null) ? -1 : id);
    }

    public Collection<PolicyBenchmark> getPolicyBenchmarks()
    {
        // Each row is mapped with the current silo ID, which is read once for the whole query.
        return m_queryExecutor.query(getSQL("q_getPolicyBenchmarks"),
                                     Parameters.noParams(),
                                     new PolicyBenchmarkRowMapper(m_siloIDProvider.getID()));
    }

    /**
     * Resolves a policy's internal ID; -1 means it is not stored, which createPolicy treats as
     * free to insert.
     */
    protected long getPolicyID(PolicyID policyID)
    {
        Long id = m_queryExecutor.query(getSQL("q_getPolicyID"),
                                        PolicyParameterBuilder.toParameters(policyID),
                                        new LongRowMapper("policy_id").nullableObject());
        return (id == null) ? -1 : id;
    }

    /**
     * Resolves a policy's unique ID; -1 means it is not stored.
     */
    protected long getPolicyUID(PolicyID policyID)
    {
        Long id = m_queryExecutor.query(getSQL("q_getPolicyUID"),
                                        PolicyParameterBuilder.toParameters(policyID),
                                        new LongRowMapper("policy_uid").nullableObject());

        return ((id == null) ? -1 : id);
    }

    /**
     * Batch-writes changed values and replaces their selectors; a null or empty list returns
     * before any query.
     */
    protected void updatePolicyValues(List<PolicyValueRecord> policyValues, long benchmarkID, long policyID)
    {
        if ((policyValues == null) || policyValues.isEmpty()) {
            return;
        }

        Contracts.nonNullValue(benchmarkID, "benchmark ID");
        Contracts.nonNullValue(policyID, "policy ID");

        List<Parameters> policyParameters = new ArrayList<>(policyValues.size());
        List<Parameters> idParameters = new ArrayList<>(policyValues.size());

        for (PolicyValueRecord record : policyValues) {
            PolicyValue v = record.m_policyValue;

            // Each value is looked up by natural ID and that ID is set on its typed ID, because
            // createPolicyValueSelectors reads the ID from there.
            long valueID = getPolicyValueID(v.getTypedID());
            v.getTypedID().setUniqueID(valueID);

            policyParameters.add(PolicyParameterBuilder.toParameters(v, policyID, record.m_parentID));
            idParameters.add(Parameters.params().set("valueID", valueID));
        }

        // The value rows are rewritten first, then every selector of each value is deleted, then
        // the current selectors are inserted, so selectors dropped from a value disappear.
        m_queryExecutor.batchUpdate(getSQL("q_updatePolicyValue"), policyParameters);
        m_queryExecutor.batchUpdate(getSQL("q_removeValueSelector"), idParameters);

        createPolicyValueSelectors(policyValues);
    }

    /**
     * Batch-rewrites the rows of changed groups with their queued parent IDs; a null or empty list
     * returns at once.
     */
    protected void updatePolicyGroups(List<PolicyGroupRecord> policyGroups, long benchmarkID, long policyID)
    {
        if ((policyGroups == null) || policyGroups.isEmpty()) {
            return;
        }

        Contracts.nonNullValue(benchmarkID, "benchmark ID");
        Contracts.nonNullValue(policyID, "policy ID");

        List<Parameters> groupParameters = new ArrayList<>(policyGroups.size());

        for (PolicyGroupRecord record : policyGroups) {
            PolicyGroup group = record.m_policyGroup;
            // Only the group's own columns are written; its members keep their bridge rows unless
            // the walker reported them new or removed.
            groupParameters.add(PolicyParameterBuilder.toParameters(group, policyID, record.m_parentID));
        }

        m_queryExecutor.batchUpdate(getSQL("q_updatePolicyGroup"), groupParameters);
    }

    /**
     * Dispatches on item type to the matching loader; any other type gives null.
     */
    protected PolicyItem<? extends BasePolicyItemID> getPolicyItem(long itemID, PolicyItemType type, Policy policy, IPolicyItemParent parent)
    {
        if (type.equals(PolicyItemType.GROUP)) {
            return getPolicyGroup(itemID, policy, parent);
        }
        else if (type.equals(PolicyItemType.RULE)) {
            return getPolicyRule(itemID, policy, parent);
        }
        else if (type.equals(PolicyItemType.VALUE)) {
            return getPolicyValue(itemID, policy, parent);
        }

        return null;
    }

    /**
     * Loads a single group row by ID within the policy, or null if there is none; its members are
     * filled in later by populatePolicyGroup.
     */
    protected PolicyGroup getPolicyGroup(long groupID, Policy policy, IPolicyItemParent parent)
    {
        PolicyGroup group = m_queryExecutor.query(getSQL("q_getPolicyGroupByID"),
                                                  PolicyParameterBuilder.toParameters(policy, groupID, "groupID"),
                                                  new PolicyGroupRowMapper(policy, parent).nullableObject());
        return group;
    }

    /**
     * Create a new instance of a {@link PolicyRuleRowMapper} for extracting rows corresponding to policy rules. Subclasses are required to override this method.
     * The policy rule row mapper object is used inside of the {@link #getPolicyRule(long, Policy, IPolicyItemParent)} method to create {@link PolicyRule}
     * objects from SQL result sets.
     *
     * @param policy The policy location where the policy rule may be inserted.
     * @param parent The parent to which the policy rule should be assigned.
     * @return Returns the <code>PolicyRuleRowMapper</code> instance.
     */
    protected abstract PolicyRuleRowMapper buildPolicyRuleRowMapper(Policy policy, IPolicyItemParent parent);

    protected PolicyRule getPolicyRule(long ruleID, Policy policy, IPolicyItemParent parent)
    {
        // Uses the row mapper built by the subclass for this policy and parent; nullableObject
        // gives null when no row matches.
        PolicyRule rule = m_queryExecutor.query(getSQL("q_getPolicyRuleByID"),
                                                PolicyParameterBuilder.toParameters(policy, ruleID, "ruleID"),
                                                buildPolicyRuleRowMapper(policy, parent).nullableObject());

        return rule;
    }

    /**
     * Loads a value and then its selectors in a second query; a missing value gives null and the
     * selector query is skipped.
     */
    protected PolicyValue getPolicyValue(long itemID, Policy policy, IPolicyItemParent parent)
    {
        PolicyValue value = m_queryExecutor.query(getSQL("q_getPolicyValueByID"),
                                                  PolicyParameterBuilder.toParameters(policy, itemID, "valueID"),
                                                  new PolicyValueRowMapper(policy, parent).nullableObject());

        if (value != null) {
            SqlRowSet resultSet = m_queryExecutor.queryForRowSet(getSQL("q_getValueSelectors"),
                                                                 new MapSqlParameterSource("valueID", itemID));
            Map<String, String> selectors = new HashMap<>();
            while (resultSet.next()) {
                // Keyed by selector name, so rows with the same name leave the last one read.
                selectors.put(resultSet.getString("selector_name"), resultSet.getString("selector_value"));
            }

            value.setSelectors(selectors);
        }

        return value;
    }

    /**
     * Loads the items attached directly to the policy, with the benchmark as their parent; groups
     * come back without members.
     */
    protected List<PolicyItem<? extends BasePolicyItemID>> getPolicyItems(Policy policy)
    {
        Objects.requireNonNull(policy, "The policy cannot be null.");

        List<PolicyItem<? extends BasePolicyItemID>> items = new ArrayList<>();
        PolicyBenchmark benchmark = policy.getPolicyBenchmark();

        SqlRowSet resultSet = m_queryExecutor.queryForRowSet(getSQL("q_getPolicyItems"),
                                                             PolicyParameterBuilder.toParameters(policy));
        while (resultSet.next()) {
            long itemID = resultSet.getLong("item_id");
            String itemTypeLabel = resultSet.getString("item_type");
            // valueOf throws IllegalArgumentException for a label that is not a PolicyItemType
            // constant.
            PolicyItemType itemType = PolicyItemType.valueOf(itemTypeLabel);

            PolicyItem<? extends BasePolicyItemID> policyItem = getPolicyItem(itemID, itemType, policy, benchmark);

            items.add(policyItem);
        }

        return items;
    }

    /**
     * Loads a group's direct members with the group as their parent, failing on any member that
     * cannot be loaded.
     */
    protected List<PolicyItem<? extends BasePolicyItemID>> getPolicyGroupItems(PolicyGroup group)
    {
        Objects.requireNonNull(group, "The policy group cannot be null.");

        List<PolicyItem<? extends BasePolicyItemID>> items = new ArrayList<>();
        Policy policy = group.getPolicy();

        SqlRowSet resultSet = m_queryExecutor.queryForRowSet(getSQL("q_getPolicyGroupItems"),
                                                             PolicyParameterBuilder.toParameters(group));
        while (resultSet.next()) {
            long itemID = resultSet.getLong("item_id");
            String itemTypeLabel = resultSet.getString("item_type");
            PolicyItemType itemType = PolicyItemType.valueOf(itemTypeLabel);

            PolicyItem<? extends BasePolicyItemID> policyItem = getPolicyItem(itemID, itemType, policy, group);

            if (policyItem == null) {
                // The item ID is included so that the failing row can be found.
                throw new RuntimeException("Cannot add a policy item that is null given an itemID of " + itemID);
            }
            items.add(policyItem);
        }

        return items;
    }

    /**
     * Fills a group with its stored members, depth-first through every subgroup.
     */
    protected void populatePolicyGroup(PolicyGroup group)
    {
        List<PolicyItem<? extends BasePolicyItemID>> groupPolicyItems = getPolicyGroupItems(group);

        for (PolicyItem<? extends BasePolicyItemID> item : groupPolicyItems) {
            // The parent link is set before the item is added, matching the parent given to the
            // row mappers.
            item.setParentItem(group);
            group.addPolicyItem(item);

            if (item.getItemType().equals(PolicyItemType.GROUP)) {
                populatePolicyGroup((PolicyGroup) item);
            }
        }
    }

    /**
     * Rebuilds a rule's checks from its locator rows, each with the values it references; the
     * TreeSet orders and deduplicates them by PolicyCheck's comparison.
     */
    protected Set<PolicyCheck> getPolicyChecks(PolicyRule rule)
    {
        Set<PolicyCheck> checks = new TreeSet<>();
        PolicyID policyID = rule.getTypedID().getPolicyID();

        SqlRowSet locatorResults = m_queryExecutor.queryForRowSet(getSQL("q_getPolicyCheckLocatorsByRule"),
                                                                  PolicyParameterBuilder.toParameters(rule));
        while (locatorResults.next()) {
            PolicyCheck policyCheck = null;
            PolicyCheckID checkID = null;

            // The scope is used only for EXTERNAL_ALL locators; EXTERNAL ones take it from the
            // resolved source.
            MultiTenancyScope scope = MultiTenancyScope.getMultiTenancyScope(locatorResults.getString("scope"));
            long locatorID = locatorResults.getLong("check_locator_id");
            String filePath = locatorResults.getString("file_path");
            String checkName = locatorResults.getString("check_name");
            String locatorTypeLabel = locatorResults.getString("check_locator_type");
            PolicyCheckLocatorType locatorType = PolicyCheckLocatorType.valueOf(locatorTypeLabel);

            // The stored file path is turned back into a source so that the check ID matches what
            // createPolicyCheckLocator stored through getFullPath.
            PolicySource source = PolicySource.valueOf(filePath);

            switch (locatorType)
            {
                case EXTERNAL:
                    // EXTERNAL names a single check resolved by name inside the source.
                    checkID = new PolicyCheckID(source, source.resolve(checkName), rule.getSiloID());
                    break;

                case EXTERNAL_ALL:
                    // EXTERNAL_ALL refers to the whole source, so no check name is resolved.
                    checkID = new PolicyCheckID(scope, source, rule.getSiloID());
                    break;

                default:
                    throw new IllegalStateException("Invalid policy check locator type: " + locatorType);
            }

            // The locator row ID becomes the check ID's unique ID, as after insertion.
            checkID.setUniqueID(locatorID);
            policyCheck = new PolicyCheck(checkID);

            Set<PolicyValueID> valueIDs = new HashSet<>();
            // One query per locator lists the values linked to it within this policy.
            SqlRowSet valueResults = m_queryExecutor.queryForRowSet(getSQL("q_getPolicyCheckValues"),
                                                                    PolicyParameterBuilder.toParameters(policyID, locatorID, "checkLocatorID"));
            Policy policy = rule.getPolicy();

            while (valueResults.next()) {
                long valueID = valueResults.getLong("value_id");
                String valueName = valueResults.getString("value_name");
                PolicyValueID naturalValueID = new PolicyValueID(policyID, valueName);

                // Matching against the policy's own value object lets the check hold that value's
                // typed ID, updated with the stored ID.
                PolicyValue value = policy.getPolicyValue(naturalValueID);

                if (value != null) {
                    value.getTypedID().setUniqueID(valueID);
                    valueIDs.add(value.getTypedID());
                }
                else {
                    // A linked value missing from the policy is still kept, by natural ID only,
                    // and logged.
                    valueIDs.add(naturalValueID);
                    DEFAULT_LOGGER.warn("The value {} does not have a reference in the containing policy.", naturalValueID.getID());
                }
            }

            policyCheck.addValueIDs(valueIDs);
            checks.add(policyCheck);
        }

        return checks;
    }

    /**
     * Fills a policy in three passes whose order matters: top-level items, then group contents
     * recursively, then rule checks.
     */
    protected void populatePolicy(Policy policy)
    {
        List<PolicyItem<? extends BasePolicyItemID>> policyItems = getPolicyItems(policy);

        for (PolicyItem<? extends BasePolicyItemID> policyItem : policyItems) {
            policy.addPolicyItem(policyItem);
        }

        // After all the policy items (rules, values, groups) have been populated
        // for the benchmark, then recursively populate each of the top level groups.
        for (PolicyGroup group : policy.getPolicyGroups()) {
            populatePolicyGroup(group);
        }

        // After all the policy rules have been instantiated, assign the checks
        for (PolicyRule rule : policy.getAllPolicyRules()) {
            Set<PolicyCheck> ruleChecks = getPolicyChecks(rule);
            rule.setPolicyChecks(ruleChecks);
        }
    }

    protected void updatePolicyInternal(Policy policy)
    {
        Objects.requireNonNull(policy, "The policy parameter cannot be null.");

        // Rewrites only the policy row's own columns, as built from the policy; items are
        // untouched.
        m_queryExecutor.update(getSQL("q_updatePolicy"), PolicyParameterBuilder.toParameters(policy));
    }

    /**
     * Inserts one rationale row per non-null entry in one batch; null entries are skipped.
     */
    protected void createPolicyRuleRationales(long ruleID, PolicyRule rule)
    {
        List<Parameters> paramList = new ArrayList<>();

        List<String> rationales = rule.getRationales();
        for (String rationale : rationales) {
            if (rationale == null) continue;

            paramList.add(Parameters.params()
                            .set("ruleID", ruleID)
                            .set("rationaleDesc", rationale));
        }

        m_queryExecutor.batchUpdate(getSQL("q_createPolicyRuleRationale"), paramList);
    }

    /**
     * Inserts one remediation row per non-null entry in one batch; null entries are skipped.
     */
    protected void createPolicyRuleRemediations(long ruleID, PolicyRule rule)
    {
        List<Parameters> paramList = new ArrayList<>();

        List<String> remediations = rule.getRemediations();
        for (String remediation : remediations) {
            if (remediation == null) continue;

            paramList.add(Parameters.params()
                            .set("ruleID", ruleID)
                            .set("remediationDesc", remediation));
        }

        m_queryExecutor.batchUpdate(getSQL("q_createPolicyRuleRemediation"), paramList);
    }

    public boolean createPolicyCategory(PolicyCategory category)
    {
        // Whitespace in the description is collapsed before insert; the result is true when a row
        // was inserted.
        Contracts.nonNullValue(category, "policy category");

        int count = m_queryExecutor.update(getSQL("q_createPolicyCategory"),
                                           Parameters.params()
                                                     .set("name", category.getName())
                                                     .set("description", StringUtils.collapseWhitespace(category.getDescription()), Types.VARCHAR));

        return (count > 0);
    }

    public PolicyCategory getPolicyCategory(PolicyCategoryID categoryID)
    {
        Contracts.nonNullValue(categoryID, "policy category ID");

        // Looks the category up by name; null is returned when no row matches.
        PolicyCategory category = m_queryExecutor.query(getSQL("q_getPolicyCategory"),
                                                        Parameters.params()
                                                                  .set("categoryName", categoryID.getName()),
                                                        set -> {
                                                            PolicyCategory returnCategory = null;

                                                            if (set.next()) {
                                                                MultiTenancyScope scope = MultiTenancyScope.getMultiTenancyScope(set.getString("category_scope"));
                                                                SiloID siloID = null;

                                                                // Only a SILO-scoped category is bound to the
                                                                // current silo; other scopes leave the silo ID null.
                                                                if (scope == MultiTenancyScope.SILO) {
                                                                    siloID = m_siloIDProvider.getID();
                                                                }

                                                                // The category's name is read from the category_id
                                                                // column.
                                                                String name = set.getString("category_id");
                                                                String description = set.getString("description");

                                                                returnCategory = new PolicyCategory(name, siloID);
                                                                returnCategory.setDescription(description);
                                                            }

                                                            return returnCategory;
                                                        });

        return category;
    }

    /**
     * Batch-rewrites changed rules of one policy and replaces their CCE links, rule-to-locator
     * links, rationales and remediations; locators a rule needs but the policy lacks are inserted
     * first.
     */
    public void updatePolicyRules(List<PolicyRuleRecord> policyRules, long benchmarkUID, long benchmarkID, long policyID)
    {
        if ((policyRules == null) || policyRules.isEmpty()) {
            return;
        }

        // -1 is the "not found" result of the ID lookups, so the caller's IDs must come from
        // stored rows.
        if (benchmarkUID == -1) {
            throw new IllegalArgumentException("The benchmark UID parameter must not be a null or negative value.");
        }

        if (benchmarkID == -1) {
            throw new IllegalArgumentException("The benchmark ID parameter must not be a null or negative value.");
        }

        if (policyID == -1) {
            throw new IllegalArgumentException("The policy ID parameter must not be a null or negative value.");
        }

        List<Parameters> ruleParameters = new ArrayList<>(policyRules.size());
        List<Parameters> idParameters = new ArrayList<>(policyRules.size());
        List<Parameters> cceParameters = new ArrayList<>();
        List<Parameters> locatorParameters = new ArrayList<>();

        for (PolicyRuleRecord record : policyRules) {
            PolicyRule rule = record.m_policyRule;

            // Prepare the policy rule update
            Parameters policyRuleParams = PolicyParameterBuilder.toParameters(rule, policyID, record.m_parentID);
            ruleParameters.add(policyRuleParams);

            // Only stored rules add to idParameters; that list drives both the CCE and the locator
            // bridge deletes below.
            Long ruleID = getPolicyRuleID(rule.getTypedID());
            if (ruleID != null) {
                idParameters.add(Parameters.params().set("ruleID", ruleID));
            }

            // Prepare CCE assignments for update
            for (CCEItemID cceItem : rule.getCCEItemIDs()) {
                // The rule ID is looked up again for each CCE item, giving one insert row per rule
                // and CCE pair.
                cceParameters.add(Parameters.params().set("ruleID", getPolicyRuleID(rule.getTypedID()))
                                                     .set("cceItemID", cceItem.getID()));
            }

            // Prepare the check locators that do not exist yet for insertion in bulk
            for (PolicyCheck ref : rule.getPolicyChecks()) {
                // Only checks without a locator for this policy are queued; the insert rows always
                // get type EXTERNAL.
                long locatorID = getPolicyCheckIDByPolicy(rule.getTypedID().getPolicyID(), ref.getID());
                if (locatorID == -1) {
                    PolicyCheckID naturalCheckID = ref.getID();
                    String checkName = naturalCheckID.getID();
                    locatorParameters.add(Parameters.params()
                                                    .set("filePath", naturalCheckID.getPolicySource().getFullPath())
                                                    .set("checkName", checkName)
                                                    .set("type", "EXTERNAL")
                                                    .set("benchmarkID", benchmarkID)
                                                    .set("benchmarkUID", benchmarkUID));
                }
            }
        }

        // Update policy rules and remove cross assignments all at once.
        m_queryExecutor.batchUpdate(getSQL("q_updatePolicyRule"), ruleParameters);
        // Bridge rows are removed before the CCE inserts, so each rule ends with exactly its
        // current CCE set.
        m_queryExecutor.batchUpdate(getSQL("q_removeRuleCCEBrg"), idParameters);
        m_queryExecutor.batchUpdate(getSQL("q_createPolicyRuleCCEAssociation"), cceParameters);
        // New locators must exist before the lookup below, which maps every check of the policy to
        // its locator row.
        m_queryExecutor.batchUpdate(getSQL("q_createPolicyCheckLocator"), locatorParameters);

        // Now that the locators have all been inserted, lookup the corresponding internal row
        // identifiers through a batch query and reset the associations.
        Map<PolicyCheckID, Long> locatorAssociations = new HashMap<>();
        // All records are taken to belong to one policy, as with a walker from
        // getPolicyChangeWalker; the first record supplies the policy key.
        PolicyID policyID1 = policyRules.get(0).m_policyRule.getTypedID().getPolicyID();
        // The list is reused below for rule-to-locator links.
        locatorParameters.clear();

        // Query the check locators of the policy to map each check to its locator ID.
        m_queryExecutor.query(getSQL("q_getPolicyCheckLocatorsByPolicy"),
                              Parameters.params()
                                        .set("benchmarkName", policyID1.getPolicyBenchmarkID().getID())
                                        .set("benchmarkVersion", policyID1.getPolicyBenchmarkID().getVersion())
                                        .set("policyName", policyID1.getID()),
                              set -> {
                                  while (set.next()) {
                                      PolicyCheckID checkID;
                                      // The scope is used only when the locator type is
                                      // EXTERNAL_ALL.
                                      MultiTenancyScope scope = MultiTenancyScope.getMultiTenancyScope(set.getString("scope"));
                                      Long locatorID = set.getLong("check_locator_id");
                                      String filePath = set.getString("file_path");
                                      String checkName = set.getString("check_name");
                                      String locatorTypeLabel = set.getString("check_locator_type");
                                      PolicyCheckLocatorType locatorType = PolicyCheckLocatorType.valueOf(locatorTypeLabel);

                                      PolicySource source = PolicySource.valueOf(filePath);

                                      switch (locatorType)
                                      {
                                          case EXTERNAL:
                                              checkID = new PolicyCheckID(source, source.resolve(checkName), policyID1.getSiloID());
                                              break;

                                          case EXTERNAL_ALL:
                                              checkID = new PolicyCheckID(scope, source, policyID1.getSiloID());
                                              break;

                                          default:
                                              throw new IllegalStateException("Invalid policy check locator type: " + locatorType);
                                      }
                                      // Keyed by the rebuilt check ID, so a rule's check finds its
                                      // locator only if its ID is equal to one rebuilt from the
                                      // stored path and name.
                                      locatorAssociations.put(checkID, locatorID);
                                  }

                                  // The results are collected in the map.
                                  return null;
                              });

        // For all of the modified rules, refresh all of the checks associations.
        locatorParameters.clear();
        List<Parameters> valueParameters = new ArrayList<>();

        for (PolicyRuleRecord record : policyRules) {
            PolicyRule rule = record.m_policyRule;

            for (PolicyCheck policyCheck : rule.getPolicyChecks()) {
                PolicyCheckID checkID = policyCheck.getID();
                // A check with no stored locator is logged and skipped, so that rule gets no link
                // for it.
                if (!locatorAssociations.containsKey(checkID)) {
                    DEFAULT_LOGGER.warn(String.format("Could not find policy check locator [%s] for rule [%s]", checkID.toString(), rule.toString()));
                    continue;
                }

                Long locatorID = locatorAssociations.get(checkID);
                // One rule-to-locator link per check; the rule ID is looked up again by natural
                // ID.
                locatorParameters.add(Parameters.params()
                                                .set("checkLocatorID", locatorID)
                                                .set("ruleID", getPolicyRuleID(rule.getTypedID())));

                for (PolicyValueID valueID : policyCheck.getPolicyValueIDs()) {
                    // Each value the check references is resolved to its stored ID for the
                    // locator-to-value bridge.
                    long dbValueID = getPolicyValueID(valueID);

                    valueParameters.add(Parameters.params()
                                                  .set("checkLocatorID", locatorID)
                                                  .set("valueID", dbValueID));
                }
            }
        }

        // Existing rule-to-locator links are deleted before the current ones are inserted, so each
        // stored rule ends with exactly its current checks.
        m_queryExecutor.batchUpdate(getSQL("q_removeRuleCheckLocatorBrg"), idParameters);
        m_queryExecutor.batchUpdate(getSQL("q_createPolicyRuleCheckLocatorAssociation"), locatorParameters);
        m_queryExecutor.batchUpdate(getSQL("q_createPolicyCheckValueAssociation"), valueParameters);

        // update the textual data associated with each rule in batch
        updatePolicyRuleRationales(policyRules);
        updatePolicyRuleRemediations(policyRules);
    }

    /**
     *  Updates the rationale(s) associated with a policy rule.
     *
     * @param  policyRules The list of the policy rules which have rationale(s) associated with them.
     *  @see PolicyRule
     */
    protected void updatePolicyRuleRationales(List<PolicyRuleRecord> policyRules) {

        // One delete per rule, all run before any insert, so each rule's rationale set is replaced
        // by its current list; an empty list leaves the rule with none.
        List<Parameters> parameters = new ArrayList<>();
        List<Parameters> rationaleParameters = new ArrayList<>();

        for (PolicyRuleRecord record : policyRules) {
            PolicyRule rule = record.m_policyRule;
            // The stored ID is looked up by natural ID because records carry only the in-memory
            // rule.
            Long ruleID = getPolicyRuleID(rule.getTypedID());

            // insert one parameter instance (with the ruleID) for deleting existing rationales
            parameters.add(Parameters.params()
                                     .set("ruleID", ruleID));

            // iterate rationales list and build parameters for inserting
            List<String> rationales = rule.getRationales();
            for (String rationale : rationales) {
                rationaleParameters.add(Parameters.params()
                                                  .set("ruleID", ruleID)
                                                  .set("rationaleDesc", rationale));
            }
        }

        m_queryExecutor.batchUpdate(getSQL("q_deletePolicyRuleRationaleByID"), parameters);
        m_queryExecutor.batchUpdate(getSQL("q_createPolicyRuleRationale"), rationaleParameters);
    }

    /**
     *  Updates the remediation(s) associated with a policy rule.
     *
     * @param  policyRules The list of the policy rules which have remediation(s) associated with them.
     *  @see PolicyRule
     */
    protected void updatePolicyRuleRemediations(List<PolicyRuleRecord> policyRules) {
        // Same delete-then-insert pattern as the rationales: one delete per rule first, then one
        // insert per remediation.
        List<Parameters> parameters = new ArrayList<>();
        List<Parameters> remediationParameters = new ArrayList<>();

        for (PolicyRuleRecord record : policyRules) {
            PolicyRule rule = record.m_policyRule;
            // Resolved from the rule's natural ID; the records do not carry stored IDs.
            Long ruleID = getPolicyRuleID(rule.getTypedID());

            // insert one parameter instance (with the ruleID) for deleting existing remediations
            parameters.add(Parameters.params()
                    .set("ruleID", ruleID));

            // iterate remediations list and build parameters for inserting
            List<String> remediations = rule.getRemediations();
            for (String remediation : remediations) {
                remediationParameters.add(Parameters.params()
                        .set("ruleID", ruleID)
                        .set("remediationDesc", remediation));
            }
        }

        m_queryExecutor.batchUpdate(getSQL("q_deletePolicyRuleRemediationByID"), parameters);
        m_queryExecutor.batchUpdate(getSQL("q_createPolicyRuleRemediation"), remediationParameters);
    }

    public Set<CCEItemID> getCCEItemIDs(PolicyRuleID ruleID)
    {
        PolicyID policyID = Contracts.nonNullValue(ruleID, "policy rule ID").getPolicyID();
        PolicyBenchmarkID benchmarkID = policyID.getPolicyBenchmarkID();
        // The query selects by rule name, policy name, benchmark name and version, and scope; the
        // HashSet collapses duplicate rows.
        Set<CCEItemID> cceItemIDs = new HashSet<>(m_queryExecutor.query(getSQL("q_getPolicyRuleCCEAssociations"),
                                                                          Parameters.params()
                                                                                    .set("ruleName", ruleID.getID())
                                                                                    .set("policyName", policyID.getID())
                                                                                    .set("benchmarkName", benchmarkID.getID())
                                                                                    .set("benchmarkVersion", benchmarkID.getVersion())
                                                                                    .set("scope", policyID.getScope().getShortString()),
                                                                          new RowMapper<CCEItemID>() {
                                                                              @Override
                                                                              public CCEItemID mapRow(ResultSet rs, int rowNum) throws SQLException
                                                                              {
                                                                                  // Each ID combines the CCE item ID column with the
                                                                                  // platform column.
                                                                                  return new CCEItemID(rs.getString("cce_item_id"), rs.getString("platform"));
                                                                              }
                                                                          }));

        return cceItemIDs;
    }

    public Set<String> getCCEItemNames(PolicyRuleID cceItemID)
    {
        // Same key as getCCEItemIDs, but only the item ID column is returned.
        PolicyID policyID = Contracts.nonNullValue(cceItemID, "policy rule ID").getPolicyID();
        PolicyBenchmarkID benchmarkID = policyID.getPolicyBenchmarkID();

        Set<String> cceItemNames = m_queryExecutor.query(getSQL("q_getPolicyRuleCCENameAssociations"),
                                                         Parameters.params()
                                                                   .set("ruleName", cceItemID.getID())
                                                                   .set("policyName", policyID.getID())
                                                                   .set("benchmarkName", benchmarkID.getID())
                                                                   .set("benchmarkVersion", benchmarkID.getVersion())
                                                                   .set("scope", policyID.getScope().getShortString()),
                                                         set -> {
                                                             Set<String> items = new HashSet<String>();
                                                             while (set.next()) {
                                                                 // Platform is not read, so one CCE ID stored for
                                                                 // several platforms yields a single name.
                                                                 items.add(set.getString("cce_item_id"));
                                                             }
                                                             return items;
                                                         });

        return cceItemNames;
    }

    /**
     * Builds the walker that applies a diff of one policy, with all four stored IDs resolved once
     * here.
     */
    protected IPolicyChangeWalker getPolicyChangeWalker(PolicyID policyNameID)
    {
        // These are resolved when the walker is built, so the policy and benchmark must already be
        // stored, or every write uses -1.
        final long policyID = getPolicyID(policyNameID);
        final long policyUID = getPolicyUID(policyNameID);
        final long benchmarkID = getPolicyBenchmarkID(policyNameID.getPolicyBenchmarkID());
        final long benchmarkUID = getPolicyBenchmarkUID(policyNameID.getPolicyBenchmarkID());

        IPolicyChangeWalker walker = new IPolicyChangeWalker() {
            // Cached policy objects that should be bulk updated (this reduces database call overhead)
            private List<PolicyRuleRecord> m_policyRules = new ArrayList<>();
            private List<PolicyValueRecord> m_policyValues = new ArrayList<>();
            private List<PolicyGroupRecord> m_policyGroups = new ArrayList<>();

            // Removal is written at once and is not queued; objects that are not policy items are
            // ignored.
            @Override
            public <T extends BasePolicyObjectID> void removePolicyObject(BasePolicyObject<T> policyObject)
            {
                if (policyObject instanceof PolicyItem) {
                    removePolicyItem((PolicyItem<? extends BasePolicyItemID>) policyObject, policyID);
                }
            }

            // New items are written at once, under the policy or under their parent group
            // depending on the parent type.
            @Override
            public <T extends BasePolicyObjectID> void newPolicyObject(BasePolicyObject<T> policyObject)
            {
                // Only policy items can be added.
                if (policyObject instanceof PolicyItem) {
                    PolicyItem<?> item = (PolicyItem<?>) policyObject;
                    PolicyItemParentType type = item.getParentItem().getParentType();

                    if (type.equals(PolicyItemParentType.BENCHMARK)) {
                        createPolicyItem(item, policyUID, policyID, benchmarkUID, benchmarkID);
                    }
                    else if (type.equals(PolicyItemParentType.GROUP)) {
                        PolicyGroup itemParent = (PolicyGroup) item.getParentItem();

                        // The parent group's IDs are looked up when the call is made, so the
                        // parent must already be stored.
                        long groupID = getPolicyGroupID(itemParent.getTypedID());
                        long groupUID = getPolicyGroupUID(itemParent.getTypedID());

                        createPolicyGroupItem(item, groupUID, groupID, policyUID, policyID, benchmarkUID, benchmarkID);
                    }
                }
            }

            /**
             * The updated policy object is added to a cached list of objects to be updated. This reduces the overhead associated with updating each object individually.
             * Once the walk has completed checkout the {@link #updatePolicyObjects()} method to complete writing the cached objects into their respective tables
             * in the database.
             *
             * @param oldPolicyObject The prior policy object.
             * @param newPolicyObject The new policy object to be updated.
             */
            @SuppressWarnings("unchecked")
            @Override
            public <T extends BasePolicyObjectID> void changedPolicyObject(BasePolicyObject<?> oldPolicyObject, BasePolicyObject<T> newPolicyObject)
            {
                // We have to queue up the rules for writing once all elements have been processed.
                if (newPolicyObject instanceof PolicyItem) {
                    // Only the queued record is built here; nothing reaches the database until
                    // updatePolicyObjects.
                    PolicyItem<?> item = (PolicyItem<?>) newPolicyObject;

                    IPolicyItemParent parent = item.getParentItem();
                    long parentID = -1;

                    if (parent.getParentType().equals(PolicyItemParentType.BENCHMARK)) {
                        parentID = benchmarkID;
                    } else if (parent.getParentType().equals(PolicyItemParentType.GROUP)) {
                        PolicyGroup parentGroup = (PolicyGroup) parent;
                        // The parent group's stored ID becomes the record's parent ID, matching
                        // what createPolicyGroupItem wrote at creation.
                        parentID = getPolicyGroupID(parentGroup.getTypedID());
                    } else {
                        throw new IllegalStateException("The policy object has an illegal parent type.");
                    }

                    switch (item.getItemType())
                    {
                        case GROUP:
                            m_policyGroups.add(new PolicyGroupRecord((PolicyGroup) item, parentID));
                            break;

                        case RULE:
                            m_policyRules.add(new PolicyRuleRecord((PolicyRule) item, parentID));
                            break;

                        case VALUE:
                            m_policyValues.add(new PolicyValueRecord((PolicyValue) item, parentID));
                            break;

                        default:
                            throw new IllegalArgumentException("The object type " + newPolicyObject.getClass().getSimpleName() + " is not supported.");
                    }
                }
                // If a policy object has been changed, we need to step into and update the policy's
                // metadata.
                else if (newPolicyObject instanceof Policy) {
                    // A changed policy itself is written immediately, as only its own row needs
                    // rewriting.
                    Policy updatedPolicy = (Policy) newPolicyObject;
                    updatePolicyInternal(updatedPolicy);
                }
            }

            /**
             * Once all of the tree walking has completed, and all of the objects have been cached for writing, then call this
             * method to write those objects to the appropriate database tables.
             */
            @Override
            public void updatePolicyObjects()
            {
                // Writes the queued rules, then values, then groups; each method returns at once
                // when its list is empty.
                updatePolicyRules(m_policyRules, benchmarkUID, benchmarkID, policyID);
                updatePolicyValues(m_policyValues, benchmarkID, policyID);
                updatePolicyGroups(m_policyGroups, benchmarkID, policyID);
            }
        };

        return walker;
    }

    /**
     * Returns a list of all policies in the database that are part of the given PolicyBenchmark.
     *
     * @param benchmark The parent PolicyBenchmark that all policies returned by this method belong to.
     * @return policies A list of all policies that are part of the given PolicyBenchmark. The list will be empty
     *         if no policies were found.
     */
    public List<Policy> getPolicies(PolicyBenchmark benchmark) {
        // Builds one policy per stored row for the benchmark, with title, description and stored
        // ID set but no items loaded; populatePolicy loads them.
        Contracts.nonNullValue(benchmark, "policy benchmark");

        List<Policy> policies = m_queryExecutor.query(getSQL("q_getBenchmarkPolicies"),
                                                      Parameters.params()
                                                                .set("benchmarkName", benchmark.getTypedID())
                                                                .set("benchmarkVersion", benchmark.getTypedID().getVersion()),
                set -> {
                    List<Policy> returnPolicies = new ArrayList<>();
                    while(set.next())
                    {
                        long id = set.getLong("policy_id");
                        String name = set.getString("policy_name");
                        String version = set.getString("version");
                        String title = set.getString("title");
                        String description = set.getString("description");

                        // Every policy is attached to the benchmark object passed in, not to a
                        // newly built one.
                        Policy tempPolicy = new Policy(benchmark, name, version);
                        tempPolicy.setTitle(title);
                        tempPolicy.setDescription(description);
                        tempPolicy.getTypedID().setUniqueID(id);

                        returnPolicies.add(tempPolicy);
                    }
                    return returnPolicies;
                });

        return policies;
    }

    /**
     * Upserts OVAL tests for a benchmark: each test is first updated and inserted only when no row
     * matched, and each result is paired with its test.
     */
    public List<GeneratedID<OvalTestSurrogateID, SimpleOvalTest>> newOVALTests(PolicyBenchmarkID benchmarkID, Collection<SimpleOvalTest> tests )
    {
        // An empty collection returns before any lookup.
        if ( tests.isEmpty() )
        {
            return Collections.emptyList();
        }
        Long benchmarkUID = getPolicyBenchmarkUID( benchmarkID );
        // A missing benchmark gives -1 from getPolicyBenchmarkUID, so any value below 1 logs a
        // warning and stores nothing.
        if ( benchmarkUID < 1L )
        {
            DEFAULT_LOGGER.warn( LogUtils.format( "Unable to find benchmark in database."), LogUtils.forBenchmark(benchmarkID));
            return Collections.emptyList();
        }


        // Each rule's unique ID is resolved before any write; tests sharing a rule put the same
        // entry again.
        Map<PolicyRuleID,TypeSafeLongID> policyRuleUIDs = new HashMap<>();
        for( SimpleOvalTest test : tests )
        {
            final PolicyRuleID ruleID = test.getRuleID();
            TypeSafeLongID ruleUID = getPolicyRuleUID( ruleID );
            policyRuleUIDs.put( ruleID, ruleUID );
        }

        List<GeneratedID<OvalTestSurrogateID, SimpleOvalTest>> generatedSurrogateIDs = new ArrayList<>();
        for( SimpleOvalTest test : tests )
        {
            GeneratedKeyHolder keyholder = new GeneratedKeyHolder();
            // The update reports a row count and fills the key holder with the test_uid of the
            // matched row.
            int updateCount = m_queryExecutor.update( getSQL( "q_updateOVALTest"  ), Parameters.params()
                                                 .set( "benchmarkUID" , benchmarkUID  )
                                                 .set( "ruleUID"      , policyRuleUIDs.get( test.getRuleID() )    )
                                                 .set( "testID"       , test.getID()         )
                                                 .set( "version"      , test.getVersion() )
                                                 .set( "checkExistence", test.getExistence().getValue()  )
                                                 .set( "checkAttr"     , test.getCheck().getValue()     )
                                                 .set( "stateOperator" , test.getOperator().getValue()  ) 
                                  , keyholder                 );
            OvalTestSurrogateID testSurrogateID = null;
            if ( updateCount > 0)
            {
                // An updated row supplies its surrogate ID from the generated keys.
                testSurrogateID = new OvalTestSurrogateID( (Long) keyholder.getKeys().get( "test_uid" ) );
            }
            else
            {
                // With no row updated, the test is inserted and its surrogate ID comes from the
                // insert's row mapper.
                testSurrogateID = (OvalTestSurrogateID)
                    m_queryExecutor.insert( getSQL( "q_newOVALTest"  ), Parameters.params()
                                                     .set( "benchmarkUID" , benchmarkUID  )
                                                     .set( "ruleUID"      , policyRuleUIDs.get( test.getRuleID() )    )
                                                     .set( "testID"       , test.getID()         )
                                                     .set( "version"      , test.getVersion() )
                                                     .set( "checkExistence", test.getExistence().getValue()  )
                                                     .set( "checkAttr"     , test.getCheck().getValue()     )
                                                     .set( "stateOperator" , test.getOperator().getValue()   ), 
                                                                new OvalTestSurrogateIDRowMapper() );
            }

            // Results follow the collection's iteration order, each holding the surrogate ID and
            // the test it belongs to.
            generatedSurrogateIDs.add( new GeneratedID<>( testSurrogateID, test ) );
        }
        return generatedSurrogateIDs;
    }
    
    /** Get the OVAL Tests for a given benchmark */
    public List<SimpleOvalTest> getOVALTests(PolicyBenchmarkSurrogateID benchmarkUID)
    {
        // Each row is mapped with the silo ID provider, which OvalTestRowMapper receives.
        return m_queryExecutor.query( getSQL( "q_getOVALTestsForBenchmark"), Parameters.params()
                                        .set( "benchmarkUID", benchmarkUID),
                                        new OvalTestRowMapper( m_siloIDProvider ));
    }
    
    /**
     * Upserts the objects of one test and then their entities; a missing test ID, or one without a
     * value, stores nothing.
     */
    public void newOvalObjects( OvalTestSurrogateID testUID, final Collection<IOvalObject> objects )
    {
        if ( testUID == null || testUID.getID()==null )
        {
            return;
        }

        for( IOvalObject ovalObject : objects )
        {
            // Only OvalObject instances are stored; other IOvalObject kinds are skipped.
            if ( ovalObject instanceof OvalObject)
            {
                OvalObject defaultObject = (OvalObject)ovalObject;
                GeneratedKeyHolder keyHolder = new GeneratedKeyHolder();
                // The version string is parsed as an integer, so a non-numeric version throws
                // NumberFormatException before the statement runs.
                int updateCount = m_queryExecutor.update( getSQL("q_updateOVALObject"), Parameters.params()
                                        .set( "testUID"  , testUID.getID() )
                                        .set( "objectID" , defaultObject.getID())
                                        .set( "version"  , Integer.parseInt( defaultObject.getVersion() ) )
                                                , keyHolder  );

                OvalObjectSurrogateID objectUID = null;
                if ( updateCount>0)
                {
                    // An updated object takes its surrogate ID from the object_uid generated key.
                    objectUID = new OvalObjectSurrogateID((Long) keyHolder.getKeys().get( "object_uid" ));
                }
                else
                {
                    // With no row matched, the object is inserted and its surrogate ID comes from
                    // the row mapper.
                    objectUID = (OvalObjectSurrogateID)m_queryExecutor.insert(
                                    getSQL("q_newOVALObject"), Parameters.params()
                                            .set( "testUID"  , testUID.getID() )
                                            .set( "objectID" , defaultObject.getID() )
                                            .set( "version"  , Integer.parseInt( defaultObject.getVersion() ) ),
                            new OvalObjectSurrogateIDRowMapper( )   );
                }
                // Entities are upserted for the object whichever path produced its ID.
                newOvalObjectEntities(objectUID, defaultObject.getEntities() );
            }
        }
    }

    /**
     * Upserts an object's simple entities by name, operation and resolved value; a missing object
     * ID stores nothing.
     */
    public void newOvalObjectEntities( OvalObjectSurrogateID objectUID, final List<OvalEntityBaseType> entities )
    {
        if ( objectUID == null || objectUID.getID()==null )
        {
            return;
        }

        for( OvalEntityBaseType entityBaseType : entities )
        {
            // Only OvalEntityStateSimpleBaseType entities are stored; others are skipped.
            if ( entityBaseType instanceof OvalEntityStateSimpleBaseType)
            {
                OvalEntityStateSimpleBaseType ovalSimpleEntity = (OvalEntityStateSimpleBaseType)entityBaseType;
                
                String object = "";
                try
                {
                    object = ovalSimpleEntity.resolve().toString();
                }
                catch( TestException e )
                {
                    // Unresolvable entities are stored with an empty value
                }
                GeneratedKeyHolder keyholder = new GeneratedKeyHolder();

                // The update is tried first; a row count of zero or less means the entity is new
                // and is inserted below.
                int updateCount = m_queryExecutor.update( getSQL("q_updateOVALObjectEntity"), Parameters.params()
                                                        .set( "objectUID"       , objectUID.getID()    )
                                                        .set( "entityName"     ,  ovalSimpleEntity.getName()      )
                                                        .set( "operation"      ,  ovalSimpleEntity.getOperation().toString())  
                                                        .set( "entityValue"  ,  object )
                                                        ,keyholder);
                if ( updateCount<=0)
                {
                    m_queryExecutor.update( getSQL("q_newOVALObjectEntity"), Parameters.params()
                                                    .set( "objectUID"       , objectUID.getID()    )
                                                    .set( "entityName"     ,  ovalSimpleEntity.getName()      )
                                                    .set( "operation"      ,  ovalSimpleEntity.getOperation().toString() )
                                                    .set( "entityValue"  ,  object )
                                                    );
    
                }
            }
        }
    }
    
    /**
     * Upserts the states of one test and then their entities, following the same
     * update-then-insert steps as newOvalObjects.
     */
    public void newOvalStates( OvalTestSurrogateID testUID, final Collection<IOvalState> states )
    {
        if ( testUID == null || testUID.getID()==null )
        {
            return;
        }

        for( IOvalState state : states )
        {
            // Only OvalState instances are stored; other IOvalState kinds are skipped.
            if ( state instanceof OvalState)
            {
                OvalState defaultObject = (OvalState)state;
                GeneratedKeyHolder keyHolder = new GeneratedKeyHolder();
                // As for objects, the version must parse as an integer or NumberFormatException is
                // thrown.
                int updateCount = m_queryExecutor.update( getSQL("q_updateOVALState"), Parameters.params()
                                        .set( "testUID"  , testUID.getID() )
                                        .set( "stateID" , defaultObject.getID())
                                        .set( "version"  , Integer.parseInt( defaultObject.getVersion() ) )
                                                , keyHolder  );

                OvalStateSurrogateID stateUID = null;
                if ( updateCount>0)
                {
                    // An updated state takes its surrogate ID from the state_uid generated key.
                    stateUID = new OvalStateSurrogateID((Long) keyHolder.getKeys().get( "state_uid" ));
                }
                else
                {
                    stateUID = (OvalStateSurrogateID)m_queryExecutor.insert(
                                    getSQL("q_newOVALState"), Parameters.params()
                                            .set( "testUID"  , testUID.getID() )
                                            .set( "stateID" , defaultObject.getID() )
                                            .set( "version"  , Integer.parseInt( defaultObject.getVersion() ) ),
                            new OvalStateSurrogateIDRowMapper( )   );
                }
                // Entities are upserted for the state whichever path produced its ID.
                newOvalStateEntities(stateUID, defaultObject.getEntities() );
            }
        }
    }

    /**
     * Upserts a state's simple entities; a missing state ID stores nothing.
     */
    public void newOvalStateEntities( OvalStateSurrogateID stateUID, final List<OvalEntityBaseType> entities )
    {
        if ( stateUID == null || stateUID.getID()==null )
        {
            return;
        }

        for( OvalEntityBaseType entityBaseType : entities )
        {
            // Only OvalEntityStateSimpleBaseType entities are stored; others are skipped.
            if ( entityBaseType instanceof OvalEntityStateSimpleBaseType)
            {
                OvalEntityStateSimpleBaseType ovalSimpleEntity = (OvalEntityStateSimpleBaseType)entityBaseType;
                String object = "";
                try
                {
                    object = ovalSimpleEntity.resolve().toString();
                }
                catch( TestException e )
                {
                    // Unresolvable entities are stored with an empty value
                }
                GeneratedKeyHolder keyholder = new GeneratedKeyHolder();

                // The update runs first; a row count of zero or less leads to the insert below.
                int updateCount = m_queryExecutor.update( getSQL("q_updateOVALStateEntity"), Parameters.params()
                                                        .set( "stateUID"       , stateUID.getID()    )
                                                        .set( "entityName"     ,  ovalSimpleEntity.getName()      )
                                                        .set( "operation"      ,  ovalSimpleEntity.getOperation().toString() )
                                                        .set( "entityValue"  ,  object )
                                                        ,keyholder);
                if ( updateCount<=0)
                {
                    m_queryExecutor.update( getSQL("q_newOVALStateEntity"), Parameters.params()
                                    .set( "stateUID"       , stateUID.getID()    )
                                    .set( "entityName"     ,  ovalSimpleEntity.getName()      )
                                    .set( "operation"      ,  ovalSimpleEntity.getOperation().toString() )
                                    .set( "entityValue"  ,  object )
                                    );
    
                }
            }
        }
    }

    public PolicyRuleSurrogateID getPolicyRuleUID( PolicyRuleID policyRuleID )
    {
        // Returns the rule's surrogate unique ID, or null when the rule is not stored, through
        // nullableObject.
        PolicyRuleSurrogateID policyRuleUID = m_queryExecutor.query( getSQL("q_getPolicyRuleUID"),
                                                       PolicyParameterBuilder.toParameters( policyRuleID ),
                                                       new PolicyRuleSurrogateIDRowMapper().nullableObject() );
        return policyRuleUID;
    }
}
