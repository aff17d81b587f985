/*
 * Static factories that choose a multi-tenant or single-tenant executor from the edition's feature
 * set. One takes a given DataStoreManager; the other uses the one from
 * DataStoreManager.getInstance(). The executors returned are SiloExecutor subclasses, not
 * subclasses of this abstract class, which only keeps a settable repository reference.
 */
package com.belbeno.nexpose.tenant.service;

import com.belbeno.nexpose.datastore.DataStoreException;
import com.belbeno.nexpose.datastore.DataStoreManager;
import com.belbeno.nexpose.editions.FeatureSet;
import com.belbeno.nexpose.service.BaseService;
import com.belbeno.nexpose.tenant.repo.SiloRepository;

import java.sql.SQLException;

/**
 * Implementation of {@link ISiloExecutorService} that will take the appropriate action based on edition
 */
@Deprecated
public abstract class SiloExecutorService extends BaseService implements ISiloExecutorService {
    protected SiloRepository m_siloRepository;

    /**
     * Null is rejected, so once set, m_siloRepository stays non-null.
     */
    public void setSiloRepository(SiloRepository siloRepository) {
        if (siloRepository == null)
            throw new IllegalArgumentException("Cannot set a silo repository that is null");

        m_siloRepository = siloRepository;
    }

    public synchronized static ISiloExecutorService getInstance()
            throws DataStoreException, SQLException {
         return getInstance(DataStoreManager.getInstance());

    }

    /**
     * Same selection as SiloExecutor.getInstance; a fresh executor is returned on each call.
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
