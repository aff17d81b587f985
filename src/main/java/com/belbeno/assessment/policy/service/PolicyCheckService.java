package com.belbeno.assessment.policy.service;

import com.belbeno.assessment.policy.PolicyBenchmark;
import com.belbeno.assessment.policy.PolicyBenchmarkFileSystem;
import com.belbeno.assessment.policy.PolicyManager;
import com.belbeno.assessment.policy.plugin.oval.OvalDefinitionsContent;
import com.belbeno.assessment.policy.plugin.policy.PolicyCheck;
import com.belbeno.assessment.policy.scap.TranslatorException;
import com.belbeno.multitenant.silo.SiloID;
import com.belbeno.nex.domain.policy.PolicyBenchmarkID;
import com.belbeno.nex.domain.policy.PolicyCheckID;
import com.belbeno.nex.domain.policy.PolicyID;
import com.belbeno.nex.domain.policy.PolicySource;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * The service that finds the policy checks of benchmarks and the content resources they need.
 */
public class PolicyCheckService {

    /**
     * The version of the policy check framework: the content generated for benchmarks (their
     * policy check jars) is of this version, and content of a later version is not loaded.
     */
    public static final int FRAMEWORK_VERSION = 4;

    /** The extension of the policy check jars (PCK) of a benchmark's content. */
    private static final String PCK_EXTENSION = ".jar";

    /**
     * @return the policy check jars (PCK) in the content of the policies' benchmarks, which the
     *         scan engines run; none for a benchmark without content
     */
    public Set<Path> getResources(Collection<PolicyID> policyIDs) {
        Set<Path> resources = new LinkedHashSet<>();
        Set<PolicyBenchmarkID> benchmarkIDs = policyIDs.stream().map(PolicyID::getPolicyBenchmarkID).collect(Collectors.toCollection(LinkedHashSet::new));
        try {
            PolicyBenchmarkFileSystem fileSystem = PolicyManager.getInstance().getPolicyFileSystem().getPolicyBenchmarkFileSystem();
            for (PolicyBenchmarkID benchmarkID : benchmarkIDs) {
                Path archive = fileSystem.getPolicyBenchmarkArchive(benchmarkID);
                if (archive == null) {
                    continue;
                }
                try (Stream<Path> paths = Files.walk(archive)) {
                    paths.filter(path -> path.toString().endsWith(PCK_EXTENSION) && Files.isRegularFile(path)).sorted().forEach(resources::add);
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot list the policy check resources.", e);
        }
        return resources;
    }

    /**
     * @param siloID the silo that asks, null for the built-in content
     * @param policySource the source of the checks
     * @return the policy checks of the source's OVAL definitions
     * @throws IOException if the source has no definitions or they cannot be read
     */
    public Set<PolicyCheck> getPolicyChecks(SiloID siloID, PolicySource policySource) throws IOException {
        OvalDefinitionsContent content = PolicyManager.getInstance().getPolicyFileSystem().getPolicyOvalFilesystem().getOvalDefinition(siloID, policySource);
        if (content == null) {
            throw new IOException("The policy source " + policySource + " has no check definitions.");
        }
        try {
            return content.getPolicyChecks(policySource, siloID);
        } catch (TranslatorException e) {
            throw new IOException("Cannot read the checks of " + policySource + ": " + e.getMessage(), e);
        }
    }

    /**
     * @return the policy checks of the sources that the benchmark's rules refer to
     * @throws IOException if the benchmark is not found or a source cannot be read
     */
    public Set<PolicyCheck> getPolicyChecks(PolicyBenchmarkID benchmarkID) throws IOException {
        PolicyBenchmarkFileSystem fileSystem = PolicyManager.getInstance().getPolicyFileSystem().getPolicyBenchmarkFileSystem();
        Collection<PolicyBenchmark> benchmarks = fileSystem.getPolicyBenchmarks(fileSystem.getResourceGroup(benchmarkID),
            Collections.singleton(benchmarkID), null, FRAMEWORK_VERSION, null);
        if (benchmarks.isEmpty()) {
            throw new IOException("The policy benchmark " + benchmarkID + " is not found.");
        }
        Set<PolicySource> sources = new LinkedHashSet<>();
        for (PolicyCheckID checkID : benchmarks.iterator().next().getAllPolicyCheckIDs()) {
            sources.add(checkID.getPolicySource());
        }
        Set<PolicyCheck> checks = new LinkedHashSet<>();
        for (PolicySource source : sources) {
            checks.addAll(getPolicyChecks(benchmarkID.getSiloID(), source));
        }
        return checks;
    }
}
