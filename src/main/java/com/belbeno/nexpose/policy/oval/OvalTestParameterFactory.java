/*
 * Builds the named parameter set for writing one SimpleOvalTest per batch entry. The benchmark UID
 * and the rule-ID-to-UID map are fixed at construction and shared by every test. Each test
 * supplies its own ID, version and enumeration values.
 */
package com.belbeno.nexpose.policy.oval;

import com.belbeno.contracts.Contracts;
import com.belbeno.nex.domain.policy.PolicyRuleID;
import com.belbeno.nex.domain.policy.dao.PolicyBenchmarkSurrogateID;
import com.belbeno.nex.domain.policy.dao.PolicyRuleSurrogateID;
import com.belbeno.spring.jdbc.query.parameters.BatchableParameterFactory;
import com.belbeno.spring.jdbc.query.parameters.Parameters;

import java.util.Map;

public class OvalTestParameterFactory extends BatchableParameterFactory<SimpleOvalTest> {

    public static final String BENCHMARK_UID_PARAM = "benchmarkUID";
    public static final String RULE_UID_PARAM = "ruleUID";

    public static final String OVAL_TEST_ID_PARAM = "testID";

    public static final String VERSION_PARAM = "version";
    public static final String CHECK_EXISTENCE_PARAM = "checkExistence";
    public static final String CHECK_PARAM = "checkAttr";
    public static final String STATE_OPERATOR_PARAM = "stateOperator";
    private PolicyBenchmarkSurrogateID m_benchmarkUID;
    /**
     * Looked up once per test to turn that test's rule ID into the stored rule UID.
     */
    private Map<PolicyRuleID, PolicyRuleSurrogateID> m_ruleIDsToUIDs;

    public OvalTestParameterFactory(final PolicyBenchmarkSurrogateID benchmarkUID, final Map<PolicyRuleID, PolicyRuleSurrogateID> ruleIDsToUIDs) {
        m_benchmarkUID = Contracts.nonNullValue(benchmarkUID, "benchmark UID");
        m_ruleIDsToUIDs = Contracts.nonNullValue(ruleIDsToUIDs, "rule ID map");
    }

    @Override
    public Parameters newParameters(final SimpleOvalTest test) {
        // The three enumerations are bound by their getValue form rather than as enum objects. A
        // test whose rule ID has no entry in the map gets the map's missing-key result as its rule
        // UID, which is null for the standard maps.
        return Parameters.params()
                .set(BENCHMARK_UID_PARAM, m_benchmarkUID)
                .set(RULE_UID_PARAM, m_ruleIDsToUIDs.get(test.getRuleID()))
                .set(OVAL_TEST_ID_PARAM, test.getID())
                .set(VERSION_PARAM, test.getVersion())
                .set(CHECK_EXISTENCE_PARAM, test.getExistence().getValue())
                .set(CHECK_PARAM, test.getCheck().getValue())
                .set(STATE_OPERATOR_PARAM, test.getOperator().getValue());
    }
}
