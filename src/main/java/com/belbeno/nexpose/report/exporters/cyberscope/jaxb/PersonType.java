package com.belbeno.nexpose.report.exporters.cyberscope.jaxb;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.CollapsedStringAdapter;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;
import javax.xml.datatype.XMLGregorianCalendar;

/**
 * <p>Java class for PersonType complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="PersonType">
 *   &lt;complexContent>
 *     &lt;extension base="{http://scap.nist.gov/schema/asset-identification/1.0}AssetType">
 *       &lt;sequence>
 *         &lt;element ref="{urn:oasis:names:tc:ciq:xnl:3}PersonName" minOccurs="0"/>
 *         &lt;element name="EmailAddress" type="{http://www.w3.org/2001/XMLSchema}token" maxOccurs="unbounded" minOccurs="0"/>
 *         &lt;element name="TelephoneNumber" type="{http://www.w3.org/2001/XMLSchema}token" maxOccurs="unbounded" minOccurs="0"/>
 *         &lt;element name="Birthdate" type="{http://www.w3.org/2001/XMLSchema}date" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/extension>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "PersonType", propOrder = {
    "personName",
    "emailAddress",
    "telephoneNumber",
    "birthdate"
})
public class PersonType
    extends AssetType
{

    // PersonName is a single optional element in the xnl namespace, overriding the package
    // default. A null value leaves the element out. Fields are written in propOrder after those
    // inherited from AssetType.
    @XmlElement(name = "PersonName", namespace = "urn:oasis:names:tc:ciq:xnl:3")
    protected PersonNameType personName;
    @XmlElement(name = "EmailAddress")
    @XmlJavaTypeAdapter(CollapsedStringAdapter.class)
    @XmlSchemaType(name = "token")
    protected List<String> emailAddress;
    // Telephone numbers are collapsed on read like EmailAddress, so "12  34" becomes "12 34".
    @XmlElement(name = "TelephoneNumber")
    @XmlJavaTypeAdapter(CollapsedStringAdapter.class)
    protected List<String> telephoneNumber;
    // Birthdate is an optional xs:date. A null value omits the Birthdate element entirely.
    @XmlElement(name = "Birthdate")
    @XmlSchemaType(name = "date")
    protected XMLGregorianCalendar birthdate;

    /**
	 * Gets the value of the personName property.
	 * 
	 * @return
	 *     possible object is
	 *     {@link PersonNameType }
	 *     
	 */
    public PersonNameType getPersonName() {
        return personName;
    }

    /**
	 * Sets the value of the personName property.
	 * 
	 * @param value
	 *     allowed object is
	 *     {@link PersonNameType }
	 *     
	 */
    public void setPersonName(PersonNameType value) {
        // Passing null removes PersonName from the next marshalled output.
        personName = value;
    }

    /**
	 * Gets the value of the emailAddress property.
	 * 
	 * <p>This accessor method returns a reference to the live list, not a
	 * snapshot. Therefore any modification you make to the returned list will be present inside
	 * the JAXB object. This is why there is not a <CODE>set</CODE> method for the emailAddress property.
	 * 
	 * <p>For example, to add a new item, do as follows:
	 * <pre>
	 *    getEmailAddress().add(newItem);
	 * </pre>
	 * 
	 * 
	 * <p>Objects of the following type(s) are allowed in the list
	 * {@link String }
	 * 
	 * 
	 */
    public List<String> getEmailAddress() {
        // The list is created on first access. A null field and an empty list both produce no
        // EmailAddress elements.
        if (emailAddress == null) {
            emailAddress = new ArrayList<String>();
        }
        return this.emailAddress;
    }

    /**
	 * Gets the value of the telephoneNumber property.
	 * 
	 * <p>This accessor method returns a reference to the live list, not a
	 * snapshot. Therefore any modification you make to the returned list will be present inside
	 * the JAXB object. This is why there is not a <CODE>set</CODE> method for the telephoneNumber property.
	 * 
	 * <p>For example, to add a new item, do as follows:
	 * <pre>
	 *    getTelephoneNumber().add(newItem);
	 * </pre>
	 * 
	 * 
	 * <p>Objects of the following type(s) are allowed in the list
	 * {@link String }
	 * 
	 * 
	 */
    public List<String> getTelephoneNumber() {
        // As with EmailAddress, both null and empty give no TelephoneNumber elements.
        if (telephoneNumber == null) {
            telephoneNumber = new ArrayList<String>();
        }
        return this.telephoneNumber;
    }

    /**
	 * Gets the value of the birthdate property.
	 * 
	 * @return
	 *     possible object is
	 *     {@link XMLGregorianCalendar }
	 *     
	 */
    public XMLGregorianCalendar getBirthdate() {
        return birthdate;
    }

    /**
	 * Sets the value of the birthdate property.
	 * 
	 * @param value
	 *     allowed object is
	 *     {@link XMLGregorianCalendar }
	 *     
	 */
    public void setBirthdate(XMLGregorianCalendar value) {
        birthdate = value;
    }

}
