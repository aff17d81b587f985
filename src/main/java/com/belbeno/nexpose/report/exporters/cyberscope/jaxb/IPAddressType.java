package com.belbeno.nexpose.report.exporters.cyberscope.jaxb;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * An IP address: either an IPv4 or an IPv6 address.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ip-address-type", propOrder = { "ipV4", "ipV6" })
public class IPAddressType
{
    @XmlElement(name = "ip-v4")
    protected String ipV4;

    @XmlElement(name = "ip-v6")
    protected String ipV6;

    public String getIpV4() {
        return ipV4;
    }

    public void setIpV4(String value) {
        this.ipV4 = value;
    }

    public String getIpV6() {
        return ipV6;
    }

    public void setIpV6(String value) {
        this.ipV6 = value;
    }
}
