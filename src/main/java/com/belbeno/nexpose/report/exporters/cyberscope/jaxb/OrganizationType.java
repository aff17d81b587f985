package com.belbeno.nexpose.report.exporters.cyberscope.jaxb;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.CollapsedStringAdapter;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * <p>Java class for OrganizationType complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="OrganizationType">
 *   &lt;complexContent>
 *     &lt;extension base="{http://scap.nist.gov/schema/asset-identification/1.0}AssetType">
 *       &lt;sequence>
 *         &lt;element ref="{urn:oasis:names:tc:ciq:xnl:3}OrganisationName" maxOccurs="unbounded" minOccurs="0"/>
 *         &lt;element name="EmailAddress" type="{http://www.w3.org/2001/XMLSchema}token" maxOccurs="unbounded" minOccurs="0"/>
 *         &lt;element name="TelephoneNumber" type="{http://www.w3.org/2001/XMLSchema}token" maxOccurs="unbounded" minOccurs="0"/>
 *         &lt;element name="Website" type="{http://www.w3.org/2001/XMLSchema}anyURI" maxOccurs="unbounded" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/extension>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "OrganizationType", propOrder = {
    "organisationName",
    "emailAddress",
    "telephoneNumber",
    "website"
})
public class OrganizationType
    extends AssetType
{

    // Elements are written in propOrder, after the fields inherited from AssetType, to match the
    // schema sequence. Reordering propOrder gives output that fails validation. Each entry takes
    // its element name and namespace from the OrganisationName mapping, not from the package
    // default namespace.
    @XmlElementRef(name = "OrganisationName", namespace = "urn:oasis:names:tc:ciq:xnl:3", type = OrganisationName.class)
    protected List<OrganisationName> organisationName;
    @XmlElement(name = "EmailAddress")
    @XmlJavaTypeAdapter(CollapsedStringAdapter.class)
    @XmlSchemaType(name = "token")
    protected List<String> emailAddress;
    // Telephone numbers are collapsed on read in the same way, so "12  34" becomes "12 34".
    @XmlElement(name = "TelephoneNumber")
    @XmlJavaTypeAdapter(CollapsedStringAdapter.class)
    protected List<String> telephoneNumber;
    // There is no adapter here, so whitespace in website strings is kept as read or as set.
    @XmlElement(name = "Website")
    @XmlSchemaType(name = "anyURI")
    protected List<String> website;

    /**
	 * Gets the value of the organisationName property.
	 * 
	 * <p>This accessor method returns a reference to the live list, not a
	 * snapshot. Therefore any modification you make to the returned list will be present inside
	 * the JAXB object. This is why there is not a <CODE>set</CODE> method for the organisationName property.
	 * 
	 * <p>For example, to add a new item, do as follows:
	 * <pre>
	 *    getOrganisationName().add(newItem);
	 * </pre>
	 * 
	 * 
	 * <p>Objects of the following type(s) are allowed in the list
	 * {@link OrganisationName }
	 * 
	 * 
	 */
    public List<OrganisationName> getOrganisationName() {
        // The list is created on first access. A null field and an empty list both marshal to no
        // OrganisationName elements.
        if (organisationName == null) {
            organisationName = new ArrayList<OrganisationName>();
        }
        return this.organisationName;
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
        if (telephoneNumber == null) {
            telephoneNumber = new ArrayList<String>();
        }
        return this.telephoneNumber;
    }

    /**
	 * Gets the value of the website property.
	 * 
	 * <p>This accessor method returns a reference to the live list, not a
	 * snapshot. Therefore any modification you make to the returned list will be present inside
	 * the JAXB object. This is why there is not a <CODE>set</CODE> method for the website property.
	 * 
	 * <p>For example, to add a new item, do as follows:
	 * <pre>
	 *    getWebsite().add(newItem);
	 * </pre>
	 * 
	 * 
	 * <p>Objects of the following type(s) are allowed in the list
	 * {@link String }
	 * 
	 * 
	 */
    public List<String> getWebsite() {
        if (website == null) {
            website = new ArrayList<String>();
        }
        return this.website;
    }

}
