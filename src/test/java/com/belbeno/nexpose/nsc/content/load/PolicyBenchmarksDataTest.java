package com.belbeno.nexpose.nsc.content.load;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.belbeno.assessment.policy.PolicyBenchmarkFileSystem;
import com.belbeno.assessment.policy.license.ILicenseManager;
import com.belbeno.framework.load.LoadStateContext;
import com.belbeno.license.LicenseStatus;
import com.belbeno.nex.system.db.DBConfig;
import com.belbeno.nex.system.db.connection.ConnectionPoolConfig;
import com.belbeno.nex.system.db.schema.FileSystemSchemaLocator;
import com.belbeno.nex.system.db.schema.SchemaProvider;
import com.belbeno.nexpose.datastore.DBManager;
import com.belbeno.nexpose.editions.FeatureSet;
import com.belbeno.nexpose.license.PolicyLicenseManager;
import com.belbeno.nexpose.nsc.content.DBPolicyImporter;
import com.belbeno.nexpose.testdb.ScratchSchema;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The start's first load of the built-in policy content: a benchmark of two rules under
 * plugins/policy/builtin reaches the tables that the policy listings read, once.
 */
class PolicyBenchmarksDataTest
{
	private static final String BENCHMARK = "<Benchmark xmlns='http://checklists.nist.gov/xccdf/1.2' id='xccdf_org.t_benchmark_B'>"
		+ "<status>accepted</status><title>B</title><version>1.0</version><Profile id='xccdf_org.t_profile_L1'><title>Level 1</title></Profile>"
		+ "<Group id='xccdf_org.t_group_G'><title>G</title><Rule id='xccdf_org.t_rule_R1' severity='medium'><title>R1</title>"
		+ "<rationale>Why</rationale></Rule></Group><Rule id='xccdf_org.t_rule_R2' severity='high'><title>R2</title></Rule></Benchmark>";

	@TempDir
	Path m_dir;

	@Test
	void loadsTheBuiltInBenchmarkOnce() throws Exception
	{
		Path archive = Files.createDirectories(m_dir.resolve("policy/builtin/CIS/CIS_Test"));
		Files.write(archive.resolve("b-xccdf.xml"), BENCHMARK.getBytes(StandardCharsets.UTF_8));
		FeatureSet.getFeatureSet(new ILicenseManager()
		{
			public boolean isLicensedOption(String optionName) { return false; }
			public Iterable<String> getLicensedOptions() { return Arrays.asList("POLICYENGINEV2", "CIS"); }
			public LicenseStatus getLicenseStatusWithoutPerpetual() { return LicenseStatus.ACTIVATED; }
		});
		PolicyLicenseManager.init(null);
		try (ScratchSchema schema = new ScratchSchema("nxglobal"))
		{
			DBConfig config = new DBConfig(System.getProperty("pluginhost.jdbc.url", "jdbc:postgresql://127.0.0.1:5432/nexpose_plugin_test"));
			config.setCredentials(System.getProperty("pluginhost.jdbc.user", "pluginhost"), System.getProperty("pluginhost.jdbc.password", "pluginhost"));
			DBManager.initialize(m_dir.toFile(), config, new ConnectionPoolConfig(), null);
			SchemaProvider schemas = new SchemaProvider(new FileSystemSchemaLocator(new File("install/shared/sql/postgresql")));
			for (int start = 0; start < 2; start++)
				new LoadStateContext().loadState(new PolicyBenchmarksData(new DBPolicyImporter(schemas,
					new PolicyBenchmarkFileSystem(m_dir.resolve("policy")), 0, PolicyLicenseManager.getInstance())));

			assertEquals(List.of("G xccdf_org.t_benchmark_B 1.0 xccdf_org.t_profile_L1 CIS"), schema.column("SELECT scope || ' ' || benchmark_name || ' ' || benchmark_version"
				+ " || ' ' || policy_name || ' ' || category_name FROM policies"));
			assertEquals(List.of("GROUP xccdf_org.t_group_G -", "RULE xccdf_org.t_rule_R1 xccdf_org.t_group_G", "RULE xccdf_org.t_rule_R2 -"),
				schema.column("SELECT i.item_type || ' ' || i.item_name || ' ' || COALESCE(g.item_name, '-') FROM policy_items i"
					+ " LEFT JOIN policy_items g ON g.item_id = i.parent_id ORDER BY i.item_name"));
			assertEquals(List.of("Why"), schema.column("SELECT rationale FROM policy_rule_rationales"));
		}
		finally
		{
			PolicyLicenseManager.clear();
		}
	}
}
