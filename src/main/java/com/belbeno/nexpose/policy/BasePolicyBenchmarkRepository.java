package com.belbeno.nexpose.policy;

import com.belbeno.assessment.policy.PolicyBenchmark;
import com.belbeno.assessment.policy.repo.PolicyBenchmarkRepositoryException;
import com.belbeno.nex.domain.policy.PolicyBenchmarkID;
import com.belbeno.nex.domain.policy.dao.PolicyBenchmarkSurrogateID;
import com.belbeno.nex.system.repo.DatabaseRepository;
import com.belbeno.spring.jdbc.mapper.LongRowMapper;
import com.belbeno.spring.jdbc.query.parameters.Parameters;

import java.sql.Types;
import java.util.List;

import org.springframework.dao.DataAccessException;

/**
 * Stores the policy benchmarks of one scope, in the columns that {@link PolicyBenchmarkRowMapper}
 * reads and in resolved_data, the benchmark's resolved content. The global and silo repositories
 * differ by their data source.
 */
public abstract class BasePolicyBenchmarkRepository extends DatabaseRepository<BasePolicyBenchmarkRepository>
{
    /**
     * Stores a new benchmark.
     *
     * @return false, storing nothing, if a benchmark of the same name and version exists
     * @throws PolicyBenchmarkRepositoryException if the database cannot be read or written
     */
    public boolean createPolicyBenchmark(PolicyBenchmark benchmark) throws PolicyBenchmarkRepositoryException
    {
        try
        {
            if (getPolicyBenchmarkSurrogateID(benchmark.getTypedID()) != null)
                return false;
            m_queryExecutor.update(getSQL("q_createPolicyBenchmark"), toParameters(benchmark));
            return true;
        }
        catch (DataAccessException e)
        {
            throw new PolicyBenchmarkRepositoryException(e);
        }
    }

    /**
     * @return the benchmark without its policies and resolved data, or null if there is none
     */
    public PolicyBenchmark getPolicyBenchmark(PolicyBenchmarkID benchmarkID)
    {
        return m_queryExecutor.query(getSQL("q_getPolicyBenchmark"), PolicyParameterBuilder.toParameters(benchmarkID),
                                     new PolicyBenchmarkRowMapper(m_siloIDProvider.getID()).nullableObject());
    }

    /**
     * @return the resolved content of the benchmark, or null if there is none
     */
    public String getPolicyBenchmarkResolvedData(PolicyBenchmarkID benchmarkID)
    {
        return m_queryExecutor.query(getSQL("q_getPolicyBenchmarkResolvedData"), PolicyParameterBuilder.toParameters(benchmarkID),
                                     rs -> rs.next() ? rs.getString("resolved_data") : null);
    }

    /**
     * @return the key of the stored benchmark, or null if there is none
     */
    public PolicyBenchmarkSurrogateID getPolicyBenchmarkSurrogateID(PolicyBenchmarkID benchmarkID)
    {
        Long id = m_queryExecutor.query(getSQL("q_getBenchmark"), PolicyParameterBuilder.toParameters(benchmarkID),
                                        new LongRowMapper("benchmark_id").nullableObject());
        return (id == null) ? null : new PolicyBenchmarkSurrogateID(id);
    }

    public void removePolicyBenchmark(PolicyBenchmarkSurrogateID benchmarkUID)
    {
        m_queryExecutor.update(getSQL("q_removePolicyBenchmark"), Parameters.params().set("benchmarkUID", benchmarkUID.getID()));
    }

    /**
     * Stores the benchmark's fields and resolved data over those of the benchmark of its name and
     * version.
     */
    public void updatePolicyBenchmark(PolicyBenchmark benchmark)
    {
        m_queryExecutor.update(getSQL("q_updatePolicyBenchmark"), toParameters(benchmark));
    }

    public void updatePolicyBenchmarks(List<PolicyBenchmark> benchmarks)
    {
        for (PolicyBenchmark benchmark : benchmarks)
            updatePolicyBenchmark(benchmark);
    }

    private static Parameters toParameters(PolicyBenchmark benchmark)
    {
        return PolicyParameterBuilder.toParameters(benchmark.getTypedID())
                .set("title", benchmark.getTitle())
                .set("description", benchmark.getDescription())
                .set("hash", benchmark.getHash())
                .set("schemaVersion", benchmark.getSchema().name())
                .set("creationDate", benchmark.getCreationDate(), Types.TIMESTAMP)
                .set("loadedDate", benchmark.getLoadedDate(), Types.TIMESTAMP)
                .set("deleted", benchmark.isDeleted())
                .set("deletedDate", benchmark.getDeletedDate(), Types.TIMESTAMP)
                .set("sourceFilePath", benchmark.getPolicySource() == null ? null : benchmark.getPolicySource().getFullPath(), Types.VARCHAR)
                .set("resolvedData", benchmark.getResolvedData(), Types.VARCHAR);
    }
}
