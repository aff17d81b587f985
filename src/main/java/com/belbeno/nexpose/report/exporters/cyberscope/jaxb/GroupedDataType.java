package com.belbeno.nexpose.report.exporters.cyberscope.jaxb;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlType;
import javax.xml.namespace.QName;

/**
 * A group node: an optional asset attribute and named attribute, then aggregate values, then
 * nested groups, written in that order. Nesting through groupedData lets groups form a tree of any
 * depth.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "GroupedDataType", namespace = "http://scap.nist.gov/schema/lightweight-asset-summary-results/1.0", propOrder = {
    "assetAttribute",
    "namedAttribute",
    "aggregateValue",
    "groupedData"
})
public class GroupedDataType {

    // Refers to the nested AssetAttribute wrapper, which is scoped to this type rather than being
    // a global element.
    @XmlElementRef(name = "AssetAttribute", namespace = "http://scap.nist.gov/schema/lightweight-asset-summary-results/1.0", type = AssetAttribute.class)
    protected AssetAttribute assetAttribute;
    @XmlElementRef(name = "NamedAttribute", namespace = "http://scap.nist.gov/schema/lightweight-asset-summary-results/1.0", type = NamedAttribute.class)
    protected NamedAttribute namedAttribute;
    @XmlElementRef(name = "AggregateValue", namespace = "http://scap.nist.gov/schema/lightweight-asset-summary-results/1.0", type = AggregateValue.class)
    protected List<AggregateValue> aggregateValue;
    // Uses the same global GroupedData wrapper as DataPointType. The tree is walked recursively
    // when written, so a group must not contain itself, directly or through its descendants.
    @XmlElementRef(name = "GroupedData", namespace = "http://scap.nist.gov/schema/lightweight-asset-summary-results/1.0", type = GroupedData.class)
    protected List<GroupedData> groupedData;

    /**
     * Gets the value of the assetAttribute property.
     *
     * @return possible object is
     *         {@link GroupedDataType.AssetAttribute }
     */
    public AssetAttribute getAssetAttribute() {
        return assetAttribute;
    }

    /**
     * Sets the value of the assetAttribute property.
     *
     * @param value allowed object is
     *              {@link GroupedDataType.AssetAttribute }
     */
    public void setAssetAttribute(AssetAttribute value) {
        this.assetAttribute = value;
    }

    /**
     * Gets the value of the namedAttribute property.
     *
     * @return possible object is
     *         {@link GroupedDataType.NamedAttribute }
     */
    public NamedAttribute getNamedAttribute() {
        return namedAttribute;
    }

    /**
     * Sets the value of the namedAttribute property.
     *
     * @param value allowed object is
     *              {@link GroupedDataType.NamedAttribute }
     */
    public void setNamedAttribute(NamedAttribute value) {
        this.namedAttribute = value;
    }

    /**
     * Gets the value of the aggregateValue property.
     * <p/>
     * <p/>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the aggregateValue property.
     * <p/>
     * <p/>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getAggregateValue().add(newItem);
     * </pre>
     * <p/>
     * <p/>
     * Objects of the following type(s) are allowed in the list
     * {@link GroupedDataType.AggregateValue }
     */
    public List<AggregateValue> getAggregateValue() {
        // Created on first call. Each AggregateValue entry becomes one element, in list order.
        if (aggregateValue == null) {
            aggregateValue = new ArrayList<AggregateValue>();
        }
        return this.aggregateValue;
    }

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
        if (groupedData == null) {
            groupedData = new ArrayList<GroupedData>();
        }
        return this.groupedData;
    }

    // Local element wrapper. The scope argument GroupedDataType.class ties this AggregateValue
    // name to elements inside GroupedDataType, so it is not interchangeable with a global element
    // of the same name.
    public static class AggregateValue
        extends JAXBElement<AggregateValueType>
    {

        protected final static QName NAME = new QName("http://scap.nist.gov/schema/lightweight-asset-summary-results/1.0", "AggregateValue");

        public AggregateValue(AggregateValueType value) {
            super(NAME, ((Class) AggregateValueType.class), GroupedDataType.class, value);
        }

        public AggregateValue() {
            super(NAME, ((Class) AggregateValueType.class), GroupedDataType.class, null);
        }

    }

    // Local element scoped to GroupedDataType, like AggregateValue. Its value is an
    // AssetAttributeType.
    public static class AssetAttribute
        extends JAXBElement<AssetAttributeType>
    {

        protected final static QName NAME = new QName("http://scap.nist.gov/schema/lightweight-asset-summary-results/1.0", "AssetAttribute");

        public AssetAttribute(AssetAttributeType value) {
            super(NAME, ((Class) AssetAttributeType.class), GroupedDataType.class, value);
        }

        public AssetAttribute() {
            super(NAME, ((Class) AssetAttributeType.class), GroupedDataType.class, null);
        }

    }

    // Local element scoped to GroupedDataType that holds an AttributeType. An AggregateValueType
    // also fits here, because it extends AttributeType.
    public static class NamedAttribute
        extends JAXBElement<AttributeType>
    {

        protected final static QName NAME = new QName("http://scap.nist.gov/schema/lightweight-asset-summary-results/1.0", "NamedAttribute");

        public NamedAttribute(AttributeType value) {
            super(NAME, ((Class) AttributeType.class), GroupedDataType.class, value);
        }

        public NamedAttribute() {
            super(NAME, ((Class) AttributeType.class), GroupedDataType.class, null);
        }

    }
}
