/**
 * JAXB bindings of the XCCDF 1.2 elements that the console reads from benchmarks and data
 * streams; elements that are not bound are skipped when a document is read.
 */
@XmlSchema(namespace = "http://checklists.nist.gov/xccdf/1.2", elementFormDefault = XmlNsForm.QUALIFIED)
package com.belbeno.model.scap.jaxb.xccdf12;

import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;
