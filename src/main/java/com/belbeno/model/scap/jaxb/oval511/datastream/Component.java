package com.belbeno.model.scap.jaxb.oval511.datastream;

import com.belbeno.model.scap.jaxb.xccdf12.Benchmark;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * A component of a data stream collection: its ID and, for a checklist, the XCCDF 1.2 benchmark
 * that it holds.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "component")
public class Component {

    @XmlElement(name = "Benchmark", namespace = "http://checklists.nist.gov/xccdf/1.2")
    protected Benchmark benchmark;
    @XmlAttribute(name = "id", required = true)
    protected String id;

    public Benchmark getBenchmark() {
        return benchmark;
    }

    public void setBenchmark(Benchmark benchmark) {
        this.benchmark = benchmark;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }
}
