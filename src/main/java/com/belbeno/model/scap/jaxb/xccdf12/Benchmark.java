package com.belbeno.model.scap.jaxb.xccdf12;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElements;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * An XCCDF 1.2 benchmark: its ID, statuses, titles, descriptions, version, scoring models, profiles,
 * groups and rules, and test results.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "statuses", "titles", "descriptions", "version", "models", "profiles", "groupsAndRules", "testResults" })
@XmlRootElement(name = "Benchmark")
public class Benchmark {

    @XmlElement(name = "status")
    protected List<Status> statuses;
    @XmlElement(name = "title")
    protected List<TextType> titles;
    @XmlElement(name = "description")
    protected List<HtmlTextWithSubType> descriptions;
    @XmlElement(name = "version")
    protected VersionType version;
    @XmlElement(name = "model")
    protected List<Model> models;
    @XmlElement(name = "Profile")
    protected List<Profile> profiles;
    @XmlElements({
        @XmlElement(name = "Group", type = Group.class),
        @XmlElement(name = "Rule", type = Rule.class)
    })
    protected List<Object> groupsAndRules;
    @XmlElement(name = "TestResult")
    protected List<TestResultType> testResults;
    @XmlAttribute(name = "id")
    protected String mBenchmarkID;

    public List<Status> getStatuses() {
        if (statuses == null) {
            statuses = new ArrayList<>();
        }
        return statuses;
    }

    public List<TextType> getTitles() {
        if (titles == null) {
            titles = new ArrayList<>();
        }
        return titles;
    }

    public List<HtmlTextWithSubType> getDescriptions() {
        if (descriptions == null) {
            descriptions = new ArrayList<>();
        }
        return descriptions;
    }

    public VersionType getVersion() {
        return version;
    }

    public void setVersion(VersionType version) {
        this.version = version;
    }

    public List<Model> getModels() {
        if (models == null) {
            models = new ArrayList<>();
        }
        return models;
    }

    public List<Profile> getProfiles() {
        if (profiles == null) {
            profiles = new ArrayList<>();
        }
        return profiles;
    }

    /**
     * @return the groups ({@link Group}) and rules ({@link Rule}) at the top of the benchmark
     */
    public List<Object> getGroupsAndRules() {
        if (groupsAndRules == null) {
            groupsAndRules = new ArrayList<>();
        }
        return groupsAndRules;
    }

    public List<TestResultType> getTestResults() {
        if (testResults == null) {
            testResults = new ArrayList<>();
        }
        return testResults;
    }

    public String getMBenchmarkID() {
        return mBenchmarkID;
    }

    public void setMBenchmarkID(String mBenchmarkID) {
        this.mBenchmarkID = mBenchmarkID;
    }
}
