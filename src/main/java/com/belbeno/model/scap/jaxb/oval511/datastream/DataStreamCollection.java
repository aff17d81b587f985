package com.belbeno.model.scap.jaxb.oval511.datastream;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * A SCAP source data stream collection: its ID, its data streams and its components.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "dataStreams", "components" })
@XmlRootElement(name = "data-stream-collection")
public class DataStreamCollection {

    @XmlElement(name = "data-stream", required = true)
    protected List<DataStream> dataStreams;
    @XmlElement(name = "component", required = true)
    protected List<Component> components;
    @XmlAttribute(name = "id", required = true)
    protected String id;

    public List<DataStream> getDataStreams() {
        if (dataStreams == null) {
            dataStreams = new ArrayList<>();
        }
        return dataStreams;
    }

    public List<Component> getComponents() {
        if (components == null) {
            components = new ArrayList<>();
        }
        return components;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }
}
