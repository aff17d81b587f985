package com.belbeno.model.scap.jaxb.xccdf114;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlElementDecl;
import javax.xml.bind.annotation.XmlRegistry;
import javax.xml.namespace.QName;

/**
 * Creates the XCCDF 1.1.4 bindings and declares the sub element of texts.
 */
@XmlRegistry
public class ObjectFactory {

    private static final QName SUB_QNAME = new QName("http://checklists.nist.gov/xccdf/1.1", "sub");

    public Benchmark createBenchmark() {
        return new Benchmark();
    }

    public Status createStatus() {
        return new Status();
    }

    public Rule createRule() {
        return new Rule();
    }

    public Profile createProfile() {
        return new Profile();
    }

    public TextType createTextType() {
        return new TextType();
    }

    public TextWithSubType createTextWithSubType() {
        return new TextWithSubType();
    }

    public HtmlTextWithSubType createHtmlTextWithSubType() {
        return new HtmlTextWithSubType();
    }

    public VersionType createVersionType() {
        return new VersionType();
    }

    public SubType createSubType() {
        return new SubType();
    }

    @XmlElementDecl(namespace = "http://checklists.nist.gov/xccdf/1.1", name = "sub")
    public JAXBElement<SubType> createSub(SubType value) {
        return new JAXBElement<>(SUB_QNAME, SubType.class, null, value);
    }
}
