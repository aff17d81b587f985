/*
 * Legacy service that answers policy, category and benchmark lookups from repositories taken from
 * a DataStoreManager, and finds benchmark resource and OVAL files through a static
 * PolicyFileSystem that init must set before the file-related calls. Category and benchmark
 * lookups first ask PolicyLicenseManager and return null when not licensed. Benchmark reads and
 * policy copies synchronize on the DataStoreManager, and copying runs inside its transaction,
 * committing only when every repository, manager and file step succeeds. For built-in benchmarks
 * without exactly one OVAL file, file lookup falls back to PolicyCheckSourceService to derive the
 * files from the policy's checks.
 */
package com.belbeno.nexpose.policy.service;

import com.belbeno.assessment.policy.OvalContentSource;
import com.belbeno.assessment.policy.Policy;
import com.belbeno.assessment.policy.PolicyBenchmark;
import com.belbeno.assessment.policy.PolicyFileSystem;
import com.belbeno.assessment.policy.PolicyManager;
import com.belbeno.assessment.policy.repo.PolicyBenchmarkRepositoryException;
import com.belbeno.assessment.policy.service.PolicyServiceException;
import com.belbeno.log.LoggerConstants;
import com.belbeno.multitenant.silo.SiloID;
import com.belbeno.nex.domain.policy.PolicyBenchmarkID;
import com.belbeno.nex.domain.policy.PolicyCategory;
import com.belbeno.nex.domain.policy.PolicyCategoryID;
import com.belbeno.nex.domain.policy.PolicyID;
import com.belbeno.nex.system.rbac.privilege.Privilege;
import com.belbeno.nexpose.datastore.DataStoreException;
import com.belbeno.nexpose.datastore.DataStoreManager;
import com.belbeno.nexpose.legacy.NexsharedAvoidUsingMeBeanProvider;
import com.belbeno.nexpose.license.PolicyLicenseManager;
import com.belbeno.nexpose.log.LogUtils;
import com.belbeno.nexpose.policy.repo.PolicyBenchmarkRepository;
import com.belbeno.nexpose.policy.repo.PolicyRepository;
import com.belbeno.nexpose.policy.repo.PolicyRepositoryException;
import com.belbeno.nexpose.service.BaseService;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.servlet.http.HttpSession;
import javax.xml.bind.JAXBException;

@Deprecated
public class PolicyService extends BaseService implements IPolicyService
{
    /**
     * Both repositories come from the DataStoreManager in the constructor and are non-null once
     * construction succeeds, because the setters reject null.
     */
    protected PolicyRepository m_policyRepo;
    protected PolicyBenchmarkRepository m_policyBenchmarkRepo;

    /**
     * Shared singleton that copy uses to duplicate benchmark or policy content after the
     * repository records are created.
     */
    private static PolicyManager ms_policyManager = PolicyManager.getInstance();
    /**
     * Static and shared by all instances; read by the resource-file, OVAL-file and copy methods.
     */
    protected static PolicyFileSystem ms_policyFileSystem;

    /** Initialization method that must be called before using any policy service methods. */
    public static void init(PolicyFileSystem policyFileSystem)
    {
        // Unlike PolicyCheckSourceService.init, repeat calls are accepted and replace the file
        // system.
        if(policyFileSystem == null) {
            throw new IllegalArgumentException("The policy benchmark file repository parameter cannot be null");
        }
        ms_policyFileSystem = policyFileSystem;
    }

    public PolicyService(HttpSession session) throws DataStoreException, SQLException 
    {
        // Resolves the session's DataStoreManager and delegates, so both constructors wire the
        // same repositories.
        this(DataStoreManager.getInstance(session));
    }

    public PolicyService(DataStoreManager dsm) throws DataStoreException  
    {
        // The manager must be set first because the next two lines read their repositories from
        // m_dsm.
        setDataStoreManager(dsm);
        setPolicyRepository(m_dsm.getPolicyRepository());
        setPolicyBenchmarkRepository(m_dsm.getPolicyBenchmarkRepository());
    }

    /** {@inheritDoc} */
    @Override
    public PolicyCategory getPolicyCategory(PolicyCategoryID policyCategoryID) throws PolicyServiceException
    {
        // Check if category is licensed.
        if (!PolicyLicenseManager.getInstance().isLicensedCategory(policyCategoryID,m_dsm.getLoginSiloID())) {

            // An unlicensed category returns null, not an exception, so a null result may mean the
            // category is not licensed.
            LoggerConstants.DEFAULT_LOGGER.debug("Policy category " + policyCategoryID + " is not licensed.");

            return null;
        }

        try {
            return m_policyRepo.getPolicyCategory(policyCategoryID);
        }
        catch (PolicyRepositoryException e) {
            throw new PolicyServiceException(e);
        }
    }

    /** {@inheritDoc} */
    @Override
    public PolicyBenchmark getPolicyBenchmark(PolicyBenchmarkID benchmarkID, boolean includeResolvedData) throws PolicyServiceException {

        if (benchmarkID == null) {
            throw new IllegalArgumentException("Policy benchmark ID cannot be null.");
        }

        // Licensing is checked for the login silo; an unlicensed caller gets null, just like a
        // benchmark the repository does not return.
        if (!PolicyLicenseManager.getInstance().isLicensedForPolicyEngineV2(m_dsm.getLoginSiloID())) {

            LoggerConstants.DEFAULT_LOGGER.debug("Not licensed for Policy Engine V2.");

            return null;
        }

        try {
            // Holding the manager's lock keeps the benchmark read and its resolved-data read from
            // interleaving with other work synchronized on it, such as policy copies.
            synchronized(m_dsm) {

                PolicyBenchmark policyBenchmark = m_policyRepo.getPolicyBenchmark(benchmarkID,includeResolvedData);

                if (includeResolvedData && policyBenchmark != null) {
                    // Resolved data comes from the benchmark repository in a second read, made
                    // only when asked for and when the benchmark exists.
                    policyBenchmark.setResolvedData(m_policyBenchmarkRepo.getPolicyBenchmarkResolvedData(benchmarkID));
                }

                return policyBenchmark;
            }
        }
        catch (PolicyBenchmarkRepositoryException | PolicyRepositoryException e) {
            throw new PolicyServiceException(e);
        }
    }

    /** {@inheritDoc} */
    @Override
    public void setPolicyBenchmarkResourceFile(PolicyBenchmark policyBenchmark) throws PolicyServiceException {
        try {
            // Recording is delegated to the benchmark file system; only its IOException is
            // wrapped.
            ms_policyFileSystem.getPolicyBenchmarkFileSystem().recordSiloBenchmark(policyBenchmark);
        }
        catch (IOException ioe) {
            throw new PolicyServiceException(ioe);
        }
    }

    /** {@inheritDoc} */
    @Override
    public File getPolicyBenchmarkResourceFile(PolicyBenchmarkID benchmarkID) {

        Path resourcePath = ms_policyFileSystem.getPolicyBenchmarkFileSystem().getPolicyBenchmarkResource(benchmarkID);

        // A missing resource gives null rather than a File.
        return resourcePath == null ? null : resourcePath.toFile();
    }
    
    /** {@inheritDoc} */
    @Override
    public List<File> getPolicyOVALDefinitionsFiles(PolicyID policyID) throws PolicyServiceException {

        List<File> benchmarkOVALFiles;

        final PolicyBenchmarkID policyBenchmarkID = policyID.getPolicyBenchmarkID();

        benchmarkOVALFiles = ms_policyFileSystem.getPolicyBenchmarkOVALDefinitionsFiles(policyBenchmarkID);

        // Exactly one file is taken as the answer; a built-in benchmark with any other count is
        // resolved from its checks, while any other benchmark returns the list as found, so a
        // custom benchmark with two files returns both.
        if (benchmarkOVALFiles.size() == 1) {
            return benchmarkOVALFiles;
        }

        else if (PolicyBenchmark.isBuiltInBenchmark(policyBenchmarkID)) {

            // Load the policy so we can figure out the associated OVAL definitions files.

            final Policy policy = getPolicy(policyID, true);

            if (policy == null) {
                // A built-in policy that cannot be loaded gives null instead of a list.
                return null;
            }

            // The check source service is scoped to the policy's own silo, not the login silo, and
            // needs PolicyCheckSourceService.init to have run.
            final PolicyCheckSourceService service = new PolicyCheckSourceService(policyID.getSiloID());

            try {

                // The single-policy lookup skips licensing and caching, so the files follow the
                // policy's current checks.
                final List<OvalContentSource> sources = service.getCheckSourceReferences(policy);

                if (sources.isEmpty()) {
                    throw new PolicyServiceException("No OVAL definitions file(s) found for policy ID: " + policyID);
                } else {
                    benchmarkOVALFiles = new ArrayList<>(sources.size());
                    for (final OvalContentSource source : sources) {
                        // One file is added per source returned.
                        benchmarkOVALFiles.add(source.getSourceFile());
                    }
                }
            }
            catch (IOException ioe) {
                throw new PolicyServiceException(ioe);
            }
        }

        return benchmarkOVALFiles;
    }

    /** {@inheritDoc} */
    @Override
    public Policy getPolicy(PolicyID policyID, boolean includeContent) throws PolicyServiceException {

        if (policyID == null) {
            throw new IllegalArgumentException("The policy ID parameter cannot be null");
        }

        try {
            // Repository failures are wrapped; the policy, or null, is returned as the repository
            // gives it.
            return m_policyRepo.getPolicy(policyID,includeContent);
        }
        catch (PolicyRepositoryException pre) {
            throw new PolicyServiceException(pre);
        }
    }
    
    /**
     * Requires both the editor license for the login silo and the manage-policies global privilege
     * of the login user. The no-privilege PolicyServiceException thrown inside the try is caught
     * by the catch-all below and rethrown as the cause of a new PolicyServiceException, as is any
     * failure of the privilege lookup.
     */
    private void checkEditorSupport() throws PolicyServiceException
    {
        if (!PolicyLicenseManager.getInstance().isLicensedForEditor(m_dsm.getLoginSiloID())) {
            throw new PolicyServiceException("Not licensed for Policy editing.");
        }

        try {

            boolean hasPrivilege = NexsharedAvoidUsingMeBeanProvider.getUserPrivilegeRepository().getGlobalPrivileges(m_dsm.getLoginID()).
                hasPrivilege(Privilege.GLOBAL_MANAGE_POLICIES);

            if (!hasPrivilege) {
                LoggerConstants.DEFAULT_LOGGER.debug("User doesn't have permissions to manage policies.");

                throw new PolicyServiceException("User doesn't have permissions to edit policy content.");
            }
        }
        catch (Exception ex) {
            throw new PolicyServiceException(ex);
        }
    }
   
    private void setPolicyRepository(PolicyRepository policyRepository)
    {
        // Rejecting null here lets other methods use m_policyRepo without checks.
        if(policyRepository == null) {
            throw new IllegalArgumentException("Policy repository cannot be null.");
        }
        m_policyRepo = policyRepository;
    }
        
    private void setPolicyBenchmarkRepository(PolicyBenchmarkRepository benchmarkRepository)
    {
        // Rejecting null here lets other methods use m_policyBenchmarkRepo without checks.
        if(benchmarkRepository == null) {
            throw new IllegalArgumentException("Policy benchmark repository cannot be null.");
        }
        m_policyBenchmarkRepo = benchmarkRepository;
    }

    /** {@inheritDoc} */
    @Override
    @Deprecated
    public void copyPolicyOnLegacyFramework(PolicyID sourceID, PolicyID targetID, PolicyCategory targetCategory) throws PolicyServiceException
    {
        // License and privilege are checked before the arguments, so an unauthorized caller gets
        // PolicyServiceException even with null IDs.
        checkEditorSupport();
       
        Objects.requireNonNull(sourceID, "Source policy ID cannot be null.");
        Objects.requireNonNull(targetID, "Target policy ID cannot be null.");
        Objects.requireNonNull(targetCategory,"The target policy category cannot be null.");
       
        PolicyBenchmarkID targetBenchmarkID = targetID.getPolicyBenchmarkID();

        final SiloID currentSilo = m_dsm.getLoginSiloID();

        // A global target may not be in a built-in benchmark and needs a global category; a silo
        // target must be in the login silo with a category of that same silo, so a current-silo
        // target with a global category is rejected by the last branch.
        if (targetID.isGlobal()) {

            if (PolicyBenchmark.isBuiltInBenchmark(targetID.getPolicyBenchmarkID())) {
                throw new IllegalArgumentException("Cannot copy into a builtin benchmark");
            }

            else if (!targetCategory.isGlobal()) {
                throw new IllegalArgumentException("Cannot copy to a global policy into a category that is silo scoped");
            }
        }
        else if (!targetID.getSiloID().equals(currentSilo)) {
            throw new IllegalArgumentException("Cannot copy the policy to a different silo.");
        }
        else if (targetCategory.isGlobal() || !targetCategory.getSiloID().equals(currentSilo)) {
            throw new IllegalArgumentException("Cannot copy the policy to a global category or a category under a different silo.");
        }

        // Everything below runs under the manager's lock, the same lock getPolicyBenchmark takes.
        synchronized(m_dsm) {

            // The finally block commits only when this is true; any exception before it is set,
            // including the IllegalArgumentException and PolicyServiceException thrown directly
            // below, leads to a rollback.
            boolean commit = false;

            try {

                Policy sourcePolicy = m_policyRepo.getPolicy(sourceID, true);

                if (sourcePolicy == null) {
                    throw new IllegalArgumentException("Source policy cannot be found.");
                }

                // Loaded without content because only its existence matters.
                Policy existingTarget = m_policyRepo.getPolicy(targetID,false);

                // Check if the target already exists.
                if (existingTarget != null) {
                    throw new IllegalArgumentException("The policy " + targetID + " already exists.");
                }

                boolean isNewBenchmark = false;

                PolicyBenchmark targetBenchmark;

                // A different target benchmark is looked up: if absent a new one is built from the
                // source's, if present it must share the source benchmark's schema; a copy within
                // the same benchmark reuses the source's.
                if (!targetBenchmarkID.equals(sourceID.getPolicyBenchmarkID())) {

                    targetBenchmark = m_policyBenchmarkRepo.getPolicyBenchmark(targetBenchmarkID);

                    if (targetBenchmark == null) {
                        isNewBenchmark = true;
                    }
                    else if (!sourcePolicy.getPolicyBenchmark().getSchema().equals(targetBenchmark.getSchema())) {
                        throw new PolicyServiceException(PolicyServiceException.ErrorCode.POLICY_AND_BENCHMARK_NOT_COMPATIBLE);
                    }
                }
                else {
                    targetBenchmark = sourcePolicy.getPolicyBenchmark();
                }

                // The transaction starts only after all the read-only checks pass.
                m_dsm.xact_start();

                if (isNewBenchmark) {

                    // We must be copying into a new benchmark with the same schema.

                    targetBenchmark = new PolicyBenchmark(sourcePolicy.getPolicyBenchmark());

                    // The copied benchmark still holds the source policy under sourceID; it is
                    // retitled here and later given targetID.
                    final Policy benchmarkPolicy = targetBenchmark.getPolicy(sourceID);

                    // A source titled Baseline becomes Baseline Copy and keeps the source's
                    // version.
                    benchmarkPolicy.setTitle(sourcePolicy.getTitle() + " Copy");
                    benchmarkPolicy.setVersion(sourcePolicy.getVersion());

                    targetBenchmark.setTypedID(targetBenchmarkID);
                    targetBenchmark.setPolicyCategoryID(targetCategory.getPolicyCategoryID());
                    benchmarkPolicy.setTypedID(targetID);

                    // Category, benchmark and policy records are created in this order in the
                    // transaction before the manager copies the benchmark content.
                    m_policyRepo.createPolicyCategory(targetCategory);
                    m_policyBenchmarkRepo.createPolicyBenchmark(targetBenchmark);
                    m_policyRepo.createPolicy(benchmarkPolicy,true);

                    ms_policyManager.copyPolicyBenchmark(sourcePolicy.getPolicyBenchmark().getTypedID(),targetBenchmark);
                }
                else {

                    // We either have a new target policy within the same benchmark
                    // or we must be copying into an existing benchmark with the same
                    // schema as the source.
                    if (!targetID.getPolicyBenchmarkID().equals(sourceID.getPolicyBenchmarkID())) {
                        // Reached only when the target benchmark exists but differs from the
                        // source's, because a missing one set isNewBenchmark.
                        throw new UnsupportedOperationException("Copying a policy from one existing benchmark to another another existing benchmark is not supported.");
                    }
                    else {

                        // A new Policy built from the source gets the target ID and benchmark, is
                        // stored, then has its content copied by the manager.
                        final Policy benchmarkPolicy = new Policy(sourcePolicy);

                        benchmarkPolicy.setTypedID(targetID);
                        benchmarkPolicy.setPolicyBenchmark(targetBenchmark);            // TODO: do we care if the description is not the same more?
                        benchmarkPolicy.setTitle(sourcePolicy.getTitle() + " Copy");    // TODO: do we want to give a new UUID?
                        benchmarkPolicy.setVersion(sourcePolicy.getVersion());

                        m_policyRepo.createPolicy(benchmarkPolicy,true);

                        ms_policyManager.copyPolicy(sourceID,benchmarkPolicy);
                    }
                }

                // Runs after either branch, copying the source benchmark's file resources to the
                // target benchmark's silo and ID; in a same-benchmark copy both are the same
                // benchmark.
                ms_policyFileSystem.getPolicyBenchmarkFileSystem().copyPolicyBenchmarkResources(sourceID.getPolicyBenchmarkID(),targetBenchmark.getSiloID(),targetBenchmark.getTypedID());

                // Set only after every step. The checked exceptions listed below are logged and
                // rethrown as a PolicyServiceException after the transaction is rolled back.
                commit = true;
                
            }
            catch (PolicyRepositoryException | PolicyBenchmarkRepositoryException | SQLException | IOException | JAXBException ex) {

                // Log the error; the transaction is rolled back below.
                LoggerConstants.DEFAULT_LOGGER.error(
                    LogUtils.format(
                        "Failed to copy the policy.",
                        LogUtils.forSilo(currentSilo),
                        LogUtils.forPolicy(sourceID)),
                    ex
                );
                // Only these checked exceptions are logged here; unchecked ones and
                // PolicyServiceException pass through unlogged, and finally still rolls back.
                throw new PolicyServiceException(ex);
            }
            finally {


                // A failed commit is logged and rethrown; a failed rollback is only logged.
                try {
                    if (commit) {
                        m_dsm.xact_commit();
                    }
                    else {
                        m_dsm.xact_rollback();
                    }
                }
                catch (SQLException ex) {
                    LoggerConstants.DEFAULT_LOGGER.error("Failed to commit/rollback copy service operation.",ex);
                    // A failed rollback is swallowed so the exception from the try block stays the
                    // one the caller sees.
                    if (commit) {
                        throw new PolicyServiceException(ex);
                    }
                }
            }
        }
    }

    /** {@inheritDoc} */
    @Override
    public List<File> getPolicyPotentialOVALDefinitionsFiles(PolicyID policyID) {

        final PolicyBenchmarkID policyBenchmarkID = policyID.getPolicyBenchmarkID();
        // Returns the file system's list as is, without the single-file test or the built-in
        // fallback of getPolicyOVALDefinitionsFiles.
        return ms_policyFileSystem.getPolicyBenchmarkOVALDefinitionsFiles(policyBenchmarkID);

    }
}
