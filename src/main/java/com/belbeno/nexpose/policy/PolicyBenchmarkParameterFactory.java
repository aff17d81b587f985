package com.belbeno.nexpose.policy;

import com.belbeno.assessment.policy.PolicyBenchmark;
import com.belbeno.spring.jdbc.query.parameters.IQueryBatchParameterFactory;
import com.belbeno.spring.jdbc.query.parameters.IQueryParameterFactory;
import com.belbeno.spring.jdbc.query.parameters.Parameters;

import java.sql.Types;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The parameter factory for <code>PolicyBenchmark</code>. Creates and returns
 * parameters based on the supplied <code>PolicyBenchmark</code> instances.
 * 
 * 
 */
public class PolicyBenchmarkParameterFactory implements IQueryParameterFactory<PolicyBenchmark>, IQueryBatchParameterFactory<PolicyBenchmark>
{
    /** content parameter name */
    public static final String CONTENT_PARAM       = "content";

    /** creation date parameter name */
    public static final String CREATION_DATE_PARAM = "creationDate";

    /** loaded date parameter name */
    public static final String LOADED_DATE_PARAM   = "loadedDate";

    /** deleted parameter name */
    public static final String DELETED_PARAM       = "deleted";

    /** deleted date parameter name */
    public static final String DELETED_DATE_PARAM  = "deletedDate";

    /** hash parameter name */
    public static final String HASH_PARAM          = "hash";

    /** title parameter name */
    public static final String TITLE_PARAM         = "title";

    /** description parameter name */
    public static final String DESCRIPTION_PARAM   = "description";

    /** name parameter name */
    public static final String NAME_PARAM          = "name";

    /** version parameter name */
    public static final String VERSION_PARAM       = "version";

    /**
     * Returns parameters for a single <code>PolicyBenchmark</code>.
     * 
     * @see com.belbeno.spring.jdbc.query.parameters.IQueryParameterFactory#newParameters(Object)
     */
    @Override
    public Parameters newParameters(PolicyBenchmark benchmark)
    {
        // A creation date is required to persist the benchmark; the loaded date is set to now.
        if (benchmark.getCreationDate() == null)
        {
            // This check runs before the loaded date is touched, so a rejected benchmark is left
            // unchanged.
            throw new IllegalStateException("Policy benchmark: " + benchmark.toString()
                    + " must have a creation date in order to be persisted.");
        }
        // This overwrites the benchmark's own loaded date with the current time, even when it
        // already had one. The parameters below read that new value back.
        benchmark.setLoadedDate(new Date(System.currentTimeMillis()));

        // The name parameter takes the benchmark ID. SQL types are given for every value so null
        // dates and strings still bind with a known type.
        return Parameters.params().set(CONTENT_PARAM, benchmark.getResolvedData(), Types.VARCHAR)
                .set(CREATION_DATE_PARAM, benchmark.getCreationDate(), Types.TIMESTAMP)
                .set(LOADED_DATE_PARAM, benchmark.getLoadedDate(), Types.TIMESTAMP).set(DELETED_PARAM, benchmark.isDeleted(), Types.BOOLEAN)
                .set(DELETED_DATE_PARAM, benchmark.getDeletedDate(), Types.TIMESTAMP).set(HASH_PARAM, benchmark.getHash(), Types.VARCHAR)
                .set(TITLE_PARAM, benchmark.getTitle(), Types.VARCHAR).set(DESCRIPTION_PARAM, benchmark.getDescription(), Types.VARCHAR)
                .set(NAME_PARAM, benchmark.getID(), Types.VARCHAR).set(VERSION_PARAM, benchmark.getVersion(), Types.VARCHAR);
    }

    /**
     * Returns parameters for each <code>PolicyBenchmark</code> provided.
     * 
     * @see com.belbeno.spring.jdbc.query.parameters.IQueryBatchParameterFactory#batchParameters(java.lang.Iterable)
     */
    @Override
    public List<Parameters> batchParameters(Iterable<? extends PolicyBenchmark> benchmarks)
    {
        // A null iterable and null entries are skipped, so this returns an empty list rather than
        // throwing. Output order follows iteration order.
        List<Parameters> parameters = new ArrayList<>();
        if (benchmarks != null)
        {
            for (PolicyBenchmark entry : benchmarks)
            {
                if (entry != null)
                {
                    parameters.add(newParameters(entry));
                }
            }
        }
        return parameters;
    }
}
