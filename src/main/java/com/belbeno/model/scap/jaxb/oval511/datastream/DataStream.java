package com.belbeno.model.scap.jaxb.oval511.datastream;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * A data stream of a collection: its ID and the references to its checklists (XCCDF benchmarks).
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "data-stream")
public class DataStream {

    @XmlElement(name = "checklists")
    protected RefListType checklists;
    @XmlAttribute(name = "id", required = true)
    protected String id;

    public RefListType getChecklists() {
        if (checklists == null) {
            checklists = new RefListType();
        }
        return checklists;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }
}
