/**
 * JAXB bindings of the SCAP 1.2 source data stream collections that the console reads: the data
 * streams, their checklists and the components that hold XCCDF benchmarks.
 */
@XmlSchema(namespace = "http://scap.nist.gov/schema/scap/source/1.2", elementFormDefault = XmlNsForm.QUALIFIED)
package com.belbeno.model.scap.jaxb.oval511.datastream;

import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;
