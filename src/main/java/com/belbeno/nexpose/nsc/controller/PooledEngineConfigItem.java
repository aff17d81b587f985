/*
 * Mutable bean for one pooled engine entry: id, name, pool name, a status code, and two permission
 * flags. The three-argument constructor sets only id, name and pool name, leaving the status code
 * null.
 */
package com.belbeno.nexpose.nsc.controller;

public class PooledEngineConfigItem {

	private Integer m_id;
	private String m_name;
	private String m_poolName;
	/**
	 * Both flags start as true, so an item allows editing and deletion unless a caller turns that
	 * off.
	 */
	private boolean m_editable = true;
	private boolean m_deletable = true;
    private String m_statusCode;

	public PooledEngineConfigItem() {}

	public PooledEngineConfigItem(Integer id, String name, String poolName) {
		m_id = id;
		m_name = name;
		m_poolName = poolName;
	}

	public Integer getID() {
		return m_id;
	}

	public void setID(Integer id) {
		m_id = id;
	}

	public String getName() {
		return m_name;
	}

	public void setName(String name) {
		m_name = name;
	}

	public String getPoolName() {
		return m_poolName;
	}

	public void setPoolName(String poolName) {
		m_poolName = poolName;
	}

	public void setEditable(boolean editable) {
		m_editable = editable;
	}

	public boolean isEditable() {
		return m_editable;
	}

	public boolean isDeletable() {
		return m_deletable;
	}

	public void setDeletable(boolean deletable) {
		m_deletable = deletable;
	}

    public String getStatusCode() {
        return m_statusCode;
    }

    public void setStatusCode(String statusCode) {
        this.m_statusCode = statusCode;
    }
}
