package com.belbeno.assessment.policy.scap.xccdf.v12;

import com.belbeno.assessment.policy.scap.cce.CCESystemType;
import com.belbeno.assessment.policy.scap.xccdf.IXCCDFBenchmarkProxy;
import com.belbeno.assessment.policy.scap.xccdf.IXCCDFCheckProxy;
import com.belbeno.assessment.policy.scap.xccdf.IXCCDFGroupItemProxy;
import com.belbeno.assessment.policy.scap.xccdf.IXCCDFItemProxy;
import com.belbeno.assessment.policy.scap.xccdf.IXCCDFProfileProxy;
import com.belbeno.assessment.policy.scap.xccdf.IXCCDFRuleItemProxy;
import com.belbeno.assessment.policy.scap.xccdf.IXCCDFTestResultProxy;
import com.belbeno.assessment.policy.scap.xccdf.XCCDFParsingException;
import com.belbeno.lang.Pair;
import com.belbeno.model.scap.SupportedSchema;
import com.belbeno.model.scap.jaxb.xccdf12.Benchmark;
import com.belbeno.model.scap.jaxb.xccdf12.CheckContentRefType;
import com.belbeno.model.scap.jaxb.xccdf12.CheckType;
import com.belbeno.model.scap.jaxb.xccdf12.Group;
import com.belbeno.model.scap.jaxb.xccdf12.IdentType;
import com.belbeno.model.scap.jaxb.xccdf12.Model;
import com.belbeno.model.scap.jaxb.xccdf12.Profile;
import com.belbeno.model.scap.jaxb.xccdf12.Rule;
import com.belbeno.model.scap.jaxb.xccdf12.TestResultType;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * An XCCDF 1.2 benchmark document, seen through the proxy interfaces: its groups and rules
 * (nested ones included), profiles, scoring models and test results.
 */
public class XCCDFBenchmark12Proxy implements IXCCDFBenchmarkProxy<Benchmark, TestResultType> {

    private final Benchmark m_benchmark;

    public XCCDFBenchmark12Proxy(Benchmark benchmark) {
        if (benchmark == null) {
            throw new IllegalArgumentException("The benchmark cannot be null.");
        }
        m_benchmark = benchmark;
    }

    @Override
    public Benchmark getProxiedItem() {
        return m_benchmark;
    }

    @Override
    public SupportedSchema getSchema() {
        return SupportedSchema.XCCDF120;
    }

    @Override
    public String getBenchmarkID() {
        return m_benchmark.getMBenchmarkID();
    }

    @Override
    public List<IXCCDFItemProxy> getItemProxies() throws XCCDFParsingException {
        List<IXCCDFItemProxy> items = new ArrayList<>();
        addItems(m_benchmark.getGroupsAndRules(), null, items);
        return items;
    }

    private static void addItems(List<Object> groupsAndRules, GroupProxy parent, List<IXCCDFItemProxy> items) throws XCCDFParsingException {
        for (Object item : groupsAndRules) {
            if (item instanceof Group) {
                GroupProxy group = new GroupProxy((Group) item, parent);
                items.add(group);
                addItems(((Group) item).getGroupsAndRules(), group, items);
            } else if (item instanceof Rule) {
                items.add(new RuleProxy((Rule) item, parent));
            } else {
                throw new XCCDFParsingException("The benchmark holds an item of the unknown type " + item.getClass().getName() + ".");
            }
        }
    }

    @Override
    public IXCCDFItemProxy getItemProxy(String itemID) throws XCCDFParsingException {
        for (IXCCDFItemProxy item : getItemProxies()) {
            if (item.getItemID() != null && item.getItemID().equals(itemID)) {
                return item;
            }
        }
        return null;
    }

    @Override
    public boolean removeItem(IXCCDFItemProxy item) {
        return remove(m_benchmark.getGroupsAndRules(), item);
    }

    /**
     * Removes the group or rule of the proxy from the list, by identity.
     */
    private static boolean remove(List<Object> groupsAndRules, IXCCDFItemProxy item) {
        Object proxied = item instanceof GroupProxy ? ((GroupProxy) item).m_group : item instanceof RuleProxy ? ((RuleProxy) item).m_rule : null;
        for (Iterator<Object> iterator = groupsAndRules.iterator(); iterator.hasNext();) {
            if (iterator.next() == proxied) {
                iterator.remove();
                return true;
            }
        }
        return false;
    }

    @Override
    public IXCCDFProfileProxy getProfile(String profileID) {
        for (Profile profile : m_benchmark.getProfiles()) {
            if (profileID != null && profileID.equals(profile.getMProfileTypeID())) {
                return profile::getSelectsAndSetValuesAndRefineValues;
            }
        }
        return null;
    }

    @Override
    public void removeProfile(String profileID) {
        m_benchmark.getProfiles().removeIf(profile -> profileID != null && profileID.equals(profile.getMProfileTypeID()));
    }

    @Override
    public boolean isScoringModelEnabled(String modelURI) {
        for (Model model : m_benchmark.getModels()) {
            if (modelURI != null && modelURI.equals(model.getSystem())) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void addTestResultProxy(IXCCDFTestResultProxy<TestResultType> testResult) {
        m_benchmark.getTestResults().add(testResult.getProxiedItem());
    }

    /**
     * A group of the benchmark.
     */
    private static class GroupProxy implements IXCCDFGroupItemProxy {

        private final Group m_group;
        private final GroupProxy m_parent;

        GroupProxy(Group group, GroupProxy parent) {
            m_group = group;
            m_parent = parent;
        }

        @Override
        public String getItemID() {
            return m_group.getMGroupTypeID();
        }

        @Override
        public String getType() {
            return "Group";
        }

        @Override
        public boolean isHidden() {
            return m_group.isHidden();
        }

        @Override
        public IXCCDFGroupItemProxy getParent() {
            return m_parent;
        }

        @Override
        public boolean removeItem(IXCCDFItemProxy item) {
            return remove(m_group.getGroupsAndRules(), item);
        }
    }

    /**
     * A rule of the benchmark.
     */
    static class RuleProxy implements IXCCDFRuleItemProxy {

        private final Rule m_rule;
        private final GroupProxy m_parent;

        RuleProxy(Rule rule, GroupProxy parent) {
            m_rule = rule;
            m_parent = parent;
        }

        Rule getProxiedItem() {
            return m_rule;
        }

        @Override
        public String getItemID() {
            return m_rule.getMRuleTypeID();
        }

        @Override
        public String getType() {
            return "Rule";
        }

        @Override
        public boolean isHidden() {
            return m_rule.isHidden();
        }

        @Override
        public IXCCDFGroupItemProxy getParent() {
            return m_parent;
        }

        @Override
        public Object getRole() {
            return m_rule.getRole();
        }

        @Override
        public BigDecimal getWeight() {
            return m_rule.getWeight();
        }

        @Override
        public Object getSeverity() {
            return m_rule.getSeverity();
        }

        @Override
        public Object getComplexCheck() {
            return m_rule.getComplexCheck();
        }

        @Override
        public List<IXCCDFCheckProxy> getCheckProxies() {
            List<IXCCDFCheckProxy> checks = new ArrayList<>();
            for (CheckType check : m_rule.getChecks()) {
                checks.add(new CheckProxy(check));
            }
            return checks;
        }

        @Override
        public Set<String> getIdentTypeValues(CCESystemType system) {
            Set<String> values = new LinkedHashSet<>();
            for (IdentType ident : m_rule.getIdents()) {
                if (system.getSystemURI().equals(ident.getSystem())) {
                    values.add(ident.getValue());
                }
            }
            return values;
        }
    }

    /**
     * A check of a rule.
     */
    private static class CheckProxy implements IXCCDFCheckProxy {

        private final CheckType m_check;

        CheckProxy(CheckType check) {
            m_check = check;
        }

        @Override
        public List<Pair<String, String>> getCheckContentReferences() {
            List<Pair<String, String>> references = new ArrayList<>();
            for (CheckContentRefType reference : m_check.getCheckContentReves()) {
                references.add(new Pair<>(reference.getHref(), reference.getName()));
            }
            return references;
        }

        @Override
        public String getSelector() {
            return m_check.getSelector();
        }

        @Override
        public boolean getNegate() {
            return m_check.isNegate();
        }
    }
}
