/*
 * Runs operations on a system that has only the default silo. The all-silos execute runs the
 * operation once for SiloID.DEFAULT_SILO_ID and returns a one-element list. The single-silo
 * execute refuses any other silo, sets the manager's login silo to the default, and returns the
 * manager's connection afterwards.
 */
package com.belbeno.nexpose.tenant.service;

import com.belbeno.multitenant.silo.SiloID;
import com.belbeno.nex.nsc.silo.SiloRepositoryException;
import com.belbeno.nexpose.datastore.DataStoreException;
import com.belbeno.nexpose.datastore.DataStoreManager;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Implementation of {@link ISiloExecutorService} that will execute
 * operations for a single SILO on a single-tenant system.
 */
@Deprecated
public class SingleTenantSiloExecutor extends SiloExecutor {
    SingleTenantSiloExecutor(DataStoreManager dsm) throws DataStoreException, SQLException {
        super(dsm);
    }

    public <T> Collection<T> execute(final ISiloExecutor<T> siloExecutor) throws
            SQLException,
            IOException,
            DataStoreException,
            SiloRepositoryException, InvocationTargetException {

        final List<T> results = new ArrayList<>(1);
        // A failure surfaces as the InvocationTargetException from the single-silo execute; a null
        // result still gives a list of size one.
        results.add(this.execute(SiloID.DEFAULT_SILO_ID, siloExecutor));
        return results;
    }

    public <T> T execute(final SiloID siloID, final ISiloExecutor<T> siloExecutor)
            throws SQLException, IOException, DataStoreException, InvocationTargetException {
        T result = null;

        // The manager is fetched before the silo check, so a non-default silo still triggers a
        // getInstance call. Its IllegalArgumentException is thrown outside the try, so it is not
        // wrapped.
        final DataStoreManager dataStoreManager = getDataStoreManager(siloID);
        if (!SiloID.DEFAULT_SILO_ID.equals(siloID)) {
            throw new IllegalArgumentException("The specified silo is not available.");
        }
        try {
            dataStoreManager.setLoginSiloID(SiloID.DEFAULT_SILO_ID);
            result = siloExecutor.execute(siloID, dataStoreManager);
        } catch (Throwable throwable) {
            throw new InvocationTargetException(throwable);
        } finally {
            // The connection is returned rather than the manager closed, unlike the multi-tenant
            // executor.
            dataStoreManager.returnConn();
        }

        return result;
    }
    protected DataStoreManager getDataStoreManager(final SiloID siloID) throws DataStoreException, SQLException {
        return DataStoreManager.getInstance(siloID);
    }
}
