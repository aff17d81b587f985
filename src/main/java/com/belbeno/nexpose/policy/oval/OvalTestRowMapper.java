/*
 * Rebuilds a SimpleOvalTest from one result-set row. A PolicyIDRowMapper, built once with the silo
 * ID provider, decodes the policy ID from the same row. The rule name is then paired with that
 * policy ID to form the rule ID, and the three enumeration columns are turned back into OVAL
 * enumerations by string lookup.
 */
package com.belbeno.nexpose.policy.oval;

import com.belbeno.framework.plugin.oval.common.OvalCheckEnumeration;
import com.belbeno.framework.plugin.oval.common.OvalExistenceEnumeration;
import com.belbeno.framework.plugin.oval.common.OvalOperatorEnumeration;
import com.belbeno.multitenant.silo.ISiloIDProvider;
import com.belbeno.nex.domain.policy.PolicyID;
import com.belbeno.nex.domain.policy.PolicyRuleID;
import com.belbeno.nex.domain.policy.dao.PolicyBenchmarkSurrogateID;
import com.belbeno.nex.domain.policy.dao.PolicyIDRowMapper;
import com.belbeno.nex.domain.policy.dao.PolicyRuleSurrogateID;
import com.belbeno.spring.jdbc.mapper.BaseRowMapper;

import java.sql.ResultSet;
import java.sql.SQLException;

public class OvalTestRowMapper extends BaseRowMapper<SimpleOvalTest> {

    private PolicyIDRowMapper m_policyIDRowMapper;

    public OvalTestRowMapper(ISiloIDProvider siloIDProvider) {
        // One mapper per instance, reused for every row.
        m_policyIDRowMapper = new PolicyIDRowMapper(siloIDProvider);
    }

    @Override
    protected SimpleOvalTest processRow(final ResultSet resultSet) throws SQLException {

        PolicyBenchmarkSurrogateID benchmarkUID = new PolicyBenchmarkSurrogateID(resultSet.getLong("benchmark_uid"));

        PolicyRuleSurrogateID ruleUID = new PolicyRuleSurrogateID(resultSet.getLong("rule_uid"));

        OvalTestSurrogateID testUID = new OvalTestSurrogateID(resultSet.getLong("test_uid"));

        // The benchmark ID passed to the result comes from this policy ID, not from the
        // benchmark_uid column.
        PolicyID policyID = m_policyIDRowMapper.processRow(resultSet);

        PolicyRuleID policyRuleID = new PolicyRuleID(policyID, resultSet.getString("rule_name"));

        String testID = resultSet.getString("test_id");

        // getInt returns 0 for a SQL NULL, so a missing version becomes 0 rather than a null
        // Integer.
        Integer testVersion = resultSet.getInt("test_version");

        OvalExistenceEnumeration ovalExistence = OvalExistenceEnumeration.getOvalExistence(resultSet.getString("check_existence"));

        OvalCheckEnumeration ovalCheck = OvalCheckEnumeration.getOvalCheck(resultSet.getString("check_attr"));

        OvalOperatorEnumeration ovalOperator = OvalOperatorEnumeration.getOvalOperator(resultSet.getString("state_operator"));

        return new SimpleOvalTest(testID, testVersion, policyID.getPolicyBenchmarkID(), policyRuleID, ovalExistence, ovalCheck, ovalOperator);

    }
}
