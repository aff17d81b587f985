/*
 * Runs an operation against every silo listed by the silo repository, or against one named silo.
 * Each run gets its own DataStoreManager obtained for that silo, which is closed afterwards. The
 * all-silos execute loops over the silo summaries, hands each silo to the single-silo execute, and
 * collects the results in listing order. The first failure stops the loop and comes out as an
 * InvocationTargetException. The executor's own manager returns its connection when the loop ends,
 * whether or not it failed.
 */
package com.belbeno.nexpose.tenant.service;

import com.belbeno.multitenant.silo.SiloID;
import com.belbeno.nex.nsc.silo.SiloRepositoryException;
import com.belbeno.nex.nsc.silo.SiloSummary;
import com.belbeno.nexpose.datastore.DataStoreException;
import com.belbeno.nexpose.datastore.DataStoreManager;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Implementation of {@link com.belbeno.nexpose.tenant.service.ISiloExecutorService} that will execute
 * operations for each SILO on a multi-tenant system.
 */
@Deprecated
public class MultiTenantSiloExecutor extends SiloExecutor {

    /**
     * Package-private, so outside the package instances come only from the getInstance factories.
     */
    MultiTenantSiloExecutor(DataStoreManager dsm) throws DataStoreException, SQLException {
        super(dsm);
    }

    public <T> Collection<T> execute(final ISiloExecutor<T> siloExecutor) throws
            SQLException,
            IOException,
            DataStoreException,
            SiloRepositoryException,
            InvocationTargetException {
        final List<T> results =
                new ArrayList<>();

        try {
            for (SiloSummary siloSummary : m_siloRepository.siloSummaries()) {
                SiloID currentSiloID = siloSummary.getID();

                T siloResult = null;
                try {
                    // The single-silo execute already wraps operation failures in
                    // InvocationTargetException, so such a failure arrives here wrapped twice. A
                    // DataStoreException or SQLException from fetching the silo's manager is
                    // wrapped once.
                    siloResult = this.execute(currentSiloID, siloExecutor);
                } catch (Throwable throwable) {
                    throw new InvocationTargetException(throwable);
                }

                // A null result is added as it is, so the returned list can contain nulls.
                results.add(siloResult);
            }
        } finally {
            m_dsm.returnConn();
        }

        return
                results;
    }

    public <T> T execute(final SiloID silo, final ISiloExecutor<T> siloExecutor) throws SQLException, IOException,
            DataStoreException, InvocationTargetException {

        T result = null;

        // The manager is obtained before the try, so if getting it fails, nothing is closed and
        // the exception propagates unwrapped. Once obtained, it is closed after the operation
        // whether it succeeds or fails.
        final DataStoreManager currentSiloDataStoreManager = getDataStoreManager(silo);
        try {
            result = siloExecutor.execute(silo, currentSiloDataStoreManager);
        } catch (Throwable throwable) {
            throw new InvocationTargetException(throwable);
        } finally {
            currentSiloDataStoreManager.close();
        }

        return result;
    }


    public DataStoreManager getDataStoreManager(SiloID siloID) throws DataStoreException, SQLException{
        return DataStoreManager.getInstance(siloID);
    }
}
