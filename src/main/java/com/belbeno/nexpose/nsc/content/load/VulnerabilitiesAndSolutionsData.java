package com.belbeno.nexpose.nsc.content.load;

import com.belbeno.framework.load.ILoadState;
import com.belbeno.framework.load.LoadStateContext;
import com.belbeno.nexpose.datastore.DataStoreException;
import com.belbeno.nexpose.nsc.content.DBVulnImporter;

import java.io.IOException;
import java.sql.SQLException;
import java.util.Objects;

/**
 * Brings the vulnerabilities and solutions of the database in step with the loaded content: into an
 * empty database they are bulk imported, else the new and modified ones are synchronized, which the
 * importer then reports.
 */
public class VulnerabilitiesAndSolutionsData implements ILoadState
{
    private final DBVulnImporter m_importer;

    public VulnerabilitiesAndSolutionsData(DBVulnImporter importer)
    {
        m_importer = Objects.requireNonNull(importer);
    }

    @Override
    public void load(LoadStateContext context)
    {
        try
        {
            if (m_importer.isVulnDefsTableEmpty())
                m_importer.importAllVulnerabilitiesAndSolutions();
            else
                m_importer.syncVulnerabilitiesAndSolutions();
        }
        catch (SQLException | DataStoreException | IOException e)
        {
            throw new RuntimeException("Failed to import the vulnerabilities and solutions.", e);
        }
    }
}
