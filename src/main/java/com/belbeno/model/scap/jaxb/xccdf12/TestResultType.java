package com.belbeno.model.scap.jaxb.xccdf12;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The results of a benchmark on one target: the target, the profile, the result of each rule and
 * the scores.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "testResultType", propOrder = { "benchmark", "titles", "remarks", "organizations", "identity", "profile", "targets", "targetAddresses", "targetFacts", "targetIdReves", "setValues", "ruleResults", "scores" })
public class TestResultType {

    @XmlElement(name = "benchmark")
    protected BenchmarkReferenceType benchmark;
    @XmlElement(name = "title")
    protected List<TextType> titles;
    @XmlElement(name = "remark")
    protected List<TextType> remarks;
    @XmlElement(name = "organization")
    protected List<String> organizations;
    @XmlElement(name = "identity")
    protected IdentityType identity;
    @XmlElement(name = "profile")
    protected IdrefType profile;
    @XmlElement(name = "target")
    protected List<String> targets;
    @XmlElement(name = "target-address")
    protected List<String> targetAddresses;
    @XmlElement(name = "target-facts")
    protected TargetFactsType targetFacts;
    @XmlElement(name = "target-id-ref")
    protected List<TargetIdRefType> targetIdReves;
    @XmlElement(name = "set-value")
    protected List<ProfileSetValueType> setValues;
    @XmlElement(name = "rule-result")
    protected List<RuleResultType> ruleResults;
    @XmlElement(name = "score")
    protected List<ScoreType> scores;
    @XmlAttribute(name = "id")
    protected String id;
    @XmlAttribute(name = "start-time")
    protected Date startTime;
    @XmlAttribute(name = "end-time")
    protected Date endTime;
    @XmlAttribute(name = "test-system")
    protected String testSystem;

    public BenchmarkReferenceType getBenchmark() {
        return benchmark;
    }

    public void setBenchmark(BenchmarkReferenceType benchmark) {
        this.benchmark = benchmark;
    }

    public List<TextType> getTitles() {
        if (titles == null) {
            titles = new ArrayList<>();
        }
        return titles;
    }

    public List<TextType> getRemarks() {
        if (remarks == null) {
            remarks = new ArrayList<>();
        }
        return remarks;
    }

    public List<String> getOrganizations() {
        if (organizations == null) {
            organizations = new ArrayList<>();
        }
        return organizations;
    }

    public IdentityType getIdentity() {
        return identity;
    }

    public void setIdentity(IdentityType identity) {
        this.identity = identity;
    }

    public IdrefType getProfile() {
        return profile;
    }

    public void setProfile(IdrefType profile) {
        this.profile = profile;
    }

    public List<String> getTargets() {
        if (targets == null) {
            targets = new ArrayList<>();
        }
        return targets;
    }

    public List<String> getTargetAddresses() {
        if (targetAddresses == null) {
            targetAddresses = new ArrayList<>();
        }
        return targetAddresses;
    }

    public TargetFactsType getTargetFacts() {
        return targetFacts;
    }

    public void setTargetFacts(TargetFactsType targetFacts) {
        this.targetFacts = targetFacts;
    }

    public List<TargetIdRefType> getTargetIdReves() {
        if (targetIdReves == null) {
            targetIdReves = new ArrayList<>();
        }
        return targetIdReves;
    }

    public List<ProfileSetValueType> getSetValues() {
        if (setValues == null) {
            setValues = new ArrayList<>();
        }
        return setValues;
    }

    public List<RuleResultType> getRuleResults() {
        if (ruleResults == null) {
            ruleResults = new ArrayList<>();
        }
        return ruleResults;
    }

    public List<ScoreType> getScores() {
        if (scores == null) {
            scores = new ArrayList<>();
        }
        return scores;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public Date getStartTime() {
        return startTime;
    }

    public void setStartTime(Date startTime) {
        this.startTime = startTime;
    }

    public Date getEndTime() {
        return endTime;
    }

    public void setEndTime(Date endTime) {
        this.endTime = endTime;
    }

    public String getTestSystem() {
        return testSystem;
    }

    public void setTestSystem(String testSystem) {
        this.testSystem = testSystem;
    }
}
