package com.belbeno.model.scap.jaxb.xccdf12;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The facts about the target of a test result.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "targetFactsType", propOrder = { "facts" })
public class TargetFactsType {

    @XmlElement(name = "fact")
    protected List<FactType> facts;

    public List<FactType> getFacts() {
        if (facts == null) {
            facts = new ArrayList<>();
        }
        return facts;
    }
}
