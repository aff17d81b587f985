package com.belbeno.nexpose.nsc.content.load;

import com.belbeno.framework.load.ILoadState;
import com.belbeno.framework.load.LoadStateContext;
import com.belbeno.nexpose.datastore.DBManager;
import com.belbeno.nexpose.nsc.content.DBPolicyImporter;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Objects;

/**
 * Bulk imports the built-in policy benchmarks of the content (plugins/policy/builtin) the first
 * time that there are any: while the global benchmark table is empty.
 */
public class PolicyBenchmarksData implements ILoadState
{
    private final DBPolicyImporter m_importer;

    public PolicyBenchmarksData(DBPolicyImporter importer)
    {
        m_importer = Objects.requireNonNull(importer);
    }

    @Override
    public void load(LoadStateContext context)
    {
        try (Connection connection = DBManager.getDB().getConnection())
        {
            try (Statement statement = connection.createStatement();
                 ResultSet rows = statement.executeQuery("SELECT EXISTS (SELECT 1 FROM nxglobal.global_cp_benchmark)"))
            {
                if (rows.next() && rows.getBoolean(1))
                    return;
            }
            m_importer.importAllBenchmarksAndPolicies(connection);
        }
        catch (Exception e)
        {
            throw new RuntimeException("Failed to import the built-in policy benchmarks.", e);
        }
    }
}
