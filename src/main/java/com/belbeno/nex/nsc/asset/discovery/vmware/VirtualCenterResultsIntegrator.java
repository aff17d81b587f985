package com.belbeno.nex.nsc.asset.discovery.vmware;

import com.belbeno.log.LoggerConstants;
import com.belbeno.net.IPAddress;
import com.belbeno.nex.domain.discovery.vmware.VMWareConstants;
import com.belbeno.nex.domain.discovery.vmware.VMWareConstants.VMWareAttribute;
import com.belbeno.nex.nsc.asset.discovery.DiscoveryResultsIntegrator;
import com.belbeno.nexpose.config.discovery.DiscoveryConfig;
import com.belbeno.nexpose.datastore.DataStoreManager;
import com.belbeno.nexpose.discovery.service.DiscoveryIntegratorException;
import com.belbeno.nexpose.node.Node;
import com.belbeno.nexpose.scan.DiscoveryScan;

import com.vmware.vim25.DynamicProperty;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.ObjectContent;
import com.vmware.vim25.RetrieveResult;

/**
 * Turns a page of the inventory of a vCenter into discovered nodes: each virtual machine a full node,
 * with its name, guest address and properties, and each host, cluster, resource pool, folder and data
 * center a node of the hierarchy. A node's parents are its "parent" object, and for a virtual machine its
 * resource pool and host.
 */
public class VirtualCenterResultsIntegrator extends DiscoveryResultsIntegrator
{
	public VirtualCenterResultsIntegrator(DataStoreManager dsm, DiscoveryConfig discoveryConfig) throws DiscoveryIntegratorException
	{
		super(dsm, discoveryConfig);
	}

	/**
	 * @param results The {@link RetrieveResult} of the page.
	 */
	@Override
	public void integrate(Object[] results, DiscoveryScan scan) throws DiscoveryIntegratorException
	{
		if (scan == null)
			throw new IllegalArgumentException("Scan cannot be null.");
		RetrieveResult result = (RetrieveResult)results[0];
		if (result == null || result.getObjects() == null)
			return;
		for (ObjectContent object : result.getObjects())
		{
			ManagedObjectReference reference = object.getObj();
			boolean virtualMachine = VMWareConstants.VIRTUAL_MACHINE.equals(reference.getType());
			Node node = new Node();
			node.addAttribute(Node.NodeKind.NODE_KIND.toString(),
				(virtualMachine ? Node.NodeKind.NODE_KIND_FULL : Node.NodeKind.NODE_KIND_UPDATE_HIERARCHY).toString());
			node.addAttribute("type", reference.getType());
			node.setUniqueID(uniqueID(reference.get_value()), "Discovery");
			if (object.getPropSet() != null)
			{
				for (DynamicProperty property : object.getPropSet())
					addProperty(node, virtualMachine, property);
			}
			// Objects at the top of the inventory hang under the root node of the connection.
			if (node.getDiscoveredParents().isEmpty())
				node.addDiscoveredParent(getDiscoveryConfig().getUniqueID());
			createNode(node, scan);
		}
	}

	private void addProperty(Node node, boolean virtualMachine, DynamicProperty property)
	{
		String name = property.getName();
		Object value = property.getVal();
		if (value == null)
			return;
		if (value instanceof ManagedObjectReference)
		{
			String parent = uniqueID(((ManagedObjectReference)value).get_value());
			if (VMWareAttribute.PARENT_ATTR.toString().equals(name) || VMWareAttribute.RESOURCE_POOL_ATTR.toString().equals(name)
				|| VMWareAttribute.RUNTIME_HOST_ATTR.toString().equals(name))
				node.addDiscoveredParent(parent);
			node.addAttribute(name, parent);
			return;
		}
		if (value instanceof ManagedObjectReference[])
			return;
		String text = value.toString();
		node.addAttribute(name, text);
		if (VMWareAttribute.NAME_ATTR.toString().equals(name) && !virtualMachine
			|| VMWareAttribute.CONFIG_NAME_ATTR.toString().equals(name))
			node.setName(text);
		else if (VMWareAttribute.OS_ATTR.toString().equals(name))
			node.addAttribute("operatingSystem", text);
		else if (VMWareAttribute.IP_ADDRESS_ATTR.toString().equals(name))
		{
			try
			{
				node.addIPAddress(new IPAddress(text));
			}
			catch (Exception e)
			{
				LoggerConstants.DEFAULT_LOGGER.debug("Skipping the guest address {} of a virtual machine.", text, e);
			}
		}
	}
}
