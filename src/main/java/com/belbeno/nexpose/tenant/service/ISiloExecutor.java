package com.belbeno.nexpose.tenant.service;

import com.belbeno.multitenant.silo.SiloID;
import com.belbeno.nexpose.datastore.DataStoreManager;

/**
 * An operation that is executed once per SILO.
 *
 * @param <T> Type of result returned by {@link #execute(SiloID, DataStoreManager)}.
 */
@Deprecated
public interface ISiloExecutor<T> {

    /**
     * Executes an operation for a single SILO.
     *
     * @param siloID The {@link SiloID} for which this operation
     *               should be executed.
     * @param dataStoreManager The {@link DataStoreManager} for the
     *                         database connection to be used for the
     *                         operation.
     * @return The result of the operation, if any.
     * @throws Exception If the operation fails.
     */
    T execute(SiloID siloID, final DataStoreManager dataStoreManager) throws Exception;
}
