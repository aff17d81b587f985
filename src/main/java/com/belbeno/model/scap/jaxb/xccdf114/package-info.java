/**
 * JAXB bindings of the XCCDF 1.1.4 elements that the console reads from benchmarks and writes
 * into reports; elements that are not bound are skipped when a document is read.
 */
@XmlSchema(namespace = "http://checklists.nist.gov/xccdf/1.1", elementFormDefault = XmlNsForm.QUALIFIED)
package com.belbeno.model.scap.jaxb.xccdf114;

import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;
