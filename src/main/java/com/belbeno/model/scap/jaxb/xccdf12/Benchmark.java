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
 * An XCCDF 1.2 benchmark: its ID, statuses, titles, descriptions, version, profiles and rules.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "statuses", "titles", "descriptions", "version", "profiles", "groupsAndRules" })
@XmlRootElement(name = "Benchmark")
public class Benchmark {

    @XmlElement(name = "status", required = true)
    protected List<Status> statuses;
    @XmlElement(name = "title")
    protected List<TextType> titles;
    @XmlElement(name = "description")
    protected List<HtmlTextWithSubType> descriptions;
    @XmlElement(required = true)
    protected VersionType version;
    @XmlElement(name = "Profile")
    protected List<Profile> profiles;
    @XmlElements({
        @XmlElement(name = "Rule", type = Rule.class)
    })
    protected List<Object> groupsAndRules;
    @XmlAttribute(name = "id", required = true)
    protected String mBenchmarkID;

    public List<Status> getStatuses() {
        if (statuses == null) {
            statuses = new ArrayList<>();
        }
        return statuses;
    }

    /**
     * @return the rules at the top of the benchmark; groups are not bound
     */
    public List<Object> getGroupsAndRules() {
        if (groupsAndRules == null) {
            groupsAndRules = new ArrayList<>();
        }
        return groupsAndRules;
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

    public List<Profile> getProfiles() {
        if (profiles == null) {
            profiles = new ArrayList<>();
        }
        return profiles;
    }

    public String getMBenchmarkID() {
        return mBenchmarkID;
    }

    public void setMBenchmarkID(String benchmarkID) {
        this.mBenchmarkID = benchmarkID;
    }
}
