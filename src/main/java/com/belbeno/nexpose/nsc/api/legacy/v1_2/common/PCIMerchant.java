/*
 * Describes a merchant as the root Merchant element. It inherits the contact fields and url, and
 * adds a QSA contact, DBA names, industry flags, other industries, relationship flags and the
 * payment application with its version. The long constructor runs the inherited checks first, then
 * assigns the booleans and finally validates the two payment strings. QSA, DBAs and other
 * industries are not constructor arguments and must be set afterwards through their setters.
 */
package com.belbeno.nexpose.nsc.api.legacy.v1_2.common;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlType
@XmlAccessorType(value = XmlAccessType.NONE)
@XmlRootElement(name = "Merchant")
public class PCIMerchant extends OrganizationContact
{
	//XML-Bound Variables:
	protected OrganizationContact m_qsa;
	/**
	 * An optional wrapper with no null check, unlike the required QSA.
	 */
	protected DBAs m_dbas;
	/**
	 * Primitive flags default to false. A merchant built with the no-arg constructor, or
	 * unmarshalled without these attributes, reads false for each one.
	 */
	protected boolean m_retail, m_petroleum, m_travel, m_telecommunication, m_ecommerce, m_grocery, m_mailOrder;
	/**
	 * An optional wrapper; setOtherIndustries stores null without complaint.
	 */
	protected Industries m_otherIndustries;
	protected boolean m_agentRelationship, m_acquirerRelationship;
	protected String m_paymentApplication, m_paymentVersion;

	
	
	//Constructors:
	public PCIMerchant()
	{
	}

	public PCIMerchant(String firstName, String lastName, String title, String company, String phoneNumber, String emailAddress, Address address, String url,
			boolean retail, boolean petroleum, boolean travel, boolean telecommunication, boolean ecommerce, boolean grocery, boolean mailOrder,
			boolean agentRelationship, boolean acquirerRelationship, String paymentApplication, String paymentVersion)
	{
		// Order matters here. OrganizationContact validates every contact field before any
		// merchant value is assigned, and the payment strings come last. So a valid contact with
		// paymentVersion "" gets past every flag and paymentApplication, then throws "The payment
		// application version must be specified."
		super(firstName, lastName, title, company, phoneNumber, emailAddress, address, url);

		this.setRetail(retail);
		this.setPetroleum(petroleum);
		this.setTravel(travel);
		this.setTelecommunication(telecommunication);
		this.setEcommerce(ecommerce);
		this.setGrocery(grocery);
		this.setMailOrder(mailOrder);
		this.setAgentRelationship(agentRelationship);
		this.setAcquirerRelationship(acquirerRelationship);
		this.setPaymentApplication(paymentApplication);
		this.setPaymentVersion(paymentVersion);
	}

	
	
	//Setters & Getters:
	@XmlElement(name = "QSA")
	public OrganizationContact getQSA()
	{
		return this.m_qsa;
	}
	public void setQSA(OrganizationContact qsa)
	{
		// The QSA is the only nested element here that refuses null, yet the constructor never
		// sets it, so it stays null until this setter is called.
		if(qsa == null)
			throw new IllegalArgumentException("The QSA must be specified.");

		this.m_qsa = qsa;
	}

	@XmlElement(name = "DBAs")
	public DBAs getDBAs()
	{
		return this.m_dbas;
	}
	public void setDBAs(DBAs dbas)
	{
		// Stored without a check, so null is accepted and leaves the merchant without DBAs.
		this.m_dbas = dbas;
	}

	@XmlAttribute(name = "retail", required = true)
	public boolean isRetail()
	{
		return this.m_retail;
	}
	public void setRetail(boolean retail)
	{
		this.m_retail = retail;
	}

	@XmlAttribute(name = "petroleum", required = true)
	public boolean isPetroleum()
	{
		return this.m_petroleum;
	}
	public void setPetroleum(boolean petroleum)
	{
		this.m_petroleum = petroleum;
	}

	@XmlAttribute(name = "travel", required = true)
	public boolean isTravel()
	{
		return this.m_travel;
	}
	public void setTravel(boolean travel)
	{
		this.m_travel = travel;
	}

	@XmlAttribute(name = "telecommunication", required = true)
	public boolean isTelecommunication()
	{
		return this.m_telecommunication;
	}
	public void setTelecommunication(boolean telecommunication)
	{
		this.m_telecommunication = telecommunication;
	}

	@XmlAttribute(name = "ecommerce", required = true)
	public boolean isEcommerce()
	{
		return this.m_ecommerce;
	}
	public void setEcommerce(boolean ecommerce)
	{
		this.m_ecommerce = ecommerce;
	}

	@XmlAttribute(name = "grocery", required = true)
	public boolean isGrocery()
	{
		return this.m_grocery;
	}
	public void setGrocery(boolean grocery)
	{
		this.m_grocery = grocery;
	}

	@XmlAttribute(name = "mail-order", required = true)
	public boolean isMailOrder()
	{
		return this.m_mailOrder;
	}
	public void setMailOrder(boolean mailOrder)
	{
		this.m_mailOrder = mailOrder;
	}

	@XmlElement(name = "OtherIndustries")
	public Industries getOtherIndustries()
	{
		return this.m_otherIndustries;
	}
	public void setOtherIndustries(Industries otherIndustries)
	{
		this.m_otherIndustries = otherIndustries;
	}

	@XmlAttribute(name = "agent-relationship", required = true)
	public boolean isAgentRelationship()
	{
		return this.m_agentRelationship;
	}
	public void setAgentRelationship(boolean agentRelationship)
	{
		// The two relationship flags are plain booleans like the industry flags, and no
		// combination is checked, so both may be true or both false.
		this.m_agentRelationship = agentRelationship;
	}

	@XmlAttribute(name = "acquirer-relationship", required = true)
	public boolean isAcquirerRelationship()
	{
		return this.m_acquirerRelationship;
	}
	public void setAcquirerRelationship(boolean acquirerRelationship)
	{
		this.m_acquirerRelationship = acquirerRelationship;
	}

	@XmlAttribute(name = "payment-application", required = true)
	public String getPaymentApplication()
	{
		return this.m_paymentApplication;
	}
	public void setPaymentApplication(String paymentApplication)
	{
		if(paymentApplication == null || paymentApplication.isEmpty())
			throw new IllegalArgumentException("The payment application must be specified.");

		this.m_paymentApplication = paymentApplication;
	}

	@XmlAttribute(name = "payment-version", required = true)
	public String getPaymentVersion()
	{
		return this.m_paymentVersion;
	}
	public void setPaymentVersion(String paymentVersion)
	{
		if(paymentVersion == null || paymentVersion.isEmpty())
			throw new IllegalArgumentException("The payment application version must be specified.");

		this.m_paymentVersion = paymentVersion;
	}
}
