package com.belbeno.model.scap.jaxb.xccdf114;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlMixed;
import javax.xml.bind.annotation.XmlType;

/**
 * A text that may hold references (sub elements) to values, such as the title of a profile: its
 * content is the text pieces and the references in order.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "textWithSubType", propOrder = { "content" })
public class TextWithSubType {

    @XmlElementRef(name = "sub", namespace = "http://checklists.nist.gov/xccdf/1.1", type = javax.xml.bind.JAXBElement.class, required = false)
    @XmlMixed
    protected List<Serializable> content;
    @XmlAttribute(name = "lang", namespace = "http://www.w3.org/XML/1998/namespace")
    protected String lang;

    public List<Serializable> getContent() {
        if (content == null) {
            content = new ArrayList<>();
        }
        return content;
    }

    public String getLang() {
        return lang;
    }

    public void setLang(String lang) {
        this.lang = lang;
    }
}
