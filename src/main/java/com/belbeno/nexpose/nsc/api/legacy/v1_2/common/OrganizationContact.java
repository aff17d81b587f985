/*
 * Extends Contact with an optional url attribute and can serve as the root Organization element.
 */
package com.belbeno.nexpose.nsc.api.legacy.v1_2.common;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlType
@XmlAccessorType(value = XmlAccessType.NONE)
@XmlRootElement(name = "Organization")
public class OrganizationContact extends Contact
{
	//XML-Bound Variables:
	protected String m_url;

	

	//Constructors:
	public OrganizationContact()
	{
	}

	public OrganizationContact(String firstName, String lastName, String title, String company, String phoneNumber, String emailAddress, Address address, String url)
	{
		// Contact's checks all run first, so an invalid contact field throws before the url is
		// stored. The url itself is taken without any check, including null.
		super(firstName, lastName, title, company, phoneNumber, emailAddress, address);
		this.setURL(url);
	}

	
	
	//Setters & Getters:
	@XmlAttribute(name = "url")
	public String getURL()
	{
		return this.m_url;
	}
	public void setURL(String url)
	{
		this.m_url = url;
	}
}
