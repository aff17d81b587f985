package com.belbeno.nexpose.report.exporters.cyberscope.jaxb;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * Adds a required aggregation kind to the inherited attribute. Fields, not accessors, are bound,
 * so logic added to getType or setType does not change the XML.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "AggregateValueType", namespace = "http://scap.nist.gov/schema/lightweight-asset-summary-results/1.0")
public class AggregateValueType
    extends AttributeType
{

    /**
     * A null type leaves the attribute out of the output, even though the schema requires it.
     */
    @XmlAttribute(required = true)
    protected AggregationType type;

    /**
     * Gets the value of the type property.
     *
     * @return possible object is
     *         {@link AggregationType }
     */
    public AggregationType getType() {
        return type;
    }

    /**
     * Sets the value of the type property.
     *
     * @param value allowed object is
     *              {@link AggregationType }
     */
    public void setType(AggregationType value) {
        this.type = value;
    }

}
