/*
 * Lists the aggregation kinds that AggregateValueType holds in its required type attribute.
 */
package com.belbeno.nexpose.report.exporters.cyberscope.jaxb;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "AggregationType", namespace = "http://scap.nist.gov/schema/lightweight-asset-summary-results/1.0")
@XmlEnum
public enum AggregationType {

    AVERAGE,
    COUNT;

    public String value() {
        return name();
    }

    /**
     * Matches the exact constant name; any other text throws IllegalArgumentException.
     */
    public static AggregationType fromValue(String v) {
        return valueOf(v);
    }

}
