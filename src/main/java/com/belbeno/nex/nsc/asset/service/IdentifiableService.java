package com.belbeno.nex.nsc.asset.service;

import com.belbeno.model.asset.Service;

/**
 * A stored service fingerprint, with its ID.
 */
public class IdentifiableService extends Service
{
	private static final long serialVersionUID = 1L;

	private final ServiceID m_id;

	public IdentifiableService(ServiceID id, Service service)
	{
		super(service.getVendor(), service.getFamily(), service.getProduct(), service.getVersion(), service.getName());
		m_id = id;
	}

	public ServiceID getID()
	{
		return m_id;
	}
}
