package com.belbeno.nexpose.nsc.api.legacy.v2.v2_1.resource.credential;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.belbeno.jess.credentials.ServiceCategory;

/**
 * Abstract base class for TDS credentials resources
 */
public abstract class TDSResource extends BasicCredentialsResource {
	/**
	 * Primitive, so a request that omits "use_windows_auth" leaves it false.
	 */
	private boolean m_useWindowsAuth;

	/**
	 * @see BasicCredentialsResource#BasicCredentialsResource(String)
	 */
	public @JsonCreator TDSResource(@JsonProperty("service") final String service) {
		super(service);
	}

	/**
	 * Use Windows authentication
	 *
	 * @return true if Windows authentication is to be used
	 */
	public @JsonProperty("use_windows_auth") boolean getUseWindowsAuth() {
		return m_useWindowsAuth;
	}

	/**
	 * Sets the Windows authentication value
	 *
	 * @param useWindowsAuth true if Windows authentication is to be used
	 */
	public @JsonProperty("use_windows_auth") void setUseWindowsAuth(final boolean useWindowsAuth) {
		m_useWindowsAuth = useWindowsAuth;
	}

	/**
	 * Concrete subclasses such as SybaseSqlResource override this with their own category.
	 */
	@Override
	public String getService() {
		return ServiceCategory.TDS.getTypeName();
	}
}
