package com.belbeno.nexpose.plugin.oval.collector;

import com.belbeno.assessment.policy.Policy;
import com.belbeno.assessment.policy.plugin.oval.collector.OVALComponentEnumeration;
import com.belbeno.assessment.policy.plugin.policy.PolicyCheck;
import com.belbeno.framework.plugin.vulnck.ITest;
import com.belbeno.handlers.plugin.oval.OvalTest;
import com.belbeno.handlers.plugin.oval.collector.IExportableOvalTest;
import com.belbeno.log.ILogSink;
import com.belbeno.nex.domain.policy.PolicyCheckID;
import com.belbeno.nex.domain.policy.PolicySource;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Rebuilds the OVAL definitions of a policy's checks from the checks and their tests, and has the
 * definition exporter write them with their results: the checks in the policy's order, each after
 * the checks that it depends on, a check that stands for all the checks of its source as those
 * checks, and, for one component, only the checks of that component. It records the OVAL tests that
 * the written definitions reference, so that they are written too.
 */
public class OvalDefinitionsReconstructor
{
    private final Policy m_policy;
    private final OvalDefinitionResultsExporter m_exporter;
    private final Map<PolicyCheckID, Set<PolicyCheckID>> m_checkDependents;
    private final Map<PolicyCheckID, PolicyCheck> m_policyCheckIDs;
    private final Map<PolicyCheckID, ?> m_cpeCheckIDs;
    private final ILogSink m_logSink;
    private final OVALComponentEnumeration m_component;
    private final Map<PolicySource, List<PolicyCheckID>> m_checkAllSources;
    private final Set<PolicyCheckID> m_writtenChecks = new HashSet<>();
    private final Set<OvalTest> m_writtenTests = new LinkedHashSet<>();

    /**
     * @param cpeCheckIDs The CPE checks of the policy's platforms, by ID; the values that are checks
     *        are written for the CPE component.
     * @param component The component whose checks are written, or null for all the checks.
     */
    public OvalDefinitionsReconstructor(Policy policy, OvalDefinitionResultsExporter exporter, Map<PolicyCheckID, Set<PolicyCheckID>> checkDependents,
        Map<PolicyCheckID, PolicyCheck> policyCheckIDs, Map<PolicyCheckID, ?> cpeCheckIDs, ILogSink logSink, OVALComponentEnumeration component,
        Map<PolicySource, List<PolicyCheckID>> checkAllSources)
    {
        m_policy = policy;
        m_exporter = exporter;
        m_checkDependents = (checkDependents == null) ? Collections.emptyMap() : checkDependents;
        m_policyCheckIDs = policyCheckIDs;
        m_cpeCheckIDs = (cpeCheckIDs == null) ? Collections.emptyMap() : cpeCheckIDs;
        m_logSink = logSink;
        m_component = component;
        m_checkAllSources = (checkAllSources == null) ? Collections.emptyMap() : checkAllSources;
    }

    /**
     * @return The tests of the check, in order.
     */
    public static List<ITest> getTests(PolicyCheck check)
    {
        List<ITest> tests = new ArrayList<>();
        check.getTests().forEachRemaining(tests::add);
        return tests;
    }

    /**
     * Writes the definitions of the policy's checks.
     *
     * @throws UncheckedIOException (a RuntimeException) wrapping the IOException of a failed write.
     */
    public void reconstructOvalDefinitions()
    {
        List<PolicyCheckID> checkIDs = new ArrayList<>(m_policy.getAllPolicyCheckIDs());
        for (PolicyCheckID checkID : m_cpeCheckIDs.keySet())
        {
            if (m_cpeCheckIDs.get(checkID) instanceof PolicyCheck)
                checkIDs.add(checkID);
        }
        for (PolicyCheckID checkID : checkIDs)
            reconstruct(checkID);
    }

    /**
     * @return The OVAL tests that the written definitions reference.
     */
    public Set<OvalTest> getWrittenTests()
    {
        return m_writtenTests;
    }

    private void reconstruct(PolicyCheckID checkID)
    {
        if (checkID.isCheckAll())
        {
            List<PolicyCheckID> sourceChecks = m_checkAllSources.get(checkID.getPolicySource());
            if (sourceChecks != null)
            {
                for (PolicyCheckID sourceCheck : sourceChecks)
                    reconstruct(sourceCheck);
            }
            return;
        }
        if (!m_writtenChecks.add(checkID))
            return;
        Set<PolicyCheckID> dependents = m_checkDependents.get(checkID);
        if (dependents != null)
        {
            for (PolicyCheckID dependent : dependents)
                reconstruct(dependent);
        }
        PolicyCheck check = getCheck(checkID);
        if (check == null)
        {
            m_logSink.log(ILogSink.DEBUG, "The check " + checkID.getID() + " is not among the checks of the scan.");
            return;
        }
        if (m_component != null && m_component != OVALComponentEnumeration.identifyOVALComponentFromPolicySource(checkID))
            return;
        for (ITest test : getTests(check))
        {
            // Variables are no definitions; OvalObjectsExporter refuses the other tests.
            if (!(test instanceof IExportableOvalTest))
                continue;
            IExportableOvalTest exportableTest = (IExportableOvalTest) test;
            try
            {
                m_exporter.writeDefinition(checkID.getID(), check.getPolicyClass(), exportableTest);
            }
            catch (IOException e)
            {
                throw new UncheckedIOException(e);
            }
            m_writtenTests.addAll(exportableTest.getTests());
            // One definition a check: the first exportable test is the check's definition.
            break;
        }
    }

    private PolicyCheck getCheck(PolicyCheckID checkID)
    {
        PolicyCheck check = m_policyCheckIDs.get(checkID);
        if (check == null && m_cpeCheckIDs.get(checkID) instanceof PolicyCheck)
            check = (PolicyCheck) m_cpeCheckIDs.get(checkID);
        return check;
    }
}
