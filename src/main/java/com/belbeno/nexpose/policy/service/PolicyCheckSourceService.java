/*
 * Resolves, for a set of policy checks, the OVAL content sources on disk, each pairing a check's
 * policy source with the directory of the resource group that holds it. Both public lookups go
 * through getPolicyCheckSourceReferences, which classifies each check's resource path with the
 * static file system given to init, so init must run before any lookup that has checks. The
 * benchmark-map lookup filters benchmarks by license, then sorts the merged sources and caches
 * them per silo in a static map shared by all instances, which clear empties. The single-policy
 * lookup neither filters by license nor caches.
 */
package com.belbeno.nexpose.policy.service;

import com.belbeno.assessment.policy.OvalContentSource;
import com.belbeno.assessment.policy.Policy;
import com.belbeno.assessment.policy.PolicyBenchmark;
import com.belbeno.assessment.policy.PolicyOvalFileSystem;
import com.belbeno.assessment.policy.repositories.BaseFileRepository;
import com.belbeno.assessment.policy.tenant.LegacySiloResourceGroup;
import com.belbeno.assessment.policy.tenant.ResourceGroup;
import com.belbeno.editions.IFeatureSet;
import com.belbeno.editions.LicensedOption;
import com.belbeno.log.LoggerConstants;
import com.belbeno.multitenant.silo.SiloID;
import com.belbeno.nex.domain.policy.PolicyCheckID;
import com.belbeno.nex.system.silo.MultiTenancyScope;
import com.belbeno.nexpose.editions.SiloFeatureSet;
import com.belbeno.nexpose.license.PolicyLicenseManager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

public class PolicyCheckSourceService
{
    /**
     * Shared by all instances and keyed only by silo; an entry stays until clear is called, so the
     * first benchmark map handled for a silo decides what every later map lookup for that silo
     * returns.
     */
    private static final Map<SiloID, List<OvalContentSource>> ms_sourceCache = new HashMap<>();
    /**
     * Set by init and read by every classification; it must be non-null before any lookup that has
     * checks.
     */
    private static PolicyOvalFileSystem ms_policyOvalFileSystem;

    private SiloID m_siloID;

    public PolicyCheckSourceService(SiloID siloID) {
        // The silo is both the cache key and the silo used for silo-scoped resource paths, so it
        // is required up front.
        this.m_siloID = Objects.requireNonNull(siloID, "The siloID parameter cannot be null");
    }

    /**
     * Initialization method that must be called before using any service methods.
     */
    public static void init(PolicyOvalFileSystem policyOvalFileSystem) throws IOException {

        // Only a non-null value blocks a repeat call, so after init(null) a later init is still
        // accepted.
        if (ms_policyOvalFileSystem != null) {
            throw new IllegalStateException("Policy check source service has already been initialized.");
        }

        ms_policyOvalFileSystem = policyOvalFileSystem;
    }

    public List<OvalContentSource> getCheckSourceReferences(final Map<PolicyBenchmark,Collection<PolicyCheckID>> policyBenchmarks) {

        Objects.requireNonNull(policyBenchmarks,"The policybenchmarks parameter cannot be null");

        // A cache hit skips both the license filtering and the disk classification.
        List<OvalContentSource> sources = ms_sourceCache.get(m_siloID);

        if (sources == null) {

            // All four options go together into the second license check below.
            final Collection<LicensedOption> LICENSED_OPTIONS = new ArrayList<>(4);

            LICENSED_OPTIONS.add(LicensedOption.POLICYENGINEV2);
            LICENSED_OPTIONS.add(LicensedOption.APECUSTOMPOL);
            LICENSED_OPTIONS.add(LicensedOption.FDCC);
            LICENSED_OPTIONS.add(LicensedOption.USGCB);

            // A set merges sources that several benchmarks produce, so sources equal under
            // OvalContentSource.equals appear once.
            final Set<OvalContentSource> siloSources = new HashSet<>();
            final PolicyLicenseManager     plm              = PolicyLicenseManager.getInstance();

            final IFeatureSet              featureSet = SiloFeatureSet.getSiloFeatureSet(m_siloID);

            for (final Map.Entry<PolicyBenchmark,Collection<PolicyCheckID>> benchmark : policyBenchmarks.entrySet())
            {
                PolicyBenchmark policyBenchmark = benchmark.getKey();

                // A benchmark must pass both the silo feature-set check and the licensed-option
                // check; otherwise none of its checks are looked at.
                if (plm.isLicensedPolicyBenchmark(policyBenchmark,featureSet) && plm.isLicensedPolicyBenchmark(policyBenchmark, LICENSED_OPTIONS)) {

                    try {
                        siloSources.addAll(getPolicyCheckSourceReferences(policyBenchmark, benchmark.getValue()));
                    }
                    catch (IOException ioe) {
                        // An IOException drops only this benchmark's sources; the loop goes on and
                        // the partial result is still cached.
                        LoggerConstants.DEFAULT_LOGGER.error("Detected an issue getting check content sources.",ioe);
                    }
                }
            }

            sources = new ArrayList<>(siloSources);

            // Sorting uses OvalContentSource's natural order, so the cached list has one fixed
            // order for every later call.
            Collections.sort(sources);

            ms_sourceCache.put(m_siloID,sources);
        }

        // A fresh copy lets callers change the returned list without touching the cached one.
        return new ArrayList<>(sources);
    }

    public List<OvalContentSource> getCheckSourceReferences(final Policy policy) throws IOException {

        Objects.requireNonNull(policy, "The policy parameter cannot be null");

        // Unlike the map overload, this path applies no license check and bypasses the cache, and
        // an IOException reaches the caller.
        return new ArrayList<>(getPolicyCheckSourceReferences(policy.getPolicyBenchmark(), policy.getAllPolicyCheckIDs()));
    }

    /**
     * Classifies each check by the benchmark's scope: GLOBAL uses the platform path and may match
     * the built-in or global group, any other scope uses the silo path and can only match this
     * service's silo group. Checks matching no group are logged at info and left out, so the
     * result can be smaller than policyCheckIds.
     */
    private Set<OvalContentSource> getPolicyCheckSourceReferences(final PolicyBenchmark policyBenchmark, final Collection<PolicyCheckID> policyCheckIds) throws IOException {

        final Set<OvalContentSource> policyCheckSources = new HashSet<>();

        final MultiTenancyScope scope = policyBenchmark.getScope();

        for (final PolicyCheckID policyCheckID : policyCheckIds) {

            String resource;
            Object group = null;

            if (scope.equals(MultiTenancyScope.GLOBAL)) {

                resource = policyCheckID.getPolicySource().getPlatformSpecificFullPath();

                // Built-in is tested first, so a path that matches both built-in and global is
                // grouped as built-in.
                if (ms_policyOvalFileSystem.isBuiltInPathResource(resource)) {
                    group = ResourceGroup.BUILTIN;
                }
                else if (ms_policyOvalFileSystem.isGlobalPathResource(resource)) {
                    group = ResourceGroup.GLOBAL;
                }
            }
            else {

                resource = policyCheckID.getPolicySource().getSiloPolicyPlatformSpecificFullPath();

                if (ms_policyOvalFileSystem.isSiloPathResource(m_siloID,resource)) {
                    group = new LegacySiloResourceGroup(m_siloID);
                }
            }

            if (group != null) {

                File baseDir = ms_policyOvalFileSystem.getBaseDirectory().toFile();

                // Only built-in content sits directly under the base directory; global and silo
                // groups sit below its custom subdirectory.
                if (!ResourceGroup.BUILTIN.equals(group)) {
                    baseDir = new File(baseDir,"custom");
                }

                // The group name is mapped to a relative path, so a silo group resolves to
                // base/custom plus that path.
                final File resourceDir = new File(baseDir, BaseFileRepository.getSiloResourcePath(((ResourceGroup) group).getName()));

                // Each source also records the benchmark's scope and its creation and loaded
                // dates.
                policyCheckSources.add(new OvalContentSource(policyCheckID.getPolicySource(), resourceDir, scope, policyBenchmark.getCreationDate(), policyBenchmark.getLoadedDate()));
            }

            else {
                LoggerConstants.DEFAULT_LOGGER.info("Could not find group for resource {}.", resource);
            }
        }

        return policyCheckSources;
    }

    /**
     * Empties the entries of every silo, so the next map lookup for each silo rebuilds and
     * re-caches its list.
     */
    protected static void clear() {
        ms_sourceCache.clear();
    }
}
