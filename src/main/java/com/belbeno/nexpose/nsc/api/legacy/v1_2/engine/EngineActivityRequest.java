/*
 * Declares the XML root element for asking which scans an engine is running; the handler reads the
 * engine ID through the inherited getEngineID.
 */
package com.belbeno.nexpose.nsc.api.legacy.v1_2.engine;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlType
@XmlAccessorType(XmlAccessType.NONE)
@XmlRootElement(name = "EngineActivityRequest")
public class EngineActivityRequest extends EngineInstanceRequest {
}
