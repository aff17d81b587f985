package com.belbeno.assessment.policy.scap.xccdf.v12;

import com.belbeno.assessment.policy.PolicyValue;
import com.belbeno.assessment.policy.scap.xccdf.IXCCDFRuleResultTypeProxy;
import com.belbeno.assessment.policy.scap.xccdf.IXCCDFTestResultProxy;
import com.belbeno.assessment.policy.scap.xccdf.XCCDFScoringModel;
import com.belbeno.model.scap.jaxb.xccdf12.BenchmarkReferenceType;
import com.belbeno.model.scap.jaxb.xccdf12.FactType;
import com.belbeno.model.scap.jaxb.xccdf12.IdentityType;
import com.belbeno.model.scap.jaxb.xccdf12.IdrefType;
import com.belbeno.model.scap.jaxb.xccdf12.ProfileSetValueType;
import com.belbeno.model.scap.jaxb.xccdf12.RuleResultType;
import com.belbeno.model.scap.jaxb.xccdf12.ScoreType;
import com.belbeno.model.scap.jaxb.xccdf12.TargetFactsType;
import com.belbeno.model.scap.jaxb.xccdf12.TargetIdRefType;
import com.belbeno.model.scap.jaxb.xccdf12.TestResultType;
import com.belbeno.model.scap.jaxb.xccdf12.TextType;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

/**
 * A new XCCDF 1.2 test result, filled through the proxy interface.
 */
public class XCCDFTestResult12Proxy implements IXCCDFTestResultProxy<TestResultType> {

    /** The fact name of the MAC address of a target. */
    public static final String MAC_ADDRESS_FACT = "urn:xccdf:fact:ethernet:MAC";
    /** The system of the asset IDs of ARF reports. */
    public static final String ASSET_IDENTIFICATION_SYSTEM = "http://scap.nist.gov/schema/asset-identification/1.1";

    private final TestResultType m_testResult = new TestResultType();

    @Override
    public TestResultType getProxiedItem() {
        return m_testResult;
    }

    @Override
    public void setTestResultID(String id) {
        m_testResult.setId(id);
    }

    @Override
    public void setTargetBenchmark(String benchmarkID) {
        BenchmarkReferenceType benchmark = new BenchmarkReferenceType();
        benchmark.setHref(benchmarkID);
        m_testResult.setBenchmark(benchmark);
    }

    @Override
    public void setTestResultTitle(String title) {
        m_testResult.getTitles().add(text(title));
    }

    @Override
    public void setTestResultRemark(String remark) {
        m_testResult.getRemarks().add(text(remark));
    }

    private static TextType text(String value) {
        TextType text = new TextType();
        text.setValue(value);
        return text;
    }

    @Override
    public void setTestResultOrganization(String organization) {
        m_testResult.getOrganizations().add(organization);
    }

    @Override
    public void setTestResultProfile(String profileID) {
        IdrefType profile = new IdrefType();
        profile.setIdref(profileID);
        m_testResult.setProfile(profile);
    }

    /**
     * Sets the account that the results are reported for; the console does not record whether it
     * was authenticated or privileged on the target.
     */
    @Override
    public void setTestResultIdentity(String identity) {
        IdentityType account = new IdentityType();
        account.setValue(identity);
        account.setAuthenticated(false);
        account.setPrivileged(false);
        m_testResult.setIdentity(account);
    }

    @Override
    public void setTestSystem(String system) {
        m_testResult.setTestSystem(system);
    }

    @Override
    public void setStartTime(Date time) {
        m_testResult.setStartTime(time);
    }

    @Override
    public void setStopTime(Date time) {
        m_testResult.setEndTime(time);
    }

    @Override
    public void addTarget(String name) {
        m_testResult.getTargets().add(name);
    }

    @Override
    public void addIPAddress(String address) {
        m_testResult.getTargetAddresses().add(address);
    }

    @Override
    public void addMacAddress(String address) {
        if (m_testResult.getTargetFacts() == null) {
            m_testResult.setTargetFacts(new TargetFactsType());
        }
        FactType fact = new FactType();
        fact.setName(MAC_ADDRESS_FACT);
        fact.setType("string");
        fact.setValue(address);
        m_testResult.getTargetFacts().getFacts().add(fact);
    }

    @Override
    public void addRuleResultTypeProxy(IXCCDFRuleResultTypeProxy<?> ruleResult) {
        m_testResult.getRuleResults().add((RuleResultType) ruleResult.getProxiedItem());
    }

    @Override
    public void addScore(XCCDFScoringModel model, BigDecimal score, BigDecimal maximum) {
        ScoreType value = new ScoreType();
        value.setSystem(model.getModelURI());
        value.setValue(score);
        value.setMaximum(maximum);
        m_testResult.getScores().add(value);
    }

    /**
     * Refers to the target as the asset of the ID in the ARF report that holds the result.
     */
    public void addTargetIDRef(String assetID) {
        TargetIdRefType reference = new TargetIdRefType();
        reference.setSystem(ASSET_IDENTIFICATION_SYSTEM);
        reference.setHref("");
        reference.setName(assetID);
        m_testResult.getTargetIdReves().add(reference);
    }

    /**
     * Adds the values that the policy gives its Value items.
     *
     * @param policyValues the {@link PolicyValue}s of the policy
     */
    public void addProfileSetValue(List<?> policyValues) {
        for (Object policyValue : policyValues) {
            ProfileSetValueType setValue = new ProfileSetValueType();
            setValue.setIdref(((PolicyValue) policyValue).getID());
            setValue.setValue(((PolicyValue) policyValue).getValue());
            m_testResult.getSetValues().add(setValue);
        }
    }
}
