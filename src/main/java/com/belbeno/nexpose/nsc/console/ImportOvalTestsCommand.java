/*
 * Copies the OVAL tests of policy benchmarks into the policy store. It first checks the base
 * install licence and, when a request user exists, the global manage-policies privilege. The
 * optional scope word selects built-in benchmarks run under a global task, custom benchmarks of
 * the current silo run under a silo task, or built-in benchmarks of one named category. Both paths
 * drop the controls category and pass the remaining benchmarks to processBenchmarks. That method
 * maps each check to the rules using it, then saves one test per OVAL test and rule, together with
 * that test's objects and states.
 */
package com.belbeno.nexpose.nsc.console;

import com.belbeno.assessment.policy.Policy;
import com.belbeno.assessment.policy.PolicyBenchmark;
import com.belbeno.assessment.policy.PolicyBenchmarkFileSystem;
import com.belbeno.assessment.policy.PolicyManager;
import com.belbeno.assessment.policy.PolicyRule;
import com.belbeno.assessment.policy.plugin.CheckServiceUtils;
import com.belbeno.assessment.policy.plugin.policy.PolicyCheck;
import com.belbeno.assessment.policy.service.PolicyCheckService;
import com.belbeno.assessment.policy.tenant.ResourceGroup;
import com.belbeno.assessment.policy.tenant.SiloResourceGroup;
import com.belbeno.editions.IFeatureSet;
import com.belbeno.framework.plugin.vulnck.ITest;
import com.belbeno.handlers.plugin.oval.OvalTest;
import com.belbeno.handlers.plugin.oval.definitions.OvalCriteria;
import com.belbeno.license.LicenseException;
import com.belbeno.log.LoggerConstants;
import com.belbeno.handlers.plugin.oval.variables.OvalVariables;
import com.belbeno.multitenant.silo.ISiloIDProvider;
import com.belbeno.multitenant.silo.SiloID;
import com.belbeno.multitenant.task.AdminGlobalTask;
import com.belbeno.multitenant.task.AdminSiloTask;
import com.belbeno.multitenant.user.UserID;
import com.belbeno.nex.cmd.ConsoleCommand;
import com.belbeno.nex.domain.policy.PolicyBenchmarkID;
import com.belbeno.nex.domain.policy.PolicyCategoryID;
import com.belbeno.nex.domain.policy.PolicyCheckID;
import com.belbeno.nex.domain.policy.PolicyRuleID;
import com.belbeno.nex.domain.privilege.UserPrivilegeRepository;
import com.belbeno.nex.system.rbac.privilege.Privilege;
import com.belbeno.nex.system.rbac.privilege.PrivilegeException;
import com.belbeno.nex.system.user.User;
import com.belbeno.nexpose.editions.FeatureSet;
import com.belbeno.nexpose.legacy.NexsharedAvoidUsingMeBeanProvider;
import com.belbeno.nexpose.license.PolicyLicenseManager;
import com.belbeno.nexpose.log.LogUtils;
import com.belbeno.nexpose.policy.PolicyService;
import com.belbeno.nexpose.policy.oval.OvalTestSurrogateID;
import com.belbeno.nexpose.policy.oval.SimpleOvalTest;
import com.belbeno.nexpose.policy.service.IPolicyService;
import com.belbeno.spring.jdbc.GeneratedID;

import java.io.IOException;
import java.nio.file.Files;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.xml.bind.JAXBException;

public class ImportOvalTestsCommand extends ConsoleCommand
{
    /**
     * Assigned at the start of each execute and read by the global task's lambda, so it must be
     * set before that task runs; the silo task fetches the instance again instead of reading this
     * field.
     */
    private PolicyLicenseManager m_policyLicenseManager;

    public ImportOvalTestsCommand()
    {
        // The scope group is optional; with no scope word, scope is null and both the built-in and
        // the custom imports run.
        super(
            "^\\s*" +
            "import\\s+policy\\s+tests\\s*" +
            "(?<scope>builtin|custom|cis|disastigs|fdcc|usgcb)?" +
            "\\s*$",
            "import policy tests [builtin|custom|cis|disastigs|fdcc|usgcb]",
            "Imports policy tests details.",
            false);
    }

    @SuppressWarnings("unchecked")
    @Override
    public String execute(Map<String, String> inputs)
    {
        final String scope = inputs.get("scope");

        try
        {
            // ensure the install is licensed for policy engine v2
            m_policyLicenseManager = PolicyLicenseManager.getInstance();
            // Checked before any privilege or scope logic, so an unlicensed install fails for
            // every scope, custom included.
            if (!m_policyLicenseManager.isBaseInstallLicensedForPolicyEngineV2())
            {
                LoggerConstants.DEFAULT_LOGGER.warn("Not licensed for Policy Engine V2.");
                throw new LicenseException("User doesn't have permissions to import policy content.");
            }

            ISiloIDProvider siloIDProvider = NexsharedAvoidUsingMeBeanProvider.getSiloIDProvider();
            UserPrivilegeRepository userPrivilegeRepository = NexsharedAvoidUsingMeBeanProvider.getUserPrivilegeRepository();

            User user = NexsharedAvoidUsingMeBeanProvider.getRequestUserProvider().getUser();

            // only do check when there's a user
            if (user != null)
            {
                UserID userID = user.getID();
                // The global privilege is required even for a custom-only import; the silo ID
                // appears only in the debug log line.
                if (!(userPrivilegeRepository.hasGlobalPrivilege(userID.getID(), Privilege.GLOBAL_MANAGE_POLICIES)))
                {
                    LoggerConstants.DEFAULT_LOGGER.debug(
                        LogUtils.format("User doesn't have permissions to manage policies.",
                            LogUtils.forUser(userID, siloIDProvider.getID())));

                    throw new PrivilegeException("User doesn't have permissions to import policy content.");
                }
            }

            final PolicyBenchmarkFileSystem policyBenchmarkFileSystem = NexsharedAvoidUsingMeBeanProvider.getPolicyFileSystem().getPolicyBenchmarkFileSystem();
            // Read once here and passed to both benchmark lookups, so the global and silo imports
            // use the same value.
            int frameworkVersion = CheckServiceUtils.getFrameworkVersion(
                IPolicyService.class,
                PolicyCheckService.class.getSimpleName(),
                "FRAMEWORK_VERSION");

            // Worked cases: no scope sets global and custom; builtin sets only global; custom sets
            // only custom. Cis, disastigs, fdcc or usgcb set only runBuiltinTests, which still
            // uses the global task but adds a category filter.
            boolean runGlobalTests = scope == null || "global".equalsIgnoreCase(scope) || "builtin".equalsIgnoreCase(scope);
            boolean runCustomTests = scope == null || "custom".equalsIgnoreCase(scope);
            boolean runBuiltinTests = "CIS".equalsIgnoreCase(scope)
                        || "DISASTIGS".equalsIgnoreCase(scope)
                        || "FDCC".equalsIgnoreCase(scope)
                        || "USGCB".equalsIgnoreCase(scope);

            // import the global OVAL tests
            if (runGlobalTests || runBuiltinTests)
            {
                // Timing starts before the task, so the logged duration includes the benchmark
                // lookup.
                long start = System.currentTimeMillis();

                new AdminGlobalTask<Integer>("global OVAL tests",
                    () ->
                    {
                        // Entries lacking a category or category name are dropped first, so the
                        // name comparison never sees null. For scope cis, a benchmark whose
                        // category name is CIS in any case is kept; with no scope, every
                        // non-controls benchmark passes.
                        Collection<PolicyBenchmark> benchmarks =
                            policyBenchmarkFileSystem.getPolicyBenchmarks(ResourceGroup.BUILTIN, null, m_policyLicenseManager, frameworkVersion, (IFeatureSet) FeatureSet.getFeatureSet())
                                .stream()
                                .filter(
                                    bm ->
                                    {
                                        if (bm == null || bm.getPolicyCategoryID() == null || bm.getPolicyCategoryID().getName() == null)
                                        {
                                            return false;
                                        }

                                        // a named category scope only keeps benchmarks of that category
                                        return !PolicyCategoryID.CONTROLS_CATEGORYID.equals(bm.getPolicyCategoryID())
                                            && (!runBuiltinTests || bm.getPolicyCategoryID().getName().equalsIgnoreCase(scope));
                                    }
                                )
                                .collect(Collectors.toList());

                        LoggerConstants.DEFAULT_LOGGER.info("Importing policy tests for {} benchmarks.", benchmarks.size());
                        // A null silo makes processBenchmarks look checks up by each benchmark's
                        // policy source.
                        processBenchmarks(benchmarks, null);

                        LoggerConstants.DEFAULT_LOGGER.info(LogUtils.format("Successfully imported tests for benchmarks.", LogUtils.withTime(start)));
                        // The task's Integer result is unused; returning null only satisfies the
                        // type.
                        return null;
                    }
                ).runSynchronously();
            }

            if (runCustomTests)
            {
                // A null silo from the provider falls back to the default silo for both licence
                // checks and the import.
                SiloID siloID = siloIDProvider.getID() == null ? SiloID.DEFAULT_SILO_ID : siloIDProvider.getID();

                // verify that the silo is licensed
                if (!m_policyLicenseManager.isLicensedForPolicyEngineV2(siloID))
                {
                    LoggerConstants.DEFAULT_LOGGER.warn(LogUtils.format("Not licensed for Policy Engine V2.", LogUtils.forSilo(siloID)));
                    // With no scope, the global task has already run when these checks throw, so
                    // an error reported here can follow a completed built-in import.
                    throw new LicenseException(String.format("Silo [%s] is not licensed for Policy Engine V2.", siloID));
                }

                if (!m_policyLicenseManager.isLicensedForCustomContent(siloID))
                {
                    LoggerConstants.DEFAULT_LOGGER.warn(LogUtils.format("Not licensed for custom content.", LogUtils.forSilo(siloID)));
                    throw new LicenseException(String.format("Silo [%s] is not licensed for custom content.", siloID));
                }

                // When the silo has no benchmark directory, the custom import is skipped without a
                // message and the command still reports success.
                if (Files.isDirectory(policyBenchmarkFileSystem.getSiloPath(siloID)))
                {
                    long start = System.currentTimeMillis();
                    SiloResourceGroup srg = new SiloResourceGroup(siloID);

                    // import the silo's OVAL tests
                    new AdminSiloTask<Integer>("silo OVAL tests", siloID,
                        () ->
                        {
                            // Unlike the global filter, no category name is required here, because
                            // no name comparison is made.
                            Collection<PolicyBenchmark> benchmarks =
                                policyBenchmarkFileSystem.getPolicyBenchmarks(srg, null, PolicyLicenseManager.getInstance(), frameworkVersion , (IFeatureSet) FeatureSet.getFeatureSet())
                                    .stream()
                                    .filter(bm -> bm != null && bm.getPolicyCategoryID() != null && !PolicyCategoryID.CONTROLS_CATEGORYID.equals(bm.getPolicyCategoryID()))
                                    .collect(Collectors.toList());

                            LoggerConstants.DEFAULT_LOGGER.info("Importing policy tests for {} benchmarks.", benchmarks.size());
                            // A non-null silo makes processBenchmarks look checks up by benchmark
                            // ID, version and silo.
                            processBenchmarks(benchmarks, siloID);

                            LoggerConstants.DEFAULT_LOGGER.info(LogUtils.format("Successfully imported tests for benchmarks.", LogUtils.withTime(start)));
                            return null;
                        }).runSynchronously();
                }
            }

            // Reached only when every selected import ran without throwing; benchmarks skipped
            // inside processBenchmarks do not change this message.
            return "Import policy tests command was successful.";
        }
        catch (Throwable t)
        {
            LoggerConstants.DEFAULT_LOGGER.warn("An error was encountered when running the import policy tests command.", t);

            return "There was an error executing this command.\n\nThe following error occured:\n\n" + t.getMessage();
        }
    }

    /**
     * Makes two passes over the same collection. The first fills a map from check key to rule IDs
     * and records benchmarks that already have tests. The second reads each remaining benchmark's
     * checks and saves tests only for keys found in the map. A failure inside either guarded block
     * skips just that benchmark, while any other exception propagates and stops all later
     * benchmarks.
     */
    private void processBenchmarks(Collection<PolicyBenchmark> benchmarks, SiloID siloID)
        throws NumberFormatException, IOException, JAXBException
    {
        // ensure we have PolicyManager for getting the specific checks
        PolicyManager pm = PolicyManager.getInstance();
        PolicyService policyService = NexsharedAvoidUsingMeBeanProvider.getPolicyService();

        // map for id pairs -> policy rule id
        Map<String, Set<PolicyRuleID>> checkIDPairsToPolicyRuleIDs = new HashMap<>();
        // Remembers benchmarks skipped in the first pass, so the second pass skips them without
        // querying the store again. The map is shared by all benchmarks in the call, so a key
        // collects rules from every benchmark that uses that check.
        Set<PolicyBenchmark> withTests = new HashSet<>();
        for (PolicyBenchmark benchmark : benchmarks)
        {
            // if a benchmark already has OVAL tests, skip it
            if(!policyService.getOVALTests(benchmark.getTypedID()).isEmpty())
            {
                withTests.add(benchmark);
                continue;
            }

            try
            {
                // load the policies/checks for the specific benchmark
                pm.onDemandLoadPolicies(pm.getUnknownPolicies(benchmark.getPolicyIDs()), null);
            }
            catch (Throwable t)
            {
                // A benchmark whose policies fail to load is not added to withTests. The second
                // pass still reads its checks, but its own rules add no keys to the map.
                LoggerConstants.DEFAULT_LOGGER.warn(LogUtils.format("An error occurred loading OVAL tests for a benchmark.", LogUtils.forBenchmark(benchmark.getTypedID())), t);
                continue;
            }

            for (Policy policy : benchmark.getPolicies())
            {
                List<PolicyRule> rules = policy.getAllPolicyRules();
                for (PolicyRule rule : rules)
                {
                    // this is the id pair of the check for pairing back to
                    // the rule's type id so we can save the tests with a
                    // rule id
                    for (PolicyCheckID checkID : rule.getPolicyCheckIDs())
                    {
                        // The key is the scope short string, a colon and the check ID, so a check
                        // with short string S and ID 7 gives S:7; the second pass must build the
                        // same string to find the rules.
                        String key = checkID.getScope().getShortString() + ":" + checkID.getID();
                        if (!checkIDPairsToPolicyRuleIDs.containsKey(key))
                        {
                            checkIDPairsToPolicyRuleIDs.put(key, new HashSet<PolicyRuleID>());
                        }
                        // Set semantics keep each rule ID once per key, even when a rule lists the
                        // same check more than once.
                        checkIDPairsToPolicyRuleIDs.get(key).add(rule.getTypedID());
                    }
                }
            }
        }

        PolicyCheckService pcs = pm.getPolicyCheckService();
        for (PolicyBenchmark benchmark : benchmarks)
        {
            // if a benchmark already has OVAL tests, skip it
            if(withTests.contains(benchmark))
            {
                continue;
            }

            // extract the oval tests
            Set<PolicyCheck> checks = null;
            try
            {
                // Built-in imports pass null and look checks up by the benchmark's policy source.
                if (siloID == null)
                {
                    checks = pcs.getPolicyChecks(siloID, benchmark.getPolicySource());
                }
                else
                {
                    // silo benchmarks are looked up by their benchmark id
                    checks = pcs.getPolicyChecks(new PolicyBenchmarkID(benchmark.getID(), benchmark.getVersion(), benchmark.getSiloID()));
                }
            }
            catch (Throwable t)
            {
                // A lookup failure skips the benchmark without logging; checks stays null only on
                // this path, so the loop below never sees null.
                continue;
            }

            // build the tests
            Set<SimpleOvalTest> importTests = new HashSet<>();
            for (PolicyCheck check : checks)
            {
                Iterator<ITest> itr = check.getTests();
                while(itr.hasNext())
                {
                    ITest test = itr.next();
                    // Only criteria yield tests; any other test kind, variables included, adds
                    // nothing.
                    if (test instanceof OvalCriteria)
                    {
                        OvalCriteria<?> criteria = (OvalCriteria<?>)test;
                        List<?> tests = criteria.getTests();
                        for (Object object : tests)
                        {
                            // Each element is cast to OvalTest, so an element of any other type
                            // throws and ends the whole batch.
                            OvalTest ovalTest = (OvalTest)object;
                            PolicyCheckID checkID = check.getPolicyCheckID();
                            String key = checkID.getScope().getShortString() + ":" + checkID.getID();
                            // Tests whose check key no rule referenced are dropped. Otherwise one
                            // record is built per rule ID, so a test used by two rules is saved
                            // twice, each with its own rule ID.
                            if (checkIDPairsToPolicyRuleIDs.containsKey(key))
                            {
                                for (PolicyRuleID rID : checkIDPairsToPolicyRuleIDs.get(key))
                                {
                                    // Integer.parseInt throws NumberFormatException on a
                                    // non-numeric version, which aborts this benchmark and every
                                    // later one.
                                    SimpleOvalTest simpleOvalTest = new SimpleOvalTest(
                                        ovalTest.getID(),
                                        Integer.parseInt(ovalTest.getVersion()),
                                        benchmark.getTypedID(),
                                        rID,
                                        ovalTest.getExistence(),
                                        ovalTest.getCheck(),
                                        ovalTest.getOperator());

                                    simpleOvalTest.setObjects(ovalTest.getObjects());
                                    simpleOvalTest.setStates(ovalTest.getStates());

                                    importTests.add(simpleOvalTest);
                                }
                            }
                        }
                    }
                    else if (test instanceof OvalVariables)
                    {
                        // OVAL variables are not saved
                        OvalVariables variables = (OvalVariables)test;
                    }
                }
            }

            // Tests are saved first because their objects and states are stored against the
            // surrogate IDs this call returns; a null result skips objects and states entirely.
            List<GeneratedID<OvalTestSurrogateID, SimpleOvalTest>> generatedIDs = policyService.createOvalTests(benchmark.getTypedID(), importTests);
            if (generatedIDs != null)
            {
                for (GeneratedID<OvalTestSurrogateID, SimpleOvalTest> key : generatedIDs)
                {
                    OvalTestSurrogateID testTypeID = key.getPrimaryKey();
                    SimpleOvalTest test = key.getObject();
                    policyService.createOvalObjects(testTypeID, test.getObjects(), benchmark.isGlobal());
                    policyService.createOvalStates(testTypeID, test.getStates(), benchmark.isGlobal());
                }
            }
        }
    }

}
