/*
 * Holds a DataStoreManager for a service; the getter throws IllegalStateException until a manager
 * is set, and the setter refuses null.
 */
package com.belbeno.nexpose.service;

import com.belbeno.nexpose.datastore.DataStoreManager;

@Deprecated
public abstract class BaseService implements IService
{
    protected DataStoreManager m_dsm;

    public DataStoreManager getDataStoreManager()
    {
        if (m_dsm == null)
            throw new IllegalStateException("DataStoreManager reference is null");

        return m_dsm;
    }
    public void setDataStoreManager(DataStoreManager dsm)
    {
        if (dsm == null)
            throw new IllegalArgumentException("Cannot set a dsm that is null");

        m_dsm = dsm;
    }
}
