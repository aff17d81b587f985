/*
 * Checks that two partial indexes on the node and endpoint test tables are valid in the current
 * silo's schema, and rebuilds them if not. test() probes each name with Postgres.isValidIndex and
 * records failures in an IndexConsistencyResult. fix() reads that list, drops every recorded
 * index, then recreates only the known specs whose names appear in it. Each method opens its own
 * connection and statement from the data source, so both setters must be called first; SQL errors
 * surface as DiagnosticsException.
 */
package com.belbeno.nexpose.nsc.diag;

import com.belbeno.db.postgres.Postgres;
import com.belbeno.db.postgres.SqlOperator;
import com.belbeno.db.postgres.spec.IndexColSpec;
import com.belbeno.db.postgres.spec.IndexSpec;
import com.belbeno.multitenant.silo.ISiloIDProvider;
import com.belbeno.nex.system.db.schema.SiloSchema;
import com.belbeno.nexpose.diagnostics.DiagnosticsException;
import com.belbeno.nexpose.diagnostics.IDiagTest;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IndexConsistencyTest implements IDiagTest<IndexConsistencyResult>
{
    private static final Logger LOGGER = LoggerFactory.getLogger(IndexConsistencyTest.class);

    private ISiloIDProvider m_siloIDProvider;
    private DataSource m_dataSource;

    private static String ms_ixNodeTestsCorrelatedVulns = "ix_node_tests_correlated_vulns";
    private static String ms_ixEpTestsCorrelatedVulns = "ix_ep_tests_correlated_vulns";

    /**
     * test() checks every name in this array, but fix() recreates only names that have a matching
     * spec, so a name added here alone would be dropped and never rebuilt.
     */
    private static String[] ms_correlatedVulnIndexes = new String[]{
        IndexConsistencyTest.ms_ixNodeTestsCorrelatedVulns,
        IndexConsistencyTest.ms_ixEpTestsCorrelatedVulns,
    };

    @Override
    public String getDescription()
    {
        return "Index consistency";
    }

    @Override
    public IndexConsistencyResult test() throws DiagnosticsException
    {
        IndexConsistencyResult result = new IndexConsistencyResult(this);
        try (Connection connection = m_dataSource.getConnection();
             Statement statement = connection.createStatement())
        {
            for (String index: ms_correlatedVulnIndexes)
            {
                // The schema name is rebuilt from the silo ID on each pass, so the check runs
                // against the silo the provider reports at call time.
                if (!Postgres.isValidIndex(statement, new SiloSchema(m_siloIDProvider.getID()).getName(), index))
                {
                    result.addInvalidIndex(index);
                }
            }
            return result;
        }
        catch (SQLException ex)
        {
            throw new DiagnosticsException(ex);
        }
    }

    @Override
    public void fix(IndexConsistencyResult result) throws DiagnosticsException
    {
        // Both specs index the status column with the same partial condition and differ only in
        // index name and table. They are built before any connection is opened.
        IndexSpec nodeCorrelatedVulnsIxSpec = new IndexSpec(ms_ixNodeTestsCorrelatedVulns, "node_tests", false, new IndexColSpec("status", true));
        nodeCorrelatedVulnsIxSpec.setPartialCondition("status", SqlOperator.IS, "'E'");

        IndexSpec epCorrelatedVulnsIxSpec = new IndexSpec(ms_ixEpTestsCorrelatedVulns, "ep_tests", false, new IndexColSpec("status", true));
        epCorrelatedVulnsIxSpec.setPartialCondition("status", SqlOperator.IS, "'E'");

        try (Connection connection = m_dataSource.getConnection();
             Statement statement = connection.createStatement())
        {
            List<String> invalidIndexes = result.getInvalidIndexes();
            // Dropping every recorded index first means the create calls below do not meet an
            // existing index of the same name.
            for (String invalidIndex: invalidIndexes)
            {
                Postgres.dropIndex(statement, invalidIndex);
            }
            // Each known index is recreated only if the result listed it, so a valid index is
            // never touched.
            if (invalidIndexes.contains(ms_ixNodeTestsCorrelatedVulns))
            {
                LOGGER.warn("The index {} is invalid or doesn't exist. Creating index concurrently", ms_ixNodeTestsCorrelatedVulns);
                Postgres.createIndex(statement, nodeCorrelatedVulnsIxSpec);
            }
            if (invalidIndexes.contains(ms_ixEpTestsCorrelatedVulns))
            {
                LOGGER.warn("The index {} is invalid or doesn't exist. Creating index concurrently", ms_ixEpTestsCorrelatedVulns);
                Postgres.createIndex(statement, epCorrelatedVulnsIxSpec);
            }
        }
        catch (SQLException ex)
        {
            throw new DiagnosticsException(ex);
        }
    }

    public void setSiloIDProvider(ISiloIDProvider siloIDProvider)
    {
        m_siloIDProvider = siloIDProvider;
    }

    public void setDataSource(DataSource dataSource)
    {
        m_dataSource = dataSource;
    }
}
