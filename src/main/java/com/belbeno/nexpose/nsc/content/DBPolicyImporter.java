/*
 * Loads the built-in policy benchmarks into the global schema's policy tables in bulk, streaming
 * rows through Postgres COPY rather than issuing inserts. importAllBenchmarksAndPolicies drops the
 * indexes and the unique and reference constraints named in the schema DDL, runs
 * bulkImportBenchmarksAndPolicies in one transaction, then moves the database sequences past the
 * written IDs and re-applies the DDL. Row IDs come from in-memory counters held as shared instance
 * state: each store method reads the current counter for the row's own ID and for the IDs it
 * points to. The order of calls and increments therefore decides which rows link to which. Policy
 * values record their assigned IDs in a map so that check locator rows written later can refer to
 * them.
 */
package com.belbeno.nexpose.nsc.content;

import static com.belbeno.log.LoggerConstants.DEFAULT_LOGGER;
import static com.belbeno.nexpose.log.LogUtils.forBenchmark;
import static com.belbeno.nexpose.log.LogUtils.format;
import static com.belbeno.nexpose.log.LogUtils.withTime;

import com.belbeno.assessment.policy.Policy;
import com.belbeno.assessment.policy.PolicyBenchmark;
import com.belbeno.assessment.policy.PolicyBenchmarkFileSystem;
import com.belbeno.assessment.policy.PolicyCheck;
import com.belbeno.assessment.policy.PolicyGroup;
import com.belbeno.assessment.policy.PolicyItem;
import com.belbeno.assessment.policy.PolicyRule;
import com.belbeno.assessment.policy.PolicyValue;
import com.belbeno.assessment.policy.license.IPolicyLicenseManager;
import com.belbeno.assessment.policy.scap.cce.CCEItem;
import com.belbeno.assessment.policy.tenant.ResourceGroup;
import com.belbeno.contracts.Contracts;
import com.belbeno.db.postgres.Postgres;
import com.belbeno.db.postgres.PostgresCopyOutputStream;
import com.belbeno.nex.domain.policy.BasePolicyItemID;
import com.belbeno.nex.domain.policy.PolicyCategoryID;
import com.belbeno.nex.domain.policy.PolicyCheckID;
import com.belbeno.nex.domain.policy.PolicyValueID;
import com.belbeno.nex.domain.policy.type.PolicyRuleRoleCodeType;
import com.belbeno.nex.system.db.PostgresDB;
import com.belbeno.nex.system.db.command.DBCommandRunner;
import com.belbeno.nex.system.db.schema.Schema;
import com.belbeno.nex.system.db.schema.SchemaProvider;
import com.belbeno.nex.system.db.schema.SchemaType;
import com.belbeno.nexpose.datastore.DBManager;
import com.belbeno.nexpose.editions.FeatureSet;
import com.belbeno.nexpose.log.LogUtils;
import com.belbeno.util.StringUtils;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Reader;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The counters start at 1 and nothing here resets them, so a second import on the same instance
 * continues numbering from where the first one stopped.
 */
public class DBPolicyImporter {

  /**
   * The tables affected by the bulk import, as a regular expression alternation.
   */
  private static final String POLICY_TABLE_NAMES =
      "global_cp_benchmark|global_cp_category|global_cp_category_benchmark_brg|global_cp_check_locator|global_cp_check_locator_value_brg|global_cp_group|global_cp_group_items|global_cp_policy|global_cp_policy_items|global_cp_rule|global_cp_rule_cce_brg|global_cp_rule_check_locator_brg|global_cp_value|global_cp_value_operation|global_cp_value_selector|global_cp_value_type|global_policy_rule_rationale|global_policy_rule_remediation";

  /**
   * Holds the ID of the benchmark being written. Skipped benchmarks do not advance it, so stored
   * benchmarks are numbered 1, 2, 3… with no gaps. Policy rows, category bridge rows and check
   * locator rows all read it as their benchmark reference.
   */
  private long m_benchmarkIDSequence = 1;
  /**
   * Holds the ID of the policy being written. Every rule, value, group and item row written for
   * that policy reads it as its policy reference, so it is advanced only after all of the policy's
   * items are stored.
   */
  private long m_policyIDSequence = 1;
  private long m_policyGroupIDSequence = 1;
  private long m_policyRuleIDSequence = 1;
  private long m_policyValueIDSequence = 1;
  /**
   * Numbers the rows that link a policy to its top-level items. It is independent of the rule,
   * value and group counters, which number the items themselves.
   */
  private long m_policyItemIDSequence = 1;
  private long m_policyCheckLocatorIDSequence = 1;
  private long m_policyRuleRationaleIDSequence = 1;
  private long m_policyRuleRemediationIDSequence = 1;
  /**
   * Numbers the rows that link a group to a child. It is advanced only after the child, and any
   * grandchildren, have been written.
   */
  private long m_policyGroupItemIDSequence = 1;

  private final SchemaProvider m_schemaProvider;
  /**
   * Maps a value's typed ID to the numeric ID written for it. When a value ID appears twice, the
   * later ID replaces the earlier one. If a check names a value that has not been written yet, the
   * lookup yields null, and unboxing that null to long throws a NullPointerException.
   */
  private Map<PolicyValueID, Long> m_loadedPolicyValues = new HashMap<>();

  private final PolicyBenchmarkFileSystem m_policyBenchmarkFileSystem;
  /**
   * Can be replaced through setStreamContainerFactory before an import.
   */
  private PolicyImportStreamContainerFactory m_streamContainerFactory =
      new PolicyImportStreamContainerFactory();
  /**
   * Passed unchanged to getPolicyBenchmarks to choose which built-in benchmarks are loaded.
   */
  private final int m_frameworkVersion;
  private IPolicyLicenseManager m_policyLicenseManager;

  public DBPolicyImporter(SchemaProvider schemaProvider, PolicyBenchmarkFileSystem policyBenchmarkFileSystem, int frameworkVersion,
      IPolicyLicenseManager policyLicenseManager) {
    this.m_schemaProvider = Contracts.nonNullValue(schemaProvider, "schema provider");
    this.m_policyBenchmarkFileSystem = Objects.requireNonNull(policyBenchmarkFileSystem, "The policy benchmark file repository parameter must not be null.");
    m_frameworkVersion = frameworkVersion;
    // Unlike the other two dependencies, the license manager is not null-checked here. It is
    // handed on as given.
    m_policyLicenseManager = policyLicenseManager;
  }

  /**
   * The search path is set to the global schema first, so the DDL commands and COPY streams
   * resolve unqualified table names there. Constraints are dropped before autocommit is turned
   * off. They are re-added after autocommit is turned back on, so the DDL sits outside the import
   * transaction.
   */
  public void importAllBenchmarksAndPolicies(Connection connection) throws SQLException, Exception {
    Postgres.setSearchPath(connection, Schema.GLOBAL_SCHEMA);
    try (Statement statement = connection.createStatement()) {
      alterTableConstraints(statement, POLICY_TABLE_NAMES, true);
      connection.setAutoCommit(false);
      try {
        bulkImportBenchmarksAndPolicies(DBManager.getDB(), connection);
      } catch (Exception e) {
        DEFAULT_LOGGER.error("Unable to import policy benchmarks.", e);
      }
      connection.setAutoCommit(true);
      // Rows were written with explicit IDs taken from the counters, so the sequences have to be
      // advanced before anything else inserts. Otherwise the next sequence value would collide
      // with an imported row.
      updateSequencesToMaxIDs(connection);
      alterTableConstraints(statement, POLICY_TABLE_NAMES, false);
    }
  }

  /**
   * Walks every built-in benchmark and writes its benchmark row, category bridge row, policy rows
   * and the full item tree to the COPY streams. It commits once at the end. Any failure cancels
   * the copy, rolls back and rethrows. For example, with benchmarks A (two policies), B (no
   * policies) and C (one policy), A gets ID 1, B is skipped, C gets ID 2, and the policies get IDs
   * 1 and 2 under A and 3 under C.
   */
  public void bulkImportBenchmarksAndPolicies(PostgresDB db, Connection conn) throws Exception {
    long time = System.currentTimeMillis();
    DEFAULT_LOGGER.info("Loading benchmark data for first-time import.");

    // Open the data writers
    try (PolicyImportStreamContainer streamContainer = m_streamContainerFactory.getStreamContainer(db)) {
      Collection<PolicyBenchmark> builtinBenchmarks = this.m_policyBenchmarkFileSystem.getPolicyBenchmarks(ResourceGroup.BUILTIN,
          null, m_policyLicenseManager, m_frameworkVersion, FeatureSet.getFeatureSet());
      DEFAULT_LOGGER.debug(format("Initialized builtin benchmarks.", withTime(time)));
      // The timer is restarted so that the final log message measures only the time spent writing
      // rows.
      time = System.currentTimeMillis();
      for (PolicyBenchmark builtinBenchmark : builtinBenchmarks) {
        if (builtinBenchmark == null) {
          DEFAULT_LOGGER.warn("Detected a null benchmark within {}.", ResourceGroup.BUILTIN.getName());
          continue;
        }

        if (builtinBenchmark.getPolicyCategoryID() == null) {
          DEFAULT_LOGGER.warn("Policy benchmark is missing a category: {}.", builtinBenchmark.getTypedID());
          continue;
        }

        // Benchmarks in the controls category are skipped without any log message.
        if (PolicyCategoryID.CONTROLS_CATEGORYID.equals(builtinBenchmark.getPolicyCategoryID())) {
          continue;
        }

        // A benchmark with no policies gets no row at all and does not use up a benchmark ID.
        if (builtinBenchmark.getPolicies().isEmpty()) {
          DEFAULT_LOGGER.debug(format("Did not store benchmark because it contains no policies."),
              LogUtils.forBenchmark(builtinBenchmark.getTypedID()));
          continue;
        }

        try {
          storeBenchmarkRecord(streamContainer, builtinBenchmark);
          storeCategoryBenchmarkBrgRecord(streamContainer, builtinBenchmark.getPolicyCategoryID());

          for (Policy policy : builtinBenchmark.getPolicies()) {
            storePolicyRecord(streamContainer, policy);

            for (PolicyItem<?> item : policy.getPolicyItems()) {
              // createPolicyItem runs while the arguments are being evaluated, so the item and its
              // whole subtree are written before this link row. The benchmark counter is passed as
              // the parent for top-level items. The ID that comes back, the new rule, value or
              // group ID, becomes the fifth column of the policy item row. For example, the first
              // rule of the first policy gives rule row 1, then the item row (1, 1, 1, 1, 1,
              // RULE).
              storePolicyItemRecord(streamContainer, createPolicyItem(streamContainer, m_benchmarkIDSequence, item), item);
              m_policyItemIDSequence++;
            }

            m_policyIDSequence++;
          }

          m_benchmarkIDSequence++;
        } catch (Exception e) {
          DEFAULT_LOGGER.error(format("An error occurred while importing benchmark.", forBenchmark(builtinBenchmark.getTypedID())), e);

          // Cancel the copy operation and roll back the transaction before rethrowing.
          streamContainer.cancelCopy();

          conn.rollback();
          throw e;
        }
      }

      // A single commit covers every benchmark, so one failing benchmark leaves none stored. This
      // holds only when the connection is not in autocommit mode, as
      // importAllBenchmarksAndPolicies arranges.
      conn.commit();
      DEFAULT_LOGGER.info(format("Finished first-time import of benchmark data.", withTime(time)));
    }
  }

  /**
   * Writes a child of a group and then the link row. The link carries the group-item counter, the
   * group ID passed as parentID, and the child's own ID returned by createPolicyItem. Because
   * grandchildren are written first, they take lower link IDs. For example, if group G holds group
   * H, which holds value V, then the V-in-H link gets 1 and the H-in-G link gets 2.
   */
  private void createPolicyGroupItem(PolicyImportStreamContainer streamContainer, long parentID, PolicyItem<? extends BasePolicyItemID> policyItem) throws IOException, SQLException {
    storePolicyGroupItemRecord(streamContainer, parentID, createPolicyItem(streamContainer, parentID, policyItem), policyItem);

    m_policyGroupItemIDSequence++;
  }

  /**
   * Picks the row type from the item type and writes the row with the current counter, which it
   * returns. It then writes the rows that depend on the item and advances the counter. For rules
   * and values, the dependent rows read the counter directly, so the increment must follow them.
   * For groups, the counter is advanced before the children are written, so nested groups take the
   * next IDs while the group's own ID is kept in policyItemID.
   */
  private long createPolicyItem(PolicyImportStreamContainer streamContainer, long parentID, PolicyItem<? extends BasePolicyItemID> policyItem)
      throws IOException, SQLException {
    Objects.requireNonNull(policyItem, "The policy item parameter must not be null.");
    long policyItemID;
    switch (policyItem.getItemType()) {
      case RULE:
        PolicyRule policyRule = (PolicyRule) policyItem;
        storePolicyRuleRecord(streamContainer, parentID, policyRule);
        policyItemID = m_policyRuleIDSequence;

        storePolicyRuleCCEAssociations(streamContainer, policyRule.getCCEItemIDs());
        storePolicyCheckLocators(streamContainer, policyRule.getPolicyChecks());
        storePolicyRuleRationales(streamContainer, policyRule.getRationales());
        storePolicyRuleRemediations(streamContainer, policyRule.getRemediations());

        // Advanced only after the CCE, check locator, rationale and remediation rows have been
        // written, because each of those reads m_policyRuleIDSequence as the rule reference.
        m_policyRuleIDSequence++;
        break;
      case VALUE:
        PolicyValue policyValue = (PolicyValue) policyItem;
        storePolicyValueRecord(streamContainer, parentID, policyValue);
        policyItemID = m_policyValueIDSequence;
        // Recorded before any rule can look the value up through a check locator.
        m_loadedPolicyValues.put(policyValue.getTypedID(), policyItemID);

        createPolicyValueSelectors(streamContainer, policyValue.getSelectors());

        // Advanced after the selectors have been written, because getPolicyValueSelectorRow
        // receives this counter as the value reference.
        m_policyValueIDSequence++;
        break;
      case GROUP:
        PolicyGroup policyGroup = (PolicyGroup) policyItem;
        storePolicyGroupRecord(streamContainer, parentID, policyGroup);
        policyItemID = m_policyGroupIDSequence;
        m_policyGroupIDSequence++;

        // Create all the policy group children
        for (PolicyValue childPolicyValue : policyGroup.getPolicyValues()) {
          createPolicyGroupItem(streamContainer, policyItemID, childPolicyValue);
        }
        for (PolicyGroup childGroup : policyGroup.getPolicyGroups()) {
          createPolicyGroupItem(streamContainer, policyItemID, childGroup);
        }
        for (PolicyRule childRule : policyGroup.getPolicyRules()) {
          createPolicyGroupItem(streamContainer, policyItemID, childRule);
        }
        break;
      default:
        // In a bulk import this exception reaches the catch block in
        // bulkImportBenchmarksAndPolicies, which cancels the copy and rolls back.
        throw new IllegalStateException("Unknown policy item type (" + policyItem.getItemType() + "). Unable to create policy item: "
            + policyItem.getID());
    }
    return policyItemID;
  }

  /**
   * Build out the rule CCE reference associations for export to the database.
   *
   * @param streamContainer The Postgres streams to write content into.
   * @param cceItemIDs      The list of CCE item IDs to add to this association. The rule uid will be implied.
   * @throws IOException Thrown if there was a problem writing this relation to the policy rule cce association stream.
   */
  private void storePolicyRuleCCEAssociations(PolicyImportStreamContainer streamContainer, Set<CCEItem.CCEItemID> cceItemIDs) throws IOException {
    // An empty set writes nothing. There is no null guard here, unlike the rationale and
    // remediation lists.
    for (CCEItem.CCEItemID cceItemID : cceItemIDs) {
      streamContainer.getPolicyRuleCCEAssociationStream()
          .write(Postgres.buildCopyRow(Long.toString(m_policyRuleIDSequence), cceItemID.getID()));
    }
  }

  /**
   * Each check produces a locator row, one bridge row per referenced value, and one row linking
   * the locator to the current rule. Only then does the locator counter advance. For example, if
   * rule 5 has a first check that references values with IDs 3 and 4, the output is locator row 1,
   * bridges (1, 3) and (1, 4), and the rule link (1, 5).
   */
  private void storePolicyCheckLocators(PolicyImportStreamContainer streamContainer, Collection<PolicyCheck> policyChecks) throws IOException {
    for (PolicyCheck policyCheck : policyChecks) {
      storePolicyCheckLocator(streamContainer, policyCheck);

      for (PolicyValueID policyValueID : policyCheck.getPolicyValueIDs()) {
        storePolicyCheckLocatorValueBrg(streamContainer, policyValueID);
      }

      storePolicyRuleCheckLocatorAssociation(streamContainer);

      m_policyCheckLocatorIDSequence++;
    }
  }

  /**
   * The current benchmark ID fills the definition columns of the locator row.
   */
  private void storePolicyCheckLocator(PolicyImportStreamContainer streamContainer, PolicyCheck check) throws IOException {
    streamContainer.getPolicyCheckLocatorStream()
        .write(getPolicyCheckLocatorRow(m_policyCheckLocatorIDSequence, m_benchmarkIDSequence, check.getID()));
  }

  /**
   * Write "global_cp_check_locator_value_brg" row into the supplied policy import stream container.
   *
   * @param streamContainer The Postgres streams to write content into.
   * @param policyValueID   The unique identifier for a policy value.
   * @throws IOException Thrown if there was a problem writing content to the stream.
   */
  private void storePolicyCheckLocatorValueBrg(PolicyImportStreamContainer streamContainer, PolicyValueID policyValueID) throws IOException {
    // the policy value must already have been loaded
    long loadedPolicyValueID = m_loadedPolicyValues.get(policyValueID);
    // The locator ID comes first and the loaded value ID second.
    streamContainer.getPolicyCheckLocatorValueBrgStream().write(Postgres.buildCopyRow(Long.toString(m_policyCheckLocatorIDSequence),
        Long.toString(loadedPolicyValueID)));
  }

  /**
   * The column order is the locator ID, then the rule ID. This is the reverse of the CCE
   * association rows, which put the rule first.
   */
  private void storePolicyRuleCheckLocatorAssociation(PolicyImportStreamContainer streamContainer) throws IOException {
    streamContainer.getPolicyRuleCheckLocatorAssociationStream()
        .write(Postgres.buildCopyRow(Long.toString(m_policyCheckLocatorIDSequence), Long.toString(m_policyRuleIDSequence)));
  }

  /**
   * A null list, or null entries in it, are skipped without using up an ID. The rationale counter
   * runs across all rules. For example, if rule 1 has two rationales and rule 2 has one, the rows
   * are (1, 1), (2, 1) and (3, 2).
   */
  private void storePolicyRuleRationales(PolicyImportStreamContainer streamContainer, List<String> rationales) throws IOException {
    if (rationales == null) {
      return;
    }

    for (String rationale : rationales) {
      if (rationale == null) {
        continue;
      }
      streamContainer.getPolicyRuleRationaleStream()
          .write(getPolicyRuleRationaleRow(m_policyRuleRationaleIDSequence, m_policyRuleIDSequence, rationale));
      m_policyRuleRationaleIDSequence++;
    }
  }

  /**
   * Follows the same rules as storePolicyRuleRationales, with its own counter running across all
   * rules.
   */
  private void storePolicyRuleRemediations(PolicyImportStreamContainer streamContainer, List<String> remediations) throws IOException {
    if (remediations == null) {
      return;
    }

    for (String remediation : remediations) {
      if (remediation == null) {
        continue;
      }
      streamContainer.getPolicyRuleRemediationStream()
          .write(getPolicyRuleRemediationRow(m_policyRuleRemediationIDSequence, m_policyRuleIDSequence, remediation));
      m_policyRuleRemediationIDSequence++;
    }
  }

  /**
   * The benchmark ID fills the first two columns. A missing resolved-data string is written as an
   * empty string. Both dates are cut to yyyy-MM-dd, which drops the time of day. The formatter is
   * built on each call, because SimpleDateFormat instances are not thread-safe.
   */
  static String getBenchmarkRow(long benchmarkID, PolicyBenchmark policyBenchmark) {
    //Write global_cp_benchmark
    String resolvedData = policyBenchmark.getResolvedData();
    SimpleDateFormat simpleDate = new SimpleDateFormat("yyyy-MM-dd");

    return Postgres.buildCopyRow(
        String.valueOf(benchmarkID),
        String.valueOf(benchmarkID),
        policyBenchmark.getID(),
        policyBenchmark.getVersion(),
        resolvedData == null ? "" : resolvedData,
        simpleDate.format(policyBenchmark.getCreationDate()),
        Boolean.toString(false),
        simpleDate.format(policyBenchmark.getLoadedDate()),
        null,
        policyBenchmark.getHash(),
        policyBenchmark.getSchema().toString(),
        policyBenchmark.getTitle(),
        policyBenchmark.getDescription()
    );
  }

  /**
   * The policy ID and the benchmark ID each fill two columns. The description has its whitespace
   * collapsed before it is written.
   */
  static String getPolicyRow(long policyID, long benchmarkID, Policy policy) {
    // Write global_cp_policy
    return Postgres.buildCopyRow(
        String.valueOf(policyID),
        String.valueOf(policyID),
        String.valueOf(benchmarkID),
        String.valueOf(benchmarkID),
        policy.getID(),
        policy.getVersion(),
        policy.getTitle(),
        StringUtils.collapseWhitespace(policy.getDescription())
    );
  }

  /**
   * The parent type is left null when the group has no parent item. The parent ID column holds
   * whatever parentID the caller passed, which is the benchmark ID for top-level groups and the
   * enclosing group ID for nested ones.
   */
  static String getPolicyGroupRow(long groupID, long policyID, long parentID, PolicyGroup policyGroup) {
    //Write global_cp_group
    String parentType = null;
    if (policyGroup.getParentItem() != null) {
      parentType = policyGroup.getParentItem().getParentType().toString();
    }
    return Postgres.buildCopyRow(
        String.valueOf(groupID),
        String.valueOf(groupID),
        String.valueOf(policyID),
        String.valueOf(policyID),
        policyGroup.getID(),
        String.valueOf(parentID),
        parentType,
        policyGroup.getVersion(),
        Boolean.toString(policyGroup.isHidden()),
        String.valueOf(policyGroup.getWeight()),
        policyGroup.getTitle(),
        StringUtils.collapseWhitespace(policyGroup.getDescription())
    );
  }

  /**
   * The role is stored as the numeric code looked up from its display name, and the severity as
   * its display name. Each is left null when the rule has none.
   */
  static String getPolicyRuleRow(long ruleID, long policyID, long parentID, PolicyRule policyRule) {
    //Write global_cp_rule
    String parentType = null;
    if (policyRule.getParentItem() != null) {
      parentType = policyRule.getParentItem().getParentType().toString();
    }
    return Postgres.buildCopyRow(
        String.valueOf(ruleID),
        String.valueOf(ruleID),
        policyRule.getTypedID().getID(),
        String.valueOf(policyID),
        String.valueOf(policyID),
        String.valueOf(parentID),
        parentType,
        String.valueOf(policyRule.getWeight()),
        policyRule.getVersion(),
        policyRule.getRole() == null ? null : Integer.toString(PolicyRuleRoleCodeType.getPolicyRuleRoleCode(policyRule.getRole().getDisplayName())),
        policyRule.getSeverity() == null ? null : policyRule.getSeverity().getDisplayName(),
        Boolean.toString(policyRule.isHidden()),
        policyRule.getTitle(),
        StringUtils.collapseWhitespace(policyRule.getDescription())
    );
  }

  /**
   * The variable IDs are flattened to one column by convertVariableIDsToString. The operator and
   * type are stored by display name, or null when absent.
   */
  static String getPolicyValueRow(long valueID, long policyID, long parentID, PolicyValue policyValue) {
    //Write global_cp_value
    String parentType = null;
    if (policyValue.getParentItem() != null) {
      parentType = policyValue.getParentItem().getParentType().toString();
    }

    return Postgres.buildCopyRow(
        String.valueOf(valueID),
        String.valueOf(valueID),
        String.valueOf(policyID),
        String.valueOf(policyID),
        policyValue.getTypedID().getID(),
        policyValue.getOperator() == null ? null : policyValue.getOperator().getDisplayName(),
        policyValue.getType() == null ? null : policyValue.getType().getDisplayName(),
        policyValue.getValue(),
        String.valueOf(parentID),
        parentType,
        policyValue.getVersion(),
        Boolean.toString(policyValue.isHidden()),
        PolicyValue.convertVariableIDsToString(policyValue.getVariableIDs()),
        policyValue.getTitle(),
        StringUtils.collapseWhitespace(policyValue.getDescription())
    );
  }

  /**
   * The columns are the link ID twice, the policy ID twice, the item's own rule, value or group
   * ID, and the item type name.
   */
  static String getPolicyItemRow(long uid, long policyID, long parentID, PolicyItem<?> policyItem) {
    return Postgres.buildCopyRow(String.valueOf(uid), String.valueOf(uid), String.valueOf(policyID), String.valueOf(policyID),
        String.valueOf(parentID), policyItem.getItemType().toString());
  }

  /**
   * One row per selector entry: the value ID, the selector key, then the selector value.
   */
  static String getPolicyValueSelectorRow(long valueID, Map.Entry<String, String> selectorEntry) {
    return Postgres.buildCopyRow(String.valueOf(valueID), selectorEntry.getKey(), selectorEntry.getValue());
  }

  /**
   * The locator ID and the definition ID each fill two columns. Between them come the check
   * source's full path, the check ID and the literal EXTERNAL.
   */
  static String getPolicyCheckLocatorRow(long policyCheckLocatorID, long definitionID, PolicyCheckID policyCheckID) {
    return Postgres.buildCopyRow(String.valueOf(policyCheckLocatorID), String.valueOf(policyCheckLocatorID),
        policyCheckID.getPolicySource().getFullPath(), policyCheckID.getID(), "EXTERNAL", String
        .valueOf(definitionID), String.valueOf(definitionID));
  }

  static String getPolicyRuleRationaleRow(long policyRuleRationaleID, long policyRuleID, String ruleRationale) {
    return Postgres.buildCopyRow(String.valueOf(policyRuleRationaleID), String.valueOf(policyRuleID), ruleRationale);
  }

  static String getPolicyRuleRemediationRow(long policyRuleRemediationID, long policyRuleID, String ruleRemediation) {
    return Postgres.buildCopyRow(String.valueOf(policyRuleRemediationID), String.valueOf(policyRuleID), ruleRemediation);
  }

  /**
   * The columns are the link ID twice, the group ID twice, the child's own ID (passed in as
   * policyID), and the child's item type name.
   */
  static String getPolicyGroupItemRow(long policyGroupItemID, long policyGroupID, long policyID, PolicyItem<?> policyItem) {
    return Postgres.buildCopyRow(String.valueOf(policyGroupItemID), String.valueOf(policyGroupItemID), String.valueOf(policyGroupID),
        String.valueOf(policyGroupID), String.valueOf(policyID), policyItem.getItemType().toString());
  }

  /**
   * Sets the benchmark object's loaded date to the current time as a side effect, before the row
   * is built from it.
   */
  private void storeBenchmarkRecord(PolicyImportStreamContainer streamContainer, PolicyBenchmark policyBenchmark) throws IOException {
    policyBenchmark.setLoadedDate(new Date(System.currentTimeMillis()));
    streamContainer.getBenchmarkStream().write(getBenchmarkRow(m_benchmarkIDSequence, policyBenchmark));
  }

  /**
   * Links the benchmark's category ID string to the current benchmark counter.
   */
  private void storeCategoryBenchmarkBrgRecord(PolicyImportStreamContainer streamContainer, PolicyCategoryID policyCategoryID) throws IOException {
    streamContainer.getCategoryBenchmarkBrgStream().write(Postgres.buildCopyRow(policyCategoryID.getID(), Long.toString(m_benchmarkIDSequence)));
  }

  private void storePolicyRecord(PolicyImportStreamContainer streamContainer, Policy policy) throws IOException {
    streamContainer.getPolicyStream().write(getPolicyRow(m_policyIDSequence, m_benchmarkIDSequence, policy));
  }

  private void storePolicyGroupRecord(PolicyImportStreamContainer streamContainer, long parentID, PolicyGroup policyGroup) throws IOException {
    // The group ID, the policy ID and the parent ID come from the counters at the time of the
    // call, so this must run before createPolicyItem advances the group counter.
    streamContainer.getPolicyGroupStream().write(getPolicyGroupRow(m_policyGroupIDSequence, m_policyIDSequence, parentID, policyGroup));
  }

  private void storePolicyRuleRecord(PolicyImportStreamContainer streamContainer, long parentID, PolicyRule policyRule) throws IOException {
    streamContainer.getPolicyRuleStream().write(getPolicyRuleRow(m_policyRuleIDSequence, m_policyIDSequence, parentID, policyRule));
  }

  private void storePolicyValueRecord(PolicyImportStreamContainer streamContainer, long parentID, PolicyValue policyValue) throws IOException {
    streamContainer.getPolicyValueStream().write(getPolicyValueRow(m_policyValueIDSequence, m_policyIDSequence, parentID, policyValue));
  }

  private void storePolicyItemRecord(PolicyImportStreamContainer streamContainer, long parentID, PolicyItem<?> policyItem) throws IOException {
    // Both IDs here come from the counters. The parentID argument is the item's own rule, value or
    // group ID returned by createPolicyItem.
    streamContainer.getPolicyItemStream().write(getPolicyItemRow(m_policyItemIDSequence, m_policyIDSequence, parentID, policyItem));
  }

  private void storePolicyGroupItemRecord(PolicyImportStreamContainer streamContainer, long policyGroupID, long policyID, PolicyItem<?> policyItem) throws IOException {
    streamContainer.getPolicyGroupItemStream().write(getPolicyGroupItemRow(m_policyGroupItemIDSequence, policyGroupID, policyID, policyItem));
  }

  /**
   * This method will either drop or re-add the indexes and the unique and reference constraints of the given tables.  The
   * dropping of existing constraints is required in order to perform a bulk import of content.
   *
   * @param statement The JDBC statement used to execute the DDL changes.
   * @param tableNames The tables to operate against.
   * @param dropConstraints If true, drop (i.e. remove) the existing constraints from these tables.  Otherwise, add the constraints back to these tables.
   * @throws SQLException If there were any problems altering the table constraints in the database.
   */
  private void alterTableConstraints(Statement statement, String tableNames, boolean dropConstraints) throws SQLException, IOException {
    // Group 1 captures the index name from CREATE INDEX or CREATE UNIQUE INDEX statements on the
    // listed tables. The table names hold only letters and underscores, so placing them unescaped
    // in the alternation is harmless. The table name must be followed by whitespace for the
    // pattern to match.
    final Pattern createIndexPattern = Pattern.compile("create\\s+(?:unique\\s+)?index\\s+([^\\s]+)\\s+on\\s+(?:" + tableNames + ")\\s+.+", Pattern.CASE_INSENSITIVE);
    // Matches foreign keys on any table that reference one of the listed tables, capturing the
    // referencing table and the constraint name. Constraints on other tables that point into the
    // imported tables are caught as well.
    final Pattern alterTableReferenceConstraintPattern = Pattern.compile("alter\\s+table\\s+([^\\s]+)\\s+add\\s+constraint\\s+([^\\s]+)\\s+.+\\sreferences\\s+(?:" + tableNames + ")\\s+.+", Pattern.CASE_INSENSITIVE);
    // Matches unique constraints declared on the listed tables themselves. Group 1 is the table
    // and group 2 is the constraint name.
    final Pattern alterTableUniqueConstraintPattern = Pattern.compile("alter\\s+table\\s+(" + tableNames + ")\\s+add\\s+constraint\\s+([^\\s]+)\\s+unique\\s+.+", Pattern.CASE_INSENSITIVE);

    //Drop or recreate the indexes on these tables
    try (Reader ddlReader = m_schemaProvider.getSchemaDDL(SchemaType.GLOBAL)) {
      // When dropping, a runner rewrites each matching CREATE INDEX into a DROP INDEX. When
      // re-adding, the original DDL statements are run as they are.
      DBCommandRunner dbCommandRunner = dropConstraints ? getDropIndexCommandRunner(Schema.GLOBAL_SCHEMA, ddlReader, statement, createIndexPattern) :
          new DBCommandRunner(ddlReader, statement, Schema.GLOBAL_SCHEMA);
      dbCommandRunner.runCommands(createIndexPattern);
    }

    // A fresh Reader is opened for each pass, because the DDL stream is consumed once. Reference
    // constraints are dropped before unique ones, since Postgres refuses to drop a unique
    // constraint that a foreign key depends on unless CASCADE is used. They are re-added in the
    // reverse order, since a foreign key needs the unique constraint on the referenced columns.
    if (dropConstraints) {
      // Drop reference constraints
      try (Reader ddlReader = m_schemaProvider.getSchemaDDL(SchemaType.GLOBAL)) {
        getDropConstraintCommandRunner(Schema.GLOBAL_SCHEMA, ddlReader, statement, alterTableReferenceConstraintPattern)
            .runCommands(alterTableReferenceConstraintPattern);
      }

      try (Reader ddlReader = m_schemaProvider.getSchemaDDL(SchemaType.GLOBAL)) {
        getDropConstraintCommandRunner(Schema.GLOBAL_SCHEMA, ddlReader, statement, alterTableUniqueConstraintPattern)
            .runCommands(alterTableUniqueConstraintPattern);
      }
    } else { // re-add reference constraints
      // Reapply unique constraints
      try (Reader ddlReader = m_schemaProvider.getSchemaDDL(SchemaType.GLOBAL)) {
        new DBCommandRunner(ddlReader, statement, Schema.GLOBAL_SCHEMA).runCommands(alterTableUniqueConstraintPattern);
      }
      // Reapply the reference constraints
      try (Reader ddlReader = m_schemaProvider.getSchemaDDL(SchemaType.GLOBAL)) {
        new DBCommandRunner(ddlReader, statement, Schema.GLOBAL_SCHEMA).runCommands(alterTableReferenceConstraintPattern);
      }
    }
  }

  /**
   * matches() requires the whole command to fit the pattern, so the replacement swaps out the
   * entire statement. For example, CREATE UNIQUE INDEX rule_idx ON global_cp_rule (rule_id)
   * becomes DROP INDEX IF EXISTS rule_idx. IF EXISTS lets a repeated drop succeed.
   */
  private DBCommandRunner getDropIndexCommandRunner(Schema schema, Reader ddlReader, Statement statement, final Pattern idxPat)
      throws FileNotFoundException {
    return new DBCommandRunner(ddlReader, statement, schema) {
      @Override
      protected String transformCommand(String command) {
        Matcher matcher = idxPat.matcher(command);
        if (matcher.matches()) {
          return matcher.replaceAll("DROP INDEX IF EXISTS $1");
        }
        return command;
      }
    };
  }

  /**
   * Rewrites a matching ADD CONSTRAINT statement into a guarded drop. For example, ALTER TABLE
   * global_cp_rule ADD CONSTRAINT fk_x FOREIGN KEY (policy_id) REFERENCES global_cp_policy
   * (policy_id) becomes ALTER TABLE IF EXISTS global_cp_rule DROP CONSTRAINT IF EXISTS fk_x.
   * Statements that do not match pass through unchanged.
   */
  private DBCommandRunner getDropConstraintCommandRunner(Schema schema, Reader ddlReader, Statement statement, final Pattern constrPat)
      throws FileNotFoundException {
    return new DBCommandRunner(ddlReader, statement, schema) {
      @Override
      protected String transformCommand(String command) {
        Matcher matcher = constrPat.matcher(command);
        if (matcher.matches()) {
          return matcher.replaceAll("ALTER TABLE IF EXISTS $1 DROP CONSTRAINT IF EXISTS $2");
        }
        return command;
      }
    };
  }

  /**
   * Each statement sets a sequence to the largest ID now in its table. Since setval marks that
   * value as used, the next nextval returns one more. For example, after three benchmarks are
   * stored, both benchmark sequences are set to 3 and the next benchmark gets 4. Most tables have
   * both a uid and an id sequence, while rationales and remediations have one each.
   */
  private void updateSequencesToMaxIDs(Connection conn) throws SQLException {
    try (Statement statement = conn.createStatement()) {
      statement.execute("SELECT SETVAL('nxglobal.cp_benchmark_benchmark_uid_seq', MAX(benchmark_uid)) FROM nxglobal.global_cp_benchmark");
      statement.execute("SELECT SETVAL('nxglobal.global_cp_benchmark_benchmark_id_seq', MAX(benchmark_id)) FROM nxglobal.global_cp_benchmark");
      statement.execute("SELECT SETVAL('nxglobal.cp_policy_policy_uid_seq', MAX(policy_uid)) FROM nxglobal.global_cp_policy");
      statement.execute("SELECT SETVAL('nxglobal.global_cp_policy_policy_id_seq', MAX(policy_id)) FROM nxglobal.global_cp_policy");
      statement.execute("SELECT SETVAL('nxglobal.cp_group_group_uid_seq', MAX(group_uid)) FROM nxglobal.global_cp_group");
      statement.execute("SELECT SETVAL('nxglobal.global_cp_group_group_id_seq', MAX(group_id)) FROM nxglobal.global_cp_group");
      statement.execute("SELECT SETVAL('nxglobal.cp_rule_rule_uid_seq', MAX(rule_uid)) FROM nxglobal.global_cp_rule");
      statement.execute("SELECT SETVAL('nxglobal.global_cp_rule_rule_id_seq', MAX(rule_id)) FROM nxglobal.global_cp_rule");
      statement.execute("SELECT SETVAL('nxglobal.cp_value_value_uid_seq', MAX(value_uid)) FROM nxglobal.global_cp_value");
      statement.execute("SELECT SETVAL('nxglobal.global_cp_value_value_id_seq', MAX(value_id)) FROM nxglobal.global_cp_value");
      statement.execute("SELECT SETVAL('nxglobal.cp_policy_items_uid_seq', MAX(uid)) FROM nxglobal.global_cp_policy_items");
      statement.execute("SELECT SETVAL('nxglobal.global_cp_policy_items_id_seq', MAX(id)) FROM nxglobal.global_cp_policy_items");
      statement.execute("SELECT SETVAL('nxglobal.cp_group_items_uid_seq', MAX(uid)) FROM nxglobal.global_cp_group_items");
      statement.execute("SELECT SETVAL('nxglobal.global_cp_group_items_id_seq', MAX(id)) FROM nxglobal.global_cp_group_items");
      statement.execute("SELECT SETVAL('nxglobal.cp_check_locator_check_locator_uid_seq', MAX(check_locator_uid)) FROM nxglobal.global_cp_check_locator");
      statement.execute("SELECT SETVAL('nxglobal.global_cp_check_locator_check_locator_id_seq', MAX(check_locator_id)) FROM nxglobal.global_cp_check_locator");
      statement.execute("SELECT SETVAL('nxglobal.global_policy_rule_rationale_rationale_id_seq', MAX(rationale_id)) FROM nxglobal.global_policy_rule_rationale");
      statement.execute("SELECT SETVAL('nxglobal.global_policy_rule_remediation_remediation_id_seq', MAX(remediation_id)) FROM nxglobal.global_policy_rule_remediation");
    }
  }

  /**
   * Build out the policy value selectors for export to the database.
   *
   * @param streamContainer    The Postgres streams to write content into.
   * @param policyValueSelectors The list of selectors to add to this association. The value uid will be implied.
   * @throws IOException Thrown if there was a problem writing this relation to the policy value selector stream.
   */
  private void createPolicyValueSelectors(PolicyImportStreamContainer streamContainer, Map<String, String> policyValueSelectors) throws IOException {
    // An empty map returns before the selector stream is even fetched. The current value counter
    // is the value reference, so this must run before that counter advances.
    if (policyValueSelectors.isEmpty()) {
      return;
    }
    final PostgresCopyOutputStream policyValueSelectorStream = streamContainer.getPolicyValueSelectorStream();
    for (Map.Entry<String, String> selectorEntry : policyValueSelectors.entrySet()) {
      policyValueSelectorStream.write(getPolicyValueSelectorRow(m_policyValueIDSequence, selectorEntry));
    }
  }

  /**
   * The factory is read when bulkImportBenchmarksAndPolicies starts, so a replacement takes effect
   * only for imports that begin after this call.
   */
  void setStreamContainerFactory(PolicyImportStreamContainerFactory streamContainerFactory) {
    m_streamContainerFactory = streamContainerFactory;
  }
}
