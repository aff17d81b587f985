package com.belbeno.nexpose.policy.service;

import com.belbeno.assessment.policy.Policy;
import com.belbeno.assessment.policy.PolicyBenchmark;
import com.belbeno.assessment.policy.service.PolicyServiceException;
import com.belbeno.nex.domain.policy.PolicyBenchmarkID;
import com.belbeno.nex.domain.policy.PolicyCategory;
import com.belbeno.nex.domain.policy.PolicyCategoryID;
import com.belbeno.nex.domain.policy.PolicyID;
import com.belbeno.nexpose.service.IService;

import java.io.File;
import java.util.List;

/**
 * Provides policy information management.
 */

@Deprecated
public interface IPolicyService extends IService
{		
    /**
     * Copies the source policy to a new target ID and category; editor licensing and the
     * policy-management privilege are checked first.
     */
    @Deprecated
    void copyPolicyOnLegacyFramework(PolicyID sourceID, PolicyID targetID, PolicyCategory targetCategory) throws PolicyServiceException;

    /**
     * In PolicyService, an unlicensed category gives null rather than an exception.
     */
    public PolicyCategory getPolicyCategory(PolicyCategoryID policyCategoryID) throws PolicyServiceException;

    /**
     * When includeResolvedData is true, the benchmark comes back with its resolved data attached.
     */
    public PolicyBenchmark getPolicyBenchmark(PolicyBenchmarkID benchmarkID, boolean includeResolvedData) throws PolicyServiceException;

    /**
     * In PolicyService, this gives null when no resource path is recorded for the benchmark.
     */
    public File getPolicyBenchmarkResourceFile(PolicyBenchmarkID benchmarkID);
    
    /**
     * Returns the OVAL definitions files for a policy.
     *
     * @param policyID of the policy benchmark to load OVAL definitions files for
     * @return a list of the OVAL definitions file(s) (if any) found.
     * @throws com.belbeno.assessment.policy.service.PolicyServiceException
     */
    List<File> getPolicyOVALDefinitionsFiles(PolicyID policyID) throws PolicyServiceException;
    
    /**
     * Gets the specified policy. The includeContent parameter specifies whether to include supporting
     * content.
     * 
     * @param policyID the unique policy ID to return.
     * @param includeContent true to include any supporting content (e.g. custom checks or settings)
     * @return a configured policy instance if found, otherwise null if not found.
     * @throws com.belbeno.assessment.policy.service.PolicyServiceException
     */
    public Policy getPolicy(PolicyID policyID, boolean includeContent) throws PolicyServiceException;

    /**
     * Records the benchmark with the benchmark file system; an IOException is wrapped in a
     * PolicyServiceException.
     */
    void setPolicyBenchmarkResourceFile(PolicyBenchmark policyBenchmark) throws PolicyServiceException;

    /**
     * Returns the potential location for where the OVAL definitions files for a policy would be based
     * on the policy ID.
     *
     * @param policyID of the policy benchmark to load OVAL definitions files for
     * @return a list of the potential OVAL definitions file(s) (if any) found.
     * @throws com.belbeno.assessment.policy.service.PolicyServiceException
     */
    public List<File> getPolicyPotentialOVALDefinitionsFiles(PolicyID policyID) throws PolicyServiceException;
}
