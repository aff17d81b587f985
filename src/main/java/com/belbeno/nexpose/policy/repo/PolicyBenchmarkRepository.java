/*
 * Saves and reads policy benchmark rows through named queries that BaseRepository is given under
 * "policy-benchmarks.xml". createPolicyBenchmark first looks up name and version with
 * getPolicyBenchmark and returns false on a match. Otherwise it inserts the row with either the
 * global or the per-silo query. It then reads back the database ID into the benchmark's typed ID
 * and links the benchmark to its category through the PolicyRepository of the same
 * DataStoreManager. The read methods choose their query, bind name and version, and use only the
 * first row. extractPolicyBenchmark turns that row into a PolicyBenchmark. Every public method
 * runs inside synchronized(m_dsm) and rethrows SQLException wrapped in
 * PolicyBenchmarkRepositoryException.
 */
package com.belbeno.nexpose.policy.repo;

import com.belbeno.assessment.policy.PolicyBenchmark;
import com.belbeno.assessment.policy.repo.PolicyBenchmarkRepositoryException;
import com.belbeno.contracts.Contracts;
import com.belbeno.model.scap.SupportedSchema;
import com.belbeno.multitenant.silo.SiloID;
import com.belbeno.nex.domain.policy.PolicyBenchmarkID;
import com.belbeno.nex.domain.policy.PolicyCategoryID;
import com.belbeno.nex.system.silo.MultiTenancyScope;
import com.belbeno.nexpose.datastore.DataStoreException;
import com.belbeno.nexpose.datastore.DataStoreManager;
import com.belbeno.nexpose.datastore.LegacyPreparedStatementFactory;
import com.belbeno.nexpose.repositories.BaseRepository;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Date;

@Deprecated
public class PolicyBenchmarkRepository extends BaseRepository
{
    public PolicyBenchmarkRepository(DataStoreManager dsm) throws DataStoreException
    {
        // Names the query definition file from which the q_ statement factories below are taken.
        super(dsm, "policy-benchmarks.xml");
    }

    @Deprecated
    public boolean createPolicyBenchmark(PolicyBenchmark benchmark) throws PolicyBenchmarkRepositoryException
    {
        if (benchmark == null)
        {
            throw new IllegalArgumentException("Policy benchmark cannot be null.");
        }

        int count = 0;

        boolean result = true;

        try
        {
            // Holding the m_dsm monitor across the lookup, insert and association keeps other code
            // that locks m_dsm from interleaving with them. getPolicyBenchmark re-enters the same
            // monitor, which Java allows for the thread that already holds it.
            synchronized (m_dsm)
            {
                PolicyCategoryID catID = benchmark.getPolicyCategoryID();

                // The category is needed for the association made after the insert, so a missing
                // one is rejected before any query runs.
                if (catID == null)
                {
                    throw new IllegalArgumentException(
                                                       "A policy category must be provided in order to create a benchmark");
                }

                // Ensure this benchmark isn't already in the database: we'll
                // key on name/version:

                if (getPolicyBenchmark(benchmark.getTypedID()) != null)
                {
                    // The benchmark is already in the database.
                    return false;
                }

                LegacyPreparedStatementFactory psf = null;

                // Global benchmarks are written with a separate query; the parameters bound below
                // are the same for both.
                if (benchmark.isGlobal())
                {
                    psf = getStatementFactory("q_createGlobalPolicyBenchmark");
                }
                else
                {
                    psf = getStatementFactory("q_createPolicyBenchmark");
                }

                psf.setParam("name", benchmark.getID());

                psf.setParam("version", benchmark.getVersion());

                String data = benchmark.getResolvedData();

                // A benchmark with no resolved data is stored as an empty string rather than as a
                // SQL null.
                if (data == null)
                {
                    data = "";
                }

                psf.setParam("content", data);

                // Checked before executeUpdate, so a missing creation date writes nothing, and the
                // IllegalStateException escapes unwrapped.
                if (benchmark.getCreationDate() == null)
                {
                    throw new IllegalStateException("Policy benchmark: " + benchmark.toString() + " must have a creation date in order to be persisted.");
                }

                psf.setParam("creationDate", benchmark.getCreationDate());

                // Stamps the caller's benchmark with the current time before the insert runs, so
                // it is set even if no row is inserted.
                benchmark.setLoadedDate(new Date(System.currentTimeMillis()));

                psf.setParam("loadedDate", benchmark.getLoadedDate());

                psf.setParam("hash", benchmark.getHash());

                // extractPolicyBenchmark rebuilds the schema with SupportedSchema.valueOf on this
                // same text, so the stored string must be accepted by valueOf.
                psf.setParam("schemaVersion", benchmark.getSchema().toString());

                String title = benchmark.getTitle();

                // A null title or description is bound as a typed VARCHAR null instead of a
                // string.
                if (title != null)
                {
                    psf.setParam("title", title);
                }
                else
                {
                    psf.setNullParam("title", Types.VARCHAR);
                }

                String description = benchmark.getDescription();

                if (description != null)
                {
                    psf.setParam("description", description);
                }
                else
                {
                    psf.setNullParam("description", Types.VARCHAR);
                }

                count = psf.executeUpdate(getConnection());

                // Zero affected rows returns false and skips the ID lookup and the category
                // association.
                result = (count > 0);

                if (result)
                {
                    // Get the benchmark's ID:

                    long benchID = getPolicyBenchmarkID(benchmark.getTypedID());

                    // getPolicyBenchmarkID yields -1 when its query finds no row, and that value
                    // is written here as is.
                    benchmark.getTypedID().setUniqueID(benchID);

                    PolicyRepository pRepo = m_dsm.getPolicyRepository();

                    // A false return from the association is turned into a
                    // PolicyBenchmarkRepositoryException naming the benchmark and the category.
                    if (!pRepo.createPolicyCategoryBenchmarkAssociation(catID,
                                                                        benchmark.getTypedID(),
                                                                        benchID))
                    {
                        throw new PolicyBenchmarkRepositoryException(
                                                                     "Unable to associate the benchmark " +
                                                                     benchmark.getTypedID() +
                                                                     " to the category " +
                                                                     catID);
                    }
                }
            }
        }
        catch (SQLException | DataStoreException ex)
        {
            // Only SQL and data store failures are wrapped; the IllegalArgumentException and
            // IllegalStateException above pass through as they are.
            throw new PolicyBenchmarkRepositoryException(ex);
        }

        return result;
    }

    /**
     * Not synchronized itself; its only caller shown runs it inside createPolicyBenchmark's m_dsm
     * block.
     */
    @Deprecated
    private long getPolicyBenchmarkID(PolicyBenchmarkID benchID)
            throws SQLException
    {
        // Returned unchanged when the query finds no row.
        long benchmarkID = -1;

        Contracts.nonNullValue(benchID, "benchmark id");

        LegacyPreparedStatementFactory psf = getStatementFactory("q_getPolicyBenchmarkID");

        psf.setParam("name", benchID.getID());
        psf.setParam("version", benchID.getVersion());

        ResultSet rs = null;

        try
        {
            // Only the first row's benchmark_id column is read.
            rs = psf.executeQuery(getConnection());

            if (rs.next())
            {
                benchmarkID = rs.getLong("benchmark_id");
            }
        }
        finally
        {
            // Runs whether or not the query succeeded, so rs is still null here if executeQuery
            // threw.
            closeResultSet(rs, true);
            rs = null;
        }

        return benchmarkID;
    }

    @Deprecated
    public PolicyBenchmark getPolicyBenchmark(PolicyBenchmarkID benchID)
            throws PolicyBenchmarkRepositoryException
    {
        if (benchID == null)
        {
            throw new IllegalArgumentException(
                                               "Policy benchmark ID cannot be null.");
        }

        PolicyBenchmark benchmark = null;

        try
        {
            synchronized (m_dsm)
            {
                ResultSet rs = null;

                LegacyPreparedStatementFactory psf = null;

                String legacyQueryName = null;

                // The ID, not a stored row, decides whether the global or the per-silo query is
                // used.
                if (benchID.isGlobal())
                {
                    legacyQueryName = "q_getGlobalPolicyBenchmark";
                }
                else
                {
                    legacyQueryName = "q_getPolicyBenchmark";
                }

                psf = getStatementFactory(legacyQueryName);

                psf.setParam("name", benchID.getID());

                psf.setParam("version", benchID.getVersion());

                rs = null;

                try
                {
                    rs = psf.executeQuery(getConnection());

                    // An empty result leaves benchmark null, which createPolicyBenchmark reads as
                    // "not yet stored".
                    if (rs.next())
                    {
                        // We found the requested row:
                        benchmark = extractPolicyBenchmark(rs);
                    }
                }
                finally
                {
                    this.closeResultSet(rs, true);

                    rs = null;
                }
            }
        }
        catch (SQLException ex)
        {
            throw new PolicyBenchmarkRepositoryException(ex);
        }

        return benchmark;
    }

    @Deprecated
    public String getPolicyBenchmarkResolvedData(PolicyBenchmarkID benchID)
            throws PolicyBenchmarkRepositoryException
    {
        if (benchID == null)
        {
            throw new IllegalArgumentException("Policy benchmark ID cannot be null.");
        }

        String resolvedData = null;

        try
        {
            synchronized (m_dsm)
            {
                // Unlike getPolicyBenchmark, this lookup uses one query whether or not the ID is
                // global.
                LegacyPreparedStatementFactory psf = getStatementFactory("q_getPolicyBenchmarkResolvedData");

                psf.setParam("name", benchID.getID());

                psf.setParam("version", benchID.getVersion());

                ResultSet rs = null;

                try
                {
                    rs = psf.executeQuery(getConnection());

                    if (rs.next())
                    {
                        // We'll grab the first column, which contains the data.
                        resolvedData = rs.getString(1);
                    }
                }
                finally
                {
                    this.closeResultSet(rs, true);

                    rs = null;
                }
            }
        }
        catch (SQLException ex)
        {
            throw new PolicyBenchmarkRepositoryException(ex);
        }

        return resolvedData;
    }

    /**
     * Reads columns by position in a fixed order: scope, database ID, name, version, creation
     * date, deleted flag, loaded date, deleted date, hash, schema, title and description. The
     * q_getPolicyBenchmark and q_getGlobalPolicyBenchmark queries must return their columns in
     * that order.
     */
    private PolicyBenchmark extractPolicyBenchmark(ResultSet rs)
            throws SQLException
    {
        int col = 1;

        // The first two columns are the multi-tenancy scope and the
        // database-internal unique ID.
        MultiTenancyScope scope = MultiTenancyScope.getMultiTenancyScope(rs.getString(col++));

        // This database ID is written into the benchmark's typed ID at the end, after the object
        // is built.
        long benchmarkID = rs.getLong(col++);

        // Next two columns: the benchmark identity:
        String id = rs.getString(col++);

        String version = rs.getString(col++);

        // ResultSet.getDate returns java.sql.Date, which is held here as its java.util.Date
        // supertype.
        Date creationDate = rs.getDate(col++);

        boolean deleted = rs.getBoolean(col++);

        Date loadedDate = rs.getDate(col++);

        Date deletedDate = rs.getDate(col++);

        String hash = rs.getString(col++);

        String schemaVer = rs.getString(col++);

        SupportedSchema schema = SupportedSchema.valueOf(schemaVer);

        String title = rs.getString(col++);

        String description = rs.getString(col++);

        SiloID silo = null;

        // The silo comes from the data store manager's login silo rather than from the row; for
        // any other scope it stays null.
        if (scope == MultiTenancyScope.SILO)
        {
            silo = m_dsm.getLoginSiloID();
        }

        PolicyBenchmark benchmark = new PolicyBenchmark(id, version, schema,
                silo);

        benchmark.setCreationDate(creationDate);

        benchmark.setLoadedDate(loadedDate);

        // Only a non-null deleted date is copied; the deleted flag below is set in every case.
        if (deletedDate != null){
            benchmark.setDeletedDate(deletedDate);
        }

        benchmark.setDeleted(deleted);

        benchmark.setHash(hash);

        benchmark.setTitle(title);

        benchmark.setDescription(description);

        benchmark.getTypedID().setUniqueID(benchmarkID);

        return benchmark;
    }
}
