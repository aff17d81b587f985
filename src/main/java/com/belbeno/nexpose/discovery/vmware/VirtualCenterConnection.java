/*
 * Opens a logged-in session with a vCenter or ESX/ESXi SOAP endpoint in the constructor. It
 * fetches the service content from the root "ServiceInstance" object, logs in through its session
 * manager, and keeps the port and content for callers. close() logs out and clears both fields, so
 * the getters return null afterwards.
 */
package com.belbeno.nexpose.discovery.vmware;

import com.belbeno.nex.nsc.site.discovery.DiscoveryProtocol;
import com.belbeno.nexpose.discovery.service.DiscoveryAssetServiceException;
import com.belbeno.nexpose.vmware.VMWareConnection;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.MethodNotFound;
import com.vmware.vim25.RuntimeFault;
import com.vmware.vim25.ServiceContent;
import com.vmware.vim25.VimPortType;
import com.vmware.vim25.VimServiceLocator;
import com.vmware.vim25.WaitOptions;

import java.net.URL;
import java.rmi.RemoteException;

/**
 * Component for communicating with a discover site
 *
 */
public class VirtualCenterConnection extends VMWareConnection
{
	private VimPortType m_service = null;
	private ServiceContent m_serviceContent = null;

	public final static String URL_POSTFIX = "/sdk/vimService";

	/**
	 * @param host
	 * @param protocol
	 * @param port
	 * @param username
	 * @param password
	 * @throws DiscoveryAssetServiceException upon error
	 */
	public VirtualCenterConnection(final String host, final String username, final String password, Object pStore, final int port, final DiscoveryProtocol protocol) throws DiscoveryAssetServiceException
	{
		// A null protocol is passed on as null rather than as its string form.
		super(username, password, protocol == null ? null : protocol.toString(), host, port, pStore);

		try
		{
			String url = getURLBase();
			VimServiceLocator vimSvcLoc = getVimServiceLocatorInstance();
			// Keeping the session lets the login below apply to later calls made on the same port.
			vimSvcLoc.setMaintainSession(true);

			m_service = vimSvcLoc.getVimPort(new URL(url));
			ManagedObjectReference serviceInstance = new ManagedObjectReference();
			
			// Type and value "ServiceInstance" name the root managed object of the vSphere API,
			// the only reference needed to fetch the service content.
			serviceInstance.setType("ServiceInstance");
			serviceInstance.set_value("ServiceInstance");

			m_serviceContent = m_service.retrieveServiceContent(serviceInstance);

			// Without a session manager the connection is kept but no login happens.
			if (m_serviceContent.getSessionManager() != null) 
			{
				m_service.login(m_serviceContent.getSessionManager(), username, password, null);

				WaitOptions waitOptions = new WaitOptions();
				// A zero maximum wait makes waitForUpdatesEx return at once instead of blocking
				// for property changes.
				waitOptions.setMaxWaitSeconds(0);

				m_service.waitForUpdatesEx(m_serviceContent.getPropertyCollector(), null, waitOptions);
			}
		}
		catch (com.vmware.vim25.MethodNotFound  e)
		{
		    throw new DiscoveryAssetServiceException("The vConnection cannot be created because the target vCenter or ESX/ESXi host uses a non-supported API version. See the administrator's guide for supported versions.", e);
		}
		catch (Exception e)
		{ 
		    throw new DiscoveryAssetServiceException("Failed to connect to virtual center.", e);
		}
	}

	/**
	 * @param host
	 * @param port
	 * @param protocol
	 * @return URL
	 */
	public static String generateURL(final String host, final String protocol, final int port)
	{
		return VMWareConnection.generateURL(host, protocol, port, URL_POSTFIX);
	}

	/**
	 * @return service
	 */
	public VimPortType getService()
	{
		return m_service;
	}

	/**
	 * @return VimServiceLocator instance
	 */
	public VimServiceLocator getVimServiceLocatorInstance()
	{
		// Each call builds a fresh locator; the constructor calls it once.
		return new VimServiceLocator();
	}

	/**
	 * @return ServiceContent
	 */
	public ServiceContent getServiceContent()
	{
		return m_serviceContent;
	}

	/**
	 * Close the connection. Required to free up VM resources and allow future logins.
	 * @throws RemoteException
	 * @throws RuntimeFault
	 */
	public void close() throws RuntimeFault, RemoteException
	{
		// Requires a completed constructor and can run only once, since both fields are nulled
		// here.
		m_service.logout(m_serviceContent.getSessionManager());
		m_service = null;
		m_serviceContent = null;
	}

	/**
	 * @return APIPath
	 */
	@Override
	protected String getAPIPath()
	{
		return URL_POSTFIX;
	}
}
