/*
 * Contract for services that get and set a DataStoreManager.
 */
package com.belbeno.nexpose.service;

import com.belbeno.nexpose.datastore.DataStoreManager;

@Deprecated
public interface IService
{
    void setDataStoreManager(DataStoreManager dsm);
    DataStoreManager getDataStoreManager();
}
