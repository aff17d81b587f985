/*
 * Describes a person at a company as a JAXB-bound type. Names, title, company, phone and email map
 * to attributes, and a nested Address maps to an Address child element. Each setter enforces its
 * own rule, and the seven-argument constructor applies them in parameter order, ending with the
 * address. Title is stored without any check. Email is optional but must pass RFC822Recipient
 * validation when it is non-empty. OrganizationContact and PCIMerchant inherit these fields and
 * checks.
 */
package com.belbeno.nexpose.nsc.api.legacy.v1_2.common;

import com.belbeno.mail.RFC822Recipient;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlType
@XmlAccessorType(value = XmlAccessType.NONE)
public class Contact
{
	//XML-Bound Variables:
	protected String m_firstName, m_lastName, m_title, m_company, m_phoneNumber, m_emailAddress;
	/**
	 * Bound as a nested child element rather than an attribute. setAddress keeps it non-null once
	 * set, though the no-arg constructor leaves it null.
	 */
	protected Address m_address;

	

	//Constructors:
	public Contact()
	{
	}

	public Contact(String firstName, String lastName, String title, String company, String phoneNumber, String emailAddress, Address address)
	{
		this.setFirstName(firstName);
		this.setLastName(lastName);
		this.setTitle(title);
		this.setCompany(company);
		this.setPhoneNumber(phoneNumber);
		this.setEmailAddress(emailAddress);
		this.setAddress(address);
	}

	

	//Setters & Getters:
	@XmlAttribute(name = "first-name", required = true)
	public String getFirstName()
	{
		return this.m_firstName;
	}
	public void setFirstName(String firstName)
	{
		if(firstName == null || firstName.isEmpty())
			throw new IllegalArgumentException("The first name must be specified.");

		this.m_firstName = firstName;
	}

	@XmlAttribute(name = "last-name", required = true)
	public String getLastName()
	{
		return this.m_lastName;
	}
	public void setLastName(String lastName)
	{
		if(lastName == null || lastName.isEmpty())
			throw new IllegalArgumentException("The last name must be specified.");

		this.m_lastName = lastName;
	}

	@XmlAttribute(name = "title")
	public String getTitle()
	{
		return this.m_title;
	}
	public void setTitle(String title)
	{
		this.m_title = title;
	}

	@XmlAttribute(name = "company", required = true)
	public String getCompany()
	{
		return this.m_company;
	}
	public void setCompany(String company)
	{
		if(company == null || company.isEmpty())
			throw new IllegalArgumentException("The company must be specified.");

		this.m_company = company;
	}

	@XmlAttribute(name = "phone-number", required = true)
	public String getPhoneNumber()
	{
		return this.m_phoneNumber;
	}
	public void setPhoneNumber(String phoneNumber)
	{
		if(phoneNumber == null || phoneNumber.isEmpty())
			throw new IllegalArgumentException("The phone number must be specified.");

		this.m_phoneNumber = phoneNumber;
	}

	@XmlAttribute(name = "email-address")
	public String getEmailAddress()
	{
		return this.m_emailAddress;
	}
	public void setEmailAddress(String emailAddress)
	{
		// Null and "" skip validation and are stored as given, which keeps the email optional; any
		// other value is checked before it is stored.
		if(emailAddress != null && ((!emailAddress.isEmpty())))
		{
			// The validator hands back the problem as an exception instead of throwing it, and a
			// null result means the value passed. That is why the code throws the returned object
			// itself.
			IllegalArgumentException exception = RFC822Recipient.validateAddress(emailAddress);
			if(exception != null)
				throw exception;
		}

		this.m_emailAddress = emailAddress;
	}

	@XmlElement(name = "Address", required = true)
	public Address getAddress()
	{
		return this.m_address;
	}
	public void setAddress(Address address)
	{
		if(address == null)
			throw new IllegalArgumentException("The address must be specified.");

		this.m_address = address;
	}
}
