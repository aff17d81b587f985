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

/**
 * <p>Java class for SystemType complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="SystemType">
 *   &lt;complexContent>
 *     &lt;extension base="{http://scap.nist.gov/schema/asset-identification/1.0}ITAssetType">
 *       &lt;sequence>
 *         &lt;element name="SystemName" type="{http://www.w3.org/2001/XMLSchema}token" maxOccurs="unbounded" minOccurs="0"/>
 *         &lt;element name="Version" type="{http://www.w3.org/2001/XMLSchema}token" minOccurs="0"/>
 *         &lt;element name="ConnectedToNetwork" type="{http://scap.nist.gov/schema/asset-identification/1.0}NetworkType" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/extension>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "SystemType", propOrder = {
    "systemName",
    "version",
    "connectedToNetwork"
})
public class SystemType
    extends ITAssetType
{

    // SystemName holds zero or more names, with whitespace collapsed on read only. Fields are
    // written in propOrder after those inherited from ITAssetType.
    @XmlElement(name = "SystemName")
    @XmlJavaTypeAdapter(CollapsedStringAdapter.class)
    @XmlSchemaType(name = "token")
    protected List<String> systemName;
    // Version is a single optional token; a null value omits the Version element.
    @XmlElement(name = "Version")
    @XmlJavaTypeAdapter(CollapsedStringAdapter.class)
    @XmlSchemaType(name = "token")
    protected String version;
    // ConnectedToNetwork is optional, and a null value omits it.
    @XmlElement(name = "ConnectedToNetwork")
    protected NetworkType connectedToNetwork;

    /**
	 * Gets the value of the systemName property.
	 * 
	 * <p>This accessor method returns a reference to the live list, not a
	 * snapshot. Therefore any modification you make to the returned list will be present inside
	 * the JAXB object. This is why there is not a <CODE>set</CODE> method for the systemName property.
	 * 
	 * <p>For example, to add a new item, do as follows:
	 * <pre>
	 *    getSystemName().add(newItem);
	 * </pre>
	 * 
	 * 
	 * <p>Objects of the following type(s) are allowed in the list
	 * {@link String }
	 * 
	 * 
	 */
    public List<String> getSystemName() {
        // The list is created on first access. Null and empty both produce no SystemName elements.
        if (systemName == null) {
            systemName = new ArrayList<String>();
        }
        return this.systemName;
    }

    /**
	 * Gets the value of the version property.
	 * 
	 * @return
	 *     possible object is
	 *     {@link String }
	 *     
	 */
    public String getVersion() {
        return version;
    }

    /**
	 * Sets the value of the version property.
	 * 
	 * @param value
	 *     allowed object is
	 *     {@link String }
	 *     
	 */
    public void setVersion(String value) {
        version = value;
    }

    /**
	 * Gets the value of the connectedToNetwork property.
	 * 
	 * @return
	 *     possible object is
	 *     {@link NetworkType }
	 *     
	 */
    public NetworkType getConnectedToNetwork() {
        return connectedToNetwork;
    }

    /**
	 * Sets the value of the connectedToNetwork property.
	 * 
	 * @param value
	 *     allowed object is
	 *     {@link NetworkType }
	 *     
	 */
    public void setConnectedToNetwork(NetworkType value) {
        connectedToNetwork = value;
    }

}
