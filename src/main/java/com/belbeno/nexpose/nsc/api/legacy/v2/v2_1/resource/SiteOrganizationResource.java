/*
 * Holds the contact and postal details of the organization that owns a site, as plain strings
 * bound to JSON through Jackson. SiteConfigurationResource creates one with the no-argument
 * constructor, which leaves every field null, and never lets its reference become null. No value
 * is validated or normalized: url, email and zip are stored exactly as given.
 */
package com.belbeno.nexpose.nsc.api.legacy.v2.v2_1.resource;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.belbeno.nexpose.nsc.api.legacy.v2.Resource;

public class SiteOrganizationResource extends Resource
{
	private String m_name;
	private String m_url;
	private String m_contact;
	private String m_jobTitle;
	private String m_email;
	private String m_phone;
	private String m_address;
	private String m_city;
	private String m_state;
	private String m_country;
	private String m_zipCode;

	/**
	 * Leaves all eleven fields null; Jackson uses this constructor before calling the setters.
	 */
	public SiteOrganizationResource()
	{
		// public constructor
	}

	/**
	 * Takes eleven positional String arguments of one type, so the compiler cannot catch a swap:
	 * passing city before address silently stores each value in the other's field.
	 */
	public SiteOrganizationResource(String name, String url, String contact, String jobTitle, String email, String phone, String address, String city, String state, String country, String zipCode)
	{
		m_name = name;
		m_url = url;
		m_contact = contact;
		m_jobTitle = jobTitle;
		m_email = email;
		m_phone = phone;
		m_address = address;
		m_city = city;
		m_state = state;
		m_country = country;
		m_zipCode = zipCode;
	}

	public String getName()
	{
		return m_name;
	}

	public void setName(String name)
	{
		m_name = name;
	}

	/**
	 * Six properties carry explicit wire names: url, primary_contact, job_title, email, telephone
	 * and zip. Name, address, city, state and country carry no explicit name.
	 */
	@JsonProperty(value = "url")
	public String getURL()
	{
		return m_url;
	}

	@JsonProperty(value = "url")
	public void setURL(String url)
	{
		m_url = url;
	}

	@JsonProperty(value = "primary_contact")
	public String getContact()
	{
		return m_contact;
	}

	@JsonProperty(value = "primary_contact")
	public void setContact(String contact)
	{
		m_contact = contact;
	}

	@JsonProperty(value = "job_title")
	public String getJobTitle()
	{
		return m_jobTitle;
	}

	@JsonProperty(value = "job_title")
	public void setJobTitle(String jobTitle)
	{
		m_jobTitle = jobTitle;
	}

	@JsonProperty(value = "email")
	public String getEmailID()
	{
		return m_email;
	}

	@JsonProperty(value = "email")
	public void setEmailID(String emailID)
	{
		m_email = emailID;
	}

	@JsonProperty(value = "telephone")
	public String getPhone()
	{
		return m_phone;
	}

	@JsonProperty(value = "telephone")
	public void setPhone(String phone)
	{
		m_phone = phone;
	}

	public String getAddress()
	{
		return m_address;
	}

	public void setAddress(String address)
	{
		m_address = address;
	}

	public String getCity()
	{
		return m_city;
	}

	public void setCity(String city)
	{
		m_city = city;
	}

	public String getState()
	{
		return m_state;
	}

	public void setState(String state)
	{
		m_state = state;
	}

	public String getCountry()
	{
		return m_country;
	}

	public void setCountry(String country)
	{
		m_country = country;
	}

	@JsonProperty(value = "zip")
	public String getZipCode()
	{
		return m_zipCode;
	}

	@JsonProperty(value = "zip")
	public void setZipCode(String zipCode)
	{
		m_zipCode = zipCode;
	}
}
