package com.belbeno.nex.domain.discovery.aws;

import com.amazonaws.regions.Region;
import com.amazonaws.regions.Regions;

/**
 * The AWS regions that discovery can search, with their EC2 endpoints.
 */
public enum AWSRegion
{
	US_EAST_1(Regions.US_EAST_1),
	US_EAST_2(Regions.US_EAST_2),
	US_WEST_1(Regions.US_WEST_1),
	US_WEST_2(Regions.US_WEST_2),
	CA_CENTRAL_1(Regions.CA_CENTRAL_1),
	SA_EAST_1(Regions.SA_EAST_1),
	EU_WEST_1(Regions.EU_WEST_1),
	EU_WEST_2(Regions.EU_WEST_2),
	EU_WEST_3(Regions.EU_WEST_3),
	EU_CENTRAL_1(Regions.EU_CENTRAL_1),
	EU_NORTH_1(Regions.EU_NORTH_1),
	AP_SOUTH_1(Regions.AP_SOUTH_1),
	AP_SOUTHEAST_1(Regions.AP_SOUTHEAST_1),
	AP_SOUTHEAST_2(Regions.AP_SOUTHEAST_2),
	AP_NORTHEAST_1(Regions.AP_NORTHEAST_1),
	AP_NORTHEAST_2(Regions.AP_NORTHEAST_2),
	AP_NORTHEAST_3(Regions.AP_NORTHEAST_3);

	private static final String EC2_SERVICE = "ec2";

	private final Regions m_region;

	AWSRegion(Regions region)
	{
		m_region = region;
	}

	/**
	 * @return The name of the region, such as "us-east-1".
	 */
	public String getName()
	{
		return m_region.getName();
	}

	/**
	 * @return The host of the region's EC2 service.
	 */
	public String getEndpoint()
	{
		return Region.getRegion(m_region).getServiceEndpoint(EC2_SERVICE);
	}
}
