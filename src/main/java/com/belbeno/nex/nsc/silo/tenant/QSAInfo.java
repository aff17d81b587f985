package com.belbeno.nex.nsc.silo.tenant;

/**
 * The qualified security assessor company that attests a merchant's compliance, and its contact.
 */
public class QSAInfo
{
	private final BusinessName m_companyName;
	private final ContactName m_contactName;
	private final ContactLocation m_contactLocation;
	private final String m_contactEmail;
	private final String m_contactPhone;
	private final String m_companyURL;

	public QSAInfo(BusinessName companyName, ContactName contactName, ContactLocation contactLocation, String contactEmail,
			String contactPhone, String companyURL)
	{
		m_companyName = companyName;
		m_contactName = contactName;
		m_contactLocation = contactLocation;
		m_contactEmail = contactEmail;
		m_contactPhone = contactPhone;
		m_companyURL = companyURL;
	}

	public BusinessName getCompanyName()
	{
		return m_companyName;
	}

	public ContactName getContactName()
	{
		return m_contactName;
	}

	/**
	 * @return The position title of the contact.
	 */
	public String getContactTitle()
	{
		return m_contactName == null ? null : m_contactName.getPositionTitle();
	}

	public ContactLocation getContactLocation()
	{
		return m_contactLocation;
	}

	public String getContactEmail()
	{
		return m_contactEmail;
	}

	public String getContactPhone()
	{
		return m_contactPhone;
	}

	public String getCompanyURL()
	{
		return m_companyURL;
	}
}
