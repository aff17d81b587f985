/**
 * Gives this package's JAXB elements and types that name no namespace the asset-identification
 * namespace, and writes their child elements namespace-qualified.
 */
@XmlSchema(namespace = "http://scap.nist.gov/schema/asset-identification/1.0", elementFormDefault = XmlNsForm.QUALIFIED)
package com.belbeno.nexpose.report.exporters.cyberscope.jaxb;

import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;
