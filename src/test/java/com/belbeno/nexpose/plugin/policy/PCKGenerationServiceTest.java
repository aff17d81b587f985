package com.belbeno.nexpose.plugin.policy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.belbeno.assessment.policy.PolicyBenchmark;
import com.belbeno.assessment.policy.PolicyFileSystem;
import com.belbeno.assessment.policy.PolicyManager;
import com.belbeno.assessment.policy.importer.PolicyBenchmarkImporter;
import com.belbeno.assessment.policy.plugin.oval.OvalClassEnumeration;
import com.belbeno.assessment.policy.plugin.policy.PolicyCheck;
import com.belbeno.assessment.policy.repo.PCKFileRepository;
import com.belbeno.assessment.policy.repo.PCKJarRepository;
import com.belbeno.assessment.policy.scap.TranslatorException;
import com.belbeno.framework.plugin.vulnck.ITest;
import com.belbeno.handlers.plugin.oval.OvalTest;
import com.belbeno.handlers.plugin.oval.definitions.OvalCriteria;
import com.belbeno.handlers.plugin.oval.variables.OvalVariables;
import com.belbeno.lang.Pair;
import com.belbeno.multitenant.silo.SiloID;
import com.belbeno.nex.domain.policy.PolicySource;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The policy check jar (PCK) of a silo's uploaded benchmark: generated from the OVAL content of
 * its rules, CPE dictionary and platforms once the upload is stored, and the checks read back
 * from that content.
 */
class PCKGenerationServiceTest {

    private static final SiloID SILO = new SiloID("s1");

    private static final String BENCHMARK = "<Benchmark xmlns='http://checklists.nist.gov/xccdf/1.2' id='xccdf_a.b_benchmark_B1'>"
        + "<status>draft</status><title>T</title><version>1</version>"
        + "<platform-specification xmlns='http://cpe.mitre.org/language/2.0'><platform id='p'><logical-test operator='AND' negate='false'>"
        + "<check-fact-ref system='http://oval.mitre.org/XMLSchema/oval-definitions-5' href='platform-oval.xml' id-ref='oval:x:def:9'/>"
        + "</logical-test></platform></platform-specification>"
        + "<Rule id='xccdf_a.b_rule_R'><title>R</title><check system='http://oval.mitre.org/XMLSchema/oval-definitions-5'>"
        + "<check-content-ref href='oval.xml' name='oval:x:def:1'/></check></Rule></Benchmark>";

    private static final String CPE_DICTIONARY = "<cpe-list xmlns='http://cpe.mitre.org/dictionary/2.0'><cpe-item name='cpe:/o:x'>"
        + "<title>X OS</title><check system='http://oval.mitre.org/XMLSchema/oval-definitions-5' href='cpe-oval.xml'>oval:x:def:7</check>"
        + "</cpe-item></cpe-list>";

    @TempDir
    Path m_root;

    private static String oval(String definitionID, String testReference) {
        return "<oval_definitions xmlns='http://oval.mitre.org/XMLSchema/oval-definitions-5' "
            + "xmlns:ind='http://oval.mitre.org/XMLSchema/oval-definitions-5#independent'><definitions>"
            + "<definition id='" + definitionID + "' version='1' class='compliance'><criteria operator='AND'>"
            + "<criterion test_ref='" + testReference + "'/><extend_definition definition_ref='oval:x:def:2'/></criteria></definition></definitions>"
            + "<tests><ind:textfilecontent54_test id='oval:x:tst:1' version='2' check='all' comment='c'>"
            + "<ind:object object_ref='oval:x:obj:1'/><ind:state state_ref='oval:x:ste:1'/></ind:textfilecontent54_test></tests>"
            + "<objects><ind:textfilecontent54_object id='oval:x:obj:1' version='1'><ind:filepath>/etc/x</ind:filepath>"
            + "<ind:pattern operation='pattern match'>^a</ind:pattern></ind:textfilecontent54_object></objects>"
            + "<states><ind:textfilecontent54_state id='oval:x:ste:1' version='1'><ind:subexpression var_ref='oval:x:var:1'/>"
            + "</ind:textfilecontent54_state></states><variables><constant_variable id='oval:x:var:1' version='1' datatype='int' comment='v'>"
            + "<value>5</value></constant_variable></variables></oval_definitions>";
    }

    /**
     * Uploads a zip archive of the benchmark's content as the silo's and stores it, as an upload
     * does before the jar is generated.
     */
    private PolicyBenchmark loadBenchmark(String ovalContent) throws Exception {
        Path upload = m_root.resolve("upload.zip");
        try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(upload))) {
            add(zip, "benchmark-xccdf.xml", BENCHMARK);
            add(zip, "oval.xml", ovalContent);
            add(zip, "platform-oval.xml", oval("oval:x:def:9", "oval:x:tst:1"));
            add(zip, "cpe-dictionary.xml", CPE_DICTIONARY);
            add(zip, "cpe-oval.xml", oval("oval:x:def:7", "oval:x:tst:1"));
        }
        PolicyFileSystem fileSystem = new PolicyFileSystem(m_root.resolve("policy").toFile());
        Pair<PolicyBenchmark, Path> uploaded = new PolicyBenchmarkImporter(() -> SILO).processPolicyArchive(upload).get(0);
        fileSystem.store(uploaded.getB(), uploaded.getA());
        fileSystem.getPolicyBenchmarkFileSystem().recordSiloBenchmark(uploaded.getA());
        return uploaded.getA();
    }

    private static void add(ZipOutputStream zip, String name, String content) throws Exception {
        zip.putNextEntry(new ZipEntry(name));
        zip.write(content.getBytes(StandardCharsets.UTF_8));
        zip.closeEntry();
    }

    private PCKGenerationService newService() throws Exception {
        PCKGenerationService service = new PCKGenerationService();
        service.setPCKJarRepository(new PCKJarRepository(m_root.resolve("pck").toFile()));
        service.setPolicyFileSystem(PolicyManager.getInstance().getPolicyFileSystem());
        return service;
    }

    @Test
    void generatesTheJarOfTheRuleCPEAndPlatformChecks() throws Exception {
        PolicyBenchmark benchmark = loadBenchmark(oval("oval:x:def:1", "oval:x:tst:1"));
        PCKGenerationService service = newService();
        PCKFileRepository repository = service.createPCKRepository(benchmark.getArchiveName(), SILO, "silo:s1");
        service.generatePCKContent(repository, benchmark, 0);
        repository.close();

        String safeName = benchmark.getTypedID().getSafeFileName();
        assertEquals(m_root.resolve("pck/silos/s1/" + safeName + ".jar").toFile(), repository.getJarFile());
        List<String> entries = new ArrayList<>();
        try (JarFile jar = new JarFile(repository.getJarFile())) {
            jar.stream().forEach(entry -> entries.add(entry.getName()));
            String index = new String(jar.getInputStream(jar.getEntry(PCKFileRepository.INDEX_ENTRY)).readAllBytes(), StandardCharsets.UTF_8);
            assertTrue(index.contains("<check>s1/" + safeName + "/oval.xml/oval:x:def:1</check>"), index);
            assertTrue(index.contains("name=\"cpe:/o:x\" title=\"X OS\""), index);
            assertTrue(index.contains("frameworkVersion=\"4\""), index);
        }
        assertTrue(entries.containsAll(Arrays.asList("checks/s1/" + safeName + "/oval.xml", "checks/Custom_Policies/" + safeName + "/cpe-oval.xml",
            "checks/Custom_Policies/" + safeName + "/platform-oval.xml")), entries.toString());

        try (PCKFileRepository reopened = new PCKFileRepository(repository.getJarFile(), SILO)) {
            assertEquals(PolicySource.valueOf("s1/" + safeName), reopened.getPolicyBenchmark(benchmark.getTypedID()).getPolicySource());
        }
    }

    @Test
    void refusesContentWithUndefinedTests() throws Exception {
        PolicyBenchmark benchmark = loadBenchmark(oval("oval:x:def:1", "oval:x:tst:404"));
        PCKGenerationService service = newService();
        PCKFileRepository repository = service.createPCKRepository(benchmark.getArchiveName(), SILO, "silo:s1");
        assertThrows(TranslatorException.class, () -> service.generatePCKContent(repository, benchmark, 4));
    }

    @Test
    void findsTheContentOfABenchmarkBesideADocumentThatCannotBeRead() throws Exception {
        PolicyBenchmark benchmark = loadBenchmark(oval("oval:x:def:1", "oval:x:tst:1"));
        Path other = Files.createDirectories(m_root.resolve("policy/custom/s1/A/A"));
        Files.write(other.resolve("a-xccdf.xml"), BENCHMARK.replace("B1", "B0").replace("<status>", "<status date='May'>").getBytes(StandardCharsets.UTF_8));
        PolicyFileSystem fileSystem = PolicyManager.getInstance().getPolicyFileSystem();
        assertEquals(fileSystem.getPolicyBenchmarkPath(benchmark), fileSystem.getPolicyBenchmarkFileSystem().getPolicyBenchmarkArchive(benchmark.getTypedID()));
    }

    @Test
    void readsTheOvalTestsAndVariablesOfASourceAsPolicyChecks() throws Exception {
        PolicyBenchmark benchmark = loadBenchmark(oval("oval:x:def:1", "oval:x:tst:1"));
        PolicyCheck check = PolicyManager.getInstance().getPolicyCheckService().getPolicyChecks(benchmark.getTypedID()).iterator().next();
        assertEquals("s1/" + benchmark.getTypedID().getSafeFileName() + "/oval.xml/oval:x:def:1", check.getPolicyCheckID().getID());
        assertEquals(OvalClassEnumeration.COMPLIANCE, check.getPolicyClass());
        Iterator<ITest> tests = check.getTests();
        OvalCriteria<?> criteria = (OvalCriteria<?>) tests.next();
        OvalTest test = criteria.getTests().get(0);
        assertEquals("oval:x:tst:1:2", test.toString());
        assertEquals(Collections.singletonList("oval:x:def:2"), criteria.getExternalDefinitionReferences());
        assertNotNull(test.getObjects().get(0));
        assertEquals(1, test.getStates().size());
        assertEquals(Collections.singletonList("5"), ((OvalVariables) tests.next()).getValues("oval:x:var:1"));
    }
}
