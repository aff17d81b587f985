package com.belbeno.nexpose.policy.repo;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.belbeno.assessment.policy.Policy;
import com.belbeno.assessment.policy.PolicyBenchmark;
import com.belbeno.assessment.policy.PolicyCheck;
import com.belbeno.assessment.policy.PolicyGroup;
import com.belbeno.assessment.policy.PolicyOperatorType;
import com.belbeno.assessment.policy.PolicyRule;
import com.belbeno.assessment.policy.PolicyValue;
import com.belbeno.assessment.policy.PolicyValueType;
import com.belbeno.model.scap.SupportedSchema;
import com.belbeno.nex.domain.policy.PolicyCheckID;
import com.belbeno.nex.domain.policy.PolicySource;
import com.belbeno.nex.system.db.DBConfig;
import com.belbeno.nex.system.db.connection.ConnectionPoolConfig;
import com.belbeno.nexpose.datastore.DBManager;
import com.belbeno.nexpose.datastore.DataStoreManager;
import com.belbeno.nexpose.testdb.ScratchSchema;

import java.io.File;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A policy written whole by the legacy policy repository through the shipped policies.xml, in the global
 * schema of the tests' database.
 */
class PolicyRepositoryTest
{
	@TempDir
	Path m_dir;

	/**
	 * A rule's check is linked to a value of a group written after the rule's, and an empty nested group
	 * leaves no link behind.
	 */
	@Test
	void createsAPolicyWhoseRuleReadsAValueOfALaterGroup() throws Exception
	{
		try (ScratchSchema schema = new ScratchSchema("nxglobal"))
		{
			schema.execute("INSERT INTO policy_benchmarks (benchmark_scope, benchmark_name, benchmark_version, schema_version) VALUES ('G', 'bench', '1.0', 'XCCDF120')");
			DBConfig config = new DBConfig(System.getProperty("pluginhost.jdbc.url", "jdbc:postgresql://127.0.0.1:5432/nexpose_plugin_test"));
			config.setCredentials(System.getProperty("pluginhost.jdbc.user", "pluginhost"), System.getProperty("pluginhost.jdbc.password", "pluginhost"));
			DBManager.initialize(m_dir.toFile(), config, new ConnectionPoolConfig(), null);
			DataStoreManager.setQueryDir(new File("install/shared/sql"));

			PolicyBenchmark benchmark = new PolicyBenchmark("bench", "1.0", SupportedSchema.XCCDF120, null);
			benchmark.getTypedID().setUniqueID(Long.parseLong(schema.column("SELECT benchmark_id FROM policy_benchmarks").get(0)));
			Policy policy = new Policy(benchmark, "p1", "1");
			PolicyGroup rules = new PolicyGroup(policy, "g1", "1", benchmark);
			PolicyGroup values = new PolicyGroup(policy, "g2", "1", benchmark);
			PolicyValue value = new PolicyValue(policy, "v1", "1", values, PolicyValueType.STRING, PolicyOperatorType.EQUALS, "x");
			value.setTitle("V1");
			PolicyRule rule = new PolicyRule(policy, "r1", "1", rules);
			PolicyCheck check = new PolicyCheck(new PolicyCheckID(PolicySource.valueOf("bench/oval.xml"), "oval:x:def:1", null));
			check.addValueIDs(Arrays.asList(value.getTypedID()));
			rule.setPolicyChecks(Arrays.asList(check));
			rules.addPolicyItem(new PolicyGroup(policy, "empty", "1", rules));
			rules.addPolicyItem(rule);
			values.addPolicyItem(value);
			policy.addPolicyItem(rules);
			policy.addPolicyItem(values);
			try (DataStoreManager dsm = DataStoreManager.getInstance())
			{
				new PolicyRepository(dsm).createPolicy(policy, true);
			}

			assertEquals(List.of("v1"), schema.column("SELECT i.item_name FROM policy_check_values c JOIN policy_items i ON i.item_id = c.value_id"));
		}
	}
}
