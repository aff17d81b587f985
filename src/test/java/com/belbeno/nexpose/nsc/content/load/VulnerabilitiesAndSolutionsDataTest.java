package com.belbeno.nexpose.nsc.content.load;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.belbeno.extension.ExtensionManager;
import com.belbeno.framework.load.LoadStateContext;
import com.belbeno.handlers.plugin.vulnck.VulnerabilityCheckManager;
import com.belbeno.handlers.plugin.vulnck.VulnerabilityCheckManagerImpl;
import com.belbeno.nex.system.db.DBConfig;
import com.belbeno.nex.system.db.connection.ConnectionPoolConfig;
import com.belbeno.nex.system.db.schema.FileSystemSchemaLocator;
import com.belbeno.nex.system.db.schema.SchemaProvider;
import com.belbeno.nexpose.datastore.DBManager;
import com.belbeno.nexpose.nsc.content.DBVulnImporter;
import com.belbeno.nexpose.plugin.VulnerabilityManager;
import com.belbeno.nexpose.plugin.vulnck.VulnerabilityManagerImpl;
import com.belbeno.nexpose.plugin.vulnck.VulnerabilitySolutionManagerImpl;
import com.belbeno.nexpose.testdb.ScratchSchema;
import com.belbeno.nexpose.vuln.VulnerabilityRepository;
import com.belbeno.nexpose.vuln.solution.VulnerabilitySolutionManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The start's first load of the vulnerability content: the .vuln and .sol files of an extension reach
 * the vulnerability, reference and solution tables, a reference that two vulnerabilities name (in
 * either case of its source) once, and the checks of the .vck files, which a category's vulnerabilities carry.
 */
class VulnerabilitiesAndSolutionsDataTest
{
	@TempDir
	Path m_dir;

	@Test
	void loadsTheVulnerabilitiesWithTheirReferencesAndSolutions() throws Exception
	{
		Path extension = Files.createDirectories(m_dir.resolve("plugins/ext"));
		write(extension.resolve("weak-ciphers.vuln"), "<Vulnerability id='weak-ciphers' title='Weak ciphers' severity='7' published='2024-01-31'>"
			+ "<Description><Paragraph>Weak.</Paragraph></Description><Reference source='CVE'>CVE-2099-0001</Reference><Reference source='BID'>99001</Reference><Solution id='ssh-ciphers'/></Vulnerability>");
		write(extension.resolve("banner.vuln"), "<Vulnerability id='banner' title='Banner' severity='3'><Description><Paragraph>Version.</Paragraph></Description>"
			+ "<Reference source='cve'>CVE-2099-0001</Reference><Solution><Summary>Hide the version</Summary></Solution></Vulnerability>");
		write(extension.resolve("ssh-ciphers.sol"), "<Solution id='ssh-ciphers' fixType='workaround'><Summary>Restrict the ciphers</Summary></Solution>");
		write(extension.resolve("ssh-weak-ciphers.vck"), "<VulnerabilityCheck id='ssh-weak-ciphers' vulnerability='weak-ciphers'><Test type='ssh'/></VulnerabilityCheck>");
		write(m_dir.resolve("plugins/weak.vct"), "<VulnerabilityCategory name='Weak'><vuln id='weak-ciphers'/></VulnerabilityCategory>");
		ExtensionManager extensions = new ExtensionManager(m_dir.resolve("plugins").toFile());
		VulnerabilitySolutionManager solutions = new VulnerabilitySolutionManager(new VulnerabilitySolutionManagerImpl(extensions, false));

		// the importer reads the silos of the administration schema
		try (ScratchSchema schema = new ScratchSchema("nxglobal"); ScratchSchema admin = new ScratchSchema("nxadmin"))
		{
			DBConfig config = new DBConfig(System.getProperty("pluginhost.jdbc.url", "jdbc:postgresql://127.0.0.1:5432/nexpose_plugin_test"));
			config.setCredentials(System.getProperty("pluginhost.jdbc.user", "pluginhost"), System.getProperty("pluginhost.jdbc.password", "pluginhost"));
			DBManager.initialize(m_dir.toFile(), config, new ConnectionPoolConfig(), null);
			DBVulnImporter importer = new DBVulnImporter(new SchemaProvider(new FileSystemSchemaLocator(new File("install/shared/sql/postgresql"))),
				new VulnerabilityManager(new VulnerabilityManagerImpl(null, extensions, solutions, false)), solutions, null,
				new VulnerabilityCheckManager(new VulnerabilityCheckManagerImpl(null, null, extensions, 0)));
			LoadStateContext context = new LoadStateContext();
			context.loadState(new VulnerabilitiesAndSolutionsData(importer));
			// the categories' tables are the global schema's alone, as in the console
			admin.close();
			context.loadState(new VulnerabilityCategories(m_dir.resolve("plugins").toFile(), importer));

			assertEquals(List.of("banner 3", "weak-ciphers 7"), schema.column("SELECT vuln_nexid || ' ' || severity FROM vuln_defs ORDER BY 1"));
			assertEquals(List.of("banner cve CVE-2099-0001", "weak-ciphers bid 99001", "weak-ciphers cve CVE-2099-0001"),
				schema.column("SELECT d.vuln_nexid || ' ' || r.source || ' ' || r.info FROM vuln_defs d JOIN vuln_refs USING (vuln_id)"
					+ " JOIN ref_defs r USING (ref_id) ORDER BY 1"));
			assertEquals(List.of("2"), schema.column("SELECT COUNT(*) FROM ref_defs"));
			assertEquals(List.of("banner banner", "weak-ciphers ssh-ciphers"), schema.column("SELECT d.vuln_nexid || ' ' || s.solution_nexid"
				+ " FROM vuln_defs d JOIN vuln_solution_brg USING (vuln_id) JOIN solutions s USING (solution_id) ORDER BY 1"));
			assertEquals(Map.of("weak-ciphers", Set.of("ssh-weak-ciphers")), new VulnerabilityRepository().setDataSource(schema.getDataSource())
				.setQueries(schema.queries("vulnerability-results.xml")).getVulnerabilitiesForCategory("Weak"));
		}
	}

	private static void write(Path file, String text) throws Exception
	{
		Files.write(file, text.getBytes(StandardCharsets.UTF_8));
	}
}
