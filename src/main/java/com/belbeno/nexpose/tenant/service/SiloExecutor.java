/*
 * Base for the silo executors. It holds the caller's DataStoreManager and the silo repository
 * taken from it, which subclasses use when running operations. A static factory picks the
 * multi-tenant or single-tenant executor according to the edition's feature set.
 */
package com.belbeno.nexpose.tenant.service;

import com.belbeno.nexpose.datastore.DataStoreException;
import com.belbeno.nexpose.datastore.DataStoreManager;
import com.belbeno.nexpose.editions.FeatureSet;
import com.belbeno.nexpose.tenant.repo.SiloRepository;

import java.sql.SQLException;

@Deprecated
public abstract class SiloExecutor implements ISiloExecutorService {
    protected SiloRepository m_siloRepository;
    protected DataStoreManager m_dsm;

    /**
     * A null manager is rejected before the silo repository is read from it, so construction never
     * fails with a NullPointerException.
     */
    protected SiloExecutor(DataStoreManager dsm) throws DataStoreException {
        if (dsm==null)
            throw new IllegalArgumentException("Cannot set a dsm that is null");

        m_dsm = dsm;
        // Goes through the setter, so a manager that returns no repository makes construction fail
        // with IllegalArgumentException.
        setSiloRepository(dsm.getSiloRepository());

    }

    public DataStoreManager getDataStoreManager() {
        if (m_dsm != null)
            return m_dsm;
        throw new IllegalStateException("DataStoreManager reference is null");
    }

    public SiloRepository getSiloRepository() {
        return m_siloRepository;
    }

    public void setSiloRepository(SiloRepository siloRepository) {
        if (siloRepository == null)
            throw new IllegalArgumentException("Cannot set a silo repository that is null");

        m_siloRepository = siloRepository;
    }

    /**
     * A new executor is built on every call; the class-level lock only serializes the feature
     * check and construction.
     */
    public synchronized static ISiloExecutorService getInstance(DataStoreManager dsm)
            throws DataStoreException, SQLException
    {
        if (FeatureSet.getFeatureSet().isMultiTenantSupported()) {
            return new MultiTenantSiloExecutor(dsm);
        } else {
            return new SingleTenantSiloExecutor(dsm);
        }
    }

}
