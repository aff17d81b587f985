/*
 * Turns one benchmark row into a PolicyBenchmark. It reads every column first, then builds the
 * object from name, version, schema and a silo ID that may be null. Next it copies dates, flags,
 * hash, title and description. Finally it sets the database key and, if present, the policy
 * source. The silo ID given at construction is attached only to rows whose benchmark_scope maps to
 * SILO.
 */
package com.belbeno.nexpose.policy;

import com.belbeno.assessment.policy.PolicyBenchmark;
import com.belbeno.model.scap.SupportedSchema;
import com.belbeno.multitenant.silo.SiloID;
import com.belbeno.nex.domain.policy.PolicySource;
import com.belbeno.nex.system.silo.MultiTenancyScope;
import com.belbeno.spring.jdbc.mapper.BaseRowMapper;

import java.sql.Date;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Row mapper for the <code>PolicyBenchmark</code> class.
 *
 *
 */
public class PolicyBenchmarkRowMapper extends BaseRowMapper<PolicyBenchmark>
{

    /**
     * Set once by the constructor and given to every silo-scoped row this mapper reads.
     */
    private SiloID m_siloID;

    /**
     * Constructs a row mapper based on the supplied SiloID
     *
     * @param siloID the silo ID assigned to silo-scoped benchmarks
     */
    public PolicyBenchmarkRowMapper(SiloID siloID)
    {
        m_siloID = siloID;
    }

    /**
     * @see com.belbeno.spring.jdbc.mapper.BaseRowMapper#processRow(java.sql.ResultSet)
     */
    @Override
    protected PolicyBenchmark processRow(ResultSet resultSet) throws SQLException
    {
        MultiTenancyScope scope = MultiTenancyScope.getMultiTenancyScope(resultSet.getString("benchmark_scope"));
        long id = resultSet.getLong("benchmark_id");
        String name = resultSet.getString("benchmark_name");
        String version = resultSet.getString("benchmark_version");
        Date creationDate = resultSet.getDate("creation_date");
        boolean deleted = resultSet.getBoolean("deleted");
        Date loadedDate = resultSet.getDate("loaded_date");
        Date deletedDate = resultSet.getDate("deleted_date");
        String hash = resultSet.getString("hash");
        SupportedSchema schema = SupportedSchema.valueOf(resultSet.getString("schema_version"));
        String title = resultSet.getString("title");
        String description = resultSet.getString("description");
        // Stays null for any scope other than SILO, so those benchmarks are built without a silo.
        SiloID siloID = null;

        if (scope == MultiTenancyScope.SILO)
        {
            siloID = m_siloID;
        }

        PolicyBenchmark policyBenchmark = new PolicyBenchmark(name, version, schema, siloID);
        policyBenchmark.setCreationDate(creationDate);
        policyBenchmark.setLoadedDate(loadedDate);
        // A null deleted_date is never passed on, so the benchmark keeps whatever deleted date it
        // was constructed with.
        if (deletedDate != null)
        {
            policyBenchmark.setDeletedDate(deletedDate);
        }
        // Flag and date are set separately, so a row may be marked deleted with no deleted date,
        // or the reverse.
        policyBenchmark.setDeleted(deleted);
        policyBenchmark.setHash(hash);
        policyBenchmark.setTitle(title);
        policyBenchmark.setDescription(description);

        // Need to set the primary key after the fact.
        policyBenchmark.getTypedID().setUniqueID(id);

        // A null source_file_path skips the policy source, leaving it unset. A non-null value is
        // converted by name through PolicySource.valueOf.
        String policySourceString = getString(resultSet, "source_file_path");
        if (policySourceString != null)
        {
            policyBenchmark.setPolicySource(PolicySource.valueOf(policySourceString));
        }

        // The benchmark content is not restored here.
        return policyBenchmark;
    }
}
