package com.belbeno.model.scap.jaxb.oval511.datastream;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * A list of references to components, such as the checklists of a data stream.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "refListType")
public class RefListType {

    @XmlElement(name = "component-ref", required = true)
    protected List<ComponentRef> componentReves;

    public List<ComponentRef> getComponentReves() {
        if (componentReves == null) {
            componentReves = new ArrayList<>();
        }
        return componentReves;
    }
}
