package com.belbeno.nexpose.report.exporters.cyberscope.jaxb;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.XmlValue;

/**
 * A canonical identifier of an asset, as the text of its element.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "")
public class CanonicalID
{
    @XmlValue
    protected String value;

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
