package com.belbeno.nexpose.nsc.api.legacy.v2.v2_1.resource.credential;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.belbeno.jess.credentials.ServiceCategory;

/**
 * SSH Key Credentials Resource Implementation
 * <p>
 * A service has just a few basic properties (see SSHResource).
 */
public class SSHPublicKeyResource extends SSHResource {
	/**
	 * Serialized as "pem_format_private_key" and stored as given, without any parsing of the key.
	 */
	private String m_pemPrivateKey;

	/**
	 * @see SSHResource#SSHResource(String)
	 */
	public @JsonCreator SSHPublicKeyResource(@JsonProperty("service") final String service) {
		super(service);
	}

	/**
	 * The private key
	 *
	 * @return the private key
	 */
	public @JsonProperty("pem_format_private_key") String getPemPrivateKey() {
		return m_pemPrivateKey;
	}

	/**
	 * Sets the private key
	 *
	 * @param pemPrivateKey the private key
	 */
	public @JsonProperty("pem_format_private_key") void setPemPrivateKey(final String pemPrivateKey) {
		m_pemPrivateKey = pemPrivateKey;
	}

	/**
	 * Overrides SSHResource so this resource reports the key category rather than plain SSH, while
	 * still inheriting the elevation settings.
	 */
	@Override
	public String getService() {
		return ServiceCategory.SSH_KEY.getTypeName();
	}
}
