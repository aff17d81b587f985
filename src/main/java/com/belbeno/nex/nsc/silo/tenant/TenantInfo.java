package com.belbeno.nex.nsc.silo.tenant;

/**
 * The organization that a silo belongs to, and its primary contact.
 */
public class TenantInfo
{
	private final BusinessName m_name;
	private final ContactLocation m_location;
	private final ContactName m_primaryContactName;
	private String m_primaryContactPhone;
	private String m_primaryContactEmail;
	private String m_url;

	public TenantInfo(BusinessName name, ContactLocation location, ContactName primaryContactName)
	{
		m_name = name;
		m_location = location;
		m_primaryContactName = primaryContactName;
	}

	public TenantInfo(BusinessName name, ContactLocation location, ContactName primaryContactName, String primaryContactPhone,
			String primaryContactEmail, String url)
	{
		this(name, location, primaryContactName);
		m_primaryContactPhone = primaryContactPhone;
		m_primaryContactEmail = primaryContactEmail;
		m_url = url;
	}

	public BusinessName getName()
	{
		return m_name;
	}

	public ContactLocation getLocation()
	{
		return m_location;
	}

	public ContactName getPrimaryContactName()
	{
		return m_primaryContactName;
	}

	public String getPrimaryContactPhone()
	{
		return m_primaryContactPhone;
	}

	public void setPrimaryContactPhone(String primaryContactPhone)
	{
		m_primaryContactPhone = primaryContactPhone;
	}

	public String getPrimaryContactEmail()
	{
		return m_primaryContactEmail;
	}

	public void setPrimaryContactEmail(String primaryContactEmail)
	{
		m_primaryContactEmail = primaryContactEmail;
	}

	public String getURL()
	{
		return m_url;
	}

	public void setURL(String url)
	{
		m_url = url;
	}
}
