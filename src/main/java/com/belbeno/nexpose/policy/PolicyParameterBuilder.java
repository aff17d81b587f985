package com.belbeno.nexpose.policy;

import com.belbeno.assessment.policy.Policy;
import com.belbeno.assessment.policy.PolicyBenchmark;
import com.belbeno.assessment.policy.PolicyGroup;
import com.belbeno.assessment.policy.PolicyRule;
import com.belbeno.assessment.policy.PolicyValue;
import com.belbeno.nex.domain.policy.PolicyBenchmarkID;
import com.belbeno.nex.domain.policy.PolicyGroupID;
import com.belbeno.nex.domain.policy.PolicyID;
import com.belbeno.nex.domain.policy.PolicyRuleID;
import com.belbeno.nex.domain.policy.PolicyValueID;
import com.belbeno.nex.domain.policy.dao.PolicyBenchmarkSurrogateID;
import com.belbeno.nex.domain.policy.dao.PolicySurrogateID;
import com.belbeno.nex.domain.policy.type.PolicyRuleRoleCodeType;
import com.belbeno.nexpose.policy.oval.SimpleOvalTest;
import com.belbeno.spring.jdbc.query.parameters.Parameters;
import com.belbeno.util.StringUtils;

import java.sql.Types;

/**
 * This class contains {@link Parameters} building logic for {@link Policy} entities.
 */
public final class PolicyParameterBuilder
{
    /**
     * Creates {@link Parameters} from a {@link PolicyRule} to be used in PolicyRule Sqls.
     *
     * @param rule the {@link PolicyRule} to convert.
     *
     * @return the created {@link Parameters}.
     */
    public static Parameters toParameters(PolicyRule rule)
    {
        // Every key comes from the rule's typed ID chain (rule, then policy, then benchmark). The
        // rule's own object graph is not used for keys.
        PolicyRuleID typedID = rule.getTypedID();
        PolicyID policyID = typedID.getPolicyID();
        PolicyBenchmarkID benchmarkID = policyID.getPolicyBenchmarkID();
        // This stays null when the rule has no parent item, or when the parent item has no parent
        // type.
        String parentType = null;

        if (rule.getParentItem() != null && rule.getParentItem().getParentType() != null)
        {
            parentType = rule.getParentItem().getParentType().toString();
        }

        // parentType is bound with an explicit VARCHAR type so the driver can bind a null value.
        // role has a fallback: a rule with no role is stored with FULL's code, otherwise the code
        // is looked up by the role's display name. A null severity is bound as null. The
        // description has its whitespace collapsed before it is stored.
        Parameters parameters = Parameters.params()
                .set("benchmarkName", benchmarkID.getID())
                .set("benchmarkVersion", benchmarkID.getVersion())
                .set("policyName", policyID.getID())
                .set("ruleName", typedID.getID())
                .set("weight", rule.getWeight())
                .set("version", rule.getVersion())
                .set("role", rule.getRole()==null? PolicyRuleRoleCodeType.FULL.getCode():PolicyRuleRoleCodeType.getPolicyRuleRoleCode(rule
                    .getRole().getDisplayName()))
                .set("severity",rule.getSeverity()==null?null: rule.getSeverity().getDisplayName())
                .set("title", rule.getTitle())
                .set("hidden", rule.isHidden())
                .set("parentType", parentType, Types.VARCHAR)
                .set("description",
                        StringUtils.collapseWhitespace(rule.getDescription()));

        return parameters;
    }

    /**
     * Creates {@link Parameters} from a {@link PolicyGroup} to be used in PolicyGroup SQLs.
     *
     * @param group the {@link PolicyGroup} to convert.
     *
     * @return the created {@link Parameters}.
     */
    public static Parameters toParameters(PolicyGroup group)
    {
        // Unlike the rule overload, the keys here come from the group's owning Policy and
        // PolicyBenchmark objects, not from a typed ID. group.getPolicy() and
        // policy.getPolicyBenchmark() must both be non-null.
        Policy policy = group.getPolicy();
        PolicyBenchmark benchmark = policy.getPolicyBenchmark();
        String parentType = null;

        if (group.getParentItem() != null && group.getParentItem().getParentType() != null)
        {
            parentType = group.getParentItem().getParentType().toString();
        }

        // Same parentType rule as for rules: null when there is no parent or parent type, and
        // always bound as VARCHAR.
        Parameters parameters = Parameters.params()
                .set("groupName", group.getID())
                .set("policyName", policy.getID())
                .set("benchmarkName", benchmark.getID())
                .set("benchmarkVersion", benchmark.getVersion())
                .set("version", group.getVersion())
                .set("title", group.getTitle())
                .set("description",
                        StringUtils.collapseWhitespace(group.getDescription()))
                .set("hidden", group.isHidden())
                .set("weight", group.getWeight())
                .set("parentType", parentType, Types.VARCHAR);

        return parameters;
    }

    /**
     * Creates {@link Parameters} from a {@link PolicyGroupID} to be used in PolicyGroup SQLs.
     *
     * @param groupID the {@link PolicyGroupID} to convert.
     *
     * @return the created {@link Parameters}.
     */
    public static Parameters toParameters(PolicyGroupID groupID)
    {
        PolicyID policyID = groupID.getPolicyID();
        PolicyBenchmarkID benchmarkID = policyID.getPolicyBenchmarkID();

        // Key-only set for a group: group, policy, benchmark name and benchmark version. There is
        // no scope.
        Parameters parameters = Parameters.params()
                .set("groupName", groupID.getID())
                .set("policyName", policyID.getID())
                .set("benchmarkName", benchmarkID.getID())
                .set("benchmarkVersion", benchmarkID.getVersion());

        return parameters;
    }

    /**
     * Creates {@link Parameters} from a {@link PolicyValueID} to be used in PolicyValue SQLs.
     *
     * @param valueID the {@link PolicyValueID} to convert.
     *
     * @return the created {@link Parameters}.
     */
    public static Parameters toParameters(PolicyValueID valueID)
    {
        PolicyID policyID = valueID.getPolicyID();
        PolicyBenchmarkID benchmarkID = policyID.getPolicyBenchmarkID();

        Parameters parameters = Parameters.params()
                .set("valueName", valueID.getID())
                .set("policyName", policyID.getID())
                .set("benchmarkName", benchmarkID.getID())
                .set("benchmarkVersion", benchmarkID.getVersion());

        return parameters;
    }

    /**
     * Creates {@link Parameters} from a {@link PolicyRuleID} to be used in PolicyRule SQLs.
     *
     * @param ruleID the {@link PolicyRuleID} to convert.
     *
     * @return the created {@link Parameters}.
     */
    public static Parameters toParameters(PolicyRuleID ruleID)
    {
        PolicyID policyID = ruleID.getPolicyID();
        PolicyBenchmarkID benchmarkID = policyID.getPolicyBenchmarkID();

        // Unlike toParameters(PolicyRule), this key set includes the rule's scope as its short
        // string.
        Parameters parameters = Parameters.params()
                .set("benchmarkName", benchmarkID.getID())
                .set("benchmarkVersion", benchmarkID.getVersion())
                .set("policyName", policyID.getID())
                .set("ruleName", ruleID.getID())
                .set("scope", ruleID.getScope().getShortString());

        return parameters;
    }

    /**
     * Creates {@link Parameters} from a {@link PolicyRule} to be used in PolicyRule SQLs.
     *
     * @param rule      the {@link PolicyRule} to convert.
     * @param policyID  the policy ID to associate with the rule.
     * @param parentID  the parent ID to associate with the rule.
     *
     * @return the created {@link Parameters}.
     */
    public static Parameters toParameters(PolicyRule rule, long policyID, long parentID)
    {
        // Adds the numeric database keys to the full rule set. policyID and parentID are bound as
        // given, with no range check.
        return toParameters(rule).set("policyID", policyID).set("parentID", parentID);
    }

    /**
     * Creates {@link Parameters} from a {@link PolicyGroup} to be used in PolicyGroup SQLs.
     *
     * @param group     the {@link PolicyGroup} to convert.
     * @param policyID  the policy ID to associate with the group.
     * @param parentID  the parent ID to associate with the group.
     *
     * @return the created {@link Parameters}.
     */
    public static Parameters toParameters(PolicyGroup group, long policyID, long parentID)
    {
        return toParameters(group).set("policyID", policyID).set("parentID", parentID);
    }

    /**
     * Creates {@link Parameters} from a {@link PolicyValue} to be used in PolicyValue SQLs.
     *
     * @param value the {@link PolicyValue} to convert.
     * @param policyID  the policy ID to associate with the value.
     * @param parentID  the parent ID to associate with the value.
     *
     * @return the created {@link Parameters}.
     */
    public static Parameters toParameters(PolicyValue value, long policyID, long parentID)
    {
        return toParameters(value).set("policyID", policyID).set("parentID", parentID);
    }

    /**
     * Creates {@link Parameters} from a {@link Policy} to be used in Policy SQLs.
     *
     * @param policy the {@link Policy} to convert.
     *
     * @return the created {@link Parameters}.
     */
    public static Parameters toParameters(Policy policy)
    {
        PolicyBenchmarkID benchmarkID = policy.getPolicyBenchmarkID();

        Parameters parameters = Parameters.params()
                .set("benchmarkName", benchmarkID.getID())
                .set("benchmarkVersion", benchmarkID.getVersion())
                .set("policyName", policy.getID())
                .set("version", policy.getVersion())
                .set("title", policy.getTitle())
                .set("description",
                        StringUtils.collapseWhitespace(policy.getDescription()));

        return parameters;
    }

    /**
     * Creates {@link Parameters} from a {@link PolicyValue} to be used in PolicyValue SQLs.
     *
     * @param value the {@link PolicyValue} to convert.
     *
     * @return the created {@link Parameters}.
     */
    public static Parameters toParameters(PolicyValue value)
    {
        // The keys come from the value's typed ID chain, as they do for rules.
        PolicyValueID valueID = value.getTypedID();
        PolicyID policyID = valueID.getPolicyID();
        PolicyBenchmarkID benchmarkID = policyID.getPolicyBenchmarkID();

        // All variable IDs are flattened into the single variableID column.
        String variablesID = PolicyValue.convertVariableIDsToString(value.getVariableIDs());
        // A missing operator or type is bound as null. Otherwise the display name is stored, not
        // the enum constant.
        String operation = value.getOperator()==null ? null :
                value.getOperator().getDisplayName();
        String type =  value.getType()==null ? null:value.getType().getDisplayName();

        String parentType = null;
        if (value.getParentItem() != null && value.getParentItem().getParentType() != null)
        {
            parentType = value.getParentItem().getParentType().toString();
        }

        Parameters parameters = Parameters.params()
                .set("valueName", valueID.getID())
                .set("policyName", policyID.getID())
                .set("benchmarkName", benchmarkID.getID())
                .set("benchmarkVersion", benchmarkID.getVersion())
                .set("valueName", value.getID())
                .set("operation", operation)
                .set("type", type)
                .set("value", value.getValue())
                .set("title", value.getTitle())
                .set("version", value.getVersion())
                .set("hidden", value.isHidden())
                .set("variableID", variablesID)
                .set("parentType", parentType, Types.VARCHAR)
                .set("description", StringUtils.collapseWhitespace(value.getDescription()));

        return parameters;
    }

    /**
     * Creates {@link Parameters} from a {@link PolicyBenchmarkID} to be used in PolicyBenchmark SQLs.
     *
     * @param benchmarkID the {@link PolicyBenchmarkID} to convert.
     *
     * @return the created {@link Parameters}.
     */
    public static Parameters toParameters(PolicyBenchmarkID benchmarkID)
    {
        // Benchmark key set. The scope is included as its short string.
        Parameters parameters = Parameters.params()
                .set("benchmarkName", benchmarkID.getID())
                .set("benchmarkVersion", benchmarkID.getVersion())
                .set("scope", benchmarkID.getScope().getShortString());

        return parameters;
    }

    /**
     * Creates {@link Parameters} from a {@link PolicyBenchmarkSurrogateID} to be used in
     * PolicyBenchmark SQLs.
     *
     * @param benchmarkUID the {@link PolicyBenchmarkSurrogateID} to convert.
     *
     * @return the created {@link Parameters}.
     */
    public static Parameters toParameters(PolicyBenchmarkSurrogateID benchmarkUID)
    {
        // The surrogate ID object is bound as it is, without being unwrapped to a primitive.
        Parameters parameters = Parameters.params()
                .set("benchmarkUID", benchmarkUID);

        return parameters;
    }


    /**
     * Creates {@link Parameters} from a {@link PolicySurrogateID} to be used in
     * Policy SQLs.
     *
     * @param policyUID the {@link PolicySurrogateID} to convert.
     *
     * @return the created {@link Parameters}.
     */
    public static Parameters toParameters(PolicySurrogateID policyUID)
    {
        Parameters parameters = Parameters.params()
                .set("policyUID", policyUID);

        return parameters;
    }

    /**
     * Creates {@link Parameters} from a {@link PolicyID} to be used in Policy SQLs.
     *
     * @param policyID the {@link PolicyID} to convert.
     *
     * @return the created {@link Parameters}.
     */
    public static Parameters toParameters(PolicyID policyID)
    {
        PolicyBenchmarkID benchmarkID = policyID.getPolicyBenchmarkID();

        // Policy key set with scope. The same set serves the policy-wide deletes in
        // PolicyResultRepository.
        Parameters parameters = Parameters.params()
                .set("benchmarkName", benchmarkID.getID())
                .set("benchmarkVersion", benchmarkID.getVersion())
                .set("policyName", policyID.getID())
                .set("scope", policyID.getScope().getShortString());

        return parameters;
    }

    /**
     * Creates {@link Parameters} from a {@link PolicyID} to be used in Policy SQLs.
     *
     * @param policyID   the {@link PolicyID} to convert.
     * @param scanID     the scan ID to associate with the policy.
     * @param scanIDName the bind parameter key to associate the scan ID.
     *
     * @return the created {@link Parameters}.
     */
    public static Parameters toParameters(PolicyID policyID, long scanID, String scanIDName)
    {
        PolicyBenchmarkID benchmarkID = policyID.getPolicyBenchmarkID();

        // The caller picks the bind name for the scan ID, so queries that name the scan parameter
        // differently can share this builder. There is no scope here, unlike
        // toParameters(PolicyID).
        Parameters parameters = Parameters.params()
                .set(scanIDName, scanID)
                .set("benchmarkName", benchmarkID.getID())
                .set("benchmarkVersion", benchmarkID.getVersion())
                .set("policyName", policyID.getID());

        return parameters;
    }

    /**
     * Creates {@link Parameters} from a {@link Policy} to be used in Policy SQLs.
     *
     * @param policy      the {@link Policy} to convert.
     * @param policyScanID the scan ID to associate with the policy.
     * @param scanIDName  the bind parameter key to associate the scan ID.
     *
     * @return the created {@link Parameters}.
     */
    public static Parameters toParameters(Policy policy, long policyScanID, String scanIDName)
    {
        Parameters parameters = toParameters(policy);

        // The scan ID is added to the full policy set under the caller's bind name. A name that
        // matches an existing key replaces that entry.
        parameters.set(scanIDName, policyScanID);

        return parameters;
    }

    /**
     * Creates {@link Parameters} from a {@link SimpleOvalTest} to be used in SimpleOvalTest SqlS.
     *
     * @param test the {@link SimpleOvalTest} to convert.
     *
     * @return the created {@link Parameters}.
     */
    public static Parameters toParameters(SimpleOvalTest test)
    {
        // check_attr may be null and is typed VARCHAR for that reason. getExistence() and
        // getOperator() must be non-null, or a NullPointerException is thrown.
        Parameters parameters = Parameters.params().set("test_id", test.getID())
                .set("version", test.getVersion())
                .set("check_existence", test.getExistence().getValue())
                .set("check_attr", test.getCheck()!=null ?test.getCheck().getValue():null, Types
                    .VARCHAR)
                .set("state_operator", test.getOperator().getValue());

        return parameters;
    }

}
