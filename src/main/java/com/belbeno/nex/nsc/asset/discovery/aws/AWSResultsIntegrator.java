package com.belbeno.nex.nsc.asset.discovery.aws;

import com.belbeno.log.LoggerConstants;
import com.belbeno.net.IPAddress;
import com.belbeno.nex.domain.discovery.aws.AWSConstants.AWSAttribute;
import com.belbeno.nex.nsc.asset.discovery.DiscoveryResultsIntegrator;
import com.belbeno.nexpose.config.discovery.DiscoveryConfig;
import com.belbeno.nexpose.datastore.DataStoreManager;
import com.belbeno.nexpose.discovery.service.DiscoveryIntegratorException;
import com.belbeno.nexpose.node.Node;
import com.belbeno.nexpose.scan.DiscoveryScan;

import com.amazonaws.services.ec2.model.Address;
import com.amazonaws.services.ec2.model.DescribeAddressesResult;
import com.amazonaws.services.ec2.model.DescribeInstancesResult;
import com.amazonaws.services.ec2.model.Instance;
import com.amazonaws.services.ec2.model.InstanceNetworkInterface;
import com.amazonaws.services.ec2.model.Reservation;
import com.amazonaws.services.ec2.model.Tag;
import com.google.common.cache.Cache;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Turns a page of the instances of an AWS account into discovered nodes, one full node per instance under
 * the root node of the connection: its name (its "Name" tag, else its ID), its public address (or its
 * private one when the connection uses private addresses), its elastic address, its properties, and the
 * description of its image as its operating system.
 */
public class AWSResultsIntegrator extends DiscoveryResultsIntegrator
{
	private final boolean m_usePrivateIPs;
	private Cache<String, String> m_imageDescriptionCache;

	/**
	 * @param usePrivateIPs Whether the private address of an instance is its address.
	 */
	public AWSResultsIntegrator(DataStoreManager dsm, DiscoveryConfig discoveryConfig, boolean usePrivateIPs)
		throws DiscoveryIntegratorException
	{
		super(dsm, discoveryConfig);
		m_usePrivateIPs = usePrivateIPs;
	}

	/**
	 * @param imageDescriptionCache The descriptions of the images of the instances, by image ID.
	 */
	public void setImageDescriptionCache(Cache<String, String> imageDescriptionCache)
	{
		m_imageDescriptionCache = imageDescriptionCache;
	}

	/**
	 * @param results The {@link DescribeInstancesResult} of the page, the {@link DescribeAddressesResult} of
	 *            the account, and the set of the IDs of the network interfaces already integrated in this
	 *            poll, to which those of the page are added.
	 */
	@Override
	@SuppressWarnings("unchecked")
	public void integrate(Object[] results, DiscoveryScan scan) throws DiscoveryIntegratorException
	{
		if (scan == null)
			throw new IllegalArgumentException("Scan cannot be null.");
		DescribeInstancesResult instances = (DescribeInstancesResult)results[0];
		DescribeAddressesResult addresses = (DescribeAddressesResult)results[1];
		Set<String> eniProcessed = (Set<String>)results[2];

		Map<String, String> elasticIPs = new HashMap<>();
		if (addresses != null)
		{
			for (Address address : addresses.getAddresses())
			{
				if (address.getInstanceId() != null)
					elasticIPs.put(address.getInstanceId(), address.getPublicIp());
			}
		}
		for (Reservation reservation : instances.getReservations())
		{
			for (Instance instance : reservation.getInstances())
			{
				// An instance that shows again through an interface already seen in this poll is skipped.
				boolean seen = false;
				for (InstanceNetworkInterface networkInterface : instance.getNetworkInterfaces())
					seen |= !eniProcessed.add(networkInterface.getNetworkInterfaceId());
				if (!seen)
					createNode(toNode(instance, elasticIPs.get(instance.getInstanceId())), scan);
			}
		}
	}

	private Node toNode(Instance instance, String elasticIP)
	{
		Node node = new Node();
		node.addAttribute(Node.NodeKind.NODE_KIND.toString(), Node.NodeKind.NODE_KIND_FULL.toString());
		node.addAttribute("type", "Instance");
		node.setUniqueID(uniqueID(instance.getInstanceId()), "Discovery");
		String name = instance.getInstanceId();
		for (Tag tag : instance.getTags())
		{
			if ("Name".equals(tag.getKey()) && tag.getValue() != null && !tag.getValue().isEmpty())
				name = tag.getValue();
		}
		node.setName(name);
		node.addAttribute(AWSAttribute.INSTANCE_NAME_ATTR.toString(), name);
		node.addAttribute(AWSAttribute.INSTANCE_ID_ATTR.toString(), instance.getInstanceId());
		node.addAttribute(AWSAttribute.INSTANCE_TYPE_ATTR.toString(), instance.getInstanceType());
		if (instance.getState() != null)
			node.addAttribute(AWSAttribute.INSTANCE_STATE_ATTR.toString(), instance.getState().getName());
		if (instance.getPlacement() != null)
		{
			String zone = instance.getPlacement().getAvailabilityZone();
			node.addAttribute(AWSAttribute.AVAILABILITY_ZONE_ATTR.toString(), zone);
			// A zone is its region and a letter, such as "us-east-1a".
			if (zone != null && zone.length() > 1)
				node.addAttribute(AWSAttribute.REGION_ATTR.toString(), zone.substring(0, zone.length() - 1));
		}
		if (instance.getVpcId() != null)
			node.addAttribute(AWSAttribute.VPC_ID_ATTR.toString(), instance.getVpcId());
		if (elasticIP != null)
			node.addAttribute(AWSAttribute.ELASTIC_IP_ATTR.toString(), elasticIP);
		String description = m_imageDescriptionCache == null ? null : m_imageDescriptionCache.getIfPresent(instance.getImageId());
		if (description != null)
			node.addAttribute("operatingSystem", description);
		String address = m_usePrivateIPs || instance.getPublicIpAddress() == null ? instance.getPrivateIpAddress()
			: instance.getPublicIpAddress();
		if (address != null)
		{
			try
			{
				node.addIPAddress(new IPAddress(address));
			}
			catch (Exception e)
			{
				LoggerConstants.DEFAULT_LOGGER.debug("Skipping the address {} of an instance.", address, e);
			}
		}
		node.addDiscoveredParent(getDiscoveryConfig().getUniqueID());
		return node;
	}
}
