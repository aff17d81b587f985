/*
 * Persists compliance policies and their item trees (groups, rules, values, check locators, CCE
 * links, value selectors, rationales and remediations) through named prepared statements obtained
 * from the base repository, and loads them back into objects. Public methods lock the shared data
 * store manager m_dsm and then call private helpers that each run one statement; lookups return -1
 * when no row matches. Writing goes top-down: the policy row comes first, then each item row
 * followed by the bridge row that ties it to its parent. Within a group, values are written before
 * groups and rules. Reading rebuilds the tree from the bridge rows, fills groups recursively and
 * attaches checks to rules last. Most writes choose a global or a tenant variant of each statement
 * from the item's isGlobal flag.
 */
package com.belbeno.nexpose.policy.repo;

import com.belbeno.assessment.policy.IPolicyItemParent;
import com.belbeno.assessment.policy.Policy;
import com.belbeno.assessment.policy.PolicyBenchmark;
import com.belbeno.assessment.policy.PolicyCheck;
import com.belbeno.assessment.policy.PolicyCheckLocatorType;
import com.belbeno.assessment.policy.PolicyGroup;
import com.belbeno.assessment.policy.PolicyItem;
import com.belbeno.assessment.policy.PolicyItem.PolicyItemType;
import com.belbeno.assessment.policy.PolicyItemParentType;
import com.belbeno.assessment.policy.PolicyOperatorType;
import com.belbeno.assessment.policy.PolicyRule;
import com.belbeno.assessment.policy.PolicyRuleRole;
import com.belbeno.assessment.policy.PolicyRuleSeverity;
import com.belbeno.assessment.policy.PolicyValue;
import com.belbeno.assessment.policy.PolicyValueType;
import com.belbeno.assessment.policy.repo.PolicyBenchmarkRepositoryException;
import com.belbeno.assessment.policy.scap.cce.CCEItem.CCEItemID;
import com.belbeno.log.LoggerConstants;
import com.belbeno.multitenant.silo.SiloID;
import com.belbeno.nex.domain.policy.BasePolicyItemID;
import com.belbeno.nex.domain.policy.PolicyBenchmarkID;
import com.belbeno.nex.domain.policy.PolicyCategory;
import com.belbeno.nex.domain.policy.PolicyCategoryID;
import com.belbeno.nex.domain.policy.PolicyCheckID;
import com.belbeno.nex.domain.policy.PolicyGroupID;
import com.belbeno.nex.domain.policy.PolicyID;
import com.belbeno.nex.domain.policy.PolicyRuleID;
import com.belbeno.nex.domain.policy.PolicySource;
import com.belbeno.nex.domain.policy.PolicyValueID;
import com.belbeno.nex.domain.policy.type.PolicyRuleRoleCodeType;
import com.belbeno.nex.system.silo.MultiTenancyScope;
import com.belbeno.nexpose.datastore.DataStoreException;
import com.belbeno.nexpose.datastore.DataStoreManager;
import com.belbeno.nexpose.datastore.LegacyPreparedStatementFactory;
import com.belbeno.nexpose.repositories.BaseRepository;
import com.belbeno.util.StringUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * Repository of serialized policy data, as it relates to relational SQL database representation.
 *
 */
@Deprecated
public class PolicyRepository extends BaseRepository {

    /**
     * The base class receives the manager and the resource name "policies.xml". Every
     * getStatementFactory key used below is resolved through that base class. A DataStoreException
     * raised during its setup propagates out of this constructor, so no half-built repository is
     * returned.
     */
    public PolicyRepository(DataStoreManager dataStoreManager) throws DataStoreException {
        super(dataStoreManager, "policies.xml");
    }

    /**
     * Gets all of the report names that are scoped for the given policy.
     * <p/>
     *
     * @param policyID the policy ID to get reports for
     * @return the report names for the policy.
     * @throws PolicyRepositoryException
     */
    public Collection<String> getReportNames(PolicyID policyID) throws PolicyRepositoryException {
        // A null ID is rejected before the lock is taken, so the caller gets an
        // IllegalArgumentException rather than a wrapped repository exception.
        if (policyID == null) {
            throw new IllegalArgumentException("Policy ID cannot be null.");
        }

        ResultSet rs = null;
        List<String> reportNames = new ArrayList<>();

        // Holds the manager's monitor for the whole query, so statement setup, execution and
        // reading cannot interleave with other code that also locks m_dsm. Java monitors are
        // reentrant, so the helpers below that lock m_dsm again do not block this thread.
        synchronized (m_dsm) {
            try {
                LegacyPreparedStatementFactory psf = this.getStatementFactory("q_reportsFilteredByPolicy");
                // This statement receives the whole ID as its toString text. The other policy
                // queries bind the benchmark and policy names separately.
                psf.setParam("policyID", policyID.toString());
                rs = psf.executeQuery(getConnection());

                // Only the first column of each row is kept. An ID with no matching reports yields
                // an empty list, never null.
                while (rs.next())
                    reportNames.add(rs.getString(1));
            } catch (SQLException e) {
                throw new PolicyRepositoryException(e);
            } finally {
                // Runs on success and on SQLException alike. It also runs when executeQuery threw
                // and rs is still null.
                closeResultSet(rs, true);
            }
        }

        return reportNames;
    }

    /**
     * Creates a new policy category.
     *
     * @param policyCategory the category to persist to the system.
     * @return true if successful.
     * @throws PolicyRepositoryException
     */
    public boolean createPolicyCategory(PolicyCategory policyCategory) throws PolicyRepositoryException {
        if (policyCategory == null) {
            throw new IllegalArgumentException("The policy category parameter cannot be null.");
        }

        try {
            synchronized (m_dsm) {
                // Existence is decided by getPolicyCategory, which binds only the category name,
                // so any stored category with the same name counts as present. In that case the
                // method returns false without writing anything.
                PolicyCategory tempCategory = getPolicyCategory(policyCategory.getPolicyCategoryID());
                if (tempCategory != null) {
                    // Not going to create it, since it already exists.
                    return false;
                }

                // Global categories use their own insert statement, and every other category uses
                // the tenant one. In both cases only the name and the description are bound.
                LegacyPreparedStatementFactory psf = this.getStatementFactory(
                        policyCategory.isGlobal() ? "q_createGlobalPolicyCategory" : "q_createPolicyCategory");

                psf.setParam("name", policyCategory.getName());

                String desc = policyCategory.getDescription();
                if (desc != null) {
                    // Whitespace in the description is collapsed before it is stored. A null
                    // description is bound as a typed VARCHAR NULL so that the driver knows the
                    // column type.
                    psf.setParam("description", StringUtils.collapseWhitespace(desc));
                } else {
                    psf.setNullParam("description", Types.VARCHAR);
                }

                int numRows = psf.executeUpdate(getConnection());
                // An insert that reports zero affected rows is raised as an exception rather than
                // returned as false. The false result is kept for the case where the category
                // already exists.
                if (numRows <= 0) {
                    throw new PolicyRepositoryException("Failed to create category: " + policyCategory.getPolicyCategoryID());
                }
            }

            return true;
        } catch (SQLException e) {
            throw new PolicyRepositoryException(e);
        }
    }

    /**
     * Returns the set of CCE item IDs that are associated with a rule
     *
     * @param policyRuleID the unique rule ID
     * @return Set of the CCE IDs that are associated with a rule
     */
    public Set<CCEItemID> getCCEItemIDs(PolicyRuleID policyRuleID) throws PolicyRepositoryException {
        Set<CCEItemID> cceItemNames = new HashSet<>();

        try {
            synchronized (m_dsm) {
                LegacyPreparedStatementFactory psf = this.getStatementFactory("q_getPolicyRuleCCEAssociations");
                // The rule ID carries the full lookup path: the rule name, the owning policy name,
                // the benchmark name and version, and the rule's scope in short form. All five
                // narrow the association query.
                PolicyID policyID = policyRuleID.getPolicyID();
                PolicyBenchmarkID policyBenchmarkID = policyID.getPolicyBenchmarkID();
                psf.setParam("ruleName", policyRuleID.getID());
                psf.setParam("policyName", policyID.getID());
                psf.setParam("benchmarkName", policyBenchmarkID.getID());
                psf.setParam("benchmarkVersion", policyBenchmarkID.getVersion());
                psf.setParam("scope", policyRuleID.getScope().getShortString());

                ResultSet rs = null;
                try {
                    rs = psf.executeQuery(getConnection());
                    while (rs.next()) {
                        // Columns 6 and 7 hold the CCE identifier and its version. Rows that map
                        // to equal CCEItemID objects collapse into one entry in the HashSet.
                        String cceID = rs.getString(6);
                        String cceVersion = rs.getString(7);
                        cceItemNames.add(new CCEItemID(cceID, cceVersion));
                    }
                } finally {
                    this.closeResultSet(rs, true);
                }
            }
        } catch (SQLException e) {
            throw new PolicyRepositoryException(e);
        }
        // A rule with no CCE associations yields an empty set, never null.
        return cceItemNames;
    }

    /**
     * Gets a policy category given the category name and siloID.
     *
     * @param policyCategoryID the category name and siloID
     * @return the policy category.
     * @throws PolicyRepositoryException
     */
    public PolicyCategory getPolicyCategory(PolicyCategoryID policyCategoryID) throws PolicyRepositoryException {
        if (policyCategoryID == null) {
            throw new IllegalArgumentException("Policy category ID cannot be null.");
        }

        PolicyCategory policyCategory = null;

        try {
            synchronized (m_dsm) {
                LegacyPreparedStatementFactory psf = this.getStatementFactory("q_getPolicyCategory");
                psf.setParam("categoryName", policyCategoryID.getName());

                ResultSet rs = null;
                try {
                    rs = psf.executeQuery(getConnection());

                    // Only the first matching row is used. When no row matches, the result stays
                    // null, and createPolicyCategory reads that as "does not exist".
                    if (rs.next()) {
                        String scope = rs.getString(1);
                        // Column 1 holds the category's tenancy scope text. A SILO scope binds the
                        // category to the silo of the current login, and any other scope leaves
                        // the silo ID null. Example: a SILO row read while logged into silo S
                        // gives a category whose silo ID is S.
                        MultiTenancyScope multiTenancyScope = MultiTenancyScope.getMultiTenancyScope(scope);
                        SiloID siloID = null;
                        if (multiTenancyScope == MultiTenancyScope.SILO) {
                            siloID = m_dsm.getLoginSiloID();
                        }
                        String categoryName = rs.getString(2);
                        String description = rs.getString(3);

                        policyCategory = new PolicyCategory(categoryName, siloID);
                        policyCategory.setDescription(description);
                    }
                } finally {
                    closeResultSet(rs, true);
                }
            }
        } catch (SQLException e) {
            throw new PolicyRepositoryException(e);
        }

        return policyCategory;
    }

    /**
     * Persists a policy and all of its policy items to the database.
     *
     * @param policy       the policy to persist
     * @param addChildren  deeply persist all of the children included in this policy.
     * @return the new policy's unique ID.
     * @throws PolicyRepositoryException
     */
    public long createPolicy(Policy policy, boolean addChildren) throws PolicyRepositoryException {
        if (policy == null) {
            throw new IllegalArgumentException("Policy cannot be null.");
        }

        boolean status = false;
        long uid = -1;

        try {
            synchronized (m_dsm) {
                PolicyBenchmarkID benchmarkID = policy.getPolicyBenchmarkID();
                PolicyID policyID = policy.getTypedID();

                // The duplicate check runs inside the same lock as the insert. Another writer that
                // locks m_dsm therefore cannot create the same policy between the check and the
                // insert.
                if (getPolicyID(policyID) != -1) {
                    throw new PolicyRepositoryException("Cannot create the policy " + policyID + ". The policy already exists.");
                }

                String statement;
                if (policy.isGlobal()) {
                    statement = "q_createGlobalPolicy";
                } else {
                    statement = "q_createPolicy";
                }

                LegacyPreparedStatementFactory psf = this.getStatementFactory(statement);

                // Both benchmark keys come from separate lookups by benchmark name and version.
                // Each one is -1 when no benchmark row matches.
                long benchmarkUID = getPolicyBenchmarkUID(benchmarkID);
                long benchmarkIdentifier = getPolicyBenchmarkID(benchmarkID);

                psf.setParam("benchmarkUID", benchmarkUID);
                psf.setParam("benchmarkID", benchmarkIdentifier);

                psf.setParam("policyName", policy.getID());

                // Version and title are bound as typed VARCHAR NULLs when absent. The description
                // is also whitespace-collapsed, as for categories.
                String version = policy.getVersion();
                if (version != null) {
                    psf.setParam("version", version);
                } else {
                    psf.setNullParam("version", Types.VARCHAR);
                }

                String title = policy.getTitle();
                if (title != null) {
                    psf.setParam("title", title);
                } else {
                    psf.setNullParam("title", Types.VARCHAR);
                }

                String description = policy.getDescription();
                if (description != null) {
                    psf.setParam("description", StringUtils.collapseWhitespace(description));
                } else {
                    psf.setNullParam("description", Types.VARCHAR);
                }

                int numRows = psf.executeUpdate(getConnection());
                // status is true only when the insert touched a row. When it is false, the method
                // returns -1 without writing children and without throwing.
                status = numRows > 0;

                if (status) {
                    // The insert yields only a row count, so the new row ID is read back by name
                    // through getPolicyID and stamped on the policy's typed ID. Example: if the
                    // insert creates row 42, getPolicyID returns 42, and 42 becomes both the
                    // returned value and the typed ID's unique ID.
                    uid = getPolicyID(policy.getTypedID());
                    policyID.setUniqueID(uid);
                    policy.setTypedID(policyID);

                    if (addChildren) {
                        // A second key, the policy UID, is read with its own statement. Both this
                        // UID and the row ID feed the item and bridge inserts.
                        long policyUID = getPolicyUID(policyID);
                        List<PolicyItem<? extends BasePolicyItemID>> items = policy.getPolicyItems();

                        // Top-level items are written in list order. Each call writes the item,
                        // and for a group its whole subtree, and then the policy-item bridge row.
                        for (PolicyItem<? extends BasePolicyItemID> item : items) {
                            createPolicyItem(item, policyUID, uid, benchmarkUID, benchmarkIdentifier);
                        }

                        // Check-to-value links whose value had no row when the rule was written are added now.
                        for (PolicyRule rule : policy.getAllPolicyRules()) {
                            // Every rule that getAllPolicyRules returns is visited again here.
                            // createPolicyCheckLocator finds the locators that were already
                            // written and inserts only the check-to-value links that are still
                            // missing.
                            for (PolicyCheck check : rule.getPolicyChecks()) {
                                createPolicyCheckLocator(rule.getTypedID(), check, policyUID, uid);
                            }
                        }
                    }
                }
            }
        } catch (SQLException e) {
            throw new PolicyRepositoryException(e);
        }

        return uid;
    }

    /**
     * Retrieves all of the persisted data that corresponds to the given typed ID.
     *
     * @param policyID  the given typed ID.
     * @param includeContent  flag to indicate whether the policy items should be loaded as well.
     * @return the policy corresponding to the given ID.
     * @throws PolicyRepositoryException
     */
    public Policy getPolicy(PolicyID policyID, boolean includeContent) throws PolicyRepositoryException {
        if (policyID == null) {
            throw new IllegalArgumentException("Policy ID cannot be null.");
        }

        PolicyBenchmarkID benchmarkID = policyID.getPolicyBenchmarkID();
        Policy policy = null;

        try {
            synchronized (m_dsm) {
                LegacyPreparedStatementFactory psf = this.getStatementFactory("q_getPolicy");
                psf.setParam("benchmarkName", benchmarkID.getID());
                psf.setParam("benchmarkVersion", benchmarkID.getVersion());
                psf.setParam("policyName", policyID.getID());

                ResultSet rs = null;
                try {
                    rs = psf.executeQuery(getConnection());

                    // At most one row is read. When nothing matches, policy stays null, population
                    // is skipped and null is returned.
                    if (rs.next()) {
                        long policyUID = rs.getLong(2);
                        String benchmarkScope = rs.getString(5);
                        String platform = rs.getString(6);
                        String title = rs.getString(7);
                        String description = rs.getString(8);
                        SiloID siloID = null;
                        // A non-global benchmark ties the category in column 9 to the current
                        // login's silo. A global benchmark leaves the silo ID null.
                        if (!benchmarkID.isGlobal()) {
                            siloID = m_dsm.getLoginSiloID();
                        }
                        PolicyCategoryID policyCategoryID = new PolicyCategoryID(rs.getString(9), siloID);
                        long policyBenchmarkUID = rs.getLong(10);

                        // Column 10 gives the benchmark its row key before the benchmark
                        // repository is asked for the benchmark. The returned benchmark then
                        // receives the category built from column 9.
                        benchmarkID.setUniqueID(policyBenchmarkUID);
                        PolicyBenchmark policyBenchmark = m_dsm.getPolicyBenchmarkRepository().getPolicyBenchmark(benchmarkID);
                        policyBenchmark.setPolicyCategoryID(policyCategoryID);

                        // Column 5 is passed as the scope argument and column 6 as the platform.
                        // The policy's unique ID comes from column 2, and the policy is also added
                        // to the benchmark through addPolicy.
                        policy = new Policy(policyBenchmark, benchmarkScope, platform);
                        policy.setTitle(title);
                        policy.setDescription(description);
                        long uid = policyUID;
                        policy.getTypedID().setUniqueID(uid);

                        policyBenchmark.addPolicy(policy);
                    }
                } finally {
                    this.closeResultSet(rs, true);
                }

                // Had to set it, because the policy needs to have the unique id set
                // before it can populate the items.
                if (includeContent && policy != null) {
                    populatePolicy(policy);
                }
            }
        } catch (SQLException | DataStoreException | PolicyBenchmarkRepositoryException e) {
            throw new PolicyRepositoryException(e);
        }

        return policy;
    }

    /**
     * Retrieves a collection of policies that correspond to the given benchmark ID.
     *
     * @param benchmarkID the benchmark ID to filter on.
     * @param includeContent    flag to indicate whether the policy items should be loaded as well.
     * @return the corresponding collection of policies.
     */
    public PolicyBenchmark getPolicyBenchmark(PolicyBenchmarkID benchmarkID, boolean includeContent) throws PolicyRepositoryException {
        if (benchmarkID == null) {
            throw new IllegalArgumentException("Policy benchmark cannot be null.");
        }

        List<Policy> policies = new ArrayList<>();
        PolicyBenchmark policyBenchmark = null;

        try {
            synchronized (m_dsm) {
                // The benchmark object comes from the benchmark repository. If that repository
                // knows no such benchmark, null is returned before any policy query runs.
                policyBenchmark = m_dsm.getPolicyBenchmarkRepository().getPolicyBenchmark(benchmarkID);
                if (policyBenchmark == null) {
                    return null;
                }

                LegacyPreparedStatementFactory psf = this.getStatementFactory("q_getBenchmarkPolicies");
                psf.setParam("benchmarkName", benchmarkID.getID());
                psf.setParam("benchmarkVersion", benchmarkID.getVersion());

                ResultSet rs = null;
                try {
                    rs = psf.executeQuery(getConnection());

                    while (rs.next()) {
                        long policyUID = rs.getLong(2);
                        String policyScope = rs.getString(5);
                        String policyPlatform = rs.getString(6);
                        String policyID = rs.getString(7);
                        String description = rs.getString(8);

                        // Each row becomes a Policy bound to the same benchmark object. Column 5
                        // is the scope argument, column 6 the platform, column 7 the title, column
                        // 8 the description and column 2 the unique ID.
                        Policy policy = new Policy(policyBenchmark, policyScope, policyPlatform);
                        policy.setTitle(policyID);
                        policy.setDescription(description);
                        policy.getTypedID().setUniqueID(policyUID);

                        policies.add(policy);
                    }

                    // Content is loaded only after every row has been read, but while rs is still
                    // open, so each populatePolicy call issues its own queries alongside it.
                    if (includeContent) {
                        for (Policy policy : policies) {
                            populatePolicy(policy);
                        }
                    }

                    // setPolicies receives the list even when no row matched. The benchmark object
                    // is returned with whatever that call leaves in it.
                    policyBenchmark.setPolicies(policies);
                } finally {
                    this.closeResultSet(rs, true);
                }
            }
        } catch (SQLException | PolicyBenchmarkRepositoryException | DataStoreException e) {
            throw new PolicyRepositoryException(e);
        }

        return policyBenchmark;
    }

    /**
     * Retrieves a collection of policy IDs that correspond to the given benchmark ID.
     *
     * @param benchmarkID the benchmark ID to filter on.
     * @return the corresponding collection of policy IDs.
     * @throws PolicyRepositoryException
     */
    public List<PolicyID> getPolicyIDs(PolicyBenchmarkID benchmarkID) throws PolicyRepositoryException {
        if (benchmarkID == null) {
            throw new IllegalArgumentException("Policy benchmark ID cannot be null.");
        }

        List<PolicyID> policyIDs = new ArrayList<>();

        try {
            synchronized (m_dsm) {
                LegacyPreparedStatementFactory psf = this.getStatementFactory("q_getBenchmarkPolicies");
                psf.setParam("benchmarkName", benchmarkID.getID());
                psf.setParam("benchmarkVersion", benchmarkID.getVersion());

                ResultSet rs = null;
                try {
                    rs = psf.executeQuery(getConnection());

                    // Each row becomes a PolicyID built from the passed benchmark ID and column 5,
                    // with column 2 as its unique ID. When no row matches, the result is an empty
                    // list.
                    while (rs.next()) {
                        long policyUID = rs.getLong(2);
                        String policyName = rs.getString(5);
                        PolicyID policyID = new PolicyID(benchmarkID, policyName);
                        policyID.setUniqueID(policyUID);

                        policyIDs.add(policyID);
                    }
                } finally {
                    this.closeResultSet(rs, true);
                }
            }
        } catch (SQLException e) {
            throw new PolicyRepositoryException(e);
        }
        return policyIDs;
    }

    /**
     * Gets all of the CCE names that are associated with a rule.
     * <p/>
     *
     * @param ruleID the rule of the CCE names to get back.
     * @return the set of all CCE names that are associated with the rule.
     * @throws PolicyRepositoryException
     */
    public Set<String> getCCEItemNames(PolicyRuleID ruleID) throws PolicyRepositoryException {
        Set<String> cceItemNames = new HashSet<>();

        try {
            synchronized (m_dsm) {
                LegacyPreparedStatementFactory psf = this.getStatementFactory("q_getPolicyRuleCCENameAssociations");
                PolicyID policyID = ruleID.getPolicyID();
                // The bindings mirror getCCEItemIDs, except that the scope comes from the owning
                // policy ID instead of the rule ID.
                PolicyBenchmarkID policyBenchmarkID = policyID.getPolicyBenchmarkID();
                psf.setParam("ruleName", ruleID.getID());
                psf.setParam("policyName", policyID.getID());
                psf.setParam("benchmarkName", policyBenchmarkID.getID());
                psf.setParam("benchmarkVersion", policyBenchmarkID.getVersion());
                psf.setParam("scope", policyID.getScope().getShortString());

                ResultSet rs = null;
                try {
                    rs = psf.executeQuery(getConnection());

                    while (rs.next()) {
                        // Only column 6, the CCE name, is kept, and equal names collapse into one
                        // entry in the set.
                        String cceName = rs.getString(6);

                        cceItemNames.add(cceName);
                    }
                } finally {
                    closeResultSet(rs, true);
                }
            }
        } catch (SQLException e) {
            throw new PolicyRepositoryException(e);
        }

        return cceItemNames;
    }

    /*
     * Helper methods.
     */

    private PolicyValue extractPolicyValue(ResultSet rs, Policy policy, IPolicyItemParent parentItem) throws SQLException {
        // Builds a PolicyValue from the current row of a value query, reading the columns by
        // position: 2 and 3 for the row ID and name, 4 and 5 for the operator and type text, 6 for
        // the default value, and 9 to 13 for the rest. The caller must already have advanced rs
        // onto a row.
        PolicyValue value;

        long id = rs.getLong(2);
        String valueName = rs.getString(3);
        String operation = rs.getString(4);
        String type = rs.getString(5);
        String defaultValue = rs.getString(6);
        String policyStringID = rs.getString(9);
        boolean hidden = rs.getBoolean(10);
        String variableID = rs.getString(11);
        String title = rs.getString(12);
        String description = rs.getString(13);
        // The operator and type text are mapped by lookup. The write paths store getDisplayName()
        // of each in the same operation and type parameters.
        PolicyOperatorType operatorType = PolicyOperatorType.getOperator(operation);
        PolicyValueType valueType = PolicyValueType.getType(type);

        value = new PolicyValue(policy, valueName, policyStringID, parentItem, valueType, operatorType, defaultValue);
        value.setHidden(hidden);
        // Column 11 holds all variable IDs as one string. createPolicyValue and updatePolicyValue
        // store there what convertVariableIDsToString produced, and they store SQL NULL when that
        // string is null.
        value.setVariableIDs(PolicyValue.parseVariableIDsFromString(variableID));
        value.getTypedID().setUniqueID(id);
        value.setDescription(description);
        value.setTitle(title);

        return value;
    }

    /**
     * Reads a group row by position: 2 is the row ID, 3 the group name, and 6 to 10 hold the
     * version, hidden flag, weight, title and description. The weight stays a BigDecimal, so its
     * stored scale is kept. The caller supplies the parent the group hangs under, and the group's
     * children are not loaded here.
     */
    private PolicyGroup extractPolicyGroup(ResultSet rs, Policy policy, IPolicyItemParent parentItem) throws SQLException {
        PolicyGroup pg;

        long id = rs.getLong(2);
        String groupID = rs.getString(3);
        String version = rs.getString(6);
        boolean hidden = rs.getBoolean(7);
        BigDecimal groupWeight = rs.getBigDecimal(8);
        String title = rs.getString(9);
        String description = rs.getString(10);

        pg = new PolicyGroup(policy, groupID, version, parentItem, groupWeight);
        pg.setHidden(hidden);
        pg.setDescription(description);
        pg.setTitle(title);
        pg.getTypedID().setUniqueID(id);

        return pg;
    }

    /**
     * Unlike the other extractors, this one reads columns by label, so it relies on the rule query
     * naming them rule_id, rule_name, weight, version, role, severity, hidden, title and
     * description. It also runs two further queries per rule to attach the rule's CCE IDs and CCE
     * names.
     */
    private PolicyRule extractPolicyRule(ResultSet rs, Policy policy, IPolicyItemParent parentItem) throws SQLException, PolicyRepositoryException {
        PolicyRule pr;

        long id = rs.getLong("rule_id");
        String ruleID = rs.getString("rule_name");
        BigDecimal ruleWeight = rs.getBigDecimal("weight");
        String version = rs.getString("version");
        int role = rs.getInt("role");
        String severity = rs.getString("severity");
        boolean hidden = rs.getBoolean("hidden");
        String title = rs.getString("title");
        String description = rs.getString("description");

        pr = new PolicyRule(policy, ruleID, version, parentItem, ruleWeight);

        // JDBC getInt returns 0 for SQL NULL, so a missing role, like any other non-positive code,
        // leaves the role as the constructor set it. A positive code is mapped to a role name and
        // then to a PolicyRuleRole. Example: a stored FULL code becomes the matching role again.
        if (role > 0) {
            pr.setRole(PolicyRuleRole.getPolicyRuleRole(PolicyRuleRoleCodeType.getPolicyRuleRoleName(role)));
        }

        // A null severity likewise leaves the constructor's default in place.
        if (severity != null) {
            pr.setSeverity(PolicyRuleSeverity.getPolicyRuleSeverity(severity));
        }

        pr.setHidden(hidden);
        pr.setTitle(title);
        pr.setDescription(description);
        pr.getTypedID().setUniqueID(id);

        // These calls go through the public lookups, which lock m_dsm again. That is harmless
        // because the lock is reentrant.
        for (CCEItemID cceItemID : getCCEItemIDs(pr.getTypedID())) {
            pr.addCCEItemID(cceItemID);
        }

        for (String cceName : getCCEItemNames(pr.getTypedID())) {
            pr.addCCEItemName(cceName);
        }

        return pr;
    }

    /**
     * Looks up the policy row by benchmark name, benchmark version and policy name, and returns
     * column 2, or -1 when no row matches. It takes no lock of its own. createPolicy calls it
     * inside its synchronized block, both for the duplicate check and to read back the new row ID.
     */
    private long getPolicyID(PolicyID policyID) throws SQLException {
        ResultSet rs = null;

        try {
            LegacyPreparedStatementFactory psf = this.getStatementFactory("q_getPolicy");
            PolicyBenchmarkID benchmarkID = policyID.getPolicyBenchmarkID();
            psf.setParam("benchmarkName", benchmarkID.getID());
            psf.setParam("benchmarkVersion", benchmarkID.getVersion());
            psf.setParam("policyName", policyID.getID());
            rs = psf.executeQuery(getConnection());

            if (rs.next()) {
                return rs.getLong(2);
            } else {
                return -1;
            }
        } finally {
            this.closeResultSet(rs, true);
        }
    }

    /**
     * Looks up a rule row by rule name, policy name, benchmark name, benchmark version and the
     * rule's scope, and returns column 2, or -1 when the rule has no row. The insert and update
     * paths call it to learn the rule's row ID after writing, because executeUpdate yields only a
     * row count.
     */
    private long getPolicyRuleID(PolicyRuleID policyRuleID) throws SQLException {
        ResultSet rs = null;
        try {
            LegacyPreparedStatementFactory psf = this.getStatementFactory("q_getPolicyRule");
            PolicyID policyID = policyRuleID.getPolicyID();
            PolicyBenchmarkID benchmarkID = policyID.getPolicyBenchmarkID();
            psf.setParam("ruleName", policyRuleID.getID());
            psf.setParam("policyName", policyID.getID());
            psf.setParam("benchmarkName", benchmarkID.getID());
            psf.setParam("benchmarkVersion", benchmarkID.getVersion());
            psf.setParam("scope", policyRuleID.getScope().getShortString());

            rs = psf.executeQuery(getConnection());

            if (rs.next()) {
                return rs.getLong(2);
            } else {
                return -1;
            }
        } finally {
            closeResultSet(rs, true);
        }
    }

    /**
     * Loads the direct children of one group. Each bridge row gives an item ID in column 4 and a
     * type name in column 5, and each child is loaded by ID with this group as its parent. Nested
     * groups come back empty; populatePolicyGroup recurses into them.
     */
    private List<PolicyItem<? extends BasePolicyItemID>> getPolicyGroupItems(PolicyGroup policyGroup) throws SQLException, PolicyRepositoryException {
        if (policyGroup == null) {
            throw new IllegalArgumentException("The policy group cannot be null.");
        }

        List<PolicyItem<? extends BasePolicyItemID>> items = new ArrayList<>();

        LegacyPreparedStatementFactory psf = this.getStatementFactory("q_getPolicyGroupItems");

        Policy policy = policyGroup.getPolicy();
        PolicyBenchmark benchmark = policy.getPolicyBenchmark();
        psf.setParam("groupName", policyGroup.getID());
        psf.setParam("policyName", policy.getID());
        psf.setParam("benchmarkName", benchmark.getID());
        psf.setParam("benchmarkVersion", benchmark.getVersion());

        ResultSet rs = null;
        try {
            rs = psf.executeQuery(getConnection());

            while (rs.next()) {
                long itemID = rs.getLong(4);
                // valueOf throws IllegalArgumentException when the stored type text does not
                // exactly match a PolicyItemType constant.
                PolicyItemType groupItemType = PolicyItemType.valueOf(rs.getString(5));

                PolicyItem<? extends BasePolicyItemID> item = getPolicyItem(itemID, groupItemType, policy, policyGroup);

                // A null item means either that no row matched the ID or that the type is not
                // GROUP, RULE or VALUE. Either case aborts the load instead of returning a partial
                // group.
                if (item != null) {
                    items.add(item);
                } else {
                    throw new PolicyRepositoryException("Cannot add a policy item that is null given an itemID of " + itemID);
                }
            }
        } finally {
            this.closeResultSet(rs, true);
        }

        return items;
    }

    /**
     * Loads a policy's top-level items from its bridge rows, with the item ID in column 3 and the
     * type name in column 4. Each item gets the policy's benchmark as its parent item. The
     * benchmark's name and version, not the policy ID's, key the query.
     */
    private List<PolicyItem<? extends BasePolicyItemID>> getPolicyItems(Policy parentPolicy) throws SQLException, PolicyRepositoryException {
        if (parentPolicy == null) {
            throw new IllegalArgumentException("The policy cannot be null.");
        }

        List<PolicyItem<? extends BasePolicyItemID>> items = new ArrayList<>();

        LegacyPreparedStatementFactory psf = this.getStatementFactory("q_getPolicyItems");

        PolicyBenchmark benchmark = parentPolicy.getPolicyBenchmark();
        psf.setParam("policyName", parentPolicy.getID());
        psf.setParam("benchmarkName", benchmark.getID());
        psf.setParam("benchmarkVersion", benchmark.getVersion());

        ResultSet rs = null;
        try {
            rs = psf.executeQuery(getConnection());

            while (rs.next()) {
                long itemID = rs.getLong(3);
                PolicyItemType groupItemType = PolicyItemType.valueOf(rs.getString(4));
                PolicyItem<? extends BasePolicyItemID> item = getPolicyItem(itemID, groupItemType, parentPolicy, benchmark);
                items.add(item);
            }
        } finally {
            this.closeResultSet(rs, true);
        }
        return items;
    }

    /**
     * Dispatches on the item type to the matching by-ID loader. The parent policy and parent item
     * are passed through unchanged. A type other than GROUP, RULE or VALUE yields null, and so
     * does an ID with no row.
     */
    private PolicyItem<? extends BasePolicyItemID> getPolicyItem(
            long itemID, PolicyItemType itemType, Policy parentPolicy, IPolicyItemParent parentItem)
            throws SQLException, PolicyRepositoryException {
        PolicyItem<? extends BasePolicyItemID> item = null;

        if (itemType.equals(PolicyItemType.GROUP)) {
            item = getPolicyGroup(itemID, parentPolicy, parentItem);
        } else if (itemType.equals(PolicyItemType.RULE)) {
            item = getPolicyRule(itemID, parentPolicy, parentItem);
        } else if (itemType.equals(PolicyItemType.VALUE)) {
            item = getPolicyValue(itemID, parentPolicy, parentItem);
        }

        return item;
    }

    /**
     * Loads one group by row ID within the named policy and benchmark. Only the first row is used,
     * and a missing row returns null.
     */
    private PolicyGroup getPolicyGroup(long groupID, Policy parentPolicy, IPolicyItemParent parentItem) throws SQLException {
        PolicyGroup group = null;
        PolicyBenchmark benchmark = parentPolicy.getPolicyBenchmark();
        LegacyPreparedStatementFactory psf = this.getStatementFactory("q_getPolicyGroupByID");

        psf.setParam("policyName", parentPolicy.getID());
        psf.setParam("benchmarkName", benchmark.getID());
        psf.setParam("benchmarkVersion", benchmark.getVersion());
        psf.setParam("groupID", groupID);

        ResultSet rs = null;
        try {
            rs = psf.executeQuery(getConnection());

            if (rs.next()) {
                group = extractPolicyGroup(rs, parentPolicy, parentItem);
            }
        } finally {
            this.closeResultSet(rs, true);
        }
        return group;
    }

    /**
     * Loads one rule by row ID in the same way. extractPolicyRule also attaches the rule's CCE IDs
     * and names. Checks are attached later, by populatePolicy.
     */
    private PolicyRule getPolicyRule(long ruleID, Policy parentPolicy, IPolicyItemParent parentItem) throws SQLException, PolicyRepositoryException {
        PolicyRule rule = null;

        PolicyBenchmark benchmark = parentPolicy.getPolicyBenchmark();
        LegacyPreparedStatementFactory psf = this.getStatementFactory("q_getPolicyRuleByID");

        psf.setParam("policyName", parentPolicy.getID());
        psf.setParam("benchmarkName", benchmark.getID());
        psf.setParam("benchmarkVersion", benchmark.getVersion());
        psf.setParam("ruleID", ruleID);

        ResultSet rs = null;
        try {
            rs = psf.executeQuery(getConnection());

            if (rs.next()) {
                rule = extractPolicyRule(rs, parentPolicy, parentItem);
            }
        } finally {
            this.closeResultSet(rs, true);
        }
        return rule;
    }

    /**
     * Loads one value by row ID and then its selectors. The selector query runs only when a value
     * row was found, so a missing value returns null without a second query.
     */
    private PolicyValue getPolicyValue(long valueID, Policy parentPolicy, IPolicyItemParent parentItem) throws SQLException {
        PolicyValue value = null;

        PolicyBenchmark benchmark = parentPolicy.getPolicyBenchmark();
        LegacyPreparedStatementFactory psf = this.getStatementFactory("q_getPolicyValueByID");

        psf.setParam("policyName", parentPolicy.getID());
        psf.setParam("benchmarkName", benchmark.getID());
        psf.setParam("benchmarkVersion", benchmark.getVersion());
        psf.setParam("valueID", valueID);

        ResultSet rs = null;

        try {
            rs = psf.executeQuery(getConnection());

            if (rs.next()) {
                value = extractPolicyValue(rs, parentPolicy, parentItem);
            }

            // Fetch the selectors associated with the policy value.
            if (value != null) {
                String valueSelectorStatement;
                // Global policies read selectors through the global statement variant. Both
                // variants are keyed only by the value's row ID.
                if (parentPolicy.isGlobal()) {
                    valueSelectorStatement = "q_getGlobalValueSelectors";
                } else {
                    valueSelectorStatement = "q_getValueSelectors";
                }

                // try-with-resources closes the selector statement factory when the block ends.
                // The inner finally separately releases the selector result set.
                try (LegacyPreparedStatementFactory valueSelectorsStatementFactory = this.getStatementFactory(valueSelectorStatement)) {
                    ResultSet selectorResultSet = null;
                    try {
                        valueSelectorsStatementFactory.setParam("valueID", valueID);
                        selectorResultSet = valueSelectorsStatementFactory.executeQuery(getConnection());

                        Map<String, String> selectors = new HashMap<>();
                        while (selectorResultSet.next()) {
                            String selectorName = selectorResultSet.getString(2);
                            String selectorValue = selectorResultSet.getString(3);
                            // Selector rows become a name-to-value map. If two rows share a name,
                            // the later row overwrites the earlier one. No rows gives an empty
                            // map, which is still set on the value.
                            selectors.put(selectorName, selectorValue);
                        }
                        value.setSelectors(selectors);
                    } finally {
                        this.closeResultSet(selectorResultSet, true);
                    }
                }
            }
        } finally {
            this.closeResultSet(rs, true);
        }

        return value;
    }

    /**
     * Rebuilds the checks of one rule from its check locator rows and, for each locator, from the
     * values tied to it. The results go into a TreeSet, so the ordering of PolicyCheck decides
     * both the iteration order and which checks count as duplicates. One extra query runs per
     * locator.
     */
    private Set<PolicyCheck> getPolicyChecks(PolicyRule policyRule) throws SQLException {
        Set<PolicyCheck> checks = new TreeSet<>();

        LegacyPreparedStatementFactory psf = this.getStatementFactory("q_getPolicyCheckLocatorsByRule");

        PolicyID policyID = policyRule.getTypedID().getPolicyID();
        PolicyBenchmarkID benchmarkID = policyID.getPolicyBenchmarkID();

        psf.setParam("benchmarkName", benchmarkID.getID());
        psf.setParam("benchmarkVersion", benchmarkID.getVersion());
        psf.setParam("policyName", policyID.getID());
        psf.setParam("ruleName", policyRule.getTypedID().getID());

        ResultSet rs = null;
        try {
            rs = psf.executeQuery(getConnection());

            while (rs.next()) {
                String scope = rs.getString(1);
                // Column 1 holds the locator's tenancy scope. Only EXTERNAL_ALL locators use it.
                MultiTenancyScope multiTenancyScope = MultiTenancyScope.getMultiTenancyScope(scope);

                long id = rs.getLong(2);
                String filePath = rs.getString(3);
                String checkID = rs.getString(4);
                PolicyCheckLocatorType checkType = PolicyCheckLocatorType.valueOf(rs.getString(5));

                PolicyCheckID policyCheckID = null;
                PolicySource policySource = null;

                // Column 3 is the stored source path. The writers in this class store
                // getFullPath() in the filePath parameter, and PolicySource.valueOf turns it back
                // into a source here.
                policySource = PolicySource.valueOf(filePath);

                // An EXTERNAL locator names one check, resolved inside the source from the name in
                // column 4. An EXTERNAL_ALL locator stands for the whole source under the row's
                // scope and ignores column 4. Any other type aborts the load with
                // IllegalStateException. Both kinds take the silo from the rule.
                switch (checkType) {
                    case EXTERNAL:
                        policyCheckID = new PolicyCheckID(policySource, policySource.resolve(checkID), policyRule.getSiloID());
                        break;
                    case EXTERNAL_ALL:
                        policyCheckID = new PolicyCheckID(multiTenancyScope, policySource, policyRule.getSiloID());
                        break;
                    default:
                        throw new IllegalStateException("Invalid policy check locator type: " + checkType);
                }

                policyCheckID.setUniqueID(id);
                PolicyCheck pc = new PolicyCheck(policyCheckID);

                // The variant of the value query follows the check ID's global flag, not the
                // policy's.
                String valueStmtID = "q_getPolicyCheckValues";
                if (policyCheckID.isGlobal()) {
                    valueStmtID = "q_getGlobalPolicyCheckValues";
                }

                LegacyPreparedStatementFactory valueStatementFactory = this.getStatementFactory(valueStmtID);
                valueStatementFactory.setParam("checkLocatorID", id);
                valueStatementFactory.setParam("benchmarkName", benchmarkID.getID());
                valueStatementFactory.setParam("benchmarkVersion", benchmarkID.getVersion());
                valueStatementFactory.setParam("policyName", policyID.getID());

                Set<PolicyValueID> valueIDs = new HashSet<>();

                // executeQuery runs before the try, so if it throws there is nothing to release.
                // Once it returns, the finally always releases rsValues.
                ResultSet rsValues = valueStatementFactory.executeQuery(getConnection());
                try {
                    Policy parentPolicy = policyRule.getPolicy();

                    while (rsValues.next()) {
                        long valueID = rsValues.getLong(1);
                        String valueName = rsValues.getString(2);

                        PolicyValueID valueRefID = new PolicyValueID(policyID, valueName);

                        // Stored value names are matched against the values already attached to
                        // the policy object. A match gets its row ID stamped, and the policy's own
                        // typed ID joins the check. An unmatched name is still kept as a bare
                        // reference and logged as a warning, so the check keeps the link.
                        PolicyValue policyValue = parentPolicy.getPolicyValue(valueRefID);

                        if (policyValue != null) {
                            policyValue.getTypedID().setUniqueID(valueID);
                            valueIDs.add(policyValue.getTypedID());
                        } else {
                            valueIDs.add(valueRefID);
                            LoggerConstants.DEFAULT_LOGGER.warn("The value {} does not have a reference in the containing policy.", valueRefID.getID());
                        }
                    }
                } finally {
                    this.closeResultSet(rsValues, true);
                }

                pc.addValueIDs(valueIDs);

                // Adding to the TreeSet drops any check that compares equal to one already
                // present.
                checks.add(pc);
            }
        } finally {
            this.closeResultSet(rs, true);
        }

        return checks;
    }

    /**
     * Deletes an item's own row and then the bridge row that ties it to its parent. The row ID is
     * looked up before the delete, because afterwards the lookup would return -1. A group deletes
     * its children first, depth first, and then its own row.
     */
    private void removePolicyItem(PolicyItem<? extends BasePolicyItemID> item, long policyUID)
            throws SQLException {
        if (item == null) {
            throw new IllegalArgumentException("The policy item parameter cannot be null");
        }

        long itemID = -1;
        switch (item.getItemType()) {
            case RULE:
                PolicyRuleID ruleID = ((PolicyRule) item).getTypedID();
                itemID = getPolicyRuleID(ruleID);
                removePolicyRule((PolicyRule) item);
                break;
            case VALUE:
                PolicyValueID valueID = ((PolicyValue) item).getTypedID();
                itemID = getPolicyValueID(valueID);
                removePolicyValue((PolicyValue) item);
                break;
            case GROUP:
                PolicyGroupID groupID = ((PolicyGroup) item).getTypedID();
                itemID = getPolicyGroupID(groupID);

                // If it is a group, then the child policy items need to be removed as well as removing the group itself.
                PolicyGroup group = (PolicyGroup) item;
                for (PolicyItem<? extends BasePolicyItemID> candidateItem : group.getPolicyItems()) {
                    removePolicyItem(candidateItem, policyUID);
                }

                removePolicyGroup(group);
                break;
            default:
                throw new IllegalArgumentException("The item type " + item.getItemType() + " is not recognized.");
        }

        // The bridge table depends on the parent type. A BENCHMARK parent uses the policy-item
        // bridge keyed by policyUID, and a GROUP parent uses the group-item bridge keyed by the
        // parent group's row ID. Any other parent type throws after the item's own row has already
        // been deleted.
        IPolicyItemParent itemRef = item.getParentItem();
        PolicyItemParentType itemType = itemRef.getParentType();

        LegacyPreparedStatementFactory psf;
        if (itemType.equals(PolicyItemParentType.BENCHMARK)) {
            String ps;
            if (item.isGlobal()) {
                ps = "q_removeGlobalPolicyItem";
            } else {
                ps = "q_removePolicyItem";
            }

            psf = this.getStatementFactory(ps);
            psf.setParam("policyID", policyUID);
        } else if (itemType.equals(PolicyItemParentType.GROUP)) {
            String ps;
            if (item.isGlobal()) {
                ps = "q_removeGlobalGroupItem";
            } else {
                ps = "q_removeGroupItem";
            }

            // The parent item is cast to PolicyGroup, so a GROUP parent type has to come from a
            // PolicyGroup instance.
            PolicyGroup parentGroup = (PolicyGroup) itemRef;

            psf = this.getStatementFactory(ps);
            PolicyGroupID parentIDRef = parentGroup.getTypedID();
            long parentGroupID = getPolicyGroupID(parentIDRef);
            psf.setParam("groupID", parentGroupID);
        } else {
            throw new IllegalArgumentException("The parent type " + itemType + " is not recognized.");
        }

        // The item's row ID and the type's enum name identify the bridge row to delete. The
        // affected row count is not checked.
        psf.setParam("itemID", itemID);
        psf.setParam("itemType", item.getItemType().name());
        psf.executeUpdate(getConnection());
    }

    /**
     * Deletes one value row by value name, policy name, benchmark name and benchmark version. The
     * global statement is used when the value ID is global. Selectors and bridge rows are not
     * touched here.
     */
    private void removePolicyValue(PolicyValue policyValue) throws SQLException {
        if (policyValue == null) {
            throw new IllegalArgumentException("The policy value parameter cannot be null");
        }

        PolicyValueID valueID = policyValue.getTypedID();

        String ps;
        if (valueID.isGlobal()) {
            ps = "q_removeGlobalPolicyValue";
        } else {
            ps = "q_removePolicyValue";
        }

        PolicyID policyID = valueID.getPolicyID();
        PolicyBenchmarkID benchID = policyID.getPolicyBenchmarkID();

        LegacyPreparedStatementFactory psf = this.getStatementFactory(ps);
        psf.setParam("valueName", valueID.getID());
        psf.setParam("policyName", policyID.getID());
        psf.setParam("benchmarkName", benchID.getID());
        psf.setParam("benchmarkVersion", benchID.getVersion());
        psf.executeUpdate(getConnection());
    }

    /**
     * Deletes one rule row by rule name, policy name, benchmark name and benchmark version,
     * choosing the global statement for a global rule ID. Bridge rows are left to
     * removePolicyItem.
     */
    private void removePolicyRule(PolicyRule policyRule) throws SQLException {
        if (policyRule == null) {
            throw new IllegalArgumentException("Policy rule ID cannot be null.");
        }

        PolicyRuleID ruleID = policyRule.getTypedID();

        String ps;
        if (ruleID.isGlobal()) {
            ps = "q_removeGlobalPolicyRule";
        } else {
            ps = "q_removePolicyRule";
        }

        PolicyID policyID = ruleID.getPolicyID();
        PolicyBenchmarkID benchmarkID = policyID.getPolicyBenchmarkID();
        LegacyPreparedStatementFactory psf = this.getStatementFactory(ps);
        psf.setParam("ruleName", ruleID.getID());
        psf.setParam("policyName", policyID.getID());
        psf.setParam("benchmarkName", benchmarkID.getID());
        psf.setParam("benchmarkVersion", benchmarkID.getVersion());
        psf.executeUpdate(getConnection());
    }

    /**
     * Deletes only the group's own row, keyed by group, policy and benchmark names. Its children
     * and its bridge rows are handled by removePolicyItem, which calls this after removing the
     * children.
     */
    private void removePolicyGroup(PolicyGroup policyGroup) throws SQLException {
        if (policyGroup == null) {
            throw new IllegalArgumentException("Policy group parameter cannot be null.");
        }

        PolicyGroupID groupID = policyGroup.getTypedID();

        String ps;
        if (groupID.isGlobal()) {
            ps = "q_removeGlobalPolicyGroup";
        } else {
            ps = "q_removePolicyGroup";
        }

        PolicyID policyID = groupID.getPolicyID();
        PolicyBenchmarkID benchID = policyID.getPolicyBenchmarkID();
        LegacyPreparedStatementFactory psf = this.getStatementFactory(ps);
        psf.setParam("groupName", groupID.getID());
        psf.setParam("policyName", policyID.getID());
        psf.setParam("benchmarkName", benchID.getID());
        psf.setParam("benchmarkVersion", benchID.getVersion());
        psf.executeUpdate(getConnection());
    }

    /**
     * Updates a policy's version, title and description in place, keyed by benchmark name,
     * benchmark version and policy name. Nulls are bound as typed VARCHAR NULLs, and the
     * description is whitespace-collapsed as on insert. Items are not touched, and the affected
     * row count is ignored.
     */
    private void updatePolicyInternal(Policy policy) throws PolicyRepositoryException {
        if (policy == null) {
            throw new IllegalArgumentException("The Policy parameter cannot be null.");
        }

        String query = null;
        if (policy.isGlobal()) {
            query = "q_updateGlobalPolicy";
        } else {
            query = "q_updatePolicy";
        }

        try {
            PolicyBenchmark benchmark = policy.getPolicyBenchmark();
            LegacyPreparedStatementFactory psf = this.getStatementFactory(query);

            String version = policy.getVersion();
            if (version != null) {
                psf.setParam("version", version);
            } else {
                psf.setNullParam("version", Types.VARCHAR);
            }

            String title = policy.getTitle();
            if (title != null) {
                psf.setParam("title", title);
            } else {
                psf.setNullParam("title", Types.VARCHAR);
            }

            String description = policy.getDescription();
            if (description != null) {
                psf.setParam("description", StringUtils.collapseWhitespace(description));
            } else {
                psf.setNullParam("description", Types.VARCHAR);
            }

            psf.setParam("benchmarkName", benchmark.getID());
            psf.setParam("benchmarkVersion", benchmark.getVersion());
            psf.setParam("policyName", policy.getID());

            psf.executeUpdate(getConnection());
        } catch (SQLException e) {
            throw new PolicyRepositoryException(e);
        }
    }

    /**
     * Rewrites one group row, including the parent ID and parent type given as arguments, together
     * with its version, title, description, hidden flag and weight. Returns true only when the
     * update touched a row.
     */
    private boolean updatePolicyGroup(PolicyGroup pg, long policyID, long parentID) throws SQLException {
        if (pg == null) {
            throw new IllegalArgumentException("Policy group cannot be null.");
        }

        String query = null;
        if (pg.isGlobal()) {
            query = "q_updateGlobalPolicyGroup";
        } else {
            query = "q_updatePolicyGroup";
        }

        Policy parentPolicy = pg.getPolicy();
        PolicyBenchmark benchmark = parentPolicy.getPolicyBenchmark();

        LegacyPreparedStatementFactory psf = this.getStatementFactory(query);

        psf.setParam("policyID", policyID);
        psf.setParam("parentID", parentID);
        psf.setParam("parentType", pg.getParentItem().getParentType().toString());

        String version = pg.getVersion();
        if (version != null) {
            psf.setParam("version", version);
        } else {
            psf.setNullParam("version", Types.VARCHAR);
        }

        String title = pg.getTitle();
        if (title != null) {
            psf.setParam("title", title);
        } else {
            psf.setNullParam("title", Types.VARCHAR);
        }

        String description = pg.getDescription();
        if (description != null) {
            psf.setParam("description", StringUtils.collapseWhitespace(description));
        } else {
            psf.setNullParam("description", Types.VARCHAR);
        }

        psf.setParam("hidden", pg.isHidden());
        psf.setParam("weight", pg.getWeight());
        psf.setParam("groupName", pg.getID());
        psf.setParam("policyName", parentPolicy.getID());
        psf.setParam("benchmarkName", benchmark.getID());
        psf.setParam("benchmarkVersion", benchmark.getVersion());

        return (psf.executeUpdate(getConnection()) > 0);
    }

    /**
     * Updates one value row and then replaces its selectors wholesale. Every stored selector of
     * the value is deleted, and then the object's current map is inserted again.
     */
    private void updatePolicyValue(PolicyValue value, long policyUID, long parentID) throws SQLException {
        if (value == null) {
            throw new IllegalArgumentException("Policy value cannot be null.");
        }

        boolean global = value.isGlobal();
        String query = null;

        // The row ID is looked up first and stamped on the typed ID, because the selector delete
        // and insert below key on the row ID, not on the value name.
        long valueID = getPolicyValueID(value.getTypedID());
        value.getTypedID().setUniqueID(valueID);

        if (global) {
            query = "q_updateGlobalPolicyValue";
        } else {
            query = "q_updatePolicyValue";
        }

        PolicyID policyID = value.getTypedID().getPolicyID();
        PolicyBenchmarkID benchmarkID = policyID.getPolicyBenchmarkID();

        LegacyPreparedStatementFactory psf = this.getStatementFactory(query);
        psf.setParam("policyID", policyUID);
        psf.setParam("operation", value.getOperator().getDisplayName());
        psf.setParam("type", value.getType().getDisplayName());
        psf.setParam("value", value.getValue());
        psf.setParam("parentID", parentID);
        psf.setParam("parentType", value.getParentItem().getParentType().toString());
        psf.setParam("title", value.getTitle());

        String version = value.getVersion();
        if (version != null) {
            psf.setParam("version", version);
        } else {
            psf.setNullParam("version", Types.VARCHAR);
        }

        String description = value.getDescription();
        if (description != null) {
            psf.setParam("description", StringUtils.collapseWhitespace(description));
        } else {
            psf.setNullParam("description", Types.VARCHAR);
        }

        psf.setParam("hidden", value.isHidden());

        // The variable IDs are flattened into one string. A null result is stored as SQL NULL, and
        // extractPolicyValue reads the column back through parseVariableIDsFromString.
        String valueIDs = PolicyValue.convertVariableIDsToString(value.getVariableIDs());
        if (valueIDs != null) {
            psf.setParam("variableID", valueIDs);
        } else {
            psf.setNullParam("variableID", Types.VARCHAR);
        }

        psf.setParam("valueName", value.getID());
        psf.setParam("policyName", policyID.getID());
        psf.setParam("benchmarkName", benchmarkID.getID());
        psf.setParam("benchmarkVersion", benchmarkID.getVersion());
        psf.executeUpdate(getConnection());

        // Removes the old selectors and adds the selectors from the object.
        String sql;
        if (global) {
            sql = "q_removeGlobalValueSelector";
        } else {
            sql = "q_removeValueSelector";
        }

        // Remove the value selector
        LegacyPreparedStatementFactory deleteValueSelectorsStatementFactory = this.getStatementFactory(sql);
        deleteValueSelectorsStatementFactory.setParam("valueID", valueID);
        deleteValueSelectorsStatementFactory.executeUpdate(getConnection());

        // Re-create the selectors
        createPolicyValueSelectors(valueID, value.getSelectors(), value.isGlobal());
    }

    /**
     * Rewrites a rule row and rebuilds its associations. CCE and check-locator bridges are deleted
     * and created again from the object, missing locators are inserted, each locator is tied to
     * its check's values, and rationales and remediations are replaced. The rule's row ID is read
     * after the update, and every delete runs before the matching inserts, so no old link
     * survives.
     */
    private void updatePolicyRule(PolicyRule pr, long policyBenchmarkUID, long policyUID,
                                  long parentID) throws SQLException, PolicyRepositoryException {
        if (pr == null) {
            throw new IllegalArgumentException("Policy rule cannot be null.");
        }

        String query = null;
        if (pr.isGlobal()) {
            query = "q_updateGlobalPolicyRule";
        } else {
            query = "q_updatePolicyRule";
        }

        PolicyRuleID ruleID = pr.getTypedID();
        PolicyID policyID = ruleID.getPolicyID();
        LegacyPreparedStatementFactory psf = this.getStatementFactory(query);
        psf.setParam("policyID", policyUID);
        psf.setParam("parentID", parentID);
        psf.setParam("parentType", pr.getParentItem().getParentType().toString());
        psf.setParam("weight", pr.getWeight());

        String version = pr.getVersion();
        if (version != null) {
            psf.setParam("version", version);
        } else {
            psf.setNullParam("version", Types.VARCHAR);
        }

        PolicyRuleRole role = pr.getRole();
        if (role != null) {
            psf.setParam("role", PolicyRuleRoleCodeType.getPolicyRuleRoleCode(role.getDisplayName()));
        } else {
            psf.setNullParam("role", PolicyRuleRoleCodeType.FULL.getCode());
        }

        PolicyRuleSeverity severity = pr.getSeverity();
        if (severity != null) {
            psf.setParam("severity", severity.getDisplayName());
        } else {
            psf.setNullParam("severity", Types.VARCHAR);
        }

        psf.setParam("hidden", pr.isHidden());

        String title = pr.getTitle();
        if (title != null) {
            psf.setParam("title", title);
        } else {
            psf.setNullParam("title", Types.VARCHAR);
        }

        String description = pr.getDescription();
        if (description != null) {
            psf.setParam("description", StringUtils.collapseWhitespace(description));
        } else {
            psf.setNullParam("description", Types.VARCHAR);
        }

        psf.setParam("ruleName", pr.getID());
        psf.setParam("policyName", policyID.getID());
        psf.setParam("benchmarkName", policyID.getPolicyBenchmarkID().getID());
        psf.setParam("benchmarkVersion", policyID.getPolicyBenchmarkID().getVersion());
        psf.executeUpdate(getConnection());

        // The rule's row ID keys every bridge delete and insert below.
        long ruleUID = getPolicyRuleID(pr.getTypedID());

        // Update CCE association data
        String removeRuleStmtID;
        if (pr.isGlobal()) {
            removeRuleStmtID = "q_removeGlobalRuleCCEBrg";
        } else {
            removeRuleStmtID = "q_removeRuleCCEBrg";
        }
        LegacyPreparedStatementFactory cceStmtFactory = this.getStatementFactory(removeRuleStmtID);
        cceStmtFactory.setParam("ruleID", ruleUID);
        cceStmtFactory.executeUpdate(getConnection());

        // Update check data
        String removePolicyCheckLocatorStmtID;
        if (pr.isGlobal()) {
            removePolicyCheckLocatorStmtID = "q_removeGlobalRuleCheckLocatorBrg";
        } else {
            removePolicyCheckLocatorStmtID = "q_removeRuleCheckLocatorBrg";
        }
        LegacyPreparedStatementFactory checkStmtFactory = this.getStatementFactory(removePolicyCheckLocatorStmtID);
        checkStmtFactory.setParam("ruleID", ruleUID);
        checkStmtFactory.executeUpdate(getConnection());

        // Update CCE item bridge rows
        String cceStmtID;
        if (pr.isGlobal()) {
            cceStmtID = "q_createGlobalPolicyRuleCCEAssociation";
        } else {
            cceStmtID = "q_createPolicyRuleCCEAssociation";
        }

        LegacyPreparedStatementFactory cceItemFactory;
        // A fresh statement factory is taken for each CCE ID. The bridge row stores only the CCE
        // item's ID, not its version.
        for (CCEItemID cceItemID : pr.getCCEItemIDs()) {
            cceItemFactory = this.getStatementFactory(cceStmtID);
            cceItemFactory.setParam("ruleID", ruleUID);
            cceItemFactory.setParam("cceItemID", cceItemID.getID());
            cceItemFactory.executeUpdate(getConnection());
        }

        // Update check bridge rows
        String checkLocatorBridgeStmtID;
        if (pr.isGlobal()) {
            checkLocatorBridgeStmtID = "q_createGlobalPolicyRuleCheckLocatorAssociation";
        } else {
            checkLocatorBridgeStmtID = "q_createPolicyRuleCheckLocatorAssociation";
        }

        String checkLocatorValueBridgeStmtID;
        if (pr.isGlobal()) {
            checkLocatorValueBridgeStmtID = "q_createGlobalPolicyCheckValueAssociation";
        } else {
            checkLocatorValueBridgeStmtID = "q_createPolicyCheckValueAssociation";
        }

        String checkLocatorStmtID;
        if (pr.isGlobal()) {
            checkLocatorStmtID = "q_createGlobalPolicyCheckLocator";
        } else {
            checkLocatorStmtID = "q_createPolicyCheckLocator";
        }

        // These three factories are prepared once and reused across all checks by overwriting
        // their parameters before each execute.
        LegacyPreparedStatementFactory checkLocatorFactory = this.getStatementFactory(checkLocatorBridgeStmtID);
        LegacyPreparedStatementFactory valBridgeItemFactory = this.getStatementFactory(checkLocatorValueBridgeStmtID);
        LegacyPreparedStatementFactory checkFactory = this.getStatementFactory(checkLocatorStmtID);

        for (PolicyCheck policyCheck : pr.getPolicyChecks()) {
            // Verify that the policy check exists.
            long checkExistsCheckID = -1;
            // Locators are looked up per policy and per check, not per rule. A locator shared by
            // several rules of one policy is therefore reused instead of inserted again.
            checkExistsCheckID = getPolicyCheckIDByPolicy(ruleID.getPolicyID(), policyCheck.getID());
            if (checkExistsCheckID == -1) {
                PolicyCheckID checkID = policyCheck.getID();
                String checkName = checkID.getID();
                checkFactory.setParam("filePath", checkID.getPolicySource().getFullPath());
                checkFactory.setParam("checkName", checkName);
                checkFactory.setParam("type", "EXTERNAL");
                checkFactory.setParam("benchmarkID", policyBenchmarkUID);

                // If inserting a missing locator affects zero rows, the whole update aborts.
                // Otherwise the locator's new row ID is read back and stamped on the check ID.
                int numRows = checkFactory.executeUpdate(getConnection());
                if (numRows <= 0) {
                    throw new PolicyRepositoryException("Unable to create a check locator for " + checkName + " on rule " + pr.getTypedID());
                }

                checkExistsCheckID = getPolicyCheckIDByPolicy(ruleID.getPolicyID(), policyCheck.getID());
                checkID.setUniqueID(checkExistsCheckID);
            }

            checkLocatorFactory.setParam("checkLocatorID", checkExistsCheckID);
            checkLocatorFactory.setParam("ruleID", ruleUID);
            checkLocatorFactory.executeUpdate(getConnection());

            // Create the bridge items between check and values.
            Collection<PolicyValueID> valueIDs = policyCheck.getPolicyValueIDs();
            // Each value ID is resolved to its row ID by name before its link is inserted.
            for (PolicyValueID valueID : valueIDs) {
                long valUID = getPolicyValueID(valueID);
                valBridgeItemFactory.setParam("checkLocatorID", checkExistsCheckID);
                valBridgeItemFactory.setParam("valueID", valUID);
                valBridgeItemFactory.executeUpdate(getConnection());
            }
        }

        // Rationales and remediations are replaced last. Each helper reads the rule's row ID again
        // for itself.
        updatePolicyRuleRationales(pr);
        updatePolicyRuleRemediations(pr);
    }

    /**
     * Writes one child of a group, recursing through createPolicyGroup for nested groups. It then
     * inserts the group-item bridge row with the parent group's UID and row ID, the child's row ID
     * and its type name.
     */
    private void createPolicyGroupItem(PolicyItem<? extends BasePolicyItemID> policyItem, long groupUID,
                                       long groupID, long policyUID, long policyID, long policyBenchmarkUID,
                                       long policyBenchmarkID) throws SQLException, PolicyRepositoryException {
        if (policyItem == null) {
            throw new IllegalArgumentException("The policy item cannot be null.");
        }

        long itemID = -1;
        switch (policyItem.getItemType()) {
            case RULE:
                itemID = createPolicyRule((PolicyRule) policyItem, policyUID, policyID, policyBenchmarkUID, policyBenchmarkID, groupID);
                break;
            case VALUE:
                itemID = createPolicyValue((PolicyValue) policyItem, policyUID, policyID, groupID);
                break;
            case GROUP:
                itemID = createPolicyGroup((PolicyGroup) policyItem, policyUID, policyID, policyBenchmarkUID, policyBenchmarkID, groupID);
                // An empty group gets no row, so it gets no bridge row either.
                if (itemID == -1) {
                    return;
                }
                break;
            default:
                throw new IllegalArgumentException("The object type " + policyItem.getClass().getSimpleName() + " is not supported.");
        }

        String stmt = null;
        // The variant of the bridge statement follows the owning policy's global flag, not the
        // child's.
        if (policyItem.getPolicy().isGlobal()) {
            stmt = "q_createGlobalPolicyGroupItem";
        } else {
            stmt = "q_createPolicyGroupItem";
        }

        LegacyPreparedStatementFactory psGroupItem = this.getStatementFactory(stmt);
        psGroupItem.setParam("groupUID", groupUID);
        psGroupItem.setParam("groupID", groupID);
        psGroupItem.setParam("itemID", itemID);
        psGroupItem.setParam("itemType", policyItem.getItemType().toString());
        psGroupItem.executeUpdate(getConnection());
    }

    /**
     * Creates the check locator of a policy check, if needed, and ties it to the check's values.
     *
     * @param policyRuleID   check locator creation given a specific policy rule.
     * @param policyCheck    the policy check whose locator is created.
     * @param benchmarkUID   the benchmark unique ID
     * @param benchmarkID    the benchmark ID
     * @return the long ID of the policy check after its creation.
     * @throws SQLException
     * @throws PolicyRepositoryException
     */
    private long createPolicyCheckLocator(PolicyRuleID policyRuleID, PolicyCheck policyCheck,
                                          long benchmarkUID, long benchmarkID) throws SQLException, PolicyRepositoryException {
        if (policyCheck == null) {
            throw new IllegalArgumentException("Policy check locator cannot be null.");
        }

        // The benchmark inside the rule's policy ID must already carry its row ID. Otherwise the
        // method fails fast, before any query runs.
        if (!policyRuleID.getPolicyID().getPolicyBenchmarkID().hasUniqueID()) {
            throw new IllegalStateException("The policy benchmark unique id field is not populated.");
        }

        PolicyCheckID checkID = policyCheck.getID();
        // Locators are keyed per policy by source path and check name. A result of -1 means none
        // is stored yet.
        long locatorID = getPolicyCheckIDByPolicy(policyRuleID.getPolicyID(), checkID);

        // Create the check locator.
        if (locatorID == -1) {
            String queryID = null;
            if (checkID.isGlobal()) {
                queryID = "q_createGlobalPolicyCheckLocator";
            } else {
                queryID = "q_createPolicyCheckLocator";
            }

            String checkName = checkID.getID();

            LegacyPreparedStatementFactory psf = this.getStatementFactory(queryID);
            psf.setParam("filePath", checkID.getPolicySource().getFullPath());
            psf.setParam("checkName", checkName);
            // Locators written here are always stored as EXTERNAL, so getPolicyChecks maps them
            // back to a single resolved check.
            psf.setParam("type", "EXTERNAL");
            psf.setParam("benchmarkUID", benchmarkUID);
            psf.setParam("benchmarkID", benchmarkID);

            int numRows = psf.executeUpdate(getConnection());

            // If the insert affects no rows, locatorID stays -1, the value links are skipped and
            // -1 is returned.
            if (numRows > 0) {
                // Fetch the new policy check id.
                locatorID = getPolicyCheckIDByPolicy(policyRuleID.getPolicyID(), checkID);
                checkID.setUniqueID(locatorID);
            }
        }

        // Ensure that there are values associated with a check.
        if (locatorID != -1) {
            Collection<PolicyValueID> valueIDs = policyCheck.getPolicyValueIDs();
            for (PolicyValueID valueID : valueIDs) {
                long valueDBID = getPolicyValueID(valueID);
                // A value without a row yet is linked once the whole policy has been written.
                if (valueDBID == -1) {
                    continue;
                }

                // The existence check keeps repeated calls from duplicating links. createPolicy
                // relies on this when it visits every rule again after all items are written.
                if (!checkToValueExists(locatorID, valueDBID, valueID)) {
                    String queryID = null;
                    if (valueID.isGlobal()) {
                        queryID = "q_createGlobalPolicyCheckValueAssociation";
                    } else {
                        queryID = "q_createPolicyCheckValueAssociation";
                    }

                    LegacyPreparedStatementFactory psf = this.getStatementFactory(queryID);
                    psf.setParam("checkLocatorID", locatorID);
                    psf.setParam("valueID", valueDBID);
                    psf.executeUpdate(getConnection());
                }
            }
        }

        return locatorID;
    }

    /**
     * Finds a value's row ID (column 2) by value name, policy name, benchmark name and benchmark
     * version. It returns -1 while the value has not been written, which lets
     * createPolicyCheckLocator defer that link.
     */
    private long getPolicyValueID(PolicyValueID valueID) throws SQLException {
        ResultSet rs = null;

        try {
            LegacyPreparedStatementFactory psf = this.getStatementFactory("q_getPolicyValue");

            PolicyID policyID = valueID.getPolicyID();
            PolicyBenchmarkID benchmarkID = policyID.getPolicyBenchmarkID();
            psf.setParam("valueName", valueID.getID());
            psf.setParam("policyName", policyID.getID());
            psf.setParam("benchmarkName", benchmarkID.getID());
            psf.setParam("benchmarkVersion", benchmarkID.getVersion());
            rs = psf.executeQuery(getConnection());

            if (rs.next()) {
                return rs.getLong(2);
            } else {
                return -1;
            }
        } finally {
            this.closeResultSet(rs, true);
        }
    }

    /**
     * Returns column 1 of the first benchmark row that matches the name and version, or -1.
     * createPolicy binds this value next to the separately looked-up benchmark UID.
     */
    private long getPolicyBenchmarkID(PolicyBenchmarkID policyBenchmarkID) throws SQLException {
        ResultSet rs = null;

        try {
            LegacyPreparedStatementFactory psf = this.getStatementFactory("q_getBenchmark");
            psf.setParam("benchmarkName", policyBenchmarkID.getID());
            psf.setParam("benchmarkVersion", policyBenchmarkID.getVersion());

            rs = psf.executeQuery(getConnection());

            if (rs.next()) {
                return rs.getLong(1);
            } else {
                return -1;
            }
        } finally {
            this.closeResultSet(rs, true);
        }
    }

    /**
     * Returns the group_id column of the matching group row, read by label, or -1.
     * createPolicyGroup uses it both to detect an existing group and to read back a new one, and
     * removePolicyItem uses it for bridge deletes.
     */
    private long getPolicyGroupID(PolicyGroupID groupID) throws SQLException {
        ResultSet rs = null;

        try {
            LegacyPreparedStatementFactory psf = this.getStatementFactory("q_getPolicyGroupID");
            PolicyID policyID = groupID.getPolicyID();
            PolicyBenchmarkID benchID = policyID.getPolicyBenchmarkID();
            psf.setParam("groupName", groupID.getID());
            psf.setParam("policyName", policyID.getID());
            psf.setParam("benchmarkName", benchID.getID());
            psf.setParam("benchmarkVersion", benchID.getVersion());
            rs = psf.executeQuery(getConnection());

            if (rs.next()) {
                return rs.getLong("group_id");
            } else {
                return -1;
            }
        } finally {
            this.closeResultSet(rs, true);
        }
    }

    /**
     * Creates a bridge row between a policy category and the corresponding policy benchmark.
     *
     * @param policyCategoryID the policy category ID.
     * @param benchmarkID      the corresponding benchmark ID.
     * @param policyUID        the benchmark id from the database.
     * @return true if the operation was successful.
     * @throws SQLException
     */
    protected boolean createPolicyCategoryBenchmarkAssociation(PolicyCategoryID policyCategoryID, PolicyBenchmarkID benchmarkID, long policyUID) throws SQLException, DataStoreException {
        // The row ID must be positive, so the -1 that the lookups here return for a missing row is
        // rejected, and so is 0.
        if (policyUID <= 0) {
            throw new IllegalArgumentException("The benchmark id " + policyUID + " is an invalid parameter");
        }
        if (policyCategoryID == null) {
            throw new IllegalArgumentException("The policy category ID parameter cannot be null");
        }
        if (benchmarkID == null) {
            throw new IllegalArgumentException("The policy benchmark parameter ID cannot be null");
        }

        boolean status = false;

        // The variant follows the benchmark ID's global flag. try-with-resources closes the
        // statement factory even if binding or the update throws. Only the category ID and the row
        // ID are bound.
        try (LegacyPreparedStatementFactory tenantFactory = benchmarkID.isGlobal() ? this.getStatementFactory("q_createGlobalPolicyCategoryBenchmarkAssociation") : this.getStatementFactory("q_createPolicyCategoryBenchmarkAssociation")) {
            tenantFactory.setParam("categoryName", policyCategoryID.getID());
            tenantFactory.setParam("benchmarkID", policyUID);

            int numRows = tenantFactory.executeUpdate(getConnection());
            // Zero affected rows returns false rather than throwing.
            status = numRows > 0;
        }

        return status;
    }

    /**
     * Writes one top-level item with its subtree and, when the item has a row ID, inserts a
     * policy-item bridge row with that ID and the item's type. A group with no items returns -1
     * from createPolicyGroup and gets neither a row nor a bridge. An item that already exists is
     * not rewritten but still gets a bridge insert.
     */
    private void createPolicyItem(PolicyItem<? extends BasePolicyItemID> policyItem, long benchmarkUID, long benchmarkID,
                                  long policyUID, long policyID) throws SQLException, PolicyRepositoryException {
        long itemID = -1;

        if (policyItem.getItemType().equals(PolicyItemType.GROUP)) {
            itemID = createPolicyGroup((PolicyGroup) policyItem, benchmarkUID, benchmarkID, policyUID, policyID, policyID);
        } else if (policyItem.getItemType().equals(PolicyItemType.RULE)) {
            itemID = createPolicyRule((PolicyRule) policyItem, benchmarkUID, benchmarkID, policyUID, policyID, policyID);
        } else if (policyItem.getItemType().equals(PolicyItemType.VALUE)) {
            itemID = createPolicyValue((PolicyValue) policyItem, benchmarkUID, benchmarkID, policyID);
        } else {
            throw new IllegalStateException("Unknown policy item type (" + policyItem.getItemType().toString() + "). Unable to create policy item: " + policyItem.getID());
        }

        if (itemID != -1) {
            String stmt;
            Policy policy = policyItem.getPolicy();
            // The variant of the bridge statement follows the owning policy's global flag.
            if (policy.isGlobal()) {
                stmt = "q_createGlobalPolicyItem";
            } else {
                stmt = "q_createPolicyItem";
            }

            LegacyPreparedStatementFactory psf = this.getStatementFactory(stmt);
            psf.setParam("policyUID", benchmarkUID);
            psf.setParam("policyID", benchmarkID);
            psf.setParam("itemID", itemID);
            psf.setParam("itemType", policyItem.getItemType().toString());
            psf.executeUpdate(getConnection());
        }
    }

    /**
     * Inserts a group and its children. An empty group is skipped and returns -1. A group whose
     * row already exists returns that ID at once and leaves its children alone. After the insert,
     * the row ID is read back and stamped on the typed ID, and the group UID is read as well,
     * because the children's bridge rows need both.
     */
    private long createPolicyGroup(PolicyGroup policyGroup, long benchmarkUID, long benchmarkID,
                                   long policyUID, long policyID, long parentID) throws SQLException, PolicyRepositoryException {
        long groupID = -1;

        if (policyGroup.getPolicyItems().isEmpty()) {
            return groupID;
        }


        IPolicyItemParent parentItem = policyGroup.getParentItem();

        PolicyGroupID groupIDRef = policyGroup.getTypedID();
        groupID = getPolicyGroupID(groupIDRef);
        if (groupID != -1) {
            return groupID;
        }

        String stmt;
        if (policyGroup.isGlobal()) {
            stmt = "q_createGlobalPolicyGroup";
        } else {
            stmt = "q_createPolicyGroup";
        }

        LegacyPreparedStatementFactory psf = this.getStatementFactory(stmt);
        psf.setParam("policyUID", benchmarkUID);
        psf.setParam("policyID", benchmarkID);
        psf.setParam("groupName", policyGroup.getID());
        psf.setParam("parentID", parentID);
        psf.setParam("parentType", parentItem.getParentType().toString());

        String version = policyGroup.getVersion();
        if (version != null) {
            psf.setParam("version", version);
        } else {
            psf.setNullParam("version", Types.VARCHAR);
        }

        String title = policyGroup.getTitle();
        if (title != null) {
            psf.setParam("title", title);
        } else {
            psf.setNullParam("title", Types.VARCHAR);
        }

        String description = policyGroup.getDescription();
        if (description != null) {
            psf.setParam("description", StringUtils.collapseWhitespace(description));
        } else {
            psf.setNullParam("description", Types.VARCHAR);
        }

        psf.setParam("hidden", policyGroup.isHidden());
        psf.setParam("weight", policyGroup.getWeight());

        int numRows = psf.executeUpdate(getConnection());

        // When the insert affects no rows, groupID keeps the -1 from the earlier lookup, and no
        // children are written.
        if (numRows > 0) {
            groupID = getPolicyGroupID(groupIDRef);
            policyGroup.getTypedID().setUniqueID(groupID);

            long policyGroupUID = getPolicyGroupUID(policyGroup.getTypedID());

            // Values are written before groups and rules. When a rule's check locator is later
            // tied to its values, each value's ID comes from getPolicyValueID, which returns -1
            // for a value that has no row yet; createPolicy adds that link once all items are written.
            List<PolicyValue> values = policyGroup.getPolicyValues();
            for (PolicyValue value : values) {

                createPolicyGroupItem(value, policyGroupUID, groupID, benchmarkUID, benchmarkID, policyUID, policyID);
            }

            List<PolicyGroup> groups = policyGroup.getPolicyGroups();
            for (PolicyGroup group : groups) {
                createPolicyGroupItem(group, policyGroupUID, groupID, benchmarkUID, benchmarkID, policyUID, policyID);
            }

            List<PolicyRule> rules = policyGroup.getPolicyRules();
            for (PolicyRule rule : rules) {
                createPolicyGroupItem(rule, policyGroupUID, groupID, benchmarkUID, benchmarkID, policyUID, policyID);
            }
        }

        return groupID;
    }

    /**
     * Inserts a rule with its CCE links, check locators, rule-to-locator links, rationales and
     * remediations, and returns its row ID. A rule whose row already exists returns that ID at
     * once, and nothing else is written for it.
     */
    private long createPolicyRule(PolicyRule policyRule, long benchmarkUID, long benchmarkID,
                                  long policyUID, long policyID, long parentID) throws SQLException, PolicyRepositoryException {
        IPolicyItemParent parentItem = policyRule.getParentItem();
        PolicyRuleID ruleIDRef = policyRule.getTypedID();
        long ruleID = getPolicyRuleID(ruleIDRef);
        String cceBrgStmt = null;
        if (ruleID != -1) {
            return ruleID;
        }

        String stmt;
        if (policyRule.isGlobal()) {
            stmt = "q_createGlobalPolicyRule";
            cceBrgStmt = "q_createGlobalPolicyRuleCCEAssociation";
        } else {
            stmt = "q_createPolicyRule";
            cceBrgStmt = "q_createPolicyRuleCCEAssociation";
        }

        LegacyPreparedStatementFactory psf = this.getStatementFactory(stmt);
        psf.setParam("ruleName", policyRule.getID());
        psf.setParam("policyUID", benchmarkUID);
        psf.setParam("policyID", benchmarkID);
        psf.setParam("parentID", parentID);
        psf.setParam("parentType", parentItem.getParentType().toString());
        psf.setParam("weight", policyRule.getWeight());

        String version = policyRule.getVersion();
        if (version != null) {
            psf.setParam("version", version);
        } else {
            psf.setNullParam("version", Types.VARCHAR);
        }

        PolicyRuleRole role = policyRule.getRole();
        if (role != null) {
            // A rule without a role is stored with the FULL role code. extractPolicyRule maps
            // positive codes back to roles when loading.
            psf.setParam("role", PolicyRuleRoleCodeType.getPolicyRuleRoleCode(role.getDisplayName()));
        } else {
            psf.setParam("role", PolicyRuleRoleCodeType.FULL.getCode());
        }

        PolicyRuleSeverity severity = policyRule.getSeverity();
        if (severity != null) {
            psf.setParam("severity", severity.getDisplayName());
        } else {
            psf.setNullParam("severity", Types.VARCHAR);
        }

        psf.setParam("hidden", policyRule.isHidden());

        String title = policyRule.getTitle();
        if (title != null) {
            psf.setParam("title", title);
        } else {
            psf.setNullParam("title", Types.VARCHAR);
        }

        String description = policyRule.getDescription();
        if (description != null) {
            psf.setParam("description", StringUtils.collapseWhitespace(description));
        } else {
            psf.setNullParam("description", Types.VARCHAR);
        }

        // The row ID is read back only on success. Otherwise ruleID stays -1, and every step below
        // is skipped.
        boolean success = psf.executeUpdate(getConnection()) > 0;
        if (success) {
            ruleID = getPolicyRuleID(ruleIDRef);
            policyRule.getTypedID().setUniqueID(ruleID);
        }

        if (ruleID != -1) {
            LegacyPreparedStatementFactory cceItemPS = this.getStatementFactory(cceBrgStmt);
            // One prepared factory serves all CCE IDs and is bound again for each one. Only the
            // CCE ID is stored, not its version.
            for (CCEItemID cceItemID : policyRule.getCCEItemIDs()) {
                cceItemPS.setParam("ruleID", ruleID);
                cceItemPS.setParam("cceItemID", cceItemID.getID());
                cceItemPS.executeUpdate(getConnection());
            }
        }

        if (success) {
            Collection<PolicyCheck> checkIDs = policyRule.getPolicyChecks();
            for (PolicyCheck checkID : checkIDs) {
                // Values that are already written are linked to the locator now. The others wait
                // for the pass at the end of createPolicy.
                long locatorID = createPolicyCheckLocator(ruleIDRef, checkID, benchmarkUID, benchmarkID);

                PolicyCheckID policyCheckRef = checkID.getID();
                // The rule-to-locator link is inserted only when no locator with this source and
                // name is yet tied to this rule. Duplicate checks on one rule therefore produce a
                // single link.
                if (getPolicyCheckIDByRule(ruleIDRef, policyCheckRef) == -1) {
                    String brgStr = policyCheckRef.isGlobal() ? "q_createGlobalPolicyRuleCheckLocatorAssociation" : "q_createPolicyRuleCheckLocatorAssociation";
                    LegacyPreparedStatementFactory checkPS = this.getStatementFactory(brgStr);
                    checkPS.setParam("checkLocatorID", locatorID);
                    checkPS.setParam("ruleID", ruleID);
                    checkPS.executeUpdate(getConnection());
                }
            }

            // Rationales and remediations are written only for rules that were newly inserted.
            createPolicyRuleRationales(ruleID, policyRule);
            createPolicyRuleRemediations(ruleID, policyRule);
        }

        return ruleID;
    }

    /**
     * Creates Rationales.
     * @param ruleID
     * @param rule
     */
    private void createPolicyRuleRationales(long ruleID, PolicyRule rule) throws SQLException {

        // The variant follows the rule's global flag, and one factory is reused for every
        // rationale by overwriting its parameters.
        String createRatStmt = rule.isGlobal() ? "q_createGlobalPolicyRuleRationale" : "q_createPolicyRuleRationale";

        LegacyPreparedStatementFactory lpsf = getStatementFactory(createRatStmt);


        for (String rationale : rule.getRationales()) {
            // Null entries are skipped, and an empty list writes nothing.
            if (rationale == null) {
                continue;
            }
            lpsf.setParam("ruleID", ruleID);
            lpsf.setParam("rationaleDesc", rationale);
            lpsf.executeUpdate(getConnection());
        }
    }

    /**
     * Create Remediations.
     * @param ruleID
     * @param rule
     */
    private void createPolicyRuleRemediations(long ruleID, PolicyRule rule) throws SQLException {
        // The variant follows the rule's global flag, and one factory is reused for every
        // remediation.
        String createRemStmt = rule.isGlobal() ? "q_createGlobalPolicyRuleRemediation" : "q_createPolicyRuleRemediation";

        LegacyPreparedStatementFactory lpsf = getStatementFactory(createRemStmt);

        for (String remediation : rule.getRemediations()) {
            // Null entries are skipped, and an empty list writes nothing.
            if (remediation == null) {
                continue;
            }
            lpsf.setParam("ruleID", ruleID);
            lpsf.setParam("remediationDesc", remediation);
            lpsf.executeUpdate(getConnection());
        }
    }

    /**
     * Removes and recreates rationales for updating.
     * @param rule
     * @throws SQLException
     */
    private void updatePolicyRuleRationales(PolicyRule rule) throws SQLException {
        // Rationales are replaced rather than compared. Every stored row for the rule is deleted,
        // and then the current list is inserted through createPolicyRuleRationales.
        long ruleID = getPolicyRuleID(rule.getTypedID());

        String delRatStmt = rule.isGlobal() ? "q_deleteGlobalPolicyRuleRationaleByID" : "q_deletePolicyRuleRationaleByID";
        LegacyPreparedStatementFactory rpsf = getStatementFactory(delRatStmt);
        rpsf.setParam("ruleID", ruleID);
        rpsf.executeUpdate(getConnection());

        createPolicyRuleRationales(ruleID, rule);
    }

    /**
     * Removes and recreates remediations for updating.
     * @param rule
     * @throws SQLException
     */
    private void updatePolicyRuleRemediations(PolicyRule rule) throws SQLException {
        // Remediations are replaced the same way: every stored row for the rule is deleted, and
        // then the current list is inserted again.
        long ruleID = getPolicyRuleID(rule.getTypedID());

        String delRemStmt = rule.isGlobal() ? "q_deleteGlobalPolicyRuleRemediationByID" : "q_deletePolicyRuleRemediationByID";
        LegacyPreparedStatementFactory rpsf = getStatementFactory(delRemStmt);
        rpsf.setParam("ruleID", ruleID);
        rpsf.executeUpdate(getConnection());

        createPolicyRuleRemediations(ruleID, rule);
    }

    /**
     * Inserts a value with its selectors and returns its row ID. A value that is already stored
     * returns its ID at once, and neither its fields nor its selectors are rewritten. When the
     * insert affects no rows, -1 is returned.
     */
    private long createPolicyValue(PolicyValue pv, long benchmarkUID, long benchmarkID, long parentID)
            throws SQLException, PolicyRepositoryException {
        long valueID = -1;

        IPolicyItemParent parentItem = pv.getParentItem();

        PolicyValueID valueIDRef = pv.getTypedID();
        valueID = getPolicyValueID(valueIDRef);
        if (valueID != -1) {
            return valueID;
        }

        String stmt;
        if (pv.isGlobal()) {
            stmt = "q_createGlobalPolicyValue";
        } else {
            stmt = "q_createPolicyValue";
        }

        LegacyPreparedStatementFactory psf = this.getStatementFactory(stmt);
        psf.setParam("policyUID", benchmarkUID);
        psf.setParam("policyID", benchmarkID);
        psf.setParam("valueName", pv.getID());
        psf.setParam("operation", pv.getOperator().getDisplayName());
        psf.setParam("type", pv.getType().getDisplayName());
        psf.setParam("value", pv.getValue());
        psf.setParam("parentID", parentID);
        psf.setParam("parentType", parentItem.getParentType().toString());
        psf.setParam("title", pv.getTitle());

        String version = pv.getVersion();
        if (version != null) {
            psf.setParam("version", version);
        } else {
            psf.setNullParam("version", Types.VARCHAR);
        }

        psf.setParam("hidden", pv.isHidden());

        String variableID = PolicyValue.convertVariableIDsToString(pv.getVariableIDs());
        if (variableID != null) {
            psf.setParam("variableID", variableID);
        } else {
            psf.setNullParam("variableID", Types.VARCHAR);
        }

        String description = pv.getDescription();
        if (description != null) {
            psf.setParam("description", StringUtils.collapseWhitespace(description));
        } else {
            psf.setNullParam("description", Types.VARCHAR);
        }

        boolean success = psf.executeUpdate(getConnection()) > 0;
        if (success) {
            // Selectors are keyed on the value's row ID, so they can only be written after that ID
            // has been read back.
            valueID = getPolicyValueID(valueIDRef);
            pv.getTypedID().setUniqueID(valueID);
            createPolicyValueSelectors(valueID, pv.getSelectors(), pv.isGlobal());
        }

        return valueID;
    }

    /**
     * Reads the benchmark_uid column for a benchmark name and version. It loops over every row and
     * keeps the last value, so with several matches the last one wins, and with none it returns
     * -1. Unlike the positional lookups, it locks m_dsm itself and wraps SQLException.
     */
    private long getPolicyBenchmarkUID(PolicyBenchmarkID policyBenchmarkID) throws PolicyRepositoryException {
        LegacyPreparedStatementFactory psf;
        ResultSet rs = null;
        Long benchmarkUID = null;

        try {
            synchronized (m_dsm) {
                psf = this.getStatementFactory("q_getBenchmarkUID");
                psf.setParam("benchmarkName", policyBenchmarkID.getID());
                psf.setParam("benchmarkVersion", policyBenchmarkID.getVersion());

                try {
                    rs = psf.executeQuery(getConnection());

                    while (rs.next()) {
                        benchmarkUID = rs.getLong("benchmark_uid");
                    }
                } finally {
                    this.closeResultSet(rs, true);
                }
            }
        } catch (SQLException e) {
            throw new PolicyRepositoryException(e);
        }

        return benchmarkUID == null ? -1 : benchmarkUID;
    }

    /**
     * Reads the policy_uid column for a benchmark name, benchmark version and policy name in the
     * same way: the last row wins, no row gives -1, and the lock is taken here.
     */
    private long getPolicyUID(PolicyID policyID) throws PolicyRepositoryException {
        PolicyBenchmarkID policyBenchmarkID = policyID.getPolicyBenchmarkID();

        LegacyPreparedStatementFactory psf;
        ResultSet rs = null;
        Long policyUID = null;

        try {
            synchronized (m_dsm) {
                psf = this.getStatementFactory("q_getPolicyUID");
                psf.setParam("benchmarkName", policyBenchmarkID.getID());
                psf.setParam("benchmarkVersion", policyBenchmarkID.getVersion());
                psf.setParam("policyName", policyID.getID());

                try {
                    rs = psf.executeQuery(getConnection());

                    while (rs.next()) {
                        policyUID = rs.getLong("policy_uid");
                    }
                } finally {
                    this.closeResultSet(rs, true);
                }
            }
        } catch (SQLException e) {
            throw new PolicyRepositoryException(e);
        }

        return policyUID == null ? -1 : policyUID;
    }

    /**
     * Reads the group_uid column in the same way. createPolicyGroup passes this UID to the
     * children's bridge rows next to the group's row ID.
     */
    private long getPolicyGroupUID(PolicyGroupID policyGroupID) throws PolicyRepositoryException {
        PolicyID policyID = policyGroupID.getPolicyID();
        PolicyBenchmarkID policyBenchmarkID = policyID.getPolicyBenchmarkID();

        LegacyPreparedStatementFactory psf;
        ResultSet rs = null;
        Long groupUID = null;

        try {
            synchronized (m_dsm) {
                psf = this.getStatementFactory("q_getPolicyGroupUID");
                psf.setParam("groupName", policyGroupID.getID());
                psf.setParam("policyName", policyID.getID());
                psf.setParam("benchmarkName", policyBenchmarkID.getID());
                psf.setParam("benchmarkVersion", policyBenchmarkID.getVersion());

                try {
                    rs = psf.executeQuery(getConnection());

                    while (rs.next()) {
                        groupUID = rs.getLong("group_uid");
                    }
                } finally {
                    this.closeResultSet(rs, true);
                }
            }
        } catch (SQLException e) {
            throw new PolicyRepositoryException(e);
        }

        return groupUID == null ? -1 : groupUID;
    }

    /**
     * Inserts one selector row per map entry under the value's row ID. An empty map runs no
     * statement. The global flag picks the statement variant.
     */
    private void createPolicyValueSelectors(long valueID, Map<String, String> selectors, boolean global)
            throws SQLException {
        if (!selectors.isEmpty()) {
            String sql;
            if (global) {
                sql = "q_createGlobalValueSelector";
            } else {
                sql = "q_createValueSelector";
            }
            LegacyPreparedStatementFactory valueSelectorsStatementFactory = this.getStatementFactory(sql);

            for (Map.Entry<String, String> selector : selectors.entrySet()) {
                valueSelectorsStatementFactory.setParam("valueID", valueID);
                valueSelectorsStatementFactory.setParam("selectorName", selector.getKey());
                valueSelectorsStatementFactory.setParam("selectorValue", selector.getValue());
                valueSelectorsStatementFactory.executeUpdate(getConnection());
            }
        }
    }

    /**
     * Fills a loaded policy in three passes. Top-level items are attached first, then each
     * top-level group is filled recursively, and finally each rule gets its checks.
     * getPolicyChecks resolves value names through the policy object, so it runs only after the
     * tree is built.
     */
    private void populatePolicy(Policy policy) throws SQLException, PolicyRepositoryException {
        List<PolicyItem<? extends BasePolicyItemID>> children = getPolicyItems(policy);

        for (PolicyItem<? extends BasePolicyItemID> item : children) {
            policy.addPolicyItem(item);
        }

        for (PolicyGroup group : policy.getPolicyGroups()) {
            populatePolicyGroup(group);
        }

        for (PolicyRule rule : policy.getAllPolicyRules()) {
            Set<PolicyCheck> checks = getPolicyChecks(rule);
            rule.setPolicyChecks(checks);
        }
    }

    /**
     * Attaches each child to the group after resetting its parent to this group. It recurses into
     * child groups, so the whole subtree under a top-level group is loaded depth first.
     */
    private void populatePolicyGroup(PolicyGroup group) throws SQLException, PolicyRepositoryException {
        List<PolicyItem<? extends BasePolicyItemID>> items = getPolicyGroupItems(group);

        for (PolicyItem<? extends BasePolicyItemID> item : items) {
            item.setParentItem(group);
            group.addPolicyItem(item);

            if (item.getItemType().equals(PolicyItemType.GROUP)) {
                populatePolicyGroup((PolicyGroup) item);
            }
        }
    }

    /**
     * Used to check the bridge item between a policy check and its value.
     *
     * @param checkLocatorID the check locator ID
     * @param valueID        the policy value ID
     * @param valueIDRef     the policy value typed ID.
     * @return true if the bridge item exists.
     * @throws SQLException
     */
    private boolean checkToValueExists(long checkLocatorID, long valueID, PolicyValueID valueIDRef) throws SQLException {
        // The variant follows the value's global flag. Only whether any row exists matters.
        String query = null;
        if (valueIDRef.isGlobal()) {
            query = "q_getGlobalPolicyCheckValueAssociation";
        } else {
            query = "q_getPolicyCheckValueAssociation";
        }

        LegacyPreparedStatementFactory psf = this.getStatementFactory(query);
        psf.setParam("valueID", valueID);
        psf.setParam("checkLocatorID", checkLocatorID);

        ResultSet rs = null;
        try {
            rs = psf.executeQuery(getConnection());
            return rs.next();
        } finally {
            this.closeResultSet(rs, true);
        }
    }

    /**
     * Retrieves the policy check ID, if it exists, given its corresponding policy ID and PolicyCheckID.
     *
     * @param policyID  the policy unique ID.
     * @param policyCheckID the policy check ID.
     * @return the corresponding policy check unique ID.
     * @throws SQLException
     */
    private long getPolicyCheckIDByPolicy(PolicyID policyID, PolicyCheckID policyCheckID) throws SQLException {
        // Matches locators within one policy by the source's full path and the check name. The
        // locator's row ID is column 5.
        String query = "q_getPolicyCheckLocator";

        LegacyPreparedStatementFactory psf = this.getStatementFactory(query);

        PolicyBenchmarkID benchmarkID = policyID.getPolicyBenchmarkID();
        psf.setParam("benchmarkName", benchmarkID.getID());
        psf.setParam("benchmarkVersion", benchmarkID.getVersion());
        psf.setParam("policyName", policyID.getID());
        psf.setParam("filePath", policyCheckID.getPolicySource().getFullPath());
        psf.setParam("checkName", policyCheckID.getID());

        ResultSet rs = null;
        try {
            rs = psf.executeQuery(getConnection());

            if (rs.next()) {
                return rs.getLong(5);
            } else {
                return -1;
            }
        } finally {
            this.closeResultSet(rs, true);
        }
    }

    /**
     * Retrieves the policy check ID, if it exists, given its corresponding policy rule ID and PolicyCheckID.
     *
     * @param policyRuleID  the policy rule ID.
     * @param policyCheckID the policy check ID.
     * @return the corresponding policy check unique ID.
     * @throws SQLException
     */
    private long getPolicyCheckIDByRule(PolicyRuleID policyRuleID, PolicyCheckID policyCheckID) throws SQLException {
        // Uses the same match, narrowed to locators already tied to the named rule. Any result
        // other than -1 means the rule-to-locator link exists.
        String query = "q_getPolicyCheckLocatorsByRuleAndCheck";

        LegacyPreparedStatementFactory psf = this.getStatementFactory(query);
        PolicyID policyID = policyRuleID.getPolicyID();
        PolicyBenchmarkID benchmarkID = policyID.getPolicyBenchmarkID();
        psf.setParam("benchmarkName", benchmarkID.getID());
        psf.setParam("benchmarkVersion", benchmarkID.getVersion());
        psf.setParam("policyName", policyID.getID());
        psf.setParam("ruleName", policyRuleID.getID());
        psf.setParam("filePath", policyCheckID.getPolicySource().getFullPath());
        psf.setParam("checkName", policyCheckID.getID());

        ResultSet rs = null;
        try {
            rs = psf.executeQuery(getConnection());

            if (rs.next()) {
                return rs.getLong(6); // Check ID
            } else {
                return -1;
            }
        } finally {
            this.closeResultSet(rs, true);
        }
    }

    /**
     * Package-private no-argument constructor. It relies on the base class's own no-argument
     * constructor and passes it no manager.
     */
    PolicyRepository() {
    }
}
