package com.belbeno.nexpose.tenant.service;

import com.belbeno.multitenant.silo.SiloID;
import com.belbeno.nex.nsc.silo.SiloRepositoryException;
import com.belbeno.nexpose.datastore.DataStoreException;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.sql.SQLException;
import java.util.Collection;

/**
 * An ISiloExecutor service to execute on a per SILO basis instead of injecting the SILOID directly
 */
@Deprecated
public interface ISiloExecutorService {
    /**
     * Executes an operation on multiple silos. On a multi-tenant
     * system, the same operation will be executed for every SILO.
     * and a collection of the result of each operation will be returned.
     * The results will not be guaranteed to be returned in any
     * specific order
     *
     * @param siloExecutor The operation to execute.
     * @return Collection of operation result objects.
     * @throws SQLException If there is an issue assembling the collection of
     * silo ids.
     * @throws IOException If there is an issue closing a connection
     * after usage.
     * @throws  DataStoreException If there is an issue getting an
     * instance of {@link DataStoreManager}.
     * @throws com.belbeno.nex.nsc.silo.SiloRepositoryException If there is an issue assembling the collection of
     * silo ids.
     * @throws java.lang.reflect.InvocationTargetException If there is an exception when executing the
     *                                the given operation.
     */
    <T> Collection<T> execute(final ISiloExecutor<T> siloExecutor)
            throws
            SQLException,
            IOException,
            DataStoreException,
            com.belbeno.nex.nsc.silo.SiloRepositoryException,
            InvocationTargetException;

    /**
     * Executes an operation for a specific silo. On a multi-tenant
     * system, the operation will be executed for provided SILO ID only.
     *
     * @param silo The SILO number to which this operation applies.
     * @param siloExecutor The operation to execute.
     * @return The result of the operation execution.
     * @throws SQLException If there is an issue assembling the collection of
     * silo ids.
     * @throws IOException If there is an issue closing a connection
     * after usage.
     * @throws  DataStoreException If there is an issue getting an
     * instance of {@link DataStoreManager}.
     * @throws java.lang.reflect.InvocationTargetException If there is an exception when executing the
     *                                the given operation.
     */
    <T> T execute(SiloID silo, final ISiloExecutor<T> siloExecutor)
            throws
            SQLException,
            IOException,
            DataStoreException,
            InvocationTargetException;
}
