package com.belbeno.model.scap.jaxb.xccdf114;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAnyElement;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlMixed;
import javax.xml.bind.annotation.XmlType;

/**
 * A text that may hold XHTML markup and references (sub elements) to values, such as the
 * description of a benchmark: its content is the text pieces, the references and the markup
 * elements in order.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "htmlTextWithSubType", propOrder = { "content" })
public class HtmlTextWithSubType {

    @XmlElementRef(name = "sub", namespace = "http://checklists.nist.gov/xccdf/1.1", type = javax.xml.bind.JAXBElement.class, required = false)
    @XmlMixed
    @XmlAnyElement(lax = true)
    protected List<Object> content;
    @XmlAttribute(name = "lang", namespace = "http://www.w3.org/XML/1998/namespace")
    protected String lang;

    public List<Object> getContent() {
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
