package com.belbeno.nexpose.report.exporters.cyberscope.jaxb;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.CollapsedStringAdapter;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * One data point: a required id token attribute plus any number of GroupedData elements.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "DataPointType", namespace = "http://scap.nist.gov/schema/lightweight-asset-summary-results/1.0", propOrder = {
    "groupedData"
})
public class DataPointType {

    // Element reference: each entry is written under its GroupedData wrapper's name, in list
    // order.
    @XmlElementRef(name = "GroupedData", namespace = "http://scap.nist.gov/schema/lightweight-asset-summary-results/1.0", type = GroupedData.class)
    protected List<GroupedData> groupedData;
    // On reading, whitespace is collapsed, so " dp  1 " becomes "dp 1". A null id omits the
    // attribute even though the schema requires it.
    @XmlAttribute(required = true)
    @XmlJavaTypeAdapter(CollapsedStringAdapter.class)
    @XmlSchemaType(name = "token")
    protected String id;

    /**
     * Gets the value of the groupedData property.
     * <p/>
     * <p/>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the groupedData property.
     * <p/>
     * <p/>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getGroupedData().add(newItem);
     * </pre>
     * <p/>
     * <p/>
     * Objects of the following type(s) are allowed in the list
     * {@link GroupedData }
     */
    public List<GroupedData> getGroupedData() {
        // Created on first call. Repeated calls return the same list instance.
        if (groupedData == null) {
            groupedData = new ArrayList<GroupedData>();
        }
        return this.groupedData;
    }

    /**
     * Gets the value of the id property.
     *
     * @return possible object is
     *         {@link String }
     */
    public String getId() {
        return id;
    }

    /**
     * Sets the value of the id property.
     *
     * @param value allowed object is
     *              {@link String }
     */
    public void setId(String value) {
        this.id = value;
    }

}
