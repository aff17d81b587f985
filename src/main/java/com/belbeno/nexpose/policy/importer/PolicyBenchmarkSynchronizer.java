/*
 * Brings the builtin policy benchmarks read from the policy file system into line with the stored
 * copies the caller passes in. The public entry point loads the benchmarks for a resource group.
 * For any group other than BUILTIN it logs each benchmark and returns. For BUILTIN it drops
 * controls-category benchmarks, then drops null entries and benchmarks without a category, and
 * hands the rest to the private pass. That pass creates benchmarks missing from the stored map and
 * queues those whose hash differs into a global list and a silo list, which are then written in
 * two batch updates.
 */
package com.belbeno.nexpose.policy.importer;

import com.belbeno.assessment.policy.Policy;
import com.belbeno.assessment.policy.PolicyBenchmark;
import com.belbeno.assessment.policy.PolicyFileSystem;
import com.belbeno.assessment.policy.service.PolicyServiceException;
import com.belbeno.assessment.policy.tenant.ResourceGroup;
import com.belbeno.contracts.Contracts;
import com.belbeno.log.LoggerConstants;
import com.belbeno.logging.LogMessageBuilder;
import com.belbeno.nex.domain.policy.PolicyBenchmarkID;
import com.belbeno.nex.domain.policy.PolicyCategoryID;
import com.belbeno.nex.domain.policy.PolicySource;
import com.belbeno.nexpose.editions.FeatureSet;
import com.belbeno.nexpose.legacy.NexsharedAvoidUsingMeBeanProvider;
import com.belbeno.nexpose.license.PolicyLicenseManager;
import com.belbeno.nexpose.log.LogUtils;
import com.belbeno.nexpose.policy.PolicyService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Synchronizes the policy benchmarks in a {@link PolicyFileSystem} with their persisted representations.
 */
public class PolicyBenchmarkSynchronizer
{
	/** Policy filing system containing the benchmarks, policies, etc. */
	private final PolicyFileSystem m_policyFileSystem;

	/** Policy service */
	private PolicyService m_policyService;

	/** Framework version for version compatibility purposes. */
	private final int m_frameworkVersion;

    /**
     * Create a new policy benchmark synchronizer that uses the given policy file system holding the
     * actual policy benchmarks, policies, rules, etc to be synchronized.
     *
	 * @param policyFileSystem A non-null policy file system.
	 * @param requestingFrameworkVersion The framework version.
	 */
	public PolicyBenchmarkSynchronizer(PolicyFileSystem policyFileSystem, int requestingFrameworkVersion)
	{
		m_policyFileSystem = Contracts.nonNullValue(policyFileSystem, "Policy file system");
		// The service may come back null here; only the builtin path checks it before use, and the
		// custom path never calls it.
		m_policyService = NexsharedAvoidUsingMeBeanProvider.getPolicyService();
		m_frameworkVersion = requestingFrameworkVersion;
	}
	
	/**
	 * The stored map, keyed by benchmark ID, is only read through get and never modified, so the
	 * caller must supply it fully loaded; IOException comes from reading the file system.
	 */
	public void synchronizePolicyBenchmarks(ResourceGroup resourceGroup, Map<PolicyBenchmarkID, PolicyBenchmark> storedPolicyBenchmarkMap) throws IOException
	{
		Contracts.nonNullValue(resourceGroup, "resource group");
		Contracts.nonNullValue(storedPolicyBenchmarkMap, "stored policy benchmarks");
		
		//custom policies
		if (!ResourceGroup.BUILTIN.equals(resourceGroup))
		{
			// Custom groups are loaded only so their IDs can be logged; nothing is compared or
			// persisted for them.
			Collection<? extends PolicyBenchmark> policyBenchmarks = m_policyFileSystem.getPolicyBenchmarkFileSystem().getPolicyBenchmarks(resourceGroup, null, PolicyLicenseManager.getInstance(), m_frameworkVersion, FeatureSet.getFeatureSet());
			for (PolicyBenchmark pb : policyBenchmarks)
			{
				LoggerConstants.DEFAULT_LOGGER.info("Benchmark {} is a custom benchmark.", pb.getTypedID());
			}
			return;
		}
		
		// The check sits here rather than in the constructor so that custom groups can still be
		// handled without a service.
		if (m_policyService == null)
		{
			throw new IllegalStateException("The policy service cannot be null when synchronizing builtin benchmarks");
		}

		// The start time is only used to report the duration in the completion log message.
		final long startTime = System.currentTimeMillis();
		LoggerConstants.DEFAULT_LOGGER.debug("Started synchronizing policy benchmarks...");

		final List<PolicyBenchmark> builtinPolicyBenchmarks = new ArrayList<>();
		Collection<? extends PolicyBenchmark> localPolicyBenchmarks = m_policyFileSystem.getPolicyBenchmarkFileSystem().getPolicyBenchmarks(resourceGroup, null, PolicyLicenseManager.getInstance(), m_frameworkVersion, FeatureSet.getFeatureSet());
		//Benchmarks of the controls category are not imported as builtin benchmarks.
		
		localPolicyBenchmarks = localPolicyBenchmarks.stream()
		.filter(policyBenchmark -> policyBenchmark == null || !PolicyCategoryID.CONTROLS_CATEGORYID.equals(policyBenchmark.getPolicyCategoryID()))
		.collect(Collectors.toList());
		// The filter above keeps null entries so this loop can log them. A benchmark with a null
		// category also passes the filter, because equals on the constant returns false for null,
		// and it is then warned about and skipped.
		localPolicyBenchmarks
		.forEach(policyBenchmark -> {
			if (policyBenchmark == null)
			{
				LoggerConstants.DEFAULT_LOGGER.info("Detected a null benchmark within {}.", resourceGroup);
			}
			else if (policyBenchmark.getPolicyCategoryID() == null)
			{
				LoggerConstants.DEFAULT_LOGGER.warn("Policy benchmark is missing a category: {}.", policyBenchmark.getTypedID());
			}
			else
			{
				// Only benchmarks with a non-null category reach the private pass, so that pass
				// calls getTypedID without a null check.
				builtinPolicyBenchmarks.add(policyBenchmark);
			}
		});
		
		synchronizePolicyBenchmarks(storedPolicyBenchmarkMap, builtinPolicyBenchmarks);
		LoggerConstants.DEFAULT_LOGGER.info(LogMessageBuilder.log("Finished synchronizing policy benchmarks.").withDuration(startTime).toString());
	}

	/** Compare all policy benchmarks from local copy to its stored equivalent, and persist the newer version */
	private void synchronizePolicyBenchmarks(Map<PolicyBenchmarkID, PolicyBenchmark> storedPolicyBenchmarkMap, List<PolicyBenchmark> localPolicyBenchmarks)
	{
		// Changed benchmarks are collected rather than written one by one, so they can be saved in
		// two batch calls after the loop.
		List<PolicyBenchmark> updatedGlobalBenchmarks = new ArrayList<>();
		List<PolicyBenchmark> updatedSiloBenchmarks = new ArrayList<>();

		//builtin policies
		for (PolicyBenchmark localBenchmark : localPolicyBenchmarks)
		{

			// Persist new Policy Benchmarks or Policy Benchmarks whose hash differs from the local copy
			PolicyBenchmark storedBenchmark = storedPolicyBenchmarkMap.get(localBenchmark.getTypedID());
			// Each benchmark has its own try block, so a service or synchronizer failure on one is
			// logged and the loop moves on to the next.
			try
			{
				PolicyBenchmarkID pbid = localBenchmark.getTypedID();
				// A benchmark absent from the stored map is created at once through the service
				// and is not batched.
				if (storedBenchmark == null)
				{
					LoggerConstants.DEFAULT_LOGGER.info("Detected a new policy benchmark {}. Saving the policy benchmark", pbid);
					long now = System.currentTimeMillis();
					m_policyService.createPolicyBenchmark(localBenchmark);
					LoggerConstants.DEFAULT_LOGGER.debug(LogUtils.format("Saved new policy benchmark.", LogUtils.withTime(now), LogUtils.forBenchmark(pbid)));
				}
				else
				{
					// Benchmark is updated based on the hash.
					if (storedBenchmark.getHash() == null || localBenchmark.getHash() == null)
					{
						// Without both hashes the benchmarks cannot be compared, so this one is
						// skipped through the catch below.
						throw new PolicyBenchmarkSynchronizerException("Policy Benchmark hash could not be determined for " + localBenchmark);
					}

					if (!storedBenchmark.getHash().equals(localBenchmark.getHash()))
					{
						// The stored map entry is used only for its hash; the current benchmark is
						// fetched from the service so its policies and source can be checked
						// against the local copy.
						PolicyBenchmark existingBenchmark = m_policyService.getPolicyBenchmark(pbid);
						List<Policy> policies = existingBenchmark.getPolicies();
						List<Policy> policies2 = localBenchmark.getPolicies();
						// When both sides have policies, the sources must both be present with
						// equal archive names, or both be absent. When only one side has policies,
						// the update is refused. For example, stored archive A against local
						// archive B throws, while two empty policy lists skip these checks and
						// queue the update.
						if (!policies.isEmpty() && !policies2.isEmpty())
						{
							PolicySource existingPolicySource = existingBenchmark.getPolicySource();
							PolicySource newPolicySource = localBenchmark.getPolicySource();
							if (existingPolicySource != null && newPolicySource != null)
							{
								final String original = existingPolicySource.getArchiveName();
								final String now = newPolicySource.getArchiveName();
								if (!original.contentEquals(now))
								{
									throw new PolicyBenchmarkSynchronizerException(localBenchmark + " has differing archive names where " 
										+ original + " and " + now + " differ.");
								}
							}
							else if (existingPolicySource != null || newPolicySource != null)
							{
								throw new PolicyBenchmarkSynchronizerException("Suitable checks could not be found in " 
									+ localBenchmark + " to determine compliance with its uniqueness constraints. This benchmark will " 
									+ "not load with the current benchmark ID and version.");
							}
						}
						else if (!policies.isEmpty() || !policies2.isEmpty())
						{
							throw new PolicyBenchmarkSynchronizerException("Suitable policies could not be found in " 
									+ localBenchmark + " to determine compliance with uniqueness constraints. This benchmark will " 
									+ "not load with the current benchmark ID and version.");
						}

						LoggerConstants.DEFAULT_LOGGER.info("Queuing policy benchmark for update [{}].", pbid);
						
						// Global IDs go to the batch sent with global set to true, and all others
						// go to the silo batch.
						if (pbid.isGlobal())
							updatedGlobalBenchmarks.add(localBenchmark);
						else
							updatedSiloBenchmarks.add(localBenchmark);
					}
					else
					{
						LoggerConstants.DEFAULT_LOGGER.info("Benchmark {} is up to date and builtin.", pbid);
					}
				}
			}
			catch(PolicyServiceException e)
			{
				// Service failures are logged at info level with the exception, and the benchmark
				// is left unsynchronized.
				LoggerConstants.DEFAULT_LOGGER.info("Unable to create or update benchmark {}.", localBenchmark.getTypedID(), e);
			}
			catch(PolicyBenchmarkSynchronizerException e)
			{
				LoggerConstants.DEFAULT_LOGGER.error("Unable to synchronize benchmark {}. Skipping synchronization for this benchmark", localBenchmark.getTypedID(), e);
			}
		}

    	// Batch update all of the outdated Policy Benchmarks into the database.
    	syncBenchmarks(updatedGlobalBenchmarks, true);
    	// The global batch is written before the silo batch; each one is skipped with a debug
    	// message when it is empty.
    	syncBenchmarks(updatedSiloBenchmarks, false);
	}

	private void syncBenchmarks(List<PolicyBenchmark> benchmarks, boolean global)
	{
        // A null or empty list causes no service call.
        if (benchmarks != null && !benchmarks.isEmpty())
        {
        	m_policyService.updatePolicyBenchmarks(benchmarks, global);	
        }
        else
        {
        	LoggerConstants.DEFAULT_LOGGER.debug("There are no " + (global ? "global" : "silo") + " policy benchmarks to sync.");
        }
	}
}
