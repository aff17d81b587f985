/*
 * Keeps named parameters in a synchronized in-memory map and holds an optional DataStoreManager;
 * neither constructor stores the ID it is given.
 */
package com.belbeno.nexpose.datastore;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Basic implementation of {@link IDataStoreContext} 
 * which just stores the supplied params in memory
 */
public class DataStoreContext implements IDataStoreContext {
	private DataStoreManager          m_dsm;
	private Map<String, Object>  m_params = Collections.synchronizedMap(new HashMap<String, Object>());

	public DataStoreContext(String p_dsmID) {
		// Passes a null manager, so getDataStoreManager returns null for contexts built this way.
		this(p_dsmID, null);
	}

	public DataStoreContext(String p_dsmID, DataStoreManager p_dsm) {
		m_dsm = p_dsm;
	}

	@Override
	public void setParam(String p_paramName, Object p_value) {
		m_params.put(p_paramName, p_value);
	}

	@Override
	public Object getParam(String p_paramName) {
		return m_params.get(p_paramName);
	}

	public DataStoreManager getDataStoreManager() {
		return m_dsm;
	}
}
