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
 * <p>Java class for SoftwareType complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="SoftwareType">
 *   &lt;complexContent>
 *     &lt;extension base="{http://scap.nist.gov/schema/asset-identification/1.0}ITAssetType">
 *       &lt;sequence>
 *         &lt;element name="InstallationID" type="{http://www.w3.org/2001/XMLSchema}token" minOccurs="0"/>
 *         &lt;element name="CPE" type="{http://www.w3.org/2001/XMLSchema}token" minOccurs="0"/>
 *         &lt;element name="License" type="{http://www.w3.org/2001/XMLSchema}string" maxOccurs="unbounded" minOccurs="0"/>
 *         &lt;element name="InstalledOnDevice" type="{http://scap.nist.gov/schema/asset-identification/1.0}ComputingDeviceType" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/extension>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "SoftwareType", propOrder = {
    "installationID",
    "cpe",
    "license",
    "installedOnDevice"
})
public class SoftwareType
    extends ITAssetType
{

    // InstallationID is an optional token whose whitespace is collapsed on read only. Fields are
    // written in propOrder after those inherited from ITAssetType.
    @XmlElement(name = "InstallationID")
    @XmlJavaTypeAdapter(CollapsedStringAdapter.class)
    @XmlSchemaType(name = "token")
    protected String installationID;
    // XmlAccessType.FIELD binds this field directly, so the getCPE and setCPE names have no effect
    // on the XML name CPE. Whitespace is collapsed on read, so " cpe:/a:v:p " becomes
    // "cpe:/a:v:p".
    @XmlElement(name = "CPE")
    @XmlJavaTypeAdapter(CollapsedStringAdapter.class)
    protected String cpe;
    // License is a plain xs:string with no adapter, so license text keeps its whitespace exactly
    // as read or set.
    @XmlElement(name = "License")
    protected List<String> license;
    // InstalledOnDevice is an optional nested device; a null value omits the element.
    @XmlElement(name = "InstalledOnDevice")
    protected ComputingDeviceType installedOnDevice;

    /**
	 * Gets the value of the installationID property.
	 * 
	 * @return
	 *     possible object is
	 *     {@link String }
	 *     
	 */
    public String getInstallationID() {
        return installationID;
    }

    /**
	 * Sets the value of the installationID property.
	 * 
	 * @param value
	 *     allowed object is
	 *     {@link String }
	 *     
	 */
    public void setInstallationID(String value) {
        installationID = value;
    }

    /**
	 * Gets the value of the cpe property.
	 * 
	 * @return
	 *     possible object is
	 *     {@link String }
	 *     
	 */
    public String getCPE() {
        return cpe;
    }

    /**
	 * Sets the value of the cpe property.
	 * 
	 * @param value
	 *     allowed object is
	 *     {@link String }
	 *     
	 */
    public void setCPE(String value) {
        cpe = value;
    }

    /**
	 * Gets the value of the license property.
	 * 
	 * <p>This accessor method returns a reference to the live list, not a
	 * snapshot. Therefore any modification you make to the returned list will be present inside
	 * the JAXB object. This is why there is not a <CODE>set</CODE> method for the license property.
	 * 
	 * <p>For example, to add a new item, do as follows:
	 * <pre>
	 *    getLicense().add(newItem);
	 * </pre>
	 * 
	 * 
	 * <p>Objects of the following type(s) are allowed in the list
	 * {@link String }
	 * 
	 * 
	 */
    public List<String> getLicense() {
        // The list is created on first access. Null and empty both produce no License elements.
        if (license == null) {
            license = new ArrayList<String>();
        }
        return this.license;
    }

    /**
	 * Gets the value of the installedOnDevice property.
	 * 
	 * @return
	 *     possible object is
	 *     {@link ComputingDeviceType }
	 *     
	 */
    public ComputingDeviceType getInstalledOnDevice() {
        return installedOnDevice;
    }

    /**
	 * Sets the value of the installedOnDevice property.
	 * 
	 * @param value
	 *     allowed object is
	 *     {@link ComputingDeviceType }
	 *     
	 */
    public void setInstalledOnDevice(ComputingDeviceType value) {
        installedOnDevice = value;
    }

}
