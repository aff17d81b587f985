/*
 * Deletes stored policy results, either for one policy or for a whole benchmark. Both removal
 * methods follow the same order. They first ask the scan repository which scans reference the
 * target. For each of those scans they then run two updates, removing result overrides and then
 * results, with the scan ID built into the SQL. Finally they run three scan-independent updates
 * that remove global overrides, policy-scan rows and synopsis rows. setScanRepository must be
 * called before either removal method, because both read m_scanRepository.
 */
package com.belbeno.nexpose.policy;

import com.belbeno.contracts.Contracts;
import com.belbeno.model.identity.typesafe.TypeSafeID;
import com.belbeno.nex.domain.policy.PolicyBenchmarkID;
import com.belbeno.nex.domain.policy.PolicyID;
import com.belbeno.nex.scan.ScanID;
import com.belbeno.nex.system.repo.DatabaseRepository;
import com.belbeno.nexpose.scan.ScanRepository;
import com.belbeno.spring.jdbc.query.Variables;
import com.belbeno.spring.jdbc.query.parameters.Parameters;

import java.util.Collection;

/**
 * Repository for Policy Results
 */
public class PolicyResultRepository
        extends DatabaseRepository<PolicyResultRepository>
{
    private ScanRepository m_scanRepository;

    public PolicyResultRepository()
    {
        super();
    }

    public void setScanRepository(ScanRepository scanRepository)
    {
        m_scanRepository = Contracts.nonNullValue(scanRepository, "scan repository");
    }

    /**
     * The per-scan deletes identify the policy by its unique ID and scope. The three final deletes
     * use the name-based set from PolicyParameterBuilder, which holds benchmark name, benchmark
     * version, policy name and scope.
     */
    public void removePolicyResults(PolicyID policyID)
    {
        Contracts.nonNullValue(policyID, "policy ID");

        Collection<ScanID> scanIDs = m_scanRepository.getScans(policyID);

        // When no scan references the policy, the per-scan deletes are skipped, but the three
        // scan-independent deletes below still run.
        if (!scanIDs.isEmpty())
        {
            Parameters params = Parameters.params();
            params.set("policyID", policyID.getUniqueID());
            params.set("scope", policyID.getScope().getShortString());

            for (ScanID scanID : scanIDs)
            {
                // The scan ID goes in as a SQL template variable rather than a bind parameter, so
                // getSQL builds a separate statement for each scan while the same params are
                // reused.
                Variables vars = Variables.vars();
                vars.set("scanID", (TypeSafeID) scanID);

                // Within each scan, overrides are removed before the results they apply to.
                m_queryExecutor.update(getSQL("q_removeResultOverridesByPolicy", vars),
                        params);
                m_queryExecutor.update(getSQL("q_removePolicyResultsByPolicy", vars),
                        params);
            }
        }

        // This is a new set of bind values, replacing the unique-ID params above for the global,
        // scan and synopsis deletes.
        Parameters params = PolicyParameterBuilder.toParameters(policyID);

        m_queryExecutor.update(getSQL("q_removeGlobalOverridesByPolicy"),
                params);
        m_queryExecutor.update(getSQL("q_removePolicyScanByPolicy"),
                params);
        m_queryExecutor.update(getSQL("q_removePolicySynopsisByPolicy"),
                params);
    }

    public void removePolicyBenchmarkResults(PolicyBenchmarkID benchID)
    {
        Contracts.nonNullValue(benchID, "policy benchmark ID");

        // One parameter set, holding benchmark name, version and scope, serves all five
        // statements, the per-scan ones included.
        Parameters params = PolicyParameterBuilder.toParameters(benchID);

        Collection<ScanID> scanIDs = m_scanRepository.getScans(benchID);
        if (!scanIDs.isEmpty())
        {
            for (ScanID scanID : scanIDs)
            {
                // A fresh Variables object is made for each scan so that each generated statement
                // carries only that scan's ID.
                Variables vars = Variables.vars();
                vars.set("scanID", (TypeSafeID) scanID);

                m_queryExecutor.update(getSQL("q_removeResultOverridesByBenchmark", vars),
                        params);
                m_queryExecutor.update(getSQL("q_removePolicyResultsByBenchmark", vars),
                        params);
            }
        }

        m_queryExecutor.update(getSQL("q_removeGlobalOverridesByBenchmark"),
                params);
        m_queryExecutor.update(getSQL("q_removePolicyScanByBenchmark"),
                params);
        m_queryExecutor.update(getSQL("q_removePolicySynopsisByBenchmark"),
                params);
    }


    /**
     * Gives the generic DatabaseRepository base its concrete type so that its chained calls return
     * PolicyResultRepository.
     */
    @Override
    protected PolicyResultRepository self()
    {
        return this;
    }
}
