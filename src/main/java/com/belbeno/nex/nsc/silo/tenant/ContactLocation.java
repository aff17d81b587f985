package com.belbeno.nex.nsc.silo.tenant;

/**
 * The postal address of a contact.
 */
public class ContactLocation
{
	private final String m_addressLine1;
	private final String m_addressLine2;
	private final String m_city;
	private final String m_state;
	private final String m_zip;
	private final String m_country;

	public ContactLocation(String addressLine1, String addressLine2, String state, String city, String zip, String country)
	{
		m_addressLine1 = addressLine1;
		m_addressLine2 = addressLine2;
		m_city = city;
		m_state = state;
		m_zip = zip;
		m_country = country;
	}

	public String getAddressLine1()
	{
		return m_addressLine1;
	}

	public String getAddressLine2()
	{
		return m_addressLine2;
	}

	public String getCity()
	{
		return m_city;
	}

	public String getState()
	{
		return m_state;
	}

	public String getZip()
	{
		return m_zip;
	}

	public String getCountry()
	{
		return m_country;
	}
}
