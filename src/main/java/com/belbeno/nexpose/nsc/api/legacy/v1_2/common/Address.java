/*
 * Holds a postal address as a JAXB-bound type whose six values map to attributes of one element.
 * Because the access type is NONE, only the annotated getters are bound. Each value passes through
 * its setter, which rejects null or empty input for every field except line2. The no-arg
 * constructor leaves all fields null, while the six-argument constructor routes every value
 * through the setters.
 */
package com.belbeno.nexpose.nsc.api.legacy.v1_2.common;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

@XmlType
@XmlAccessorType(value = XmlAccessType.NONE)
public class Address
{
	//XML-Bound Variables:
	protected String m_line1, m_line2, m_city, m_state, m_zip, m_country;

	

	//Constructors:
	public Address()
	{
	}

	public Address(String line1, String line2, String city, String state, String zip, String country)
	{
		// Setters run in parameter order, so the first bad value decides the message. For example,
		// line1 "1 Main St", line2 null and city "" passes line1, skips the unchecked line2 and
		// throws "The city must be specified."
		this.setLine1(line1);
		this.setLine2(line2);
		this.setCity(city);
		this.setState(state);
		this.setZip(zip);
		this.setCountry(country);
	}



	//Setters & Getters:
	@XmlAttribute(name = "line1", required = true)
	public String getLine1()
	{
		return this.m_line1;
	}
	public void setLine1(String line1)
	{
		if(line1 == null || line1.isEmpty())
			throw new IllegalArgumentException("Address line 1 must be specified.");

		this.m_line1 = line1;
	}

	@XmlAttribute(name = "line2")
	public String getLine2()
	{
		return this.m_line2;
	}
	public void setLine2(String line2)
	{
		// The only Address field with no check, so null and empty strings are both stored as
		// given.
		this.m_line2 = line2;
	}

	@XmlAttribute(name = "city", required = true)
	public String getCity()
	{
		return this.m_city;
	}
	public void setCity(String city)
	{
		if(city == null || city.isEmpty())
			throw new IllegalArgumentException("The city must be specified.");

		this.m_city = city;
	}

	@XmlAttribute(name = "state", required = true)
	public String getState()
	{
		return this.m_state;
	}
	public void setState(String state)
	{
		if(state == null || state.isEmpty())
			throw new IllegalArgumentException("The state must be specified.");

		this.m_state = state;
	}

	@XmlAttribute(name = "zip", required = true)
	public String getZip()
	{
		return this.m_zip;
	}
	public void setZip(String zip)
	{
		if(zip == null || zip.isEmpty())
			throw new IllegalArgumentException("The zip code must be specified.");

		this.m_zip = zip;
	}

	@XmlAttribute(name = "country", required = true)
	public String getCountry()
	{
		return this.m_country;
	}
	public void setCountry(String country)
	{
		if(country == null || country.isEmpty())
			throw new IllegalArgumentException("The country must be specified.");

		this.m_country = country;
	}
}
