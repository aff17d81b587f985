package com.belbeno.assessment.policy;

import com.belbeno.assessment.policy.license.IPolicyLicenseManager;
import com.belbeno.assessment.policy.service.PolicyCheckService;
import com.belbeno.assessment.policy.tenant.ResourceGroup;
import com.belbeno.log.LoggerConstants;
import com.belbeno.nex.domain.policy.PolicyBenchmarkID;
import com.belbeno.nex.domain.policy.PolicyCategoryID;
import com.belbeno.nex.domain.policy.PolicyCheckID;
import com.belbeno.nex.domain.policy.PolicyID;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.xml.XMLConstants;
import javax.xml.bind.JAXBException;
import javax.xml.parsers.DocumentBuilderFactory;

/**
 * The policy benchmarks and policies that the console has loaded, by their IDs. Policies that are
 * not loaded yet are read on demand from the policy content ({@link PolicyFileSystem}).
 */
public class PolicyManager {

    private static final PolicyManager ms_instance = new PolicyManager();

    private final Map<PolicyBenchmarkID, PolicyBenchmark> m_benchmarks = new LinkedHashMap<>();
    private final PolicyCheckService m_policyCheckService = new PolicyCheckService();
    private PolicyFileSystem m_policyFileSystem;

    protected PolicyManager() {
    }

    public static PolicyManager getInstance() {
        return ms_instance;
    }

    /**
     * @return whether no later loaded benchmark version replaces the policy
     */
    public static boolean isLatestPolicy(PolicyID policyID) {
        return policyID.equals(getInstance().getLatestReplacementPolicyID(policyID));
    }

    /**
     * Sets the policy content that policies are loaded from on demand; the policy file system
     * sets itself when it is created.
     */
    public synchronized void setPolicyFileSystem(PolicyFileSystem policyFileSystem) {
        m_policyFileSystem = policyFileSystem;
    }

    /**
     * @return the policy content that policies are loaded from
     * @throws IOException if none is set up
     */
    public synchronized PolicyFileSystem getPolicyFileSystem() throws IOException {
        if (m_policyFileSystem == null) {
            throw new IOException("No policy content is set up.");
        }
        return m_policyFileSystem;
    }

    public PolicyCheckService getPolicyCheckService() {
        return m_policyCheckService;
    }

    /**
     * @return the policy of the same name in the latest loaded version of the policy's benchmark,
     *         or the policy itself if no later version holds it
     */
    public synchronized PolicyID getLatestReplacementPolicyID(PolicyID policyID) {
        PolicyBenchmarkID benchmarkID = policyID.getPolicyBenchmarkID();
        PolicyID latest = policyID;
        String latestVersion = benchmarkID.getVersion();
        for (PolicyBenchmark benchmark : m_benchmarks.values()) {
            PolicyBenchmarkID candidate = benchmark.getTypedID();
            if (Objects.equals(candidate.getID(), benchmarkID.getID()) && Objects.equals(candidate.getSiloID(), benchmarkID.getSiloID())
                && compareVersions(candidate.getVersion(), latestVersion) > 0) {
                for (Policy policy : benchmark.getPolicies()) {
                    if (policy.getID().equals(policyID.getID())) {
                        latest = policy.getTypedID();
                        latestVersion = candidate.getVersion();
                    }
                }
            }
        }
        return latest;
    }

    /**
     * @return the loaded policies of the category
     */
    public synchronized Collection<Policy> getPolicies(PolicyCategoryID categoryID) {
        List<Policy> policies = new ArrayList<>();
        for (PolicyBenchmark benchmark : m_benchmarks.values()) {
            if (Objects.equals(categoryID, benchmark.getPolicyCategoryID())) {
                policies.addAll(benchmark.getPolicies());
            }
        }
        return policies;
    }

    /**
     * @return the policies of the IDs that are not loaded
     */
    public synchronized Set<PolicyID> getUnknownPolicies(Collection<PolicyID> policyIDs) {
        Set<PolicyID> unknown = new LinkedHashSet<>();
        for (PolicyID policyID : policyIDs) {
            if (getPolicy(policyID) == null) {
                unknown.add(policyID);
            }
        }
        return unknown;
    }

    /**
     * @return the loaded policy, or null
     */
    public synchronized Policy getPolicy(PolicyID policyID) {
        PolicyBenchmark benchmark = m_benchmarks.get(policyID.getPolicyBenchmarkID());
        return benchmark == null ? null : benchmark.getPolicy(policyID);
    }

    /**
     * Loads the benchmarks of the policies from the policy content, where they are not loaded.
     *
     * @param licenseManager the licence that the benchmarks are checked against, or null to load
     *        without a licence check
     */
    public void onDemandLoadPolicies(Collection<PolicyID> policyIDs, IPolicyLicenseManager licenseManager) throws IOException {
        Set<PolicyBenchmarkID> benchmarkIDs = new LinkedHashSet<>();
        for (PolicyID policyID : getUnknownPolicies(policyIDs)) {
            benchmarkIDs.add(policyID.getPolicyBenchmarkID());
        }
        if (benchmarkIDs.isEmpty()) {
            return;
        }
        PolicyBenchmarkFileSystem fileSystem = getPolicyFileSystem().getPolicyBenchmarkFileSystem();
        Map<ResourceGroup, Set<PolicyBenchmarkID>> byGroup = new LinkedHashMap<>();
        for (PolicyBenchmarkID benchmarkID : benchmarkIDs) {
            byGroup.computeIfAbsent(fileSystem.getResourceGroup(benchmarkID), group -> new LinkedHashSet<>()).add(benchmarkID);
        }
        for (Map.Entry<ResourceGroup, Set<PolicyBenchmarkID>> entry : byGroup.entrySet()) {
            for (PolicyBenchmark benchmark : fileSystem.getPolicyBenchmarks(entry.getKey(), entry.getValue(), licenseManager, PolicyCheckService.FRAMEWORK_VERSION, null)) {
                synchronized (this) {
                    m_benchmarks.put(benchmark.getTypedID(), benchmark);
                }
            }
        }
    }

    /**
     * Loads the benchmark of the policy, so that it can be customized.
     */
    public void loadPolicyOnDemandForCustomization(PolicyID policyID, IPolicyLicenseManager licenseManager) {
        try {
            onDemandLoadPolicies(java.util.Collections.singleton(policyID), licenseManager);
        } catch (IOException e) {
            LoggerConstants.DEFAULT_LOGGER.warn("Cannot load the policy {}.", policyID, e);
        }
    }

    public synchronized void createPolicyBenchmark(PolicyBenchmark benchmark) throws JAXBException, IOException {
        m_benchmarks.put(benchmark.getTypedID(), benchmark);
    }

    /**
     * Loads a copy of the source benchmark under the target benchmark's ID, with copies of the
     * source's policies unless the target has policies of its own.
     */
    public synchronized void copyPolicyBenchmark(PolicyBenchmarkID sourceID, PolicyBenchmark target) throws JAXBException, IOException {
        PolicyBenchmark source = m_benchmarks.get(sourceID);
        if (source != null && target.getPolicies().isEmpty()) {
            for (Policy policy : source.getPolicies()) {
                Policy copy = new Policy(policy);
                copy.setPolicyBenchmark(target);
                copy.setTypedID(new PolicyID(target.getTypedID(), policy.getID()));
                target.addPolicy(copy);
            }
        }
        m_benchmarks.put(target.getTypedID(), target);
    }

    /**
     * Loads the copy of the source policy into the loaded benchmark of the copy.
     */
    public synchronized void copyPolicy(PolicyID sourceID, Policy target) throws JAXBException, IOException {
        PolicyBenchmark benchmark = m_benchmarks.get(target.getPolicyBenchmarkID());
        if (benchmark == null) {
            benchmark = target.getPolicyBenchmark();
            m_benchmarks.put(benchmark.getTypedID(), benchmark);
        }
        replacePolicy(benchmark, target);
    }

    /**
     * Replaces the loaded policy with the changed one.
     */
    public synchronized void updatePolicy(Policy policy) throws JAXBException, IOException {
        PolicyBenchmark benchmark = m_benchmarks.get(policy.getPolicyBenchmarkID());
        if (benchmark == null) {
            throw new IOException("The benchmark of the policy " + policy.getTypedID() + " is not loaded.");
        }
        replacePolicy(benchmark, policy);
    }

    private static void replacePolicy(PolicyBenchmark benchmark, Policy policy) {
        List<Policy> policies = new ArrayList<>(benchmark.getPolicies());
        policies.removeIf(existing -> existing.getTypedID().equals(policy.getTypedID()));
        policies.add(policy);
        benchmark.setPolicies(policies);
    }

    public synchronized void removePolicy(PolicyID policyID) throws JAXBException, IOException {
        PolicyBenchmark benchmark = m_benchmarks.get(policyID.getPolicyBenchmarkID());
        if (benchmark != null) {
            List<Policy> policies = new ArrayList<>(benchmark.getPolicies());
            policies.removeIf(policy -> policy.getTypedID().equals(policyID));
            benchmark.setPolicies(policies);
        }
    }

    public synchronized void removePolicyBenchmark(PolicyBenchmarkID benchmarkID) throws JAXBException, IOException {
        m_benchmarks.remove(benchmarkID);
    }

    /**
     * @return the CVE IDs that the check's OVAL definition refers to; none where the check's
     *         content is not found
     */
    public List<String> getCVEs(PolicyCheckID checkID) {
        List<String> cves = new ArrayList<>();
        PolicyBenchmark benchmark = findBenchmarkOf(checkID);
        PolicyFileSystem fileSystem = m_policyFileSystem;
        if (benchmark == null || fileSystem == null) {
            return cves;
        }
        Path archive = fileSystem.getPolicyBenchmarkPath(benchmark);
        Path file = archive.resolve(checkID.getPolicySource().getRelativePath());
        if (!Files.isRegularFile(file)) {
            return cves;
        }
        String definitionID = checkID.getID().substring(checkID.getID().lastIndexOf('/') + 1);
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            NodeList definitions = factory.newDocumentBuilder().parse(new File(file.toString())).getElementsByTagNameNS("*", "definition");
            for (int i = 0; i < definitions.getLength(); i++) {
                Element definition = (Element) definitions.item(i);
                if (!checkID.isCheckAll() && !definitionID.equals(definition.getAttribute("id"))) {
                    continue;
                }
                NodeList references = definition.getElementsByTagNameNS("*", "reference");
                for (int j = 0; j < references.getLength(); j++) {
                    Element reference = (Element) references.item(j);
                    if ("CVE".equalsIgnoreCase(reference.getAttribute("source")) && !cves.contains(reference.getAttribute("ref_id"))) {
                        cves.add(reference.getAttribute("ref_id"));
                    }
                }
            }
        } catch (Exception e) {
            LoggerConstants.DEFAULT_LOGGER.warn("Cannot read the CVEs of the policy check {}.", checkID, e);
        }
        return cves;
    }

    private synchronized PolicyBenchmark findBenchmarkOf(PolicyCheckID checkID) {
        for (PolicyBenchmark benchmark : m_benchmarks.values()) {
            if (benchmark.getAllPolicyCheckIDs().contains(checkID)
                || (benchmark.getPolicySource() != null && checkID.getPolicySource() != null
                    && benchmark.getPolicySource().getArchiveName().equals(checkID.getPolicySource().getArchiveName())
                    && Objects.equals(benchmark.getSiloID(), checkID.getSiloID()))) {
                return benchmark;
            }
        }
        return null;
    }

    /**
     * Compares versions by their dot-separated parts, numerically where both parts are numbers.
     */
    static int compareVersions(String a, String b) {
        String[] left = a == null ? new String[0] : a.split("\\.");
        String[] right = b == null ? new String[0] : b.split("\\.");
        for (int i = 0; i < Math.max(left.length, right.length); i++) {
            String l = i < left.length ? left[i] : "0";
            String r = i < right.length ? right[i] : "0";
            int result = l.matches("\\d+") && r.matches("\\d+")
                ? new java.math.BigInteger(l).compareTo(new java.math.BigInteger(r)) : l.compareTo(r);
            if (result != 0) {
                return result;
            }
        }
        return 0;
    }
}
