package com.belbeno.nexpose.scap.xccdf;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.belbeno.assessment.policy.PolicyBenchmark;
import com.belbeno.assessment.policy.PolicyRuleOverride;
import com.belbeno.assessment.policy.scap.xccdf.IXCCDFBenchmarkProxy;
import com.belbeno.assessment.policy.scap.xccdf.IXCCDFRuleItemProxy;
import com.belbeno.assessment.policy.scap.xccdf.IXCCDFRuleResultTypeProxy;
import com.belbeno.assessment.policy.scap.xccdf.XCCDFScoringModel;
import com.belbeno.assessment.policy.scap.xccdf.PolicyBenchmarkFactory;
import com.belbeno.lang.Pair;
import com.belbeno.model.scap.SupportedSchema;
import com.belbeno.model.scap.XCCDFValidatorFactory;
import com.belbeno.model.scap.jaxb.xccdf12.OverrideType;
import com.belbeno.model.scap.jaxb.xccdf12.RuleResultType;
import com.belbeno.multitenant.silo.SiloID;
import com.belbeno.nex.domain.policy.PolicyID;
import com.belbeno.nex.domain.policy.PolicyRuleID;
import com.belbeno.nex.domain.policy.PolicySource;
import com.belbeno.nex.domain.policy.type.PolicyCheckResultType;
import com.belbeno.nex.domain.vulnerability.exception.VulnerabilityExceptionState;
import com.belbeno.nex.nsc.asset.node.NodeID;
import com.belbeno.nex.system.user.User;
import com.belbeno.nexpose.policy.PolicyCheckResultSummary;
import com.belbeno.nexpose.policy.PolicyResultSummary;
import com.belbeno.nexpose.policy.PolicyRuleResultSummary;
import com.belbeno.nexpose.report.ILegacyReportCreationContext;
import com.belbeno.nexpose.report.ReportConfig;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.io.StringWriter;
import java.lang.reflect.Proxy;
import java.nio.file.Path;
import java.util.Collections;
import java.util.Date;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The XCCDF documents of a benchmark that reports and policy removal work on: read from the
 * benchmark's file, or rebuilt from its policies in XCCDF 1.1.4 or 1.2.
 */
class XCCDFBenchmarkProxyFactoryTest {

    private static final String BENCHMARK = "<Benchmark xmlns='http://checklists.nist.gov/xccdf/1.1' id='b1'><status>draft</status>"
        + "<title>Bench</title><version>1</version><model system='urn:xccdf:scoring:flat'/><model system='urn:xccdf:scoring:flat-unweighted'/>"
        + "<Profile id='p1'><title>One</title></Profile><Profile id='p2'><title>Two</title><select idref='g1' selected='true'/></Profile>"
        + "<Rule id='r1' severity='low'><title>Rule one</title><ident system='http://cce.mitre.org'>CCE-1</ident>"
        + "<check system='http://oval.mitre.org/XMLSchema/oval-definitions-5'><check-content-ref href='oval.xml' name='oval:x:def:1'/></check></Rule>"
        + "<Group id='g1' hidden='true'><title>G</title><Rule id='r2'><title>Rule two</title></Rule></Group></Benchmark>";

    @TempDir
    Path m_directory;

    private PolicyBenchmark load(Path file) throws Exception {
        Files.write(file, BENCHMARK.getBytes(StandardCharsets.UTF_8));
        return PolicyBenchmarkFactory.createPolicyBenchmark(file, PolicySource.valueOf("arch"), new SiloID("s1"), 4);
    }

    @Test
    void removesAPolicyFromTheBenchmarkRebuiltFromItsPolicies() throws Exception {
        PolicyBenchmark benchmark = load(m_directory.resolve("b.xml"));
        IXCCDFBenchmarkProxy<?, ?> proxy = new XCCDFBenchmarkProxyFactory().createXCCDFBenchmarkProxy(benchmark);
        assertEquals(SupportedSchema.XCCDF114, proxy.getSchema());
        proxy.removeProfile("p1");
        benchmark.setResolvedData(proxy);
        String resolved = benchmark.getResolvedData();
        assertTrue(resolved.contains("<Profile id=\"p2\">"), resolved);
        assertFalse(resolved.contains("id=\"p1\""), resolved);
        assertTrue(resolved.contains("<Rule id=\"r2\">") && resolved.contains("CCE-1"), resolved);

        IXCCDFBenchmarkProxy<?, ?> rebuilt = new XCCDFBenchmarkProxyFactory().createXCCDFBenchmarkProxy(benchmark, true, null);
        assertEquals(SupportedSchema.XCCDF120, rebuilt.getSchema());
        assertEquals("xccdf_test.policy_benchmark_b1", rebuilt.getBenchmarkID());
        assertTrue(rebuilt.getProfile("xccdf_test.policy_profile_p2") != null);
        assertTrue(rebuilt.getItemProxy("xccdf_test.policy_rule_r1") != null);
    }

    @Test
    void readsTheRulesChecksAndModelsOfTheBenchmarkFile() throws Exception {
        Path file = m_directory.resolve("b.xml");
        PolicyBenchmark benchmark = load(file);
        IXCCDFBenchmarkProxy<?, ?> proxy = new XCCDFBenchmarkProxyFactory().createXCCDFBenchmarkProxy(benchmark, true, file);
        assertEquals(SupportedSchema.XCCDF114, proxy.getSchema());
        assertEquals(3, proxy.getItemProxies().size());
        assertEquals("g1", proxy.getItemProxy("r2").getParent().getItemID());
        IXCCDFRuleItemProxy rule = (IXCCDFRuleItemProxy) proxy.getItemProxy("r1");
        assertEquals("low", rule.getSeverity());
        assertEquals(Collections.singletonList(new Pair<>("oval.xml", "oval:x:def:1")), rule.getCheckProxies().get(0).getCheckContentReferences());
        assertTrue(proxy.isScoringModelEnabled(XCCDFScoringModel.FLAT.getModelURI()));
        assertFalse(proxy.isScoringModelEnabled(XCCDFScoringModel.DEFAULT.getModelURI()));
        assertTrue(proxy.removeItem(proxy.getItemProxy("g1")));
        assertNull(proxy.getItemProxy("r2"));
    }

    @Test
    void reportsTheRuleResultsOfAnAssetAsATestResult() throws Exception {
        Path file = m_directory.resolve("b.xml");
        PolicyBenchmark benchmark = load(file);
        PolicyID policyID = new PolicyID(benchmark.getTypedID(), "p2");
        NodeID nodeID = new NodeID(7L);
        PolicyCheckResultSummary checkResult = new PolicyCheckResultSummary(PolicyCheckResultType.FAIL, "proof", nodeID, null, -1, null, null, "10.0.0.5", 1);
        checkResult.setMacAddress("00:11:22:33:44:55");
        checkResult.setScanStartTime(new Date(0));
        checkResult.setScanStopTime(new Date(60000));
        PolicyRuleResultSummary ruleResult = new PolicyRuleResultSummary(new PolicyRuleID(policyID, "r1"), nodeID, null, "Rule one", null);
        ruleResult.setPolicyCheckResults(Collections.singletonList(checkResult));
        PolicyResultSummary summary = new PolicyResultSummary(Collections.singletonList(ruleResult), null, policyID, nodeID);
        ReportConfig config = new ReportConfig();
        config.setOwnerLogin("admin");
        ILegacyReportCreationContext context = (ILegacyReportCreationContext) Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class<?>[] { ILegacyReportCreationContext.class }, (proxy, method, arguments) -> "getReportConfig".equals(method.getName()) ? config : null);

        IXCCDFBenchmarkProxy<?, ?> report = new XCCDFBenchmarkProxyFactory().createXCCDFBenchmarkProxy(benchmark,
            Collections.singletonList(summary), "Org", context, file, Collections.emptyMap());
        StringWriter document = new StringWriter();
        XCCDFValidatorFactory.getInstance().getValidator("1.1.4").marshal(report.getProxiedItem(), document, false);
        String xml = document.toString();
        assertFalse(xml.contains("id=\"g1\""), xml);
        assertTrue(xml.contains("<TestResult id=\"_7_p2\""), xml);
        assertTrue(xml.contains("<target>10.0.0.5</target>") && xml.contains("<target-address>10.0.0.5</target-address>"), xml);
        assertTrue(xml.contains(">00:11:22:33:44:55</fact>") && xml.contains("<identity authenticated=\"false\" privileged=\"false\">admin</identity>"), xml);
        assertTrue(xml.contains("<rule-result idref=\"r1\">") && xml.contains("<result>fail</result>"), xml);
        assertTrue(xml.contains("<score system=\"urn:xccdf:scoring:flat\""), xml);
        assertTrue(xml.contains("<score system=\"urn:xccdf:scoring:flat-unweighted\" maximum=\"1.00\">0.00</score>"), xml);
    }

    @Test
    void reportsTheOverrideOfARuleResultInXCCDF12() throws Exception {
        PolicyBenchmark benchmark = load(m_directory.resolve("b.xml"));
        PolicyID policyID = new PolicyID(benchmark.getTypedID(), "p2");
        PolicyRuleResultSummary ruleResult = new PolicyRuleResultSummary(new PolicyRuleID(policyID, "r1"), new NodeID(7L), null, "Rule one", null);
        User user = new User(1);
        user.setUserName("admin");
        PolicyRuleOverride override = new PolicyRuleOverride(ruleResult.getPolicyRuleID(), user, PolicyCheckResultType.FAIL, PolicyCheckResultType.PASS, "Accepted risk");
        override.setState(VulnerabilityExceptionState.APPROVED);
        ruleResult.addPolicyRuleOverride(override);

        XCCDFBenchmarkProxyFactory factory = new XCCDFBenchmarkProxyFactory();
        IXCCDFRuleResultTypeProxy<?> result = factory.createRuleResultTypeProxy(factory.createXCCDFBenchmarkProxy(benchmark, true, null), ruleResult,
            SupportedSchema.XCCDF120, null, policyID, null, null, "pass", null);
        OverrideType stored = ((RuleResultType) result.getProxiedItem()).getOverrides().get(0);
        assertEquals("admin", stored.getAuthority());
        assertEquals(PolicyCheckResultType.PASS.getName(), stored.getNewResult());
        assertEquals("Accepted risk", stored.getRemark().getValue());
    }
}
