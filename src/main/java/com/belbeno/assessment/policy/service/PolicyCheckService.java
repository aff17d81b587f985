package com.belbeno.assessment.policy.service;

import com.belbeno.assessment.policy.PolicyBenchmarkFileSystem;
import com.belbeno.assessment.policy.PolicyManager;
import com.belbeno.nex.domain.policy.PolicyBenchmarkID;
import com.belbeno.nex.domain.policy.PolicyID;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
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
}
