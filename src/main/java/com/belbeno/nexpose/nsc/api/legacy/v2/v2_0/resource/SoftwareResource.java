/*
 * Holds one software entry's vendor, family, product, version and type as plain strings. With no
 * JSON annotations, Jackson names each property after its getter, such as vendor and product.
 */
package com.belbeno.nexpose.nsc.api.legacy.v2.v2_0.resource;

import com.belbeno.nexpose.nsc.api.legacy.v2.Resource;

public class SoftwareResource extends Resource
{
	/**
	 * All five fields start null and the setters accept null, so any getter may return null.
	 */
	private String m_vendor;
	private String m_family;
	private String m_product;
	private String m_version;
	private String m_type;
	
    public SoftwareResource()  {
    	
    }

	public String getVendor() {
		return m_vendor;
	}

	public void setVendor(String vendor) {
		m_vendor = vendor;
	}

	public String getFamily() {
		return m_family;
	}

	public void setFamily(String family) {
		m_family = family;
	}

	public String getProduct() {
		return m_product;
	}

	public void setProduct(String product) {
		m_product = product;
	}

	public String getVersion() {
		return m_version;
	}

	public void setVersion(String version) {
		m_version = version;
	}

	public String getType() {
		return m_type;
	}

	public void setType(String type) {
		m_type = type;
	}
}
