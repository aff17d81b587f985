package com.belbeno.nexpose.nsc.api.legacy.v2.v2_1.resource.credential;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.belbeno.jess.credentials.ServiceCategory;
import com.belbeno.nexpose.nsc.api.legacy.v2.v2_1.resource.TargetCredentialsResource;

/**
 * SNMP Credentials Resource Implementation
 */
public class SNMPResource extends TargetCredentialsResource {
	/**
	 * Holds the community name, which the accessors below expose as "community_name" in JSON.
	 */
	private String m_password;

	/**
	 * @see TargetCredentialsResource#TargetCredentialsResource(String)
	 */
	public @JsonCreator SNMPResource(@JsonProperty("service") final String service) {
		super(service);
	}

	/**
	 * The SNMP Community name
	 *
	 * @return the SNMP Community name
	 */
	public @JsonProperty("community_name") String getCommunityName() {
		return m_password;
	}

	/**
	 * Sets the SNMP community name
	 *
	 * @param communityName the new SNMP community name value
	 */
	public @JsonProperty("community_name") void setCommunityName(final String communityName) {
		m_password = communityName;
	}

	/**
	 * Fixed to the SNMP category whatever service was passed to the constructor.
	 */
	@Override
	public String getService() {
		return ServiceCategory.SNMP.getTypeName();
	}
}
