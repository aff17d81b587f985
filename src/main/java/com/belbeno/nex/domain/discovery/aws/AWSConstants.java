package com.belbeno.nex.domain.discovery.aws;

/**
 * The constants of AWS discovery.
 */
public final class AWSConstants
{
	/**
	 * The attributes of an AWS instance that discovery stores, by the names that it stores them
	 * under.
	 */
	public enum AWSAttribute
	{
		INSTANCE_NAME_ATTR("instanceName"),
		INSTANCE_ID_ATTR("instanceId"),
		INSTANCE_TYPE_ATTR("instanceType"),
		INSTANCE_STATE_ATTR("instanceState"),
		REGION_ATTR("region"),
		AVAILABILITY_ZONE_ATTR("availabilityZone"),
		VPC_ID_ATTR("vpcId"),
		ELASTIC_IP_ATTR("elasticIp");

		private final String m_name;

		AWSAttribute(String name)
		{
			m_name = name;
		}

		@Override
		public String toString()
		{
			return m_name;
		}
	}

	private AWSConstants()
	{
	}
}
