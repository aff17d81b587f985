/*
 * Builds reloading query maps for named query files under one base directory, always using the
 * postgresql dialect.
 */
package com.belbeno.nexpose.repositories;

import com.belbeno.io.IOTools;
import com.belbeno.nex.system.repo.RepositoryException;
import com.belbeno.nexpose.datastore.LegacyPreparedStatementFactoryReloadingQueryMap;

import java.io.File;

@Deprecated
public class LegacyQueryFileLoader
{
    private final File m_baseQueryDir;

    public LegacyQueryFileLoader(File baseQueryDir)
    {
        IOTools.checkReadableDirectory(baseQueryDir, "baseQueryDir");

        m_baseQueryDir = baseQueryDir;
    }

    public LegacyPreparedStatementFactoryReloadingQueryMap getQueryMap(String queryFilename) throws RepositoryException
    {
        // Any failure creating the map, checked or unchecked, is rethrown wrapped in
        // RepositoryException.
        try {
            return new LegacyPreparedStatementFactoryReloadingQueryMap(m_baseQueryDir, "postgresql", queryFilename);
        } catch (Exception e) {
            throw new RepositoryException(e);
        }
    }
}
