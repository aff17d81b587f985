package com.belbeno.assessment.policy.scap.xccdf;

import java.math.BigDecimal;
import java.util.Date;

/**
 * The test result of an XCCDF benchmark on one target.
 *
 * @param <T> the type of the test result of the schema
 */
public interface IXCCDFTestResultProxy<T> {

    T getProxiedItem();

    void setTestResultID(String id);

    void setTargetBenchmark(String benchmarkID);

    void setTestResultTitle(String title);

    void setTestResultRemark(String remark);

    void setTestResultOrganization(String organization);

    void setTestResultProfile(String profileID);

    void setTestResultIdentity(String identity);

    void setTestSystem(String system);

    void setStartTime(Date time);

    void setStopTime(Date time);

    void addTarget(String name);

    void addIPAddress(String address);

    void addMacAddress(String address);

    void addRuleResultTypeProxy(IXCCDFRuleResultTypeProxy<?> ruleResult);

    /**
     * Adds the score of the scoring model, with its maximum where the model has one.
     */
    void addScore(XCCDFScoringModel model, BigDecimal score, BigDecimal maximum);
}
