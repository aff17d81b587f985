/*
 * Declares the XML root element for asking for one engine's configuration; the engine ID comes
 * from the inherited EngineInstanceRequest.
 */
package com.belbeno.nexpose.nsc.api.legacy.v1_2.engine;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlType
@XmlAccessorType(XmlAccessType.NONE)
@XmlRootElement(name = "EngineConfigRequest")
public class EngineConfigRequest extends EngineInstanceRequest {
}
