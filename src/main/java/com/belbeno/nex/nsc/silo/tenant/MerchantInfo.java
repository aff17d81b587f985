package com.belbeno.nex.nsc.silo.tenant;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * A merchant whose payment card compliance is assessed: the company, the names it does business as, its
 * contact and its business.
 */
public class MerchantInfo
{
	private final BusinessName m_companyName;
	private final Collection<BusinessName> m_dbas;
	private final ContactName m_contactName;
	private final String m_contactPhone;
	private final ContactLocation m_contactLocation;
	private final String m_contactEmail;
	private final Set<MerchantType> m_types;
	private final String m_otherType;
	private final String m_companyURL;
	private final boolean m_inRelationshipWithAcquirer;
	private final boolean m_inRelationshipWithThirdParty;
	private final String m_paymentApplicationInUse;
	private final String m_paymentApplicationVersion;

	/**
	 * @param otherType The merchant's business when none of the types, or {@code null}.
	 */
	public MerchantInfo(BusinessName companyName, Collection<BusinessName> dbas, ContactName contactName, String contactPhone,
			ContactLocation contactLocation, String contactEmail, Collection<MerchantType> types, String otherType,
			String companyURL, boolean inRelationshipWithAcquirer, boolean inRelationshipWithThirdParty,
			String paymentApplicationInUse, String paymentApplicationVersion)
	{
		m_companyName = companyName;
		m_dbas = dbas;
		m_contactName = contactName;
		m_contactPhone = contactPhone;
		m_contactLocation = contactLocation;
		m_contactEmail = contactEmail;
		m_types = types == null ? null : new LinkedHashSet<>(types);
		m_otherType = otherType;
		m_companyURL = companyURL;
		m_inRelationshipWithAcquirer = inRelationshipWithAcquirer;
		m_inRelationshipWithThirdParty = inRelationshipWithThirdParty;
		m_paymentApplicationInUse = paymentApplicationInUse;
		m_paymentApplicationVersion = paymentApplicationVersion;
	}

	public BusinessName getCompanyName()
	{
		return m_companyName;
	}

	/**
	 * @return The names that the merchant does business as.
	 */
	public Collection<BusinessName> getDBAs()
	{
		return m_dbas;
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

	public String getContactPhone()
	{
		return m_contactPhone;
	}

	public ContactLocation getContactLocation()
	{
		return m_contactLocation;
	}

	public String getContactEmail()
	{
		return m_contactEmail;
	}

	public Set<MerchantType> getTypes()
	{
		return m_types;
	}

	public String getOtherType()
	{
		return m_otherType;
	}

	public String getCompanyURL()
	{
		return m_companyURL;
	}

	public boolean isInRelationshipWithAcquirer()
	{
		return m_inRelationshipWithAcquirer;
	}

	public boolean isInRelationshipWithThirdParty()
	{
		return m_inRelationshipWithThirdParty;
	}

	public String getPaymentApplicationInUse()
	{
		return m_paymentApplicationInUse;
	}

	public String getPaymentApplicationVersion()
	{
		return m_paymentApplicationVersion;
	}
}
