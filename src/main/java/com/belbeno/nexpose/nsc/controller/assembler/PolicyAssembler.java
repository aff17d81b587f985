/*
 * Converts a Policy tree into JSON nodes for a tree-style editor and parses such JSON back into a
 * Policy. Marshalling starts at marshalNode, which builds each node's metadata through
 * marshalForMetadata and recurses into groups and rules through marshalForRulesAndGroups, while
 * values are written into the metadata "values" arrays rather than into children. Unmarshalling
 * reads the first element of a JSON array as the policy node and rebuilds benchmark, category and
 * silo ids from its metadata. It then calls unmarshalPolicyItems recursively on the metadata
 * values and the node children. Display strings come from the MessageSource in the constructor's
 * locale, and operator and boolean lists are cached in a static map shared by every instance.
 */
package com.belbeno.nexpose.nsc.controller.assembler;

import com.belbeno.assessment.policy.BasePolicyObject;
import com.belbeno.assessment.policy.IPolicyItemParent;
import com.belbeno.assessment.policy.Policy;
import com.belbeno.assessment.policy.PolicyBenchmark;
import com.belbeno.assessment.policy.PolicyCheck;
import com.belbeno.assessment.policy.PolicyGroup;
import com.belbeno.assessment.policy.PolicyItem;
import com.belbeno.assessment.policy.PolicyOperatorType;
import com.belbeno.assessment.policy.PolicyRule;
import com.belbeno.assessment.policy.PolicyRuleRole;
import com.belbeno.assessment.policy.PolicyRuleSeverity;
import com.belbeno.assessment.policy.PolicyValue;
import com.belbeno.assessment.policy.PolicyValueType;
import com.belbeno.multitenant.silo.SiloID;
import com.belbeno.nex.domain.policy.BasePolicyItemID;
import com.belbeno.nex.domain.policy.BasePolicyObjectID;
import com.belbeno.nex.domain.policy.PolicyBenchmarkID;
import com.belbeno.nex.domain.policy.PolicyCategoryID;
import com.belbeno.nex.domain.policy.PolicyCheckID;
import com.belbeno.nex.domain.policy.PolicyID;
import com.belbeno.nex.domain.policy.PolicyValueID;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.sf.json.JSONArray;
import net.sf.json.JSONException;
import net.sf.json.JSONObject;
import net.sf.json.JSONSerializer;

import org.springframework.context.MessageSource;

/**
 * Assembles policies to and from JSON.
 *
 * @see Policy
 * @see PolicyBenchmark
 */
public class PolicyAssembler extends ObjectAssembler<Policy> {

    /**
     * JSON keys used on both the marshalling and the unmarshalling side, so renaming one changes
     * the format in both directions.
     */
    private static final String OBJECT_ID = "objectID";
    private static final String OBJECT_TYPE = "objectType";
    private static final String TITLE = "title";
    private static final String DESCRIPTION = "description";
    private static final String VERSION = "version";
    private static final String CHILDREN = "children";
    private static final String META_DATA = "metadata";
    private static final String VALUE = "value";

    /**
     * Matched exactly, case-sensitive and untrimmed, by getParsedDescription; a description equal
     * to one of these is written out as an empty string.
     */
    private static final List<String> INVALID_DESCRIPTIONS = Arrays.asList("todo - description needed", "todo");

    private MessageSource m_messageSource;
    private Locale m_locale;

    /**
     * Cache keyed by value type, shared by all instances. It holds the operator list for each type
     * and, under BOOLEAN, the enabled/disabled value list. An entry is built on first use with the
     * messages and locale of whichever instance fills it.
     */
    private static HashMap<PolicyValueType, JSONArray> ms_valuesOperatorsMap = new HashMap<PolicyValueType, JSONArray>();

    /**
     * @param messageSource the message source.
     * @param locale        the locale.
     */
    public PolicyAssembler(MessageSource messageSource, Locale locale) {
        // Both are required because every display string, tooltip and localized title is looked up
        // through this pair.
        if (messageSource == null || locale == null) {
            throw new IllegalArgumentException("The message source or the locale is null.");
        }

        m_messageSource = messageSource;
        m_locale = locale;
    }

    /**
     * Marshal a policy to a JSON string.
     *
     * @param policy the policy.
     *
     * @return the JSON string.
     *
     * @throws IllegalArgumentException if the policy parameter is null.
     */
    public String marshalPolicy(Policy policy) {
        if (policy == null) {
            throw new IllegalArgumentException("Policy parameter cannot be null");
        }
        // marshalNode walks the whole tree, so the result is one JSON object for the policy with
        // nested children; unmarshalPolicy, by contrast, reads element 0 of a JSON array.
        JSONObject root = marshalNode(policy);
        return root.toString();
    }

    /**
     * Unmarshal a policy from a JSON string.
     *
     * @param jsonObject the JSON string.
     *
     * @return the unmarshalled policy.
     *
     * @throws JSONException throws this exception when JSON processing fails.
     */
    public Policy unmarshalPolicy(String jsonObject) throws JSONException {
        if (jsonObject == null) {
            throw new IllegalArgumentException("The policy json string parameter cannot be null.");
        }

        // The cast throws ClassCastException when the text is a JSON object rather than an array;
        // elements after the first are ignored.
        JSONArray nodes = (JSONArray) JSONSerializer.toJSON(jsonObject);
        JSONObject policyNode = nodes.getJSONObject(0);

        JSONObject metadata = policyNode.getJSONObject(META_DATA);
        // A blank siloID, which marshalNode writes for a global policy, becomes a null silo id for
        // the benchmark and category ids.
        String siloIDAsString = metadata.getString("siloID").trim();
        SiloID siloID = siloIDAsString.isEmpty() ? null : new SiloID(siloIDAsString);

        PolicyBenchmarkID policyBenchmarkID =
                        new PolicyBenchmarkID(
                                        metadata.getString("benchmarkName"),
                                        metadata.getString("benchmarkVersion"), siloID);
        // Only the benchmark id and category are restored; the second constructor argument is
        // passed as null.
        PolicyBenchmark policyBenchmark = new PolicyBenchmark(policyBenchmarkID, null);
        policyBenchmark.setPolicyCategoryID(new PolicyCategoryID(metadata.getString("category"), siloID));

        String version = metadata.getString("version");
        // An empty version string, which marshalForMetadata writes for a null version, maps back
        // to null.
        if (version.trim().isEmpty())
            version = null;
        // The policy id comes from the node's objectID, not from its metadata.
        Policy policy = new Policy(policyBenchmark, policyNode.getString(OBJECT_ID), version);
        // Description is optional here, but title, category, benchmarkName, benchmarkVersion,
        // version, siloID and values must be present, since getString and getJSONArray throw
        // JSONException on a missing key.
        if (metadata.containsKey("description"))
            policy.setDescription(metadata.getString(DESCRIPTION));
        policy.setTitle(metadata.getString("title"));

        // Unmarshal policy values.
        List<PolicyItem<? extends BasePolicyItemID>> policyItems = new ArrayList<PolicyItem<? extends BasePolicyItemID>>();
        // Values are added before rules and groups, so the final item list is the metadata values
        // followed by the children. Both calls use the benchmark as parent.
        policyItems.addAll(unmarshalPolicyItems(policy, policy.getPolicyBenchmark(), metadata.getJSONArray("values")));

        // Unmarshal policy items.
        policyItems.addAll(unmarshalPolicyItems(policy, policy.getPolicyBenchmark(), policyNode.getJSONArray(CHILDREN)));

        policy.setPolicyItems(policyItems);

        return policy;
    }

    /**
     * @param array the rules, groups and values.
     *
     * @return the unmarshalled list of rules, groups and values.
     */
    private List<PolicyItem<? extends BasePolicyItemID>> unmarshalPolicyItems(Policy policy, IPolicyItemParent parent,
                                                                              JSONArray array) {
        // Builds one item per array element, choosing the subtype from objectType. Groups recurse
        // with the group itself as parent, so the parent chain mirrors the JSON nesting.
        List<PolicyItem<? extends BasePolicyItemID>> result = new ArrayList<PolicyItem<? extends BasePolicyItemID>>();

        for (int i = 0; i < array.size(); i++) {
            JSONObject child = array.getJSONObject(i);
            // objectType must be the exact name of a PolicyItemType constant, otherwise valueOf
            // throws IllegalArgumentException.
            PolicyItem.PolicyItemType policyItemType = PolicyItem.PolicyItemType.valueOf(child.getString(OBJECT_TYPE));
            JSONObject metadata = child.getJSONObject(META_DATA);

            String id = child.getString(OBJECT_ID);
            String version = metadata.getString(VERSION);
            if (version.trim().isEmpty())
                version = null;
            PolicyItem<? extends BasePolicyItemID> policyItem = null;

            switch (policyItemType) {
                case VALUE:
                    // valueType and operator must be enum constant names; the value is kept as the
                    // raw string from metadata.
                    PolicyValue policyValue =
                            new PolicyValue(policy, id, version, parent,
                                            PolicyValueType.valueOf(metadata.getString("valueType")),
                                            PolicyOperatorType.valueOf(metadata.getString("operator")),
                                            metadata.getString(VALUE));
                    policyValue.setSelectors(unmarshalValueSelectors(metadata.getJSONArray("selectorList")));
                    // A blank variableID leaves the value's variable ids unset instead of parsing
                    // an empty string.
                    String variableID = metadata.getString("variableID").trim();
                    if (!variableID.isEmpty())
                        policyValue.setVariableIDs(PolicyValue.parseVariableIDsFromString(variableID));
                    policyItem = policyValue;
                    break;
                case RULE:
                    PolicyRule rule = new PolicyRule(policy, id, version, parent);
                    // The weight is read as a double and converted with BigDecimal.valueOf, which
                    // goes through the double's canonical string, so 0.1 becomes exactly 0.1
                    // rather than the binary expansion.
                    rule.setWeight(BigDecimal.valueOf(metadata.getDouble("weight")));
                    rule.setSeverity(PolicyRuleSeverity.valueOf(metadata.getString("severity")));
                    rule.setRole(PolicyRuleRole.valueOf(metadata.getString("role")));
                    // Check value ids are tied to the policy's id, not to the rule's parent.
                    rule.setPolicyChecks(unmarshalPolicyChecks(policy.getTypedID(), metadata.getJSONArray("checks")));
                    policyItem = rule;
                    break;
                case GROUP:
                    PolicyGroup group = new PolicyGroup(policy, id, version, parent);
                    group.setWeight(BigDecimal.valueOf(metadata.getDouble("weight")));
                    // A group's children array is optional, since optJSONArray gives null when it
                    // is absent, but its metadata values array is required. Nested rules and
                    // groups come before values in the group's item list.
                    JSONArray children = child.optJSONArray(CHILDREN);
                    List<PolicyItem<? extends BasePolicyItemID>> items =
                            unmarshalPolicyItems(policy, group, children == null ? new JSONArray() : children);
                    items.addAll(unmarshalPolicyItems(policy, group, metadata.getJSONArray("values")));
                    group.setPolicyItems(items);
                    policyItem = group;
                    break;
                default:
                    break;
            }

            // Set common properties
            policyItem.setHidden(Boolean.valueOf(metadata.getString("hidden")));
            // Title is required for every item type, while description is optional.
            policyItem.setTitle(metadata.getString(TITLE));
            if (metadata.containsKey("description")) {
                // The description is trimmed, and an empty or whitespace-only one leaves the
                // item's description unset.
                String description = metadata.getString("description").trim();
                if (description != null && !description.isEmpty())
                    policyItem.setDescription(description);
            }

            result.add(policyItem);
        }
        return result;
    }

    /**
     * Only a PolicyValue whose title equals its id, ignoring case, gets a localized title. The id
     * is used as the message key and the title as the default. For example, id "minLength" with
     * title "MINLENGTH" yields the "minLength" message, or "MINLENGTH" if no such key exists.
     */
    private String selectTitle(BasePolicyObject<? extends BasePolicyObjectID> policyObject) {
        if (policyObject instanceof PolicyValue && policyObject.getID().equalsIgnoreCase(policyObject.getTitle())) {
            return m_messageSource.getMessage(policyObject.getID(), null, policyObject.getTitle(), m_locale);
        }

        return policyObject.getTitle();
    }

    /**
     * Returns "" for a null description, a placeholder from INVALID_DESCRIPTIONS, or a value
     * description that only repeats the id. For example, description " pwdLen " on a value with id
     * "PWDLEN" compares equal after trimming and ignoring case, so it yields "".
     */
    private String getParsedDescription(BasePolicyObject<?> policyObject) {
        String description = policyObject.getDescription();

        if (description == null || INVALID_DESCRIPTIONS.contains(description)) {
            return "";
        }

        if (policyObject instanceof PolicyValue && description.trim().equalsIgnoreCase(policyObject.getID().trim())) {
            return "";
        }

        return description;
    }

    /**
     * @param policyID the policy the checks belong to.
     * @param checks   the checks data.
     *
     * @return the unmarshalled list of policy checks.
     */
    private List<PolicyCheck> unmarshalPolicyChecks(PolicyID policyID, JSONArray checks) {
        // Each check's valueIDs entries become PolicyValueIDs under the given policy id. The check
        // id is converted with the policy's silo id.
        List<PolicyCheck> result = new ArrayList<PolicyCheck>();

        for (int i = 0; i < checks.size(); i++) {
            JSONObject child = checks.getJSONObject(i);

            JSONArray valueIDs = child.getJSONArray("valueIDs");
            List<PolicyValueID> ids = new ArrayList<PolicyValueID>();
            for (int j = 0; j < valueIDs.size(); j++) {
                ids.add(new PolicyValueID(policyID, valueIDs.getJSONObject(j).getString("valueID")));
            }

            // marshalPolicyChecks writes the qualified id, which is turned back into a
            // PolicyCheckID here using the silo of the owning policy.
            PolicyCheck policyCheck = new PolicyCheck(PolicyCheckID.convertPolicyCheckID(child.getString(OBJECT_ID), policyID.getSiloID()));
            policyCheck.addValueIDs(ids);
            result.add(policyCheck);
        }

        return result;
    }

    /**
     * @param valueSelectors the selector list data.
     *
     * @return the unmarshalled map of selector values.
     */
    private Map<String, String> unmarshalValueSelectors(JSONArray valueSelectors) {
        // If the same selector appears twice, the later entry's value replaces the earlier one.
        Map<String, String> map = new HashMap<String, String>();

        for (int i = 0; i < valueSelectors.size(); i++) {
            JSONObject child = valueSelectors.getJSONObject(i);
            map.put(child.getString("selector"), child.getString(VALUE));
        }

        return map;
    }

    /**
     * Marshals rules and groups to sub-nodes of a parent node.
     *
     * @param policyItems the rules and groups.
     *
     * @return the rules and groups as JSON objects.
     */
    private JSONArray marshalForRulesAndGroups(List<PolicyItem<? extends BasePolicyItemID>> policyItems) {
        // Values are skipped here because marshalForMetadata writes them into the metadata
        // "values" array. Only groups and rules become child nodes.
        JSONArray jsonArray = new JSONArray();
        for (PolicyItem<?extends BasePolicyItemID> child : policyItems) {
            if (child.getItemType().equals(PolicyItem.PolicyItemType.GROUP) || child.getItemType().equals(PolicyItem.PolicyItemType.RULE)) {
                JSONObject jsonChild = marshalNode(child);
                jsonArray.add(jsonChild);
            }
        }

        return jsonArray;
    }

    /**
     * @param policyValues the list of policy values.
     *
     * @return the policy values to be output as JSON data.
     */
    private JSONArray marshalPolicyValues(List<PolicyValue> policyValues) {
        // Value nodes carry only objectID, objectType and metadata. They have none of the label,
        // title, labelStyle or children fields that marshalNode adds.
        JSONArray jsonArray = new JSONArray();

        for (PolicyValue child : policyValues) {
            JSONObject metadata = marshalForMetadata(child);

            JSONObject jsonNode = new JSONObject();
            jsonNode.element(OBJECT_ID, child.getID());
            jsonNode.element(OBJECT_TYPE, child.getItemType().name());
            jsonNode.element(META_DATA, metadata);

            jsonArray.add(jsonNode);
        }

        return jsonArray;
    }

    /**
     * @param policyChecks the set of policy checks.
     *
     * @return the policy checks to be output as JSON data.
     */
    private JSONArray marshalPolicyChecks(Collection<PolicyCheck> policyChecks) {
        JSONArray jsonRules = new JSONArray();
        for (PolicyCheck child : policyChecks) {
            JSONObject jsonRule = new JSONObject();
            // The qualified id is written here, while unmarshalPolicyChecks rebuilds the id
            // through convertPolicyCheckID with the policy's silo.
            jsonRule.element(OBJECT_ID, child.getID().getQualifiedID());

            JSONArray jsonValueIDs = new JSONArray();
            for (PolicyValueID ruleValueID : child.getPolicyValueIDs()) {
                JSONObject jsonValueID = new JSONObject();
                // Only the value's own id is written; unmarshalPolicyChecks re-attaches the policy
                // id when reading it back.
                jsonValueID.element("valueID", ruleValueID.getID());
                jsonValueIDs.add(jsonValueID);
            }
            jsonRule.element("valueIDs", jsonValueIDs);
            jsonRules.add(jsonRule);
        }

        return jsonRules;
    }

    /**
     * Builds a two-entry list, enabled with value 1 and disabled with value 0, and caches it under
     * the BOOLEAN key so later calls return the same array.
     */
    private JSONArray marshalForBooleanValues() {
        JSONArray booleanValues = ms_valuesOperatorsMap.get(PolicyValueType.BOOLEAN);
        if (booleanValues == null) {
            booleanValues = new JSONArray();
            JSONObject trueValue = new JSONObject();
            trueValue.element("displayName", m_messageSource.getMessage("PolicyEditor.policyValue.value.enabled", null, m_locale));
            trueValue.element(VALUE, 1);
            booleanValues.add(trueValue);
            JSONObject falseValue = new JSONObject();
            falseValue.element("displayName", m_messageSource.getMessage("PolicyEditor.policyValue.value.disabled", null, m_locale));
            falseValue.element(VALUE, 0);
            booleanValues.add(falseValue);

            ms_valuesOperatorsMap.put(PolicyValueType.BOOLEAN, booleanValues);
        }

        return booleanValues;
    }

    /**
     * Entries are emitted in the map's iteration order, each as a value/selector pair that
     * unmarshalValueSelectors reads back.
     */
    private JSONArray marshalForValueSelectors(Map<String, String> selectors) {
        JSONArray selectorList = new JSONArray();
        for(Map.Entry<String, String> entry : selectors.entrySet()) {
            JSONObject selectorValue = new JSONObject();
            selectorValue.element(VALUE, entry.getValue());
            selectorValue.element("selector", entry.getKey());
            selectorList.add(selectorValue);
        }
        return selectorList;
    }

    /**
     * Operators for a value type.
     *
     * @param valueType the value type.
     *
     * @return the list of corresponding operators.
     */
    private JSONArray marshalForOperators(PolicyValueType valueType) {
        // The operators come from valueType.getOperators(). An operator outside the seven cases
        // handled below gets a value but no displayName.
        JSONArray valuesOperators = ms_valuesOperatorsMap.get(valueType);
        if (valuesOperators == null) {
            valuesOperators = new JSONArray();
            for (PolicyOperatorType operator : valueType.getOperators()) {
                JSONObject child = new JSONObject();
                child.element(VALUE, operator.name());
                switch (operator) {
                    case EQUALS:
                        child.element("displayName", m_messageSource.getMessage("PolicyEditor.policyValue.operator.equals", null, m_locale));
                        break;
                    case NOT_EQUAL:
                        child.element("displayName", m_messageSource.getMessage("PolicyEditor.policyValue.operator.notEqual", null, m_locale));
                        break;
                    case LESS_THAN:
                        child.element("displayName", m_messageSource.getMessage("PolicyEditor.policyValue.operator.lessThan", null, m_locale));
                        break;
                    case GREATER_THAN:
                        child.element("displayName", m_messageSource.getMessage("PolicyEditor.policyValue.operator.greaterThan", null, m_locale));
                        break;
                    case LESS_THAN_OR_EQUAL:
                        child.element("displayName", m_messageSource.getMessage("PolicyEditor.policyValue.operator.lessThanOrEqual", null, m_locale));
                        break;
                    case GREATER_THAN_OR_EQUAL:
                        child.element("displayName", m_messageSource.getMessage("PolicyEditor.policyValue.operator.greaterThanOrEqual", null, m_locale));
                        break;
                    case PATTERN_MATCH:
                        child.element("displayName", m_messageSource.getMessage("PolicyEditor.policyValue.operator.patternMatch", null, m_locale));
                        break;
                    default:
                        break;
                }
                valuesOperators.add(child);
            }
            // The array is cached under its value type, so every later call for that type returns
            // this same JSONArray instance.
            ms_valuesOperatorsMap.put(valueType, valuesOperators);
        }
        return valuesOperators;
    }

    /**
     * Marshals an individual node's metadata.
     *
     * @param policyObject the policy item.
     *
     * @return the policy item as a JSON object.
     */
    private JSONObject marshalForMetadata(BasePolicyObject<? extends BasePolicyObjectID> policyObject) {

        // Shared by every node kind. Description, title, titleRequired and version are always
        // written, and the rest depends on the object's type.
        JSONObject jsonMetaData = new JSONObject();

        jsonMetaData.element("description", getParsedDescription(policyObject));
        jsonMetaData.element(TITLE, selectTitle(policyObject));
        // A constant flag. It is never read back by unmarshalling.
        jsonMetaData.element("titleRequired", 1);
        jsonMetaData.element("description", getParsedDescription(policyObject));
        String version = policyObject.getVersion();
        // A null version becomes "" so the unmarshalling side can map it back to null.
        jsonMetaData.element(VERSION, version == null ? "" : version);

        // Item-specific fields for groups, rules and values, or policy-level fields for a Policy.
        // Any other object gets only the common fields.
        if (policyObject instanceof PolicyItem<?>) {
            PolicyItem<? extends BasePolicyItemID> policyItem = (PolicyItem<? extends BasePolicyItemID>) policyObject;
            // Written as a JSON boolean. unmarshalPolicyItems reads it with getString and
            // Boolean.valueOf, so "true" in any case means hidden.
            jsonMetaData.element("hidden", policyItem.isHidden());
            switch (policyItem.getItemType()) {
                case GROUP:
                    PolicyGroup policyGroup = (PolicyGroup) policyItem;
                    // The group's values are nested in its metadata, while its rules and groups go
                    // under the node's children through marshalNode.
                    jsonMetaData.element("values", marshalPolicyValues(policyGroup.getPolicyValues()));
                    jsonMetaData.element("weight", policyGroup.getWeight());
                    break;
                case RULE:
                    PolicyRule policyRule = (PolicyRule) policyItem;
                    jsonMetaData.element("checks", marshalPolicyChecks(policyRule.getPolicyChecks()));
                    jsonMetaData.element("severity", policyRule.getSeverity().name());
                    jsonMetaData.element("role", policyRule.getRole().name());
                    jsonMetaData.element("weight", policyRule.getWeight());
                    break;
                case VALUE:
                    PolicyValue policyValue = (PolicyValue) policyItem;

                    //Used to know what operators are expected
                    jsonMetaData.element("valueType", policyValue.getType().name());

                    jsonMetaData.element("operator", policyValue.getOperator().name());

                    // Boolean values get a fixed enabled/disabled valueList instead of an
                    // operatorList.
                    if(policyValue.getType() == PolicyValueType.BOOLEAN) {
                        jsonMetaData.element("valueList", marshalForBooleanValues());
                    } else {
                        jsonMetaData.element("operatorList", marshalForOperators(policyValue.getType()));
                    }

                    jsonMetaData.element(VALUE, policyValue.getValue());
                    String variableIDAsString = PolicyValue.convertVariableIDsToString(policyValue.getVariableIDs());
                    jsonMetaData.element("variableID", variableIDAsString == null ? "" : variableIDAsString);

                    jsonMetaData.element("selectorList", marshalForValueSelectors(policyValue.getSelectors()));

                    break;
                default:
                    break;
            }
        } else if (policyObject instanceof Policy) {
            Policy policy = (Policy) policyObject;
            // siloID is not written here; marshalNode adds it to this metadata afterwards, and
            // unmarshalPolicy requires it.
            jsonMetaData.element("category", policy.getPolicyCategoryID().getID());
            jsonMetaData.element("benchmarkName", policy.getPolicyBenchmarkID().getID());
            jsonMetaData.element("benchmarkVersion", policy.getPolicyBenchmarkID().getVersion());
            // The policy's values are copied into an ArrayList because marshalPolicyValues takes a
            // List.
            jsonMetaData.element("values", marshalPolicyValues(new ArrayList<PolicyValue>(policy.getPolicyValues())));
        }

        return jsonMetaData;
    }

    /**
     * @param policyObject the policy object.
     *
     * @return the node as a JSON object.
     */
    private JSONObject marshalNode(BasePolicyObject<? extends BasePolicyObjectID> policyObject) {

        // Metadata is built first so that the Policy branch below can add siloID to it before it
        // is attached to the node.
        JSONObject jsonNode = new JSONObject();
        JSONObject jsonMetaData = marshalForMetadata(policyObject);

        if (policyObject instanceof PolicyItem) {
            // Item nodes use their PolicyItemType as objectType, and unmarshalPolicyItems parses
            // it back with valueOf.
            jsonNode.element(OBJECT_TYPE, ((PolicyItem<?>) policyObject).getItemType());
            if (policyObject instanceof PolicyGroup) {
                PolicyGroup group = (PolicyGroup) policyObject;
                jsonNode.element(CHILDREN, marshalForRulesAndGroups(group.getPolicyItems()));
                // The node-level title is a localized tooltip. The object's real title is carried
                // in the metadata title and in label and objectTitle.
                jsonNode.element(TITLE, m_messageSource.getMessage("PolicyEditor.policyGroupNode.tooltip", null, m_locale));
            } else {
                jsonNode.element(TITLE, m_messageSource.getMessage("PolicyEditor.policyRuleNode.tooltip", null, m_locale));
            }
        } else if (policyObject instanceof Policy){
            Policy policy = (Policy) policyObject;
            // The policy's objectType is its class's simple name upper-cased, so a Policy instance
            // gives "POLICY".
            jsonNode.element(OBJECT_TYPE, policy.getClass().getSimpleName().toUpperCase());
            // A global policy gets an empty siloID, which unmarshalPolicy turns back into a null
            // SiloID.
            jsonMetaData.element("siloID", policyObject.isGlobal() ? "" : policyObject.getSiloID().getID());
            jsonNode.element(CHILDREN, marshalForRulesAndGroups(policy.getPolicyItems()));
            jsonNode.element(TITLE, m_messageSource.getMessage("PolicyEditor.policyNode.tooltip", null, m_locale));
        } else {
            throw new IllegalArgumentException("Unsupported object type " + policyObject.getClass().getName() + " is not supported for marshaling.");
        }

        // Derived from objectType, so a group node gets "icon-group" and a policy node gets
        // "icon-policy".
        jsonNode.element("labelStyle", "icon-" + jsonNode.getString(OBJECT_TYPE).toLowerCase());
        jsonNode.element(META_DATA, jsonMetaData);

        jsonNode.element("type", "text");
        // label and objectTitle use the raw title, unlike metadata title, which goes through
        // selectTitle.
        jsonNode.element("label", policyObject.getTitle());
        jsonNode.element(OBJECT_ID, policyObject.getID());
        jsonNode.element("objectTitle", policyObject.getTitle());
        // Stored as the string "false", not a JSON boolean, so every node starts collapsed.
        jsonNode.element("expanded", "false"); // Expanded/collapsed nodes.

        return jsonNode;
    }
}
