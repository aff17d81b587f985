package com.belbeno.nexpose.policy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.belbeno.assessment.policy.Policy;
import com.belbeno.assessment.policy.PolicyBenchmark;
import com.belbeno.assessment.policy.PolicyGroup;
import com.belbeno.assessment.policy.PolicyRule;
import com.belbeno.assessment.policy.PolicySummary;
import com.belbeno.model.scap.SupportedSchema;
import com.belbeno.multitenant.silo.SiloID;
import com.belbeno.nex.domain.policy.PolicyID;
import com.belbeno.nex.domain.policy.PolicyRuleID;
import com.belbeno.nex.domain.policy.type.PolicyResultType;
import com.belbeno.nex.nsc.asset.node.NodeID;
import com.belbeno.nexpose.scan.ScanRepository;
import com.belbeno.nexpose.testdb.ScratchSchema;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * A benchmark's policy loaded into the shipped schema, its results on a node read back, and removed.
 */
class PolicyRepositoryTest
{
	/**
	 * The policy's group and rules are stored; a node whose scan passed one rule and failed the other
	 * shows both results and fails the policy; removing the policy's results leaves none.
	 */
	@Test
	void loadsAPolicyAndReadsAndRemovesItsResults() throws Exception
	{
		try (ScratchSchema schema = new ScratchSchema("policy_repository_test"))
		{
			schema.execute("INSERT INTO policy_benchmarks (benchmark_scope, benchmark_name, benchmark_version, schema_version) VALUES ('G', 'bench', '1.0', 'XCCDF120');"
				+ "INSERT INTO assets (asset_id, ip_address) VALUES (1, '10.0.0.1'); INSERT INTO scans (scan_id, status, end_time) VALUES (1, 'C', now());"
				+ "INSERT INTO nodes (node_id, scan_id, asset_id) VALUES (1, 1, 1)");
			GlobalPolicyRepository content = new GlobalPolicyRepository();
			content.setDataSource(schema.getDataSource());
			content.setQueries(schema.queries("policy-content.xml"));
			PolicyBenchmark benchmark = new PolicyBenchmark("bench", "1.0", SupportedSchema.XCCDF120, null);
			Policy policy = new Policy(benchmark, "p1", "1");
			PolicyGroup group = new PolicyGroup(policy, "g1", "1", benchmark);
			group.addPolicyItem(new PolicyRule(policy, "r1", "1", group));
			policy.addPolicyItem(group);
			policy.addPolicyItem(new PolicyRule(policy, "r2", "1", benchmark));
			content.createPolicies(Arrays.asList(policy), benchmark.getTypedID(), true);
			assertEquals(2, content.getPolicyForComparison(policy.getTypedID()).getPolicyItems().size());

			schema.execute("INSERT INTO policy_check_results (asset_id, rule_id, scan_id, status) SELECT 1, item_id, 1, CASE item_name WHEN 'r1' THEN 1 ELSE 2 END"
				+ " FROM policy_items WHERE item_type = 'RULE'; INSERT INTO scan_policies VALUES (1, 'G', 'p1', 'bench', '1.0')");
			ScanRepository scans = new ScanRepository().setDataSource(schema.getDataSource()).setQueries(schema.queries("scans.xml"));
			PolicyRepository repository = new PolicyRepository().setDataSource(schema.getDataSource());
			repository.setQueries(schema.queries("policy-content.xml"));
			repository.setSiloIDProvider(() -> new SiloID("default"));
			repository.setScanRepository(scans);
			PolicyID policyID = new PolicyID(benchmark.getTypedID(), "p1");
			NodeID node = new NodeID(1L);
			assertEquals(2, repository.getPolicyRuleResults(node, policyID).size());
			List<PolicySummary> summaries = repository.getPolicySummaries(node);
			assertEquals(1, summaries.size());
			assertEquals(PolicyResultType.FAIL, summaries.get(0).getPolicyResultType());

			PolicyResultRepository results = new PolicyResultRepository().setDataSource(schema.getDataSource());
			results.setQueries(schema.queries("policy-results.xml"));
			results.setScanRepository(scans);
			results.removePolicyResults(new PolicyID(benchmark.getTypedID(), "p1", policy.getTypedID().getUniqueID()));
			assertTrue(schema.column("SELECT check_result_id FROM policy_check_results").isEmpty());
		}
	}

	/**
	 * A rule reads back its own rationales and remediations, and a policy its benchmark's description.
	 */
	@Test
	void loadsARuleTextsAndThePolicyBenchmarkDescription() throws Exception
	{
		try (ScratchSchema schema = new ScratchSchema("policy_repository_test"))
		{
			schema.execute("INSERT INTO policy_benchmarks (benchmark_scope, benchmark_name, benchmark_version, description, schema_version)"
				+ " VALUES ('G', 'bench', '1.0', 'About the bench', 'XCCDF120')");
			GlobalPolicyRepository content = new GlobalPolicyRepository();
			content.setDataSource(schema.getDataSource());
			content.setQueries(schema.queries("policy-content.xml"));
			PolicyBenchmark benchmark = new PolicyBenchmark("bench", "1.0", SupportedSchema.XCCDF120, null);
			Policy policy = new Policy(benchmark, "p1", "1");
			PolicyRule rule = new PolicyRule(policy, "r1", "1", benchmark);
			rule.getRationales().add("Why");
			rule.getRemediations().add("Fix");
			policy.addPolicyItem(rule);
			content.createPolicies(Arrays.asList(policy), benchmark.getTypedID(), true);

			PolicyRepository repository = new PolicyRepository().setDataSource(schema.getDataSource());
			repository.setQueries(schema.queries("policy-content.xml"));
			repository.setSiloIDProvider(() -> new SiloID("default"));
			PolicyID policyID = new PolicyID(benchmark.getTypedID(), "p1");
			PolicyRule loaded = repository.getPolicyRule(new PolicyRuleID(policyID, "r1"));
			assertEquals(Arrays.asList("Why"), loaded.getRationales());
			assertEquals(Arrays.asList("Fix"), loaded.getRemediations());
			assertEquals("About the bench", repository.getPolicy(policyID, false).getPolicyBenchmark().getDescription());
		}
	}
}
