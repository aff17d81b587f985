/*
 * Coordinates policy benchmarks, policies, rules, overrides and per-node result summaries across
 * silo-scoped repositories, their global counterparts, the on-disk policy file system and one
 * policy manager shared by the whole process. Most read methods first ask the feature service
 * whether the V2 policy engine is enabled, and return null, false or an empty collection when it
 * is not. Benchmark, category and OVAL writes choose the global or the silo repository from the
 * scope of the ID they receive. Creating a benchmark stores database rows, then content files and
 * a generated PCK archive, then registers it with the policy manager, and removes it again if a
 * later step fails. Override changes check privileges, persist the override, rebuild the affected
 * stored summaries in the same transaction, and notify the override listener only after that
 * transaction commits.
 */
package com.belbeno.nexpose.policy;

import com.belbeno.assessment.policy.BasePolicyOverride;
import com.belbeno.assessment.policy.IPolicyRuleOverrideListener;
import com.belbeno.assessment.policy.Policy;
import com.belbeno.assessment.policy.PolicyBenchmark;
import com.belbeno.assessment.policy.PolicyFileSystem;
import com.belbeno.assessment.policy.PolicyGroup;
import com.belbeno.assessment.policy.PolicyItem;
import com.belbeno.assessment.policy.PolicyManager;
import com.belbeno.assessment.policy.PolicyRule;
import com.belbeno.assessment.policy.PolicyRuleOverride;
import com.belbeno.assessment.policy.PolicyRuleSummary;
import com.belbeno.assessment.policy.PolicySummary;
import com.belbeno.assessment.policy.PolicyValue;
import com.belbeno.assessment.policy.importer.PolicyBenchmarkImporter;
import com.belbeno.assessment.policy.plugin.policy.PolicyCheck;
import com.belbeno.assessment.policy.repo.PCKFileRepository;
import com.belbeno.assessment.policy.repo.PCKJarRepository;
import com.belbeno.assessment.policy.repo.PolicyBenchmarkRepositoryException;
import com.belbeno.assessment.policy.repositories.BaseFileRepository;
import com.belbeno.assessment.policy.scap.TranslatorException;
import com.belbeno.assessment.policy.scap.cce.CCEItem;
import com.belbeno.assessment.policy.scap.xccdf.IXCCDFBenchmarkProxy;
import com.belbeno.assessment.policy.scap.xccdf.XCCDFParsingException;
import com.belbeno.assessment.policy.service.PolicyServiceException;
import com.belbeno.contracts.Contracts;
import com.belbeno.framework.plugin.oval.IOvalObject;
import com.belbeno.framework.plugin.oval.IOvalState;
import com.belbeno.framework.plugin.vulnck.ITest;
import com.belbeno.handlers.plugin.oval.collector.IExportableOvalTest;
import com.belbeno.handlers.plugin.oval.variables.OvalVariables;
import com.belbeno.lang.Pair;
import com.belbeno.lang.Properties;
import com.belbeno.log.LoggerConstants;
import com.belbeno.model.asset.assessment.policy.PolicyOverrideID;
import com.belbeno.model.asset.assessment.policy.PolicyRuleNaturalID;
import com.belbeno.model.scap.ValidatorException;
import com.belbeno.multitenant.silo.ISiloIDProvider;
import com.belbeno.multitenant.silo.SiloID;
import com.belbeno.multitenant.task.AdminSiloTask;
import com.belbeno.nex.domain.policy.BasePolicyItemID;
import com.belbeno.nex.domain.policy.IdentifiablePolicy;
import com.belbeno.nex.domain.policy.IdentifiablePolicyRule;
import com.belbeno.nex.domain.policy.PolicyBenchmarkID;
import com.belbeno.nex.domain.policy.PolicyCacheService;
import com.belbeno.nex.domain.policy.PolicyCategory;
import com.belbeno.nex.domain.policy.PolicyCategoryID;
import com.belbeno.nex.domain.policy.PolicyCheckID;
import com.belbeno.nex.domain.policy.PolicyID;
import com.belbeno.nex.domain.policy.PolicyRuleID;
import com.belbeno.nex.domain.policy.PolicyRuleResult;
import com.belbeno.nex.domain.policy.PolicySource;
import com.belbeno.nex.domain.policy.PolicySynopsisService;
import com.belbeno.nex.domain.policy.dao.PolicyBenchmarkSurrogateID;
import com.belbeno.nex.domain.policy.dao.PolicyRuleSurrogateID;
import com.belbeno.nex.domain.policy.dao.PolicySurrogateID;
import com.belbeno.nex.domain.policy.dao.ScopedPolicySurrogateID;
import com.belbeno.nex.domain.privilege.UserPrivilegeRepository;
import com.belbeno.nex.domain.search.criteria.SearchCriteria;
import com.belbeno.nex.domain.search.criteria.metadata.BuiltInMetaData;
import com.belbeno.nex.domain.search.criteria.metadata.BuiltInMetaDataInternal;
import com.belbeno.nex.domain.search.criteria.metadata.CriterionOperator;
import com.belbeno.nex.domain.vulnerability.exception.VulnerabilityExceptionState;
import com.belbeno.nex.nsc.asset.AssetID;
import com.belbeno.nex.nsc.asset.node.NodeID;
import com.belbeno.nex.scan.ScanID;
import com.belbeno.nex.system.rbac.privilege.Privilege;
import com.belbeno.nex.system.rbac.privilege.aop.RequiresPrivilege;
import com.belbeno.nex.system.silo.MultiTenancyScope;
import com.belbeno.nex.system.user.IRequestUserProvider;
import com.belbeno.nex.system.user.User;
import com.belbeno.nexpose.arf.ARFFileRepository;
import com.belbeno.nexpose.assets.Asset;
import com.belbeno.nexpose.assets.AssetRepository;
import com.belbeno.nexpose.license.NexposeLicenseManager;
import com.belbeno.nexpose.license.PolicyLicenseManager;
import com.belbeno.nexpose.log.LogUtils;
import com.belbeno.nexpose.node.Node;
import com.belbeno.nexpose.node.NodeRepository;
import com.belbeno.nexpose.node.repo.NodeRepositoryException;
import com.belbeno.nexpose.pagination.AssetPageCriteria;
import com.belbeno.nexpose.plugin.policy.PCKGenerationService;
import com.belbeno.nexpose.policy.oval.OvalTestSurrogateID;
import com.belbeno.nexpose.policy.oval.SimpleOvalTest;
import com.belbeno.nexpose.policy.repo.PolicyRepositoryException;
import com.belbeno.nexpose.policy.service.IPolicyService;
import com.belbeno.nexpose.policy.service.PolicyCreateException;
import com.belbeno.nexpose.report.ReportRepository;
import com.belbeno.nexpose.scan.ScanRepository;
import com.belbeno.nexpose.scan.ScanTemplateRepository;
import com.belbeno.nexpose.scap.xccdf.XCCDFBenchmarkProxyFactory;
import com.belbeno.scan.config.BaseScanTemplate;
import com.belbeno.spring.jdbc.GeneratedID;
import com.belbeno.util.StringUtils;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.FutureTask;
import java.util.stream.Collectors;

import javax.xml.bind.JAXBException;
import javax.xml.crypto.dsig.XMLSignatureException;

import org.apache.commons.io.FileUtils;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.support.TransactionSynchronizationAdapter;
import org.springframework.transaction.support.TransactionSynchronizationManager;

/**
 * Registered as a Spring bean; every collaborator arrives through a setter rather than a
 * constructor, so each field stays null until its setter has run, and any method that touches an
 * unset field fails at that point.
 */
@Service
public class PolicyService {

    /**
     * Length in days of the look-back window built by getSearchCriteria: only assets with a scan
     * date on or after today minus this many days match when asset pages, rule summaries and
     * policy summaries are assembled.
     */
    public static final int POLICY_SUMMARY_DAYS = 90;

    private IRequestUserProvider           m_userProvider;
    private UserPrivilegeRepository        m_userPrivilegeRepository;
    private ARFFileRepository              m_arfFileRepository;
    private NodeRepository                 m_nodeRepository;
    private AssetRepository                m_assetRepository;
    private PolicyRepository               m_policyRepository;
    /**
     * The two global repositories are used in place of m_policyRepository and
     * m_policyBenchmarkRepository whenever the benchmark, category, policy or OVAL content being
     * handled is global in scope rather than tied to one silo.
     */
    private GlobalPolicyRepository         m_globalPolicyRepository;
    /**
     * A separate repository type from m_policyRepository, used for paged IdentifiablePolicy and
     * IdentifiablePolicyRule queries, asset synopsis inserts and the lookup of a stored check
     * result ID when a check result override is created.
     */
    private com.belbeno.nex.domain.policy.PolicyRepository m_nexPolicyRepository;
    private PolicyBenchmarkRepository      m_policyBenchmarkRepository;
    private GlobalPolicyBenchmarkRepository m_globalPolicyBenchmarkRepository;
    private PolicyResultRepository         m_policyResultRepository;
    private PolicySynopsisService          m_policySynopsisService;
    private PolicyFileSystem               m_policyFileSystem;
    private ISiloIDProvider                m_siloIDProvider;
    private PolicyFeatureService           m_policyFeatureService;
    /**
     * Receives approved and removed override notifications; it is only called from tasks that
     * executePolicyOverrideTask runs after the surrounding transaction commits.
     */
    private IPolicyRuleOverrideListener    m_policyOverrideListener;
    /**
     * Directory handed to the PCKJarRepository that generatePCKContent builds for each benchmark
     * it creates.
     */
    private File                           m_pckDir;
    /**
     * Runs the background override tasks; the thread that commits the transaction blocks until
     * each submitted task finishes.
     */
    private ExecutorService                m_taskExecutor;
    /**
     * Maps a natural rule ID to its surrogate ID; createPolicyCheckResultOverride needs that
     * surrogate to find the stored check result row.
     */
    private PolicyCacheService             m_policyCacheService;
    private ReportRepository               m_reportRepository;
    private ScanRepository                 m_scanRepository;
    private ScanTemplateRepository         m_scanTemplateRepository;

    /**
     * Obtained once per class load from PolicyManager.getInstance(), so every instance of this
     * service registers, updates and removes content in the same manager.
     */
    private static final PolicyManager     ms_policyManager = PolicyManager.getInstance();

    /**
     * Each setter passes its argument through Contracts.nonNullValue with a descriptive label and
     * stores what that call returns; the setters differ only in the field they fill.
     */
    public void setArfFileRepository(final ARFFileRepository arfFileRepository)
    {
        m_arfFileRepository = Contracts.nonNullValue(arfFileRepository, "arf file repository");
    }

    public void setPolicyRepository(final PolicyRepository policyRepository)
    {
        m_policyRepository = Contracts.nonNullValue(policyRepository, "policy repository");
    }

    public void setGlobalPolicyRepository(final GlobalPolicyRepository globalPolicyRepository)
    {
        m_globalPolicyRepository = Contracts.nonNullValue(
                globalPolicyRepository,
                "global policy repository"
        );
    }

    public void setNexPolicyRepository(final com.belbeno.nex.domain.policy.PolicyRepository policyRepository)
    {
        m_nexPolicyRepository = Contracts.nonNullValue(policyRepository, "policy repository");
    }

    public void setPolicyBenchmarkRepository(final PolicyBenchmarkRepository policyBenchmarkRepository)
    {
        m_policyBenchmarkRepository = Contracts.nonNullValue(
                policyBenchmarkRepository,
                "policy benchmark repository"
        );
    }

    public void setGlobalPolicyBenchmarkRepository(final GlobalPolicyBenchmarkRepository globalPolicyBenchmarkRepository)
    {
        m_globalPolicyBenchmarkRepository = Contracts.nonNullValue(
                globalPolicyBenchmarkRepository,
                "global policy benchmark repository"
        );
    }

    public void setPolicyResultRepository(final PolicyResultRepository policyResultRepository)
    {
        m_policyResultRepository = Contracts.nonNullValue(policyResultRepository, "policy result repository");
    }

    public void setPolicySynopsisService(final PolicySynopsisService policySynopsisService)
    {
        m_policySynopsisService = Contracts.nonNullValue(policySynopsisService, "policy synopsis service");
    }

    public void setPolicyFileSystem(final PolicyFileSystem policyFileSystem)
    {
        m_policyFileSystem = Contracts.nonNullValue(policyFileSystem, "policy file system");
    }

    public void setSiloIDProvider(final ISiloIDProvider siloIDProvider)
    {
        m_siloIDProvider = Contracts.nonNullValue(siloIDProvider, "silo ID provider");
    }

    public void setPolicyFeatureService(final PolicyFeatureService policyFeatureService)
    {
        m_policyFeatureService = Contracts.nonNullValue(policyFeatureService, "policy feature service");
    }

    public void setPolicyRuleOverrideListener(final IPolicyRuleOverrideListener policyOverrideListener)
    {
        m_policyOverrideListener = Contracts.nonNullValue(
                policyOverrideListener,
                "policy override listener"
        );
    }

    public void setTaskExecutor(final ExecutorService taskExecutor)
    {
        m_taskExecutor = Contracts.nonNullValue(taskExecutor, "task executor");
    }

    public void setAssetRepository(final AssetRepository assetRepository)
    {
        m_assetRepository = Contracts.nonNullValue(assetRepository, "asset repository");
    }

    public void setNodeRepository(final NodeRepository nodeRepository)
    {
        m_nodeRepository = Contracts.nonNullValue(nodeRepository, "node repository");
    }

    public void setRequestUserProvider(final IRequestUserProvider userProvider)
    {
        m_userProvider = Contracts.nonNullValue(userProvider, "user provider");
    }

    public void setUserPrivilegeRepository(final UserPrivilegeRepository userPrivilegeRepository)
    {
        m_userPrivilegeRepository = Contracts.nonNullValue(
                userPrivilegeRepository,
                "user privilege repository"
        );
    }

    public void setPckDirectory(final File pckDirectory)
    {
        m_pckDir = Contracts.nonNullValue(pckDirectory, "pck directory");
    }

    public void setPolicyCacheService(final PolicyCacheService policyCacheService)
    {
        m_policyCacheService = Contracts.nonNullValue(policyCacheService, "The policy cache service");
    }

    public void setReportRepository(ReportRepository reportRepository)
    {
        m_reportRepository = Contracts.nonNullValue(reportRepository, "report repository");
    }

    public void setScanRepository(ScanRepository scanRepository)
    {
        m_scanRepository = Contracts.nonNullValue(scanRepository, "scan repository");
    }

    public void setScanTemplateRepository(ScanTemplateRepository scanTemplateRepository)
    {
        m_scanTemplateRepository = Contracts.nonNullValue(scanTemplateRepository, "scan template repository");
    }

    /*
     * Asks the policy manager to load a policy that the user is interested in editing.
     */
    public void loadPolicyOnDemandForCustomization(final PolicyID pid)
    {
        ms_policyManager.loadPolicyOnDemandForCustomization(pid, null);
    }

    /**
     * Loads a rule and then attaches the IDs of its CCE items in a second repository read; returns
     * null when the V2 engine is off or no rule exists for the ID, and only a null ID raises an
     * exception.
     */
    public PolicyRule getPolicyRuleWithCCEItems(PolicyRuleID policyRuleID)
    {
        if (policyRuleID == null) throw new IllegalArgumentException("The policy rule ID parameter cannot be null.");
        if (!m_policyFeatureService.isPolicyEngineV2Enabled()) return null;
        final PolicyRule policyRule = m_policyRepository.getPolicyRule(policyRuleID);
        if (policyRule == null) return null;
        policyRule.setCCEItemIDs(m_policyRepository.getCCEItemIDs(policyRuleID));
        return policyRule;
    }

    /**
     * Returns null while the V2 engine is disabled, even for an ID that exists;
     * createPolicyCheckResultOverride dereferences this result, but it has already returned early
     * when the engine is off.
     */
    public PolicyRule getPolicyRule(PolicyRuleID policyRuleID)
    {
        if (policyRuleID == null) throw new IllegalArgumentException("The policy rule ID parameter cannot be null.");
        if (!m_policyFeatureService.isPolicyEngineV2Enabled()) return null;
        return m_policyRepository.getPolicyRule(policyRuleID);
    }

    /**
     * Returns an empty list instead of querying when the V2 engine is off, so callers cannot tell
     * a disabled engine from a database with no policies.
     */
    public Collection<Policy> getPolicies()
    {
        if (!m_policyFeatureService.isPolicyEngineV2Enabled()) return Collections.emptyList();
        return m_policyRepository.getPolicies();
    }

    /**
     * Unlike the methods above, the paged queries do not consult the feature service; only the
     * Pageable is checked for null, while the filter string goes to the repository as given.
     */
    public Page<IdentifiablePolicy> getPolicies(String filter, Pageable page) {
        return m_nexPolicyRepository.getPolicies(filter, Contracts.nonNullValue(page, "page"));
    }

    public Page<IdentifiablePolicy> getScannedPolicies(String filter, Pageable page) {
        return m_nexPolicyRepository.getScannedPolicies(filter, Contracts.nonNullValue(page, "page"));
    }

    public Page<IdentifiablePolicyRule> getPolicyRules(PolicySurrogateID policyID, Pageable page) {
        return m_nexPolicyRepository.getPolicyRules(policyID, Contracts.nonNullValue(page, "page"));
    }

    /**
     * Straight delegation with no feature check and no argument check; a null asset ID is passed
     * through to the repository unchanged.
     */
    public List<AssetPolicyRule> getPolicyRuleAssetSynopsis(AssetID assetID) {
        return m_policyRepository.getPolicyRuleResults(assetID);
    }

    /**
     * Creates a silo-scoped benchmark from uploaded SCAP content; the annotation rolls the
     * transaction back on the checked PolicyServiceException, while the PolicyCreateException
     * thrown here reaches the caller after the database work is undone.
     */
    @Transactional(rollbackFor = PolicyServiceException.class)
    @RequiresPrivilege(Privilege.GLOBAL_ALL_PRIVILEGE)
    public void createPolicyBenchmark(final PolicyBenchmark policyBenchmark, final Path scapContent)
    {
        // This early return comes before the argument checks, so when custom content is disabled
        // even null arguments are accepted silently and nothing is created.
        if (!m_policyFeatureService.isCustomContentEnabled()) return;

        if (policyBenchmark == null) throw new IllegalArgumentException("The policy benchmark parameter cannot be null");
        if (policyBenchmark.getTypedID().isGlobal()) throw new IllegalArgumentException("Only silo scoped policies can be uploaded from a file");
        if (scapContent == null) throw new IllegalArgumentException("The content parameter cannot be null");

        final PolicyBenchmarkID benchmarkID = policyBenchmark.getTypedID();
        // Duplicate detection uses the typed benchmark ID, so a second upload with the same ID
        // fails with POLICY_ALREADY_EXISTS before any rows or files are written.
        final PolicyBenchmark existingBenchmark = m_policyRepository.getPolicyBenchmark(benchmarkID);

        // If another policy benchmark with the same name exists, fail
        if (existingBenchmark != null)
        {
            LoggerConstants.DEFAULT_LOGGER.error("Cannot save the policy {}. Another policy by the same name exists", benchmarkID.toString());
            throw new PolicyCreateException(benchmarkID.getID(), PolicyCreateException.ErrorCode.POLICY_ALREADY_EXISTS);
        }

        // Set only after every step inside the inner try succeeds; the finally block reads it to
        // decide whether the half-created benchmark must be torn down again.
        boolean policyBenchmarkCreated = false;

        try
        {
            // A false result means the V2 engine is off or the benchmark holds no policies; this
            // check sits outside the inner try, so no cleanup runs because nothing was stored yet.
            if (!createPolicyBenchmark(policyBenchmark))
            {
                LoggerConstants.DEFAULT_LOGGER.error("Cannot save the policy {} due to issue initalizing PolicyService.", benchmarkID);
                throw new PolicyCreateException(benchmarkID.getID(), PolicyCreateException.ErrorCode.POLICY_CANNOT_SAVE);
            }

            try
            {
                // Order matters: the files are stored and recorded first, the PCK is generated
                // from them, and only a benchmark whose PCK exists is registered with the policy
                // manager.
                m_policyFileSystem.store(scapContent, policyBenchmark);
                m_policyFileSystem.getPolicyBenchmarkFileSystem().recordSiloBenchmark(policyBenchmark);

                // Create the PCK content
                generatePCKContent(policyBenchmark);

                // Add the PCK to the policy manager after it has been generated
                ms_policyManager.createPolicyBenchmark(policyBenchmark);

                policyBenchmarkCreated = true;
            }
            finally
            {
                // Any exception from storing, recording, generating or registering leaves the flag
                // false, and removePolicyBenchmark then deletes the rows, results, files and
                // manager entry; if that removal itself throws, its PolicyServiceException
                // replaces the original one and is reported below as POLICY_CANNOT_SAVE.
                if (!policyBenchmarkCreated)
                {
                    removePolicyBenchmark(policyBenchmark.getTypedID());
                }
            }
        }
        catch (FileAlreadyExistsException e)
        {
            LoggerConstants.DEFAULT_LOGGER.error("A policy with the id of {} has already been uploaded with the file name {}.", policyBenchmark.getID(), e.getFile());
            throw new PolicyCreateException(benchmarkID.getID(), PolicyCreateException.ErrorCode.POLICY_UPLOAD_CONFLICT);
        }
        catch (IOException | JAXBException | PolicyServiceException e)
        {
            LoggerConstants.DEFAULT_LOGGER.error("Cannot save the policy {}.", benchmarkID, e);
            throw new PolicyCreateException(benchmarkID.getID(), PolicyCreateException.ErrorCode.POLICY_CANNOT_SAVE, e);
        }
    }

    /**
     * Writes the benchmark row and its policy rows in the repository that matches the benchmark's
     * scope; returns false only on the two early exits, because a refused insert later on is
     * raised as an exception rather than returned.
     */
    @Transactional(rollbackFor = PolicyServiceException.class)
    public boolean createPolicyBenchmark(final PolicyBenchmark policyBenchmark)
            throws PolicyServiceException
    {
        boolean created = false;
        // Read once and reused, so the benchmark and its policies always go to the same pair of
        // repositories, global or silo.
        boolean isGlobal = policyBenchmark.isGlobal();

        if (!m_policyFeatureService.isPolicyEngineV2Enabled())
        {
            LoggerConstants.DEFAULT_LOGGER.debug("Not licensed for Policy Engine V2.");
            return created;
        }

        if (policyBenchmark.getPolicies().isEmpty())
        {
            LoggerConstants.DEFAULT_LOGGER.debug(LogUtils.format("Did not store benchmark because it contains no policies."), LogUtils.forBenchmark(policyBenchmark.getTypedID()));
            return created;
        }

        // Create the basic policy category if needed
        final PolicyCategoryID policyCategoryID = policyBenchmark.getPolicyCategoryID();
        // getPolicyCategory also returns null for a silo category the silo is not licensed for, so
        // that case leads to an attempt to create the category as well; a failed creation aborts
        // before any benchmark row is written.
        if (getPolicyCategory(policyCategoryID) == null && !createPolicyCategory(new PolicyCategory(policyCategoryID)))
        {
            throw new PolicyServiceException("Failed to create policy category: " + policyCategoryID);
        }

        try
        {
            // The repositories report a benchmark with the same name and version by returning
            // false; that becomes a PolicyServiceException, so the annotation rolls back the
            // category that may have just been created.
            if (isGlobal)
            {
                created = m_globalPolicyBenchmarkRepository.createPolicyBenchmark(policyBenchmark);
                if (!created)
                {
                    LoggerConstants.DEFAULT_LOGGER.debug(LogUtils.format("Not creating benchmark because a benchmark with the same name and version already exists.", LogUtils.forBenchmark(policyBenchmark.getTypedID())));
                    throw new PolicyServiceException("Not creating benchmark: " + policyBenchmark);
                }
            }
            else
            {
                created = m_policyBenchmarkRepository.createPolicyBenchmark(policyBenchmark);
                if (!created)
                {
                    LoggerConstants.DEFAULT_LOGGER.debug(LogUtils.format("Not creating benchmark because a benchmark with the same name and version already exists.", LogUtils.forBenchmark(policyBenchmark.getTypedID())));
                    throw new PolicyServiceException("Not creating benchmark: " + policyBenchmark);
                }
            }

            final long startTime = System.currentTimeMillis();

            if (isGlobal)
            {
                m_globalPolicyRepository.createPolicies(policyBenchmark.getPolicies(), policyBenchmark.getTypedID(), true);
            }
            else
            {
                m_policyRepository.createPolicies(policyBenchmark.getPolicies(), policyBenchmark.getTypedID(), true);
            }
            LoggerConstants.DEFAULT_LOGGER.debug(LogUtils.format("Created policies for policy benchmark.", LogUtils.withTime(startTime), LogUtils.forBenchmark(policyBenchmark.getTypedID())));
        }
        catch (PolicyBenchmarkRepositoryException | PolicyRepositoryException e)
        {
            throw new PolicyServiceException(e);
        }

        return true;
    }

    /**
     * Saves edits to an existing policy in the database and then in the policy manager; returns
     * false only when the V2 engine is off, and throws for every other refusal.
     */
    @Transactional(rollbackFor = PolicyServiceException.class)
    @RequiresPrivilege(Privilege.GLOBAL_MANAGE_POLICIES)
    public boolean updatePolicy(Policy policy)
            throws PolicyServiceException
    {
        Objects.requireNonNull(policy, "Policy cannot be null.");

        // Check that the policy editor is licensed
        if (!m_policyFeatureService.isEditorEnabled())
        {
            throw new PolicyServiceException("Not licensed for Policy editing.");
        }

        if (!m_policyFeatureService.isPolicyEngineV2Enabled())
        {
            return false;
        }
        else if (policy.isGlobal() && !m_userProvider.getUser().isAdmin())
        {
            throw new PolicyServiceException(
                    "User must be an admin user to manage global policies.",
                    PolicyServiceException.ErrorCode.NOT_AN_ADMIN_USER,
                    policy.getTypedID(),
                    new String[] {}
            );
        }

        // The existence check reads through getPolicy, so a policy that is missing from the silo
        // policy repository is rejected before any update is attempted.
        Policy fullPolicy = getPolicy(policy.getTypedID());
        if (fullPolicy == null)
        {
            throw new PolicyServiceException("The policy does not exist: " + policy.getTypedID());
        }

        // The database update comes first; if the policy manager then fails with JAXB or I/O
        // errors, the wrapped PolicyServiceException makes the annotation roll that database
        // update back.
        m_policyRepository.updatePolicy(policy);

        try
        {
            ms_policyManager.updatePolicy(policy);
        }
        catch (JAXBException | IOException e)
        {
            throw new PolicyServiceException(e);
        }

        return true;
    }

    /**
     * Copies a policy and its items from one policy to another.
     * <p>
     * When the policy is copied, its title, description and the titles, descriptions and values of its items are
     * copied to the new policy.
     *
     * @param sourcePolicyID The source policy ID to get data from.
     * @param destinationPolicyID The target policy ID to add (copy) the data to.
     * @param category The category to add the new policy to.
     * @param licenseManager The Nexpose license manager.
     * @param importer The policy benchmark importer.
     * @param policyService The policy service.
     */
    public void copyPolicy(
            PolicyID sourcePolicyID,
            PolicyID destinationPolicyID,
            PolicyCategory category,
            NexposeLicenseManager licenseManager,
            PolicyBenchmarkImporter importer,
            IPolicyService policyService
    )
            throws PolicyServiceException
    {
        // Source and target policy IDs are required
        Objects.requireNonNull(sourcePolicyID, "Source policy ID cannot be null.");
        Objects.requireNonNull(destinationPolicyID, "Target policy ID cannot be null.");
        Objects.requireNonNull(category, "The target policy category cannot be null.");
        Objects.requireNonNull(importer, "The policy benchmark importer cannot be null.");
        Objects.requireNonNull(licenseManager, "The Nexpose license manager cannot be null.");
        Objects.requireNonNull(policyService, "The policy service cannot be null.");

        // The caller's silo is read once and every silo comparison below uses it, so a destination
        // policy or category in another silo is rejected before anything is loaded.
        SiloID siloID = m_siloIDProvider.getID();

        // If user doesn't have policy editor, then an error will be thrown
        if (!m_policyFeatureService.isEditorEnabled())
        {
            throw new PolicyServiceException("Not licensed for Policy editing.");
        }

        // If no permission for manage policies, then an error will be thrown
        if (!m_userPrivilegeRepository.hasGlobalPrivilege(
                (Integer)m_userProvider.getUser().getID().getID(),
                Privilege.GLOBAL_MANAGE_POLICIES
        ))
        {
            LoggerConstants.DEFAULT_LOGGER.debug("User doesn't have permissions to manage policies.");
            throw new PolicyServiceException("User doesn't have permissions to edit policy content.");
        }

        // Target benchmark
        PolicyBenchmarkID benchmarkID = destinationPolicyID.getPolicyBenchmarkID();
        if (destinationPolicyID.isGlobal())
        {
            if (PolicyBenchmark.isBuiltInBenchmark(destinationPolicyID.getPolicyBenchmarkID()))
            {
                throw new IllegalArgumentException("Cannot copy into a builtin benchmark");
            }
            else if (!category.isGlobal())
            {
                throw new IllegalArgumentException("Cannot copy to a global policy into a category that is silo scoped");
            }
        }
        else if (!destinationPolicyID.getSiloID().equals(siloID))
        {
            throw new IllegalArgumentException("Cannot copy the policy to a different silo.");
        }
        else if (category.isGlobal() || !category.getSiloID().equals(siloID))
        {
            throw new IllegalArgumentException("Cannot copy the policy to a global category or a category under a different silo.");
        }

        // Load the original policy.
        Policy sourcePolicy = getPolicy(sourcePolicyID);
        // Objects.requireNonNull throws NullPointerException here, not PolicyServiceException,
        // when the source policy cannot be loaded.
        Objects.requireNonNull(sourcePolicy, "Source policy cannot be found.");

        // New policy ID cannot exist yet.
        Policy destPolicy = getPolicy(destinationPolicyID);
        if (destPolicy != null)
        {
            throw new IllegalArgumentException("The policy " + destinationPolicyID + " already exists.");
        }

        // Clone the benchmark and apply a new benchmark ID
        PolicyBenchmark newBenchmark = new PolicyBenchmark(sourcePolicy.getPolicyBenchmark());
        newBenchmark.setTypedID(benchmarkID);
        newBenchmark.setPolicyCategoryID(category.getPolicyCategoryID());

        // Next, create the new policy using a PolicyBenchmark and policies
        try
        {
            // Using the benchmark and policies, create a new SCAP file so that we can import a new policy
            Path scapPath = m_policyFileSystem.getPolicyBenchmarkFileSystem().copyAndZipPolicyBenchmarkResources(sourcePolicyID, newBenchmark);

            List<Pair<PolicyBenchmark, Path>> benchmarks;
            try
            {
                // The zipped copy is parsed by the same importer used for uploads, which returns
                // each benchmark paired with the path of its content; parse failures are wrapped
                // in PolicyServiceException with only their message.
                benchmarks = importer.processPolicyArchive(scapPath);
            }
            catch (XCCDFParsingException | ValidatorException | XMLSignatureException e)
            {
                // This should never occur because we're copying a valid policy.
                throw new PolicyServiceException("Failed to parse copied policy benchmark file: " + e.getLocalizedMessage());
            }

            // Create the new benchmark
            for (Pair<PolicyBenchmark, Path> p : benchmarks)
            {
                // Goes through the full upload path, including the duplicate check, PCK generation
                // and registration, so the copy becomes a normal silo benchmark before its texts
                // and values are adjusted below.
                createPolicyBenchmark(p.getA(), p.getB());

                // Load both policies and get all items from the original policy.
                // Note that we load from policy service here to ensure a clean clone is correctly applied.
                Policy newPolicy = policyService.getPolicy(destinationPolicyID, true);
                Policy curPolicy = policyService.getPolicy(sourcePolicyID, true);

                Map<String, PolicyItem<? extends BasePolicyItemID>> items = new HashMap<>();
                // Flattens the source policy's item tree into a map keyed by item ID so that
                // updatePolicyItems can find the matching source item for each item of the new
                // policy.
                populatePolicyItemMap(curPolicy.getPolicyItems(), items);

                // When creating a copy, name this "Copy"
                newPolicy.setTitle(curPolicy.getTitle() + " Copy");
                if (!curPolicy.getDescription().equals(newPolicy.getDescription()))
                    newPolicy.setDescription(curPolicy.getDescription());

                List<PolicyItem<? extends BasePolicyItemID>> updatedItems = newPolicy.getPolicyItems();
                // Walks the new policy's items, groups included, and overwrites titles,
                // descriptions and values with those of the same-ID source items; the list is
                // modified in place and then set back on the policy.
                updatePolicyItems(updatedItems, items);
                newPolicy.setPolicyItems(updatedItems);

                // Apply updates for the policy
                m_policyRepository.updatePolicy(newPolicy);
            }

            // The temporary archive is made writable before deletion; if the delete still fails,
            // the file is left for removal when the JVM exits.
            scapPath.toFile().setWritable(true);
            if (!scapPath.toFile().delete()) scapPath.toFile().deleteOnExit();
        }
        catch (IOException e)
        {
            // Attempt to remove any partial policy
            LoggerConstants.DEFAULT_LOGGER.error("Failed to copy the policy.", e);
            // On an I/O failure any partially created destination policy is looked up by its
            // surrogate ID and removed, which runs the same reference and privilege checks as a
            // user-requested removal.
            PolicySurrogateID surrogateID = getPolicyID(destinationPolicyID);
            if (surrogateID != null) removePolicy(surrogateID);
            throw new PolicyServiceException(e);
        }
    }

    /**
     * The engine flag is checked before the null check, so a null node ID is accepted and answered
     * with null while the V2 engine is off.
     */
    public PolicyRuleResultSummary getPolicyRuleResultSummary(@RequiresPrivilege(Privilege.ASSET_VIEW) NodeID nodeID,
                                                              PolicyRuleID ruleID)
    {
        if (!m_policyFeatureService.isPolicyEngineV2Enabled()) return null;
        if (nodeID == null)
        {
            throw new IllegalArgumentException("The node ID parameter cannot be null");
        }
        return m_policyRepository.getPolicyRuleResultSummary(nodeID, ruleID);
    }

    /**
     * Converts a surrogate ID to the natural policy ID; the overload below goes the other way, and
     * both reject a null argument before calling the repository.
     */
    public PolicyID getPolicyID(PolicySurrogateID surrogateID)
    {
        return m_policyRepository.getPolicyID(Contracts.nonNullValue(surrogateID, "policy surrogate ID"));
    }

    public PolicyRuleID getPolicyRuleID(PolicyRuleSurrogateID surrogateID)
    {
        return m_policyRepository.getPolicyRuleID(Contracts.nonNullValue(surrogateID, "policy rule surrogate ID"));
    }

    public PolicySurrogateID getPolicyID(PolicyID policyID)
    {
        return m_policyRepository.getPolicySurrogateID(Contracts.nonNullValue(policyID, "policy ID"));
    }

    /**
     * Retrieves a collection of assets and their rule result summaries given a policy rule ID.
     *
     * @param policyRuleID The policy rule ID to search against.
     * @param pageCriteria The page criteria to include in the search.
     * @return The collection of assets matching the page criteria and their rule result summaries.
     */
    public Pair<Integer, Collection<Asset>> getAssetPolicyRuleSummaries(
            PolicyRuleID policyRuleID,
            AssetPageCriteria pageCriteria)
    {
        if (pageCriteria == null)
        {
            throw new IllegalArgumentException("The criteira cannot be null");
        }

        if (policyRuleID == null)
        {
            throw new IllegalArgumentException("The policy rule ID parameter cannot be null");
        }

        if (!m_policyFeatureService.isPolicyEngineV2Enabled()) return null;

        // Builds criteria matching assets scanned in the last POLICY_SUMMARY_DAYS days that carry
        // this policy; the rule's own policy ID selects the assets, and the page criteria limit
        // which of them come back.
        SearchCriteria criteria = getSearchCriteria(Calendar.getInstance(), policyRuleID.getPolicyID());

        // first, get the assets, second get the policy rule result summaries
        final Pair<Integer, Collection<Asset>> assets = m_assetRepository.getAssets(criteria, pageCriteria);

        // Summaries are fetched only for the assets on the returned page, so a large policy needs
        // one rule summary query per page rather than one for every asset.
        final Collection<PolicyRuleResultSummary> summaries = m_policyRepository.getPolicyRuleResultSummaries(
                assets.getB(),
                policyRuleID
        );

        // Indexes the page's assets by ID so that each summary can be attached to its asset in one
        // pass without a nested search.
        final Map<AssetID, Asset> assetsByID = new HashMap<>();
        for (final Asset asset : assets.getB())
        {
            assetsByID.put(asset.getID(), asset);
        }

        for (final PolicyRuleResultSummary summary : summaries)
        {
            final Asset asset = assetsByID.get(summary.getAssetID());
            // A summary whose asset is not on the page is logged and dropped; the pair returned
            // below is the same object the asset repository produced, now carrying the attached
            // summaries.
            if (asset == null)
            {
                LoggerConstants.DEFAULT_LOGGER.debug("No asset was found for {} and rule {}.", summary.getAssetID(),
                                                     policyRuleID
                );
            }
            else
            {
                asset.addPolicyRuleResultSummary(summary);
            }
        }

        return assets;
    }

    @Transactional
    public List<PolicyRuleSummary> getAssetPolicyRuleSummaries(PolicyID policyID)
    {
        if (policyID == null)
        {
            throw new IllegalArgumentException("The policy ID parameter cannot be null");
        }

        if (!m_policyFeatureService.isPolicyEngineV2Enabled()) return Collections.emptyList();

        // Page index and size of -1 together with setLoadAll(true) request the complete result set
        // instead of one page.
        AssetPageCriteria criteria = new AssetPageCriteria(
                AssetPageCriteria.PageType.ASSETS_BY_POLICY_SEARCH_FILTER,
                -1,
                -1
        );
        criteria.setLoadAll(true);
        SearchCriteria searchCriteria = getSearchCriteria(Calendar.getInstance(), policyID);

        Pair<Integer, Collection<Asset>> result = m_assetRepository.getAssets(searchCriteria, criteria);
        return m_policyRepository.getPolicyRuleResults(result.getB(), policyID);
    }

    /**
     * The asset and rule lookups below go straight to m_nexPolicyRepository without any feature
     * check or argument check.
     */
    public Page<IdentifiablePolicy> getAssetPolicies(@RequiresPrivilege(Privilege.ASSET_VIEW) final AssetID assetID, final Pageable page) {
        return m_nexPolicyRepository.getAssetPolicies(assetID, page);
    }

    public IdentifiablePolicyRule getAssetPolicyRule(final PolicySurrogateID policyID,
                                                     final AssetID assetID,
                                                     final PolicyRuleSurrogateID policyRuleID) {
        return m_nexPolicyRepository.getAssetPolicyRule(policyID, assetID, policyRuleID);
    }

    public List<PolicyRuleResult> getAssetPolicyRuleResults(final PolicySurrogateID policyID,
                                                            final AssetID assetID,
                                                            final PolicyRuleSurrogateID policyRuleID) {
        return m_nexPolicyRepository.getAssetPolicyRuleResults(policyID, assetID, policyRuleID);
    }

    /**
     * Returns a list of all the policies with report info for a particular node.
     */
    public List<PolicyResultSummary> getPolicyResultSummaries(@RequiresPrivilege(Privilege.ASSET_VIEW) NodeID nodeID)
            throws PolicyServiceException
    {
        if (nodeID == null)
        {
            throw new IllegalArgumentException("A node ID parameter must be specified");
        }

        if (!m_policyFeatureService.isPolicyEngineV2Enabled()) return Collections.emptyList();

        // Collects every policy with results on the node and builds one summary per policy and
        // category; a node that cannot be found or has no asset yields an empty list.
        Set<PolicyID> policyIDs = m_policyRepository.getPolicyIDs(nodeID);
        try
        {
            return getPolicyResults(policyIDs, nodeID);
        }
        catch (NodeRepositoryException e)
        {
            // NodeRepositoryException from the node lookup is wrapped so that callers only handle
            // PolicyServiceException.
            throw new PolicyServiceException(e);
        }
    }

    public PolicyResultSummary getPolicyResultSummaries(@RequiresPrivilege(Privilege.ASSET_VIEW) NodeID nodeID,
                                                        PolicyID policyID)
            throws PolicyServiceException
    {
        if (nodeID == null)
        {
            throw new IllegalArgumentException("A node ID parameter must be specified");
        }

        if (policyID == null)
        {
            throw new IllegalArgumentException("A policy ID parameter must be specified");
        }

        if (!m_policyFeatureService.isPolicyEngineV2Enabled()) return null;

        PolicyResultSummary result = null;
        // Reuses the multi-policy path with a one-element set; that path returns one summary for
        // each category of the benchmark, so only the first category's summary is returned, and
        // null when the node is missing or the benchmark has no categories.
        Set<PolicyID> policyIDs = new HashSet<>(1);
        policyIDs.add(policyID);

        try
        {
            List<PolicyResultSummary> results = getPolicyResults(policyIDs, nodeID);
            if (!results.isEmpty())
            {
                result = results.get(0);
            }
        }
        catch (NodeRepositoryException e)
        {
            throw new PolicyServiceException(e);
        }

        return result;
    }

    public Set<PolicyID> getPolicyIDs()
    {
        if (!m_policyFeatureService.isPolicyEngineV2Enabled()) return Collections.emptySet();
        return m_policyRepository.getPolicyIDs();
    }

    /**
     * Get the policy IDs for a scan.
     */
    public Set<PolicyID> getPolicyIDs(final ScanID scanID)
    {
        if (!m_policyFeatureService.isPolicyEngineV2Enabled()) return Collections.emptySet();
        return m_policyRepository.getPolicyIDs(scanID);
    }

    /**
     * Regenerate summary policy results for given nodes
     */
    @Transactional(rollbackFor = PolicyServiceException.class)
    public void refreshPolicyNodeSynopsis(final @RequiresPrivilege(Privilege.ASSET_VIEW) Set<NodeID> nodeIDs)
            throws PolicyServiceException
    {
        if (!m_policyFeatureService.isPolicyEngineV2Enabled()) return;
        if (nodeIDs == null) throw new IllegalArgumentException("The nodeIDs parameter cannot be null");

        // The refresh is skipped only when the cumulative-storage property is not enabled and the
        // node-storage property is enabled; every other combination of the two properties lets the
        // refresh run.
        boolean disableCumulativeNodeSynopsisStorage =
                !Properties.isPropertyEnabled("com.belbeno.policy.disable.cumulative.storage") &&
                        Properties.isPropertyEnabled("com.belbeno.policy.disable.node.storage");
        if (disableCumulativeNodeSynopsisStorage) return;

        long taskStartTime = System.currentTimeMillis();

        for (final NodeID nodeID : nodeIDs)
        {
            final List<PolicyResultSummary> summaries = getPolicyResultSummaries(nodeID);
            // Summaries whose policy already has a stored synopsis for this node go to the update
            // list and the rest are inserted; for a benchmark with several categories, all of that
            // policy's summaries fall into the same list.
            final Set<PolicyID> existingSummaries = m_policyRepository.getPolicyIDsSynopsisForNode(nodeID);

            final List<PolicyResultSummary> insert = new ArrayList<>();
            final List<PolicyResultSummary> update = new ArrayList<>();

            for (final PolicyResultSummary policyResultSummary : summaries)
            {
                if (existingSummaries.contains(policyResultSummary.getPolicyID()))
                {
                    update.add(policyResultSummary);
                }
                else
                {
                    insert.add(policyResultSummary);
                }
            }

            // Updates are written before inserts for each node in turn, and the whole loop shares
            // one transaction, so a failure on a later node also undoes earlier nodes.
            m_policyRepository.updatePolicySummaries(update);
            m_policyRepository.createPolicySummaries(insert);
        }

        long taskEndTime = System.currentTimeMillis();
        LoggerConstants.DEFAULT_LOGGER.debug(LogUtils.format("Refreshed policy synopsis results for {} nodes.",
                                                             LogUtils.withTime(taskStartTime, taskEndTime)
                ), nodeIDs.size()
        );
    }

    @Transactional(rollbackFor = PolicyServiceException.class)
    public void updatePolicySynopses(List<PolicyOverrideID> policyOverrideIDs) throws Exception
    {
        m_policySynopsisService.updatePolicySynopsis(policyOverrideIDs);
    }

    /**
     * Both synopsis methods only insert rows that are missing for the given assets; they declare
     * SQLException, which the rollbackFor list on the annotations does not include.
     */
    @Transactional(rollbackFor = PolicyServiceException.class)
    public void refreshAssetPolicySynopsis(final Set<AssetID> assetIDs) throws SQLException
    {
        m_nexPolicyRepository.insertMissingAssetPolicySynopsis(assetIDs);
    }

    @Transactional(rollbackFor = PolicyServiceException.class)
    public void refreshAssetPolicyRuleSynopsis(final Set<AssetID> assetIDs) throws SQLException
    {
        m_nexPolicyRepository.insertMissingAssetPolicyRuleSynopsis(assetIDs);
    }

    /**
     * Creates one check result override for every check result of the rule on the node, all
     * copying the state of the given rule override, then refreshes summaries and schedules
     * listener notification when that state is approved or deleted.
     */
    @Transactional(rollbackFor = PolicyServiceException.class)
    public void createPolicyCheckResultOverride(final @RequiresPrivilege(Privilege.ASSET_VIEW) NodeID nodeID,
                                                final PolicyRuleOverride policyRuleOverride)
            throws PolicyServiceException
    {
        if (nodeID == null) throw new IllegalArgumentException("The node id parameter cannot be null");
        if (policyRuleOverride == null)
            throw new IllegalArgumentException("The policy rule override parameter cannot be null");

        if (!m_policyFeatureService.isPolicyEngineV2Enabled()) return;

        final long startTime = System.currentTimeMillis();
        LoggerConstants.DEFAULT_LOGGER.debug("Started create policy check result override.");

        // Privileges are checked against the override's state and scope before anything is read or
        // written, so a refused user leaves no rows behind.
        checkPolicyOverride(policyRuleOverride);

        // Create an override for each check result of the rule on the node
        final List<PolicyCheckResultSummary> checkResults = m_policyRepository.getPolicyCheckResults(
                nodeID,
                policyRuleOverride.getPolicyRuleID()
        );
        for (final PolicyCheckResultSummary summary : checkResults)
        {
            PolicyCheckResultOverride nodeOverride = new PolicyCheckResultOverride(summary, policyRuleOverride);

            // The rule is reloaded on every iteration although it depends only on the override;
            // its scope, benchmark title and version, policy ID and rule ID make up the natural
            // key that the cache turns into a surrogate ID.
            PolicyRule policyRule = getPolicyRule(policyRuleOverride.getPolicyRuleID());
            PolicyRuleNaturalID pRuleID = new PolicyRuleNaturalID(
                    policyRule.getScope().getShortString(),
                    policyRule.getBenchmark().getTitle(),
                    policyRule.getBenchmark().getVersion(),
                    policyRule.getPolicy().getID(),
                    policyRule.getID()
            );
            PolicyRuleSurrogateID surrogateID = m_policyCacheService.getPolicyRuleID(pRuleID);

            // The result row is found by the asset ID carried on the rule override and the rule's
            // surrogate ID, and the ID found is stored on the new check result override before it
            // is saved.
            Long resultID = m_nexPolicyRepository.getPolicyCheckResultID(policyRuleOverride.getAssetID(), surrogateID);
            nodeOverride.setAssetPolicyRuleCheckResultID(new PolicyCheckResultSummary.PolicyCheckResultID(resultID));

            // Each insert overwrites the override ID on the passed-in rule override, so after the
            // loop it holds the ID of the last check result override created, and that ID appears
            // in the final log line.
            policyRuleOverride.setPolicyOverrideID(m_policyRepository.createPolicyCheckResultOverride(nodeOverride));
        }

        //If it is approved or deleted, notify our listener and update the summaries
        if (!checkResults.isEmpty() && (policyRuleOverride.isApproved() || policyRuleOverride.isDeleted()))
        {
            final PolicyCheckResultOverride cloneForTasks = new PolicyCheckResultOverride(
                    checkResults.get(0),
                    policyRuleOverride
            );

            //Update summaries synchronously
            updatePolicySummary(cloneForTasks);

            //Notify listener that an approve or deleted has occurred
            executePolicyOverrideTask(
                    policyRuleOverride,
                    new Callable<Void>()
                    {
                        @Override
                        public Void call() throws Exception
                        {
                            long startTime = System.currentTimeMillis();
                            // Runs after commit on the executor; an approved override is reported
                            // as approved, and any other state reaching this point, which can only
                            // be deleted, is reported as removed.
                            if (policyRuleOverride.isApproved())
                            {
                                m_policyOverrideListener.approvedPolicyRuleOverride(Arrays.<BasePolicyOverride>asList(
                                        policyRuleOverride));
                            }
                            else
                            {
                                m_policyOverrideListener.removedPolicyRuleOverride(Arrays.<BasePolicyOverride>asList(
                                        policyRuleOverride));
                            }

                            LoggerConstants.DEFAULT_LOGGER.debug(LogUtils.format(
                                                                                 "Finished executing create policy check result override for rule ID {} on asset {}.",
                                                                                 LogUtils.withTime(startTime)
                                    ), policyRuleOverride.getPolicyRuleID(), policyRuleOverride.getAssetID()
                            );
                            return null;
                        }
                    }
            );
        }

        LoggerConstants.DEFAULT_LOGGER.info(LogUtils.format(
                                                            "Created policy check result override for rule ID {} on asset {}.",
                                                            LogUtils.withTime(startTime),
                                                            LogUtils.forUser(
                                                                    m_userProvider.getUser().getUserName(),
                                                                    m_userProvider.getUser().getUserID(),
                                                                    m_siloIDProvider.getID().toString()
                                                            )
                        ), policyRuleOverride.getPolicyRuleID(), policyRuleOverride.getAssetID()
        );
    }

    @Transactional(rollbackFor = PolicyServiceException.class)
    public void updatePolicyOverride(final BasePolicyOverride policyOverride, VulnerabilityExceptionState prevState)
            throws PolicyServiceException
    {
        // The user ID is read before the null check on the override, so a missing request user
        // fails here even when the override argument is null.
        int userID = m_userProvider.getUser().getUserID();

        if (policyOverride == null) throw new IllegalArgumentException("Policy override parameter cannot be null.");

        if (!m_policyFeatureService.isPolicyEngineV2Enabled()) return;

        final long startTime = System.currentTimeMillis();
        LoggerConstants.DEFAULT_LOGGER.debug("Started update policy rule override.");

        checkPolicyOverride(policyOverride);

        // check whether we need to check node access
        if (policyOverride.isGlobal())
        {
            // Global overrides are updated directly; checkPolicyOverride has already demanded the
            // site-management privilege for that scope.
            m_policyRepository.updatePolicyRuleOverride((PolicyRuleOverride)policyOverride);
        }
        else if (policyOverride.isSingleDevice())
        {
            // A single-device override may only be saved by a user with access to its asset; the
            // asset ID is rebuilt from the Long value held by the override's ID.
            if (!m_userPrivilegeRepository.hasAssetAccess(
                    userID,
                    Arrays.asList(new AssetID((Long)policyOverride.getAssetID().getID()))
            ))
            {
                throw new PolicyServiceException(
                        "The user cannot create a specific override on an asset that is out of scope.");
            }
            m_policyRepository.updatePolicyRuleOverride((PolicyRuleOverride)policyOverride);
        }
        else
        {
            // Any override that is neither global nor single-device is treated as a check result
            // override, and the cast fails if it is some other subclass.
            final PolicyCheckResultOverride override = (PolicyCheckResultOverride)policyOverride;
            if (!m_userPrivilegeRepository.hasNodeAccess(userID, Arrays.asList(override.getNodeID())))
            {
                throw new PolicyServiceException(
                        "The user cannot create a specific override on an asset that is out of scope.");
            }

            // All check result overrides for the rule are loaded, and every one on the same node
            // receives the new approval date, approver, state and expiry date, while its own ID
            // and node stay unchanged.
            final List<PolicyCheckResultOverride> overrideList = m_policyRepository.getPolicyCheckResultOverrides(
                    override.getPolicyRuleID());
            for (PolicyCheckResultOverride existingOverride : overrideList)
            {
                 if (existingOverride.getNodeID().equals(override.getNodeID()))
                 {
                     // this excludes the node ID and id
                     existingOverride.setApprovedDate(override.getApprovedDate());
                     existingOverride.setApprovedUser(override.getApprovedUser());
                     existingOverride.setState(override.getState());
                     existingOverride.setExpiredDate(override.getExpiredDate());

                     m_policyRepository.updatePolicyCheckResultOverride(existingOverride);
                 }
            }
        }

        //If it is approved or deleted, notify our listener
        if (policyOverride.isApproved() || policyOverride.isDeleted())
        {
            // Summaries are rebuilt synchronously inside the transaction, so the stored summaries
            // and the override change commit or roll back together.
            updatePolicySummary(policyOverride);

            if (policyOverride.isApproved() || policyOverride.isDeleted())
            {
                executePolicyOverrideTask(
                        policyOverride,
                        new Callable<Void>()
                        {
                            @Override
                            public Void call() throws Exception
                            {
                                long startTime = System.currentTimeMillis();
                                // Approval is always reported; a deletion is reported to the
                                // listener only when the override was approved before this change,
                                // so deleting a pending or rejected override does not trigger a
                                // removal notice.
                                if (policyOverride.isApproved())
                                {
                                    m_policyOverrideListener.approvedPolicyRuleOverride(Arrays.asList(policyOverride));
                                }
                                else if (policyOverride.isDeleted() && VulnerabilityExceptionState.APPROVED.equals(
                                        prevState))
                                {
                                    m_policyOverrideListener.removedPolicyRuleOverride(Arrays.asList(policyOverride));
                                }

                                LoggerConstants.DEFAULT_LOGGER.debug(LogUtils.format(
                                                                                     "Finished executing update policy override for policy override ID {}.",
                                                                                     LogUtils.withTime(startTime)
                                        ), policyOverride.getPolicyOverrideID()
                                );
                                return null;
                            }
                        }
                );
            }
        }

        LoggerConstants.DEFAULT_LOGGER.info(
                LogUtils.format(
                        "Updated policy rule override {}",
                        LogUtils.withTime(startTime),
                        LogUtils.forUser(
                                m_userProvider.getUser().getUserName(),
                                userID,
                                m_siloIDProvider.getID().toString()
                        )
                ),
                policyOverride.getPolicyOverrideID()
        );
    }

    /**
     * Creates an override for a policy. If a currently logged in user has
     * already submitted an override, then this override will replace the existing
     * override from that user.
     *
     * @param policyRuleOverride The policy rule override to create
     * @throws PolicyServiceException if there is a failure creating the policy override
     */
    @Transactional(rollbackFor = PolicyServiceException.class)
    public void createPolicyRuleOverride(final PolicyRuleOverride policyRuleOverride)
            throws PolicyServiceException
    {
        if (policyRuleOverride == null)
            throw new IllegalArgumentException("The policy rule override parameter cannot be null");

        if (!m_policyFeatureService.isPolicyEngineV2Enabled()) return;

        final long startTime = System.currentTimeMillis();
        LoggerConstants.DEFAULT_LOGGER.debug("Started create policy rule override.");

        // First validate that the user has permissions
        checkPolicyOverride(policyRuleOverride);
        // A single-device override requires access to its asset, checked after the state and scope
        // privileges; single-instance overrides are refused afterwards, because check result
        // overrides are created through createPolicyCheckResultOverride.
        int userID = m_userProvider.getUser().getUserID();
        if (policyRuleOverride.isSingleDevice() && !m_userPrivilegeRepository.hasAssetAccess(
                userID,
                Arrays.asList(new AssetID((Long)policyRuleOverride.getAssetID().getID()))
        ))
        {
            throw new PolicyServiceException(
                    "The user cannot create a specific override on an asset that is out of scope.");
        }

        // Check result overrides are not created here
        if (policyRuleOverride.isSingleInstance())
        {
            throw new IllegalArgumentException("Cannot create a check result override in this service method.");
        }

        //check if there's already an override, if so, then update existing override with new dates
        List<PolicyRuleOverride> overrides = m_policyRepository.getPolicyRuleOverrides(
                policyRuleOverride.getPolicyRuleID(),
                policyRuleOverride.getAssetID()
        );

        PolicyRuleOverride existingOverride = null;

        // Matches on the submitting user's ID among the overrides for this rule and asset, so each
        // user has at most one override there; the first match wins if the repository returns
        // more.
        for (PolicyRuleOverride each : overrides)
        {
            if (each.getSubmittedUser().getUserID() == userID)
            {
                existingOverride = each;
                break;
            }
        }

        // A new row is inserted when this user has no override yet; otherwise the existing ID is
        // copied onto the incoming override and that row is overwritten with the new values.
        if (existingOverride == null)
        {
            policyRuleOverride.setPolicyOverrideID(m_policyRepository.createPolicyRuleOverride(policyRuleOverride));
        }
        else
        {
            // grab existing override ID from db, and use this in the setPolicyOverride method
            policyRuleOverride.setPolicyOverrideID(existingOverride.getPolicyOverrideID());
            m_policyRepository.updatePolicyRuleOverride(policyRuleOverride);
        }

        //If it is approved or deleted, notify our listener
        if (policyRuleOverride.isApproved() || policyRuleOverride.isDeleted())
        {
            //Update summaries synchronously
            updatePolicySummary(policyRuleOverride);

            //Notify listener that an approve or deleted has occurred
            if (policyRuleOverride.isApproved() || policyRuleOverride.isDeleted())
            {
                // Notification waits for commit; approved overrides are reported as approved and
                // every other state reaching this branch is reported as removed.
                executePolicyOverrideTask(
                        policyRuleOverride,
                        new Callable<Void>()
                        {
                            @Override
                            public Void call() throws Exception
                            {
                                long startTime = System.currentTimeMillis();
                                if (policyRuleOverride.isApproved())
                                {
                                    m_policyOverrideListener.approvedPolicyRuleOverride(Arrays.<BasePolicyOverride>asList(
                                            policyRuleOverride));
                                }
                                else
                                {
                                    m_policyOverrideListener.removedPolicyRuleOverride(Arrays.<BasePolicyOverride>asList(
                                            policyRuleOverride));
                                }

                                LoggerConstants.DEFAULT_LOGGER.debug(LogUtils.format(
                                                                                     "Finished executing create policy rule override for policy override ID {}.",
                                                                                     LogUtils.withTime(startTime)
                                        ), policyRuleOverride.getPolicyOverrideID()
                                );
                                return null;
                            }
                        }
                );
            }
        }

        LoggerConstants.DEFAULT_LOGGER.info(
                LogUtils.format(
                        "Created policy override with ID {}.",
                        LogUtils.withTime(startTime),
                        LogUtils.forUser(
                                m_userProvider.getUser().getUserName(),
                                userID,
                                m_siloIDProvider.getID().toString()
                        )
                ),
                policyRuleOverride.getPolicyOverrideID()
        );
    }

    public ScopedPolicySurrogateID getScopedPolicySurrogateID(PolicyID policyID)
    {
        return m_policyRepository.getScopedPolicySurrogateID(policyID);
    }

    /**
     * Return a summary of policy information on all of the scan information.
     */
    public List<PolicySummary> getPolicySummaries()
    {
        if (!m_policyFeatureService.isPolicyEngineV2Enabled()) return Collections.emptyList();
        return m_policyRepository.getPolicySummaries();
    }

    /**
     * Return a summary of policy information for the identified asset.
     */
    public List<PolicySummary> getPolicySummaries(@RequiresPrivilege(Privilege.ASSET_VIEW) AssetID assetID)
    {
        if (!m_policyFeatureService.isPolicyEngineV2Enabled()) return Collections.emptyList();
        if (assetID == null)
        {
            throw new IllegalArgumentException("An asset ID parameter must be specified.");
        }

        // The asset is wrapped with a fresh AssetID built from the Long value of the given ID, and
        // node history is read with the completed-by-day filter starting at epoch time zero, so no
        // history is excluded by age.
        Asset asset = new Asset(new AssetID((Long)assetID.getID()));
        Collection<Asset> asset_list = m_nodeRepository.getNodeHistory(
                Arrays.asList(asset),
                Node.NodeFilter.POLICY_COMPLETED_BY_DAY, new Date(0)
        );

        return m_policyRepository.getPolicySummaries(asset_list);
    }

    /**
     * Return a summary of policy information on the identified node.
     */
    public List<PolicySummary> getPolicySummaries(@RequiresPrivilege(Privilege.ASSET_VIEW) NodeID nodeID)
    {
        if (!m_policyFeatureService.isPolicyEngineV2Enabled()) return Collections.emptyList();
        if (nodeID == null)
        {
            throw new IllegalArgumentException("A nodeID must be specified");
        }

        return m_policyRepository.getPolicySummaries(nodeID);
    }

    /**
     * Returns the policy categories of a given policy benchmark.
     *
     * @param policyBenchmarkID The policy benchmark ID to find categories for
     * @return Policy categories of the benchmark
     */
    public Collection<PolicyCategoryID> getPolicyCategoryIDs(PolicyBenchmarkID policyBenchmarkID)
    {
        if (policyBenchmarkID == null)
            throw new IllegalArgumentException("The policy benchmark ID parameter cannot be null");

        if (!m_policyFeatureService.isPolicyEngineV2Enabled()) return Collections.emptyList();

        // The repository result is copied into a new ArrayList, so the caller receives its own
        // modifiable collection.
        Collection<PolicyCategoryID> categories = new ArrayList<>();
        Collection<PolicyCategoryID> categoryIDs = m_policyRepository.getPolicyCategoryIDs(policyBenchmarkID);
        for (PolicyCategoryID cid : categoryIDs)
        {
            categories.add(cid);
        }
        return categories;
    }

    /**
     * Returns the policy overrides.
     *
     * @return a set of policy overrides
     */
    public Set<BasePolicyOverride> getPolicyOverrides()
    {
        if (!m_policyFeatureService.isPolicyEngineV2Enabled()) return Collections.emptySet();
        return m_policyRepository.getPolicyOverrides();
    }

    /**
     * Returns the policy overrides with the given IDs that the current user has access to.
     *
     * @param policyOverrideIDs a set of policy override IDs
     * @return a collection of policy overrides
     */
    @SuppressWarnings("unchecked")
    public Collection<BasePolicyOverride> getPolicyOverrides(Set<BasePolicyOverride.PolicyOverrideID> policyOverrideIDs)
    {
        if (!m_policyFeatureService.isPolicyEngineV2Enabled()) return Collections.emptyList();
        // The engine flag is checked before the null check, so a null set is accepted and answered
        // with an empty list while the V2 engine is off.
        if (policyOverrideIDs == null) throw new IllegalArgumentException("Policy override IDs cannot be null.");

        Collection<BasePolicyOverride> result = new ArrayList<>();

        for (final BasePolicyOverride.PolicyOverrideID policyOverrideID : policyOverrideIDs)
        {

            BasePolicyOverride policyOverride = m_policyRepository.getPolicyOverride(policyOverrideID);
            // IDs with no stored override are skipped silently, so the result can be shorter than
            // the input set.
            if (policyOverride == null) continue;
            PolicyRuleID ruleID = policyOverride.getPolicyRuleID();

            // Global overrides are returned to any user, and single-device overrides only when the
            // current user can access their asset.
            if (policyOverride.isGlobal())
            {
                // this is a global override, any node and asset can view it.
                result.add(policyOverride);
            }
            else if (policyOverride.isSingleDevice())
            {
                // check if the individual asset is visible to the user
                AssetID assetID = policyOverride.getAssetID();
                List<AssetID> assetIDs = Arrays.asList(assetID);
                if (m_userPrivilegeRepository.hasAssetAccess(m_userProvider.getUser().getUserID(), assetIDs))
                {
                    result.add(policyOverride);
                }
            }
            else
            {
                // The remaining overrides stand for a group of check result overrides; those
                // sharing the rule, old and new result types, submitter and submission date are
                // loaded, so one input ID can yield several results.
                Collection<PolicyCheckResultOverride> checkResultOverrides = m_policyRepository.getPolicyCheckResultOverrides(
                        ruleID,
                        policyOverride.getOldResultType(),
                        policyOverride.getNewResultType(),
                        policyOverride.getSubmittedUser().getUserID(),
                        policyOverride.getSubmittedUser().getUserName(),
                        policyOverride.getSubmittedDate()
                );
                AssetID assetID = policyOverride.getAssetID();

                for (PolicyCheckResultOverride override : checkResultOverrides)
                {
                    // AssetID for this is obtained from a query on a node ID, so set it here.
                    override.setAssetID(assetID);
                    // The asset ID is copied from the parent override onto each check result
                    // override, and only those on nodes the current user can access are returned.
                    NodeID nodeID = override.getNodeID();
                    List<NodeID> nodeIDs = Arrays.asList(nodeID);
                    if (m_userPrivilegeRepository.hasNodeAccess(m_userProvider.getUser().getUserID(), nodeIDs))
                    {
                        result.add(override);
                    }
                }
            }
        }

        return result;
    }

    public Pair<Integer, Collection<Asset>> getAssets(PolicyID policyID, AssetPageCriteria pageCriteria)
    {
        if (!m_policyFeatureService.isPolicyEngineV2Enabled()) return new Pair<>(0, Collections.<Asset>emptyList());

        // Uses the same last-POLICY_SUMMARY_DAYS window and policy filter as the summary methods,
        // but returns the asset page itself; with the engine off it returns a zero count and an
        // empty list.
        SearchCriteria criteria = getSearchCriteria(Calendar.getInstance(), policyID);
        return m_assetRepository.getAssets(criteria, pageCriteria);
    }

    public PolicySummary getPolicySummary(PolicyID policyID)
    {
        if (!m_policyFeatureService.isPolicyEngineV2Enabled()) return null;

        // Loads every matching asset unpaged, with the same -1 and load-all settings as
        // getAssetPolicyRuleSummaries, and builds one summary across all of them.
        AssetPageCriteria criteria = new AssetPageCriteria(
                AssetPageCriteria.PageType.ASSETS_BY_POLICY_SEARCH_FILTER,
                -1,
                -1
        );
        criteria.setLoadAll(true);
        SearchCriteria searchCriteria = getSearchCriteria(Calendar.getInstance(), policyID);
        Pair<Integer, Collection<Asset>> result = m_assetRepository.getAssets(searchCriteria, criteria);

        return m_policyRepository.getPolicySummary(result.getB(), policyID);
    }

    /**
     * Does not check the engine flag; the false argument is always passed, and a missing policy
     * comes back as null, which copyPolicy and updatePolicy rely on for their existence checks.
     */
    public Policy getPolicy(PolicyID policyID)
    {
        if (policyID == null)
        {
            throw new IllegalArgumentException("The policy ID parameter cannot be null");
        }

        return m_policyRepository.getPolicy(policyID, false);
    }

    public Collection<PolicyRule> getPolicyRules(CCEItem.CCEItemID cceItemID)
    {
        if (!m_policyFeatureService.isPolicyEngineV2Enabled()) return Collections.emptyList();
        Objects.requireNonNull(cceItemID, "The CCEItemID parameter cannot be null.");
        return m_policyRepository.getPolicyRules(cceItemID);
    }

    /**
     * Determines whether all checks of the policy are OVAL tests or variables.
     *
     * @return whether or not the policy framework is OVAL or not
     */
    public boolean isOvalFramework(PolicyID policyID) throws PolicyServiceException
    {
        // Starts as true and only turns false when a test that is neither an exportable OVAL test
        // nor OVAL variables is found, so a policy without any PCK resources counts as OVAL.
        SiloID siloID = policyID.getSiloID();

        boolean isOval = true;

        for (Path pckjar : ms_policyManager.getPolicyCheckService().getResources(Collections.singleton(policyID)))
        {
            // Each PCK archive of the policy is opened with try-with-resources so it is closed
            // before the next one; the benchmark found there supplies the policy source used to
            // list its checks.
            try (PCKFileRepository pckRepository = new PCKFileRepository(pckjar.toFile(), siloID))
            {
                PolicySource source = pckRepository.getPolicyBenchmark(policyID.getPolicyBenchmarkID())
                                                   .getPolicySource();
                for (PolicyCheck policyCheck : ms_policyManager.getPolicyCheckService()
                                                               .getPolicyChecks(siloID, source))
                {

                    Iterator<ITest> tests = policyCheck.getTests();
                    LOOP:
                    while (tests.hasNext())
                    {
                        ITest test = tests.next();

                        if (!(test instanceof IExportableOvalTest) && !(test instanceof OvalVariables))
                        {
                            isOval = false;
                            // The labelled break leaves only the loop over one check's tests; the
                            // outer loops keep running, but the flag can never return to true, so
                            // the answer stays false.
                            break LOOP;
                        }
                    }
                }
            }
            catch (IOException | JAXBException e)
            {
                // I/O and JAXB failures while reading an archive are turned into a
                // PolicyServiceException that carries only a message.
                throw new PolicyServiceException(
                        "Failed to determine if the policy framework is legacy or OVAL");
            }
        }

        return isOval;
    }

    public boolean hasDatastream(PolicyBenchmark benchmark)
    {
        // Recursively lists every file with the xml extension under the benchmark's directory; for
        // example, a file named "cis-datastream.xml" makes this return true, while "cis-xccdf.xml"
        // alone does not.
        Collection<File> scapFiles = FileUtils.listFiles(
                m_policyFileSystem.getPolicyBenchmarkPath(benchmark).toFile(),
                new String[] { "xml" },
                true
        );
        for (File scapFile : scapFiles)
        {
            if (scapFile.getName().contains("datastream"))
            {
                return true;
            }
        }

        return false;
    }

    public Collection<PolicyBenchmark> getPolicyBenchmarks()
    {
        if (!m_policyFeatureService.isPolicyEngineV2Enabled()) return Collections.emptyList();

        return m_policyRepository.getPolicyBenchmarks();
    }

    public PolicyBenchmark getPolicyBenchmark(PolicyBenchmarkID benchmarkID)
            throws PolicyServiceException
    {
        Contracts.nonNullValue(benchmarkID, "policy benchmark ID");

        if (!m_policyFeatureService.isPolicyEngineV2Enabled())
        {
            LoggerConstants.DEFAULT_LOGGER.debug("Not licensed for Policy Engine V2.");
            return null;
        }

        PolicyBenchmark benchmark;

        // The ID's scope selects both the benchmark repository and the policy repository, so a
        // global benchmark is never filled with silo policies or silo resolved data.
        if (benchmarkID.isGlobal())
        {
            benchmark = m_globalPolicyBenchmarkRepository.getPolicyBenchmark(benchmarkID);
        }
        else
        {
            benchmark = m_policyBenchmarkRepository.getPolicyBenchmark(benchmarkID);
        }

        // A benchmark that is not found returns null without further reads; a found one has its
        // policies and its resolved data loaded from the same scope before it is returned.
        if (benchmark != null)
        {
            if (benchmarkID.isGlobal())
            {
                benchmark.setPolicies(m_globalPolicyRepository.getPolicies(benchmark));
                benchmark.setResolvedData(m_globalPolicyBenchmarkRepository.getPolicyBenchmarkResolvedData(benchmarkID));
            }
            else
            {
                benchmark.setPolicies(m_policyRepository.getPolicies(benchmark));
                benchmark.setResolvedData(m_policyBenchmarkRepository.getPolicyBenchmarkResolvedData(benchmarkID));
            }
        }

        return benchmark;
    }

    /**
     * Returns the policy check IDs found in a policy benchmark.
     *
     * @param policyBenchmarkID The policy benchmark ID to get policy checks from.
     * @return the policy check IDs of the benchmark
     */
    public Collection<PolicyCheckID> getPolicyCheckIDs(PolicyBenchmarkID policyBenchmarkID)
    {
        if (!m_policyFeatureService.isPolicyEngineV2Enabled()) return Collections.emptyList();

        return m_policyRepository.getPolicyCheckIDs(policyBenchmarkID);
    }

    /**
     * Updates the list of policy benchmarks that were specified in the list.
     *
     * @param policyBenchmarks List of benchmarks to synchronize
     * @param isGlobal  Whether the provided policy benchmarks are global in scope
     */
    @Transactional
    public void updatePolicyBenchmarks(final List<PolicyBenchmark> policyBenchmarks, final boolean isGlobal)
    {
        // Benchmarks without policies are dropped before anything is written, and both log counts
        // and the update count reflect the filtered list.
        Contracts.nonNullValue(policyBenchmarks, "policy benchmarks");

        if (!m_policyFeatureService.isPolicyEngineV2Enabled())
        {
            LoggerConstants.DEFAULT_LOGGER.debug("Not licensed for Policy Engine V2.");
            return;
        }

        // Make sure we only synchronize anything that has policies
        final List<PolicyBenchmark> benchmarks = policyBenchmarks.stream()
                .filter(benchmark -> !benchmark.getPolicies().isEmpty())
                .collect(Collectors.toList());

        if (isGlobal)
        {
            LoggerConstants.DEFAULT_LOGGER.debug("Synchronizing {} global policy benchmarks.", benchmarks.size());
        }
        else
        {
            LoggerConstants.DEFAULT_LOGGER.debug("Synchronizing {} silo policy benchmarks.", benchmarks.size());
        }

        long startTime = System.currentTimeMillis();

        // Benchmark rows are updated before the policies they own, both in the repositories chosen
        // by isGlobal, and the whole sequence shares one transaction.
        if (isGlobal)
        {
            m_globalPolicyBenchmarkRepository.updatePolicyBenchmarks(benchmarks);
        }
        else
        {
            m_policyBenchmarkRepository.updatePolicyBenchmarks(benchmarks);
        }

        LoggerConstants.DEFAULT_LOGGER.debug(LogUtils.format(
                "Successfully updated {} policy benchmarks.",
                LogUtils.withTime(startTime)
        ), benchmarks.size());

        startTime = System.currentTimeMillis();

        // All policies of the remaining benchmarks are gathered into one list so the policy
        // repository updates them in a single call.
        final List<Policy> updatedPolicies = new ArrayList<>();
        for (PolicyBenchmark benchmark : benchmarks)
        {
            updatedPolicies.addAll(benchmark.getPolicies());
        }

        LoggerConstants.DEFAULT_LOGGER.debug("Updating {} policies.", updatedPolicies.size());

        if (isGlobal)
        {
            m_globalPolicyRepository.updatePolicies(updatedPolicies);
        }
        else
        {
            m_policyRepository.updatePolicies(updatedPolicies);
        }

        LoggerConstants.DEFAULT_LOGGER.debug(LogUtils.format(
                "Successfully updated {} policies.",
                LogUtils.withTime(startTime)
        ), updatedPolicies.size());
    }

    /**
     * Removes the policy with the specified surrogate ID from the Nexpose database and the file system.
     *
     * @param policyID The surrogate ID of the policy to remove
     * @throws PolicyServiceException if an error occurs removing the policy
     */
    @Transactional(rollbackFor = { PolicyServiceException.class, SQLException.class })
    public void removePolicy(final PolicySurrogateID policyID)
            throws PolicyServiceException
    {
        // Check the parameters
        Objects.requireNonNull(policyID, "The policy ID parameter cannot be null");

        // The natural ID is resolved first because every check that follows works on it; the
        // checks cover licensing and the manage-policies privilege, then scope and built-in
        // status, then running scans, scan templates and reports.
        final PolicyID pid = getPolicyID(policyID);

        // Verify that the policy may be removed
        checkEditorSupport();
        checkPolicyModificationAllowed(pid);
        checkPolicyReferences(pid);

        // Remove the DB information first
        try
        {
            // Before removing anything let's get all of the policies in this benchmark so we can determine if need to remove the entire benchmark or a specific policy
            final Set<PolicyID> benchmarkPolicies = m_policyRepository.getPolicyIDs(pid.getPolicyBenchmarkID());

            // Clean up the ARF files referencing the policy
            m_arfFileRepository.cleanUpARFFilesForPolicy(pid);

            final PolicyBenchmarkID benchmarkID = pid.getPolicyBenchmarkID();
            // With exactly one policy left, the whole benchmark is removed, taking its results,
            // files and manager entry with it; with two or more, only this policy's profile,
            // results and row are removed.
            if (benchmarkPolicies.size() == 1)
            {
                // If we are removing this last item then let's just straight up remove the benchmark
                removePolicyBenchmark(benchmarkID);
            }
            else
            {
                // The benchmark is loaded with its resolved data from the repository of its scope,
                // and that resolved data is wrapped in a proxy that can edit the XCCDF content.
                final BasePolicyBenchmarkRepository benchmarks = benchmarkID.isGlobal() ? m_globalPolicyBenchmarkRepository : m_policyBenchmarkRepository;
                final PolicyBenchmark benchmark = benchmarks.getPolicyBenchmark(benchmarkID);
                benchmark.setResolvedData(benchmarks.getPolicyBenchmarkResolvedData(benchmarkID));

                XCCDFBenchmarkProxyFactory proxyFactory = new XCCDFBenchmarkProxyFactory();
                final IXCCDFBenchmarkProxy proxy = proxyFactory.createXCCDFBenchmarkProxy(benchmark);

                // Remove the specific profile from the benchmark and swap in the updated resolved data
                proxy.removeProfile(pid.getID());
                // The profile named by the policy's ID is removed from the proxy, which then
                // becomes the benchmark's resolved data before the benchmark row is rewritten.
                benchmark.setResolvedData(proxy);

                if (benchmark.isGlobal())
                {
                    m_globalPolicyBenchmarkRepository.updatePolicyBenchmark(benchmark);
                }
                else
                {
                    m_policyBenchmarkRepository.updatePolicyBenchmark(benchmark);
                }

                // Results are removed before the policy row, and the policy manager entry last,
                // after all database work for the policy has been done.
                m_policyResultRepository.removePolicyResults(pid);
                m_policyRepository.removePolicy(policyID);

                //we removed this, we should remove it from the policy manager
                ms_policyManager.removePolicy(pid);
            }
        }
        catch (IOException | JAXBException | ValidatorException e)
        {
            throw new PolicyServiceException(e);
        }
    }

    @Transactional(rollbackFor = { PolicyServiceException.class, SQLException.class })
    public void removePolicyBenchmark(final PolicyBenchmarkID benchmarkID)
            throws PolicyServiceException
    {
        Objects.requireNonNull(benchmarkID, "The policy benchmark ID parameter cannot be null");

        // The surrogate ID comes from the repository that matches the ID's scope and is used both
        // for the running-scan check and for the row removal.
        final PolicyBenchmarkSurrogateID sid = benchmarkID.isGlobal()
                ? m_globalPolicyBenchmarkRepository.getPolicyBenchmarkSurrogateID(benchmarkID)
                : m_policyBenchmarkRepository.getPolicyBenchmarkSurrogateID(benchmarkID);

        // Any running scan that uses the benchmark blocks the removal with POLICY_ACTIVELY_SCANNED
        // before anything is deleted.
        if (!m_scanRepository.getRunningScans(sid).isEmpty())
        {
            throw new PolicyServiceException(
                    PolicyServiceException.ErrorCode.POLICY_ACTIVELY_SCANNED,
                    new String[] { benchmarkID.getID() }
            );
        }

        // For a global benchmark the benchmark row goes first and then its results, with any
        // Throwable from the result removal wrapped; for a silo benchmark the results go first and
        // then the row.
        if (benchmarkID.isGlobal())
        {
            m_globalPolicyBenchmarkRepository.removePolicyBenchmark(sid);

            try
            {
                m_policyResultRepository.removePolicyBenchmarkResults(benchmarkID);
            }
            catch (Throwable t)
            {
                throw new PolicyServiceException(t);
            }
        }
        else
        {
            m_policyResultRepository.removePolicyBenchmarkResults(benchmarkID);

            m_policyBenchmarkRepository.removePolicyBenchmark(sid);
        }

        try
        {
            // Files and the policy manager entry are removed only after the database work, so a
            // failure here still rolls back the rows through the wrapped PolicyServiceException.
            m_policyFileSystem.getPolicyBenchmarkFileSystem().removePolicyBenchmark(benchmarkID);
            ms_policyManager.removePolicyBenchmark(benchmarkID);
        }
        catch (IOException | JAXBException e)
        {
            throw new PolicyServiceException(e);
        }
    }

    public Map<PolicyCategory, List<PolicyBenchmark>> getPolicyCategoriesWithBenchmarks()
    {
        Map<PolicyCategory, List<PolicyBenchmark>> allCategoryBenchmarks = m_policyRepository.getPolicyCategoriesWithBenchmarks();
        Map<PolicyCategory, List<PolicyBenchmark>> licensedCategoryBenchmarks = new HashMap<>();

        //Filter all our categories for ones licensed for the silo
        PolicyLicenseManager licenseManager = PolicyLicenseManager.getInstance();

        for (Map.Entry<PolicyCategory, List<PolicyBenchmark>> each : allCategoryBenchmarks.entrySet())
        {
            PolicyCategoryID categoryID = each.getKey().getPolicyCategoryID();

            // Only categories licensed for the current silo are kept, each paired with the same
            // benchmark list the repository returned for it.
            if (licenseManager.isLicensedCategory(categoryID, m_siloIDProvider.getID()))
            {
                licensedCategoryBenchmarks.put(each.getKey(), each.getValue());
            }
        }

        return licensedCategoryBenchmarks;
    }

    /**
     * Creates a collection of OVAL tests for a benchmark.
     *
     * @param benchmarkID the ID of the scoped benchmark
     * @param ovalTests the OVAL tests for the POST which may be an empty list
     * @return The created tests, or null if no tests were given
     */
    @Transactional
    public List<GeneratedID<OvalTestSurrogateID, SimpleOvalTest>> createOvalTests(
            PolicyBenchmarkID benchmarkID,
            Collection<SimpleOvalTest> ovalTests
    )
    {
        //There's nothing to insert since nothing was passed in
        if (ovalTests.isEmpty()) return null;

        // An empty collection returns null without touching either repository; otherwise the scope
        // of the benchmark ID selects the global or the silo repository.
        if (MultiTenancyScope.GLOBAL.equals(benchmarkID.getScope()))
        {
            return m_globalPolicyRepository.newOVALTests(benchmarkID, ovalTests);
        }
        else
        {
            return m_policyRepository.newOVALTests(benchmarkID, ovalTests);
        }
    }

    public List<SimpleOvalTest> getOVALTests(final PolicyBenchmarkID benchmarkID)
    {
        // The benchmark's surrogate ID is resolved in the repository of its scope, and the OVAL
        // tests are read from the policy repository of the same scope.
        if (benchmarkID.isGlobal())
        {
            PolicyBenchmarkSurrogateID bid = m_globalPolicyBenchmarkRepository.getPolicyBenchmarkSurrogateID(benchmarkID);
            return m_globalPolicyRepository.getOVALTests(bid);
        }
        else
        {
            PolicyBenchmarkSurrogateID bid = m_policyBenchmarkRepository.getPolicyBenchmarkSurrogateID(benchmarkID);
            return m_policyRepository.getOVALTests(bid);
        }
    }

    @Transactional
    public void createOvalObjects(
            final OvalTestSurrogateID testID,
            Collection<IOvalObject> ovalObjects,
            final boolean global
    )
    {
        // The caller's flag, not the test ID, selects the repository, so it must match the scope
        // of the benchmark that owns the test.
        if (global)
        {
            m_globalPolicyRepository.newOvalObjects(testID, ovalObjects);
        }
        else
        {
            m_policyRepository.newOvalObjects(testID, ovalObjects);
        }
    }

    @Transactional
    public void createOvalStates(final OvalTestSurrogateID testID, Collection<IOvalState> ovalStates, final boolean global)
    {
        if (global)
        {
            m_globalPolicyRepository.newOvalStates(testID, ovalStates);
        }
        else
        {
            m_policyRepository.newOvalStates(testID, ovalStates);
        }
    }

    private boolean createPolicyCategory(PolicyCategory category)
    {
        // The category's own scope picks the repository; creating a category that already exists
        // is reported by the repository's return value, which createPolicyBenchmark treats as a
        // failure.
        if (category.isGlobal())
        {
            return m_globalPolicyRepository.createPolicyCategory(
                    Contracts.nonNullValue(
                            category,
                            "policy category"
                    )); // Forward an exception so we can fail if necessary since we definitely need the category
        }
        else
        {
            return m_policyRepository.createPolicyCategory(Contracts.nonNullValue(category,
                                                                                  "policy category"
            )); // Forward an exception so we can fail if necessary since we definitely need the category
        }
    }

    private PolicyCategory getPolicyCategory(PolicyCategoryID policyCategoryID)
    {
        // Global categories are read without any license check; a silo category the current silo
        // is not licensed for is reported as missing with null instead of being read.
        if (policyCategoryID.isGlobal())
        {
            return m_globalPolicyRepository.getPolicyCategory(policyCategoryID);
        }
        else if (!PolicyLicenseManager.getInstance()
                                      .isLicensedCategory(policyCategoryID, m_siloIDProvider.getID()))
        {
            LoggerConstants.DEFAULT_LOGGER.debug("Policy category " + policyCategoryID + " is not licensed.");
            return null;
        }
        else
        {
            return m_policyRepository.getPolicyCategory(policyCategoryID);
        }
    }

    /**
     * Generates the Policy Check Jar (PCK) content for the specified Policy Benchmark.
     *
     * @param policyBenchmark The policy benchmark to generate the PCK for
     * @throws PolicyServiceException if there is an error creating the policy benchmark
     */
    private void generatePCKContent(PolicyBenchmark policyBenchmark)
            throws PolicyServiceException
    {
        boolean success = false;
        // A fresh generation service is built for each benchmark, wired to a jar repository in
        // m_pckDir and to the shared policy file system.
        PCKGenerationService pckGenerationService = new PCKGenerationService();

        try
        {
            pckGenerationService.setPCKJarRepository(new PCKJarRepository(m_pckDir));
            pckGenerationService.setPolicyFileSystem(m_policyFileSystem);

            String pckArchiveName = policyBenchmark.getArchiveName();
            SiloID siloID = policyBenchmark.getSiloID();
            // The build repository is named after the benchmark's archive name and placed in the
            // resource group of the benchmark's silo.
            String resourceGroup = BaseFileRepository.getSiloResourceGroup(siloID);
            PCKFileRepository pckBuildRepository = pckGenerationService.createPCKRepository(
                    pckArchiveName,
                    siloID,
                    resourceGroup
            );
            try
            {
                // The write lock is held for the whole generation, and the content is generated
                // for the benchmark's own framework version.
                pckBuildRepository.writeLock();

                LoggerConstants.DEFAULT_LOGGER.info("Starting PCK generation for {}.", policyBenchmark.getTypedID());
                int pckContentVersion = policyBenchmark.getBenchmarkFrameworkVersion();
                pckGenerationService.generatePCKContent(pckBuildRepository, policyBenchmark, pckContentVersion);
                success = true;
            }
            finally
            {
                // The nested finally makes the clean-up run even when closing the repository
                // throws: a failed build deletes its partial jar, and the write lock is always
                // released.
                try
                {
                    pckBuildRepository.close();
                }
                finally
                {
                    if (!success)
                    {
                        Files.deleteIfExists(pckBuildRepository.getJarFile().toPath());
                    }

                    pckBuildRepository.writeUnlock();
                }
            }
        }
        catch (IOException | JAXBException | TranslatorException e)
        {
            LoggerConstants.DEFAULT_LOGGER.error("Cannot save the policy {} due to issue with PCK generation.", policyBenchmark.getTypedID(), e);
            throw new PolicyServiceException(e);
        }
    }

    /**
     * Verifies that the user has access to perform the requested change of a policy override
     *
     * @param policyOverride The policy rule or check result override being saved
     * @throws PolicyServiceException if the user does not have the appropriate privileges to save the specified override
     */
    private void checkPolicyOverride(BasePolicyOverride policyOverride)
            throws PolicyServiceException
    {
        // make sure the user has permissions to manage overrides
        int userID = m_userProvider.getUser().getUserID();

        // Each check is independent, so an override can need several privileges: approving or
        // rejecting needs the approve privilege, deleting the delete privilege, and review the
        // submit privilege, while a global override also needs the site-management privilege.
        if (policyOverride.isApproved() || policyOverride.isRejected())
        {
            if (!m_userPrivilegeRepository.hasGlobalPrivilege(userID, Privilege.GLOBAL_APPROVE_VULN_EXCEPTIONS))
            {
                throw new PolicyServiceException("Cannot approve an override without proper permission.");
            }
        }

        if (policyOverride.isDeleted())
        {
            if (!m_userPrivilegeRepository.hasGlobalPrivilege(userID, Privilege.GLOBAL_DELETE_VULN_EXCEPTIONS))
            {
                throw new PolicyServiceException("Cannot remove an override without proper permission.");
            }
        }

        if (policyOverride.isUnderReview())
        {
            if (!m_userPrivilegeRepository.hasGlobalPrivilege(userID, Privilege.GLOBAL_SUBMIT_VULN_EXCEPTIONS))
            {
                throw new PolicyServiceException("Cannot submit an override without proper permission.");
            }
        }

        if (policyOverride.isGlobal())
        {
            // only users with acces to global overrides can update a policy override
            if (!m_userPrivilegeRepository.hasGlobalPrivilege(userID, Privilege.GLOBAL_MANAGE_SITES))
            {
                throw new PolicyServiceException("Cannot submit a global override without proper permission");
            }
        }
    }

    /**
     * Makes sure that the current use is permitted to update or create policy content
     *
     * @throws PolicyServiceException if the policy content cannot be edited
     */
    private void checkEditorSupport()
            throws PolicyServiceException
    {
        // The license check comes first, so an unlicensed editor fails even for users who hold the
        // manage-policies privilege; the user's ID is cast to Integer before the privilege lookup.
        if (!m_policyFeatureService.isEditorEnabled())
        {
            throw new PolicyServiceException("Not licensed for Policy editing.");
        }
        else if (!m_userPrivilegeRepository.hasGlobalPrivilege(
                (Integer)m_userProvider.getUser().getID().getID(),
                Privilege.GLOBAL_MANAGE_POLICIES
        ))
        {
            LoggerConstants.DEFAULT_LOGGER.debug("User doesn't have permissions to manage policies.");
            throw new PolicyServiceException("User doesn't have permissions to edit policy content.");
        }
    }

    /**
     * Checks whether the specfied policy ID can be modified by the user
     *
     * @param policyID The policy ID to check
     * @throws PolicyServiceException if the user does not have the rights to modify the specified policy
     */
    private void checkPolicyModificationAllowed(PolicyID policyID)
            throws PolicyServiceException
    {
        // Global policies may only be changed by super users or admins, and a built-in benchmark
        // is refused for every user, regardless of scope.
        if (policyID.isGlobal())
        {
            User user = m_userProvider.getUser();
            if (!user.isSuperUser() && !user.isAdmin())
            {
                throw new PolicyServiceException(
                        "User must be a super user to manage global policies.",
                        PolicyServiceException.ErrorCode.NOT_AN_ADMIN_USER,
                        policyID,
                        new String[] {}
                );
            }
        }

        // Verify we aren't fiddling with a builtin policy
        final PolicyBenchmarkID benchmarkID = policyID.getPolicyBenchmarkID();
        if (PolicyBenchmark.isBuiltInBenchmark(benchmarkID))
        {
            throw new PolicyServiceException("Cannot modify the built-in benchmark " + benchmarkID);
        }
    }

    /**
     * Checks whether the specified policy ID is referenced by other
     * content preventing it from being modified
     *
     * @param pid The policy ID to check for references
     * @throws PolicyServiceException if a reference to the specified policy ID is found
     */
    private void checkPolicyReferences(PolicyID pid)
            throws PolicyServiceException
    {

        // The surrogate ID drives both the running-scan query and the report lookup, while scan
        // templates are searched by the natural policy ID.
        final PolicySurrogateID policyID = getPolicyID(pid);

        Map<SiloID, Collection<String>> reportRefs = new HashMap<>();
        Map<SiloID, Collection<String>> scanTemplateRefs = new HashMap<>();

        try
        {
            // Don't allow this policy to be removed if there is an actively executing scan (it may be scanning using this policy)
            if (!m_scanRepository.getRunningScans(policyID).isEmpty())
            {
                // A PolicyServiceException raised here is rethrown unchanged by the first catch
                // below; any other failure during the lookups is wrapped into a new
                // PolicyServiceException.
                throw new PolicyServiceException(
                        PolicyServiceException.ErrorCode.POLICY_ACTIVELY_SCANNED,
                        pid,
                        new String[] {}
                );
            }

            // Both references are stored under the current silo's ID, so the maps hold at most one
            // entry each.
            Collection<String> scanTemplateReferences = getScanTemplateReferences(pid);
            if (!scanTemplateReferences.isEmpty())
            {
                SiloID siloID = m_siloIDProvider.getID();
                scanTemplateRefs.put(siloID, scanTemplateReferences);
            }

            Collection<String> siloReportRefs = m_reportRepository.getReportNames(policyID);
            if (!siloReportRefs.isEmpty())
            {
                SiloID siloID = m_siloIDProvider.getID();
                reportRefs.put(siloID, siloReportRefs);
            }
        }
        catch (PolicyServiceException pse)
        {
            throw pse;
        }
        catch (Throwable t)
        {
            throw new PolicyServiceException(t);
        }

        // The map is read with the silo ID fetched again; when it matches the stored key, the
        // template names are joined with ", " into the error, for example "full-audit, weekly" for
        // two templates.
        if (!scanTemplateRefs.isEmpty())
        {
            SiloID siloID = m_siloIDProvider.getID();
            Collection<String> scanTemplateRef = scanTemplateRefs.get(siloID);
            // When the lookup finds nothing, the references are only logged and the error names no
            // templates; the report branch below follows the same pattern.
            if (scanTemplateRef == null)
            {
                logPolicyReferences("scan templates", scanTemplateRefs);
                throw new PolicyServiceException(PolicyServiceException.ErrorCode.POLICY_REFERENCED_BY_OTHER_SILO_SCAN_TEMPLATES,
                                                 pid, new String[] {});
            }
            else
            {
                String colValue = StringUtils.join(scanTemplateRef.toArray(), ", ");
                throw new PolicyServiceException(colValue, PolicyServiceException.ErrorCode.POLICY_REFERENCED_BY_SCAN_TEMPLATES, pid,
                                                 new String[] { colValue });
            }

        }

        if (!reportRefs.isEmpty())
        {
            SiloID siloID = m_siloIDProvider.getID();
            Collection<String> reportNameRef = reportRefs.get(siloID);
            if (reportNameRef == null)
            {
                logPolicyReferences("report configurations", reportRefs);
                throw new PolicyServiceException(PolicyServiceException.ErrorCode.POLICY_REFERENCED_BY_OTHER_SILO_REPORTS,
                                                 pid, new String[] {});
            }
            else
            {
                String colValue = StringUtils.join(reportNameRef.toArray(), ", ");
                throw new PolicyServiceException(colValue, PolicyServiceException.ErrorCode.POLICY_REFERENCED_BY_REPORTS, pid,
                                                 new String[] { colValue });
            }

        }
    }

    private Collection<String> getScanTemplateReferences(PolicyID policyID)
    {
        Collection<String> references = new ArrayList<>();

        // Loads every scan template and returns the IDs of those with this policy enabled, in the
        // order the repository returns them.
        Collection<BaseScanTemplate> templates = m_scanTemplateRepository.getScanTemplates();
        for (BaseScanTemplate each : templates)
        {
            if (each.hasEnabledPolicy(policyID))
            {
                references.add(each.getID());
            }
        }

        return references;
    }

    private void logPolicyReferences(String entityName, Map<SiloID, Collection<String>> entities)
    {
        if (LoggerConstants.DEFAULT_LOGGER.isInfoEnabled())
        {
            StringBuilder message = new StringBuilder();
            message.append("The policy cannot be deleted since it is referenced by the ").append(entityName)
                    .append(": ");
            // Builds entries of the form silo:name, each followed by ", "; for two names under one
            // silo the text ends in "s:a, s:b, ", and the substring below removes the final
            // separator.
            for (SiloID siloID : entities.keySet())
            {
                Collection<String> siloEntities = entities.get(siloID);
                if (siloEntities != null)
                {
                    for (String entity : siloEntities)
                    {
                        message.append(siloID).append(":").append(entity).append(", ");
                    }
                }
            }
            LoggerConstants.DEFAULT_LOGGER.info(message.substring(0, message.length() - 2));
        }
    }

    /**
     * Updates all policy summary records affected by the specified override.
     *
     * @param policyOverride The policy override to update summaries for
     * @throws PolicyServiceException if a policy result summary cannot be loaded
     */
    private void updatePolicySummary(BasePolicyOverride policyOverride)
            throws PolicyServiceException
    {
        //We need to determine all the asset and node IDs that might have this policy update
        final long startTime = System.currentTimeMillis();
        LoggerConstants.DEFAULT_LOGGER.debug("Started update policy summary.");

        List<PolicyResultSummary> updateSet = new ArrayList<>();

        Set<AssetID> assetIDsToUpdate = null;
        Set<NodeID> nodeIDsToUpdate = null;

        // Collects fresh summaries for every node the override may affect and writes them in one
        // update; which nodes those are depends on the override's scope.
        PolicyID pid = policyOverride.getPolicyRuleID().getPolicyID();
        switch (policyOverride.getScope())
        {
        // Site and group scoped overrides are rejected outright, so callers may only pass
        // instance, single-device or all-device overrides.
        case SITE_DEVICE:
        case GROUP_DEVICE:
            throw new IllegalArgumentException("The scope " + policyOverride.getScope()
                    + " is not a supported option for policy overrides.");
        case INSTANCE_ON_DEVICE:
            final PolicyCheckResultOverride pco = (PolicyCheckResultOverride)policyOverride;
            pid = policyOverride.getPolicyRuleID().getPolicyID();
            // An instance override touches only its own node, and the first-category summary for
            // that node and policy is added to the list.
            updateSet.add(
                    getPolicyResultSummaries(
                            pco.getNodeID(),
                            pid
                    )
            );
            break;
        case SINGLE_DEVICE:
            PolicyRuleOverride po = (PolicyRuleOverride)policyOverride;
            Asset asset = new Asset(new AssetID((Long)po.getAssetID().getID()));
            // A single-device override affects every node recorded in the asset's history under
            // the all-policy filter since epoch time zero, and one summary is added per node.
            Collection<Asset> asset_list = m_nodeRepository.getNodeHistory(
                    Arrays.asList(asset),
                    Node.NodeFilter.POLICY_ALL, new Date(0)
            );
            for (Asset a : asset_list)
            {
                for (Node node : a.getNodes())
                {
                    updateSet.add(getPolicyResultSummaries(node.getID(), pid));
                }
            }
            break;
        case ALL_DEVICE:
            //Get all the nodes this policy applies to
            po = (PolicyRuleOverride)policyOverride;
            // An all-device override affects every node that has results for the policy, which can
            // be many, each needing its own summary build.
            final Collection<NodeID> nodeIDs = m_policyRepository.getNodeIDs(pid);
            for (final NodeID nodeID : nodeIDs)
            {
                updateSet.add(getPolicyResultSummaries(nodeID, pid));
            }
            break;
        default:
            break;
        }

        //update summaries
        m_policyRepository.updatePolicySummaries(updateSet);

        // Only the log wording differs by scope: instance overrides are identified by rule ID and
        // all others by override ID.
        switch(policyOverride.getScope()){
            case INSTANCE_ON_DEVICE:
                LoggerConstants.DEFAULT_LOGGER.debug(LogUtils.format("Finished executing update policy summary for instance of rule ID {}.", LogUtils.withTime(startTime)), policyOverride.getPolicyRuleID());
                break;
            default:
                LoggerConstants.DEFAULT_LOGGER.debug(LogUtils.format("Finished executing update policy summary for policy override ID {}.", LogUtils.withTime(startTime)), policyOverride.getPolicyOverrideID());
                break;
        }
    }

    private List<PolicyResultSummary> getPolicyResults(Set<PolicyID> policyIDs, NodeID nodeID)
            throws NodeRepositoryException
    {
        Node node = m_nodeRepository.getNode(nodeID);
        // A node that cannot be found or has no asset yields an empty list, which also protects
        // processPolicyChecksAndOverrides, because that method throws on a node without an asset.
        if (node == null || node.getAssetID() == null)
        {
            return Collections.emptyList();
        }

        List<PolicyResultSummary> results = new ArrayList<>();

        // For each policy four reads are made: rule results on the node, check result overrides on
        // the node, all rule overrides of the policy, and the benchmark's categories, and all four
        // are merged into the shared results list.
        for (PolicyID policyID : policyIDs)
        {
            // find the policy check results....
            List<PolicyRuleResultSummary> policyResults = m_policyRepository.getPolicyRuleResults(
                    nodeID,
                    policyID
            );

            List<PolicyCheckResultOverride> policyCheckOverrides = m_policyRepository.getPolicyCheckResultOverrides(
                    policyID,
                    nodeID
            );

            List<PolicyRuleOverride> overrides = m_policyRepository.getPolicyRuleOverrides(policyID);

            Collection<PolicyCategoryID> categoryIDs = m_policyRepository.getPolicyCategoryIDs(policyID.getPolicyBenchmarkID());

            // merge policy results and overrides
            processPolicyChecksAndOverrides(
                    results,
                    policyResults,
                    policyCheckOverrides,
                    overrides,
                    categoryIDs,
                    policyID,
                    node
            );
        }
        return results;
    }

    private SearchCriteria getSearchCriteria(Calendar calendar, PolicyID policyID)
    {
        // Select the assets scanned within the summary period that have this policy
        SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy");
        // Moves the given calendar back POLICY_SUMMARY_DAYS days; at day-of-year 100 it lands on
        // day 10 of the same year, and at day 30 it rolls back into the previous year.
        calendar.add(Calendar.DAY_OF_YEAR, -POLICY_SUMMARY_DAYS);
        final String date = dateFormat.format(calendar.getTime());
        // The cutoff is formatted as month/day/four-digit year, the text form the scan-date
        // criterion receives; an empty result raises IllegalStateException.
        if (date.trim().isEmpty())
        {
            throw new IllegalStateException("Unable to generate date value for policy summaries: " + calendar.getTime());
        }

        SearchCriteria criteria = new SearchCriteria();
        // Two criteria are added, so a match needs a scan date on or after the cutoff and a policy
        // name equal to the policy ID's string form.
        criteria.addCriterion(
                CriterionOperator.ON_OR_AFTER,
                BuiltInMetaData.SCAN_DATE,
                Arrays.asList(date)
        );
        criteria.addCriterion(
                CriterionOperator.IS,
                BuiltInMetaDataInternal.POLICY_NAME,
                Arrays.asList(policyID.toString())
        );
        return criteria;
    }

    private void processPolicyChecksAndOverrides(List<PolicyResultSummary> results,
                                                 List<PolicyRuleResultSummary> ruleResults,
                                                 List<PolicyCheckResultOverride> checkOverrides,
                                                 List<PolicyRuleOverride> ruleOverrides,
                                                 Collection<PolicyCategoryID> categoryIDs,
                                                 PolicyID policyID,
                                                 Node node)
    {
        // Attaches overrides to the rule and check results in place and adds one summary per
        // category; an asset ID is required because single-device overrides are matched on it.
        AssetID assetID = node.getAssetID();
        if (assetID == null)
        {
            throw new IllegalArgumentException(
                    "Cannot process and override the node " + node.getID() + " which does not have an asset ID assigned");
        }

        // build up a map keyed by <AssetPolicyRuleID, List<PolicyRuleOverride>>
        Map<PolicyRuleID, List<PolicyRuleOverride>> ruleOverrideMap = new HashMap<>();
        // Groups the rule overrides by rule ID so each rule result can fetch its own overrides
        // with one map lookup.
        for (PolicyRuleOverride override : ruleOverrides)
        {
            List<PolicyRuleOverride> policyOverrideList = ruleOverrideMap.get(override.getPolicyRuleID());
            if (policyOverrideList == null)
            {
                policyOverrideList = new ArrayList<>();
                ruleOverrideMap.put(override.getPolicyRuleID(), policyOverrideList);
            }
            policyOverrideList.add(override);
        }

        // build up a map keyed by <AssetPolicyRuleCheckResultID, List<PolicyCheckResultOverride>
        Map<PolicyCheckResultSummary.PolicyCheckResultID, List<PolicyCheckResultOverride>> checkResultMap = new HashMap<>();
        // Groups the check result overrides by the ID of the check result they apply to; a check
        // result with no entry keeps whatever overrides it already had.
        for (PolicyCheckResultOverride override : checkOverrides)
        {
            List<PolicyCheckResultOverride> checkOverrideList = checkResultMap.get(override.getPolicyCheckResultID());
            if (checkOverrideList == null)
            {
                checkOverrideList = new ArrayList<>();
                checkResultMap.put(override.getPolicyCheckResultID(), checkOverrideList);
            }
            checkOverrideList.add(override);
        }

        // iterate over rule results
        for (PolicyRuleResultSummary prrs : ruleResults)
        {
            // for each rule result, get the check results and their overrides
            for (PolicyCheckResultSummary pcrs : prrs.getPolicyCheckResults())
            {
                List<PolicyCheckResultOverride> tempPco = checkResultMap.get(pcrs.getID());

                if (tempPco != null)
                {
                    pcrs.setPolicyCheckResultOverrides(tempPco);
                }
            }

            // get the rule overrides and add them to our rule result summary
            List<PolicyRuleOverride> tempPro = ruleOverrideMap.get(prrs.getPolicyRuleID());
            if (tempPro != null)
            {
                for (PolicyRuleOverride po : tempPro)
                {
                    // Global overrides apply to every rule result, single-device ones only when
                    // their asset is this node's asset, and any other scope is ignored here.
                    if (po.isGlobal())
                    {
                        prrs.addPolicyRuleOverride(po);
                    }
                    else if (po.isSingleDevice())
                    {
                        if (assetID.equals(po.getAssetID()))
                        {
                            prrs.addPolicyRuleOverride(po);
                        }
                    }
                }
            }
        }

        //Split overall stats across categories
        for (PolicyCategoryID categoryID : categoryIDs)
        {
            // Every category summary is built from the same list of rule results, so a benchmark
            // with two categories yields two summaries over identical results, and a benchmark
            // without categories yields none.
            PolicyResultSummary result = new PolicyResultSummary(ruleResults, categoryID, policyID, node.getID());
            results.add(result);
        }
    }

    private boolean updatePolicyItems(
            List<PolicyItem<? extends BasePolicyItemID>> newItems,
            Map<String, PolicyItem<? extends BasePolicyItemID>> itemMap)
            throws PolicyServiceException
    {
        // Copy titles, descriptions and values from the matching items in the map; report whether anything changed
        boolean result = false;
        for (Iterator<PolicyItem<? extends BasePolicyItemID>> i = newItems.iterator(); i.hasNext(); )
        {
            // Get the current item
            PolicyItem<? extends BasePolicyItemID> current = i.next();

            // Get the corresponding old item
            PolicyItem<? extends BasePolicyItemID> old = itemMap.get(current.getID());
            // Items with no same-ID match in the map are left unchanged; a match whose item type
            // differs aborts the copy with an exception.
            if (old != null)
            {
                if (!current.getItemType().equals(old.getItemType()))
                {
                    throw new PolicyServiceException("Unmatched item type found in item: " + current.getID());
                }

                String rTitle = old.getTitle();
                String rDescription = old.getDescription();
                String sTitle = current.getTitle();
                String sDescription = current.getDescription();

                switch (current.getItemType())
                {
                case GROUP:
                    if (!sTitle.equals(rTitle))
                    {
                        result = true;
                        current.setTitle(rTitle);
                    }
                    // Titles are copied whenever they differ, but a description only when both
                    // sides are non-null and differ, so a missing description on either side is
                    // never overwritten.
                    if (sDescription != null && rDescription != null && !sDescription.equals(rDescription))
                    {
                        result = true;
                        current.setDescription(rDescription);
                    }

                    List<PolicyItem<? extends BasePolicyItemID>> subItems = ((PolicyGroup)current).getPolicyItems();
                    // The non-short-circuit | guarantees the recursive call runs even when result
                    // is already true, so a group's sub-items are always updated as well.
                    result = result | updatePolicyItems(subItems, itemMap);

                    break;
                case RULE:
                    if (!sTitle.equals(rTitle))
                    {
                        result = true;
                        current.setTitle(rTitle);
                    }
                    if (sDescription != null && rDescription != null && !sDescription.equals(rDescription))
                    {
                        result = true;
                        current.setDescription(rDescription);
                    }
                    break;
                case VALUE:
                    PolicyValue value = ((PolicyValue)current);
                    // Values are compared and copied only when the source item maps to a value
                    // with a different content, and that also sets the change flag.
                    PolicyValue oldValue = ((PolicyValue)itemMap.get(value.getID()));
                    if (oldValue != null && !value.getValue().equals(oldValue.getValue()))
                    {
                        result = true;
                        value.setValue(oldValue.getValue());
                    }
                    break;
                default:
                    throw new PolicyServiceException("Unexpected policy item type in item: " + current.getID());
                }
            }
        }

        return result;
    }

    private void populatePolicyItemMap(
            List<PolicyItem<? extends BasePolicyItemID>> items,
            Map<String, PolicyItem<? extends BasePolicyItemID>> itemMap)
            throws PolicyServiceException
    {
        for (PolicyItem<? extends BasePolicyItemID> old : items)
        {
            switch (old.getItemType())
            {
            // Groups are stored before their children and then walked recursively; when two items
            // share an ID, the one visited later replaces the earlier entry in the map.
            case GROUP:
                itemMap.put(old.getID(), old);

                populatePolicyItemMap(((PolicyGroup)old).getPolicyItems(), itemMap);
                break;
            case RULE:
            case VALUE:
                itemMap.put(old.getID(), old);
                break;
            default:
                throw new PolicyServiceException("Unexpected policy item type in item: " + old.getID());
            }
        }
    }

    //Handles scheduling the background task on transaction commit
    private void executePolicyOverrideTask(final BasePolicyOverride policyOverride, final Callable<Void> callable)
    {
        final long transactionStartTime = System.currentTimeMillis();
        // Registration needs an active transaction synchronization, and afterCommit runs only if
        // the transaction commits, so a rolled-back override never reaches the listener.
        TransactionSynchronizationManager.registerSynchronization(
                new TransactionSynchronizationAdapter()
                {
                    // Wraps the callable in an AdminSiloTask for the silo current at commit time
                    // and submits it; the committing thread then blocks until the task completes.
                    public void afterCommit()
                    {
                        //Executes the task as an AdminSiloTask in the current silo
                        AdminSiloTask adminSiloTask = new AdminSiloTask(
                                "policy-override-background-task",
                                m_siloIDProvider.getID(),
                                callable
                        );
                        FutureTask<?> future = (FutureTask<?>)m_taskExecutor.submit(adminSiloTask);
                        try
                        {
                            //Wait for the task to finish
                            future.get();
                        }
                        catch (ExecutionException | InterruptedException e)
                        {
                            // Execution failures and interrupts are logged with the override ID
                            // rather than rethrown, because the transaction has already committed
                            // by the time this runs.
                            LoggerConstants.DEFAULT_LOGGER.error(
                                    "Unable to successfully execute task for policy override {}",
                                    policyOverride.getPolicyOverrideID(),
                                    e
                            );
                        }

                        LoggerConstants.DEFAULT_LOGGER.debug(
                                LogUtils.format(
                                        "Finished executing task for policy override {}.",
                                        LogUtils.withTime(
                                                transactionStartTime))
                                , policyOverride.getPolicyOverrideID()
                        );
                    }
                }
        );

        // Logged when the task is registered, not when it runs; the time shown is only the time
        // spent queuing.
        LoggerConstants.DEFAULT_LOGGER.debug(
                LogUtils.format(
                        "Queued task for policy override {}.",
                        LogUtils.withTime(
                                transactionStartTime)),
                        policyOverride.getPolicyOverrideID()
        );
    }
}
