package com.belbeno.nexpose.nsc.api.legacy.v1_2.engine;

import com.belbeno.nexpose.nsc.api.legacy.v1_2.MultiTenancyScope;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlType
@XmlAccessorType(XmlAccessType.NONE)
@XmlRootElement(name = "EngineDeleteRequest")
public class EngineDeleteRequest extends EngineInstanceRequest {

  /**
   * Scope of the engine to delete. The attribute is optional, so this stays null when the request
   * omits it; no default is applied here.
   */
  protected MultiTenancyScope m_scope;


  /**
   * Constructor.
   */
  public EngineDeleteRequest() {
    super();

  }

  /**
   * Returns the multi-tenancy scope of the engine to delete.
   *
   * @return The scope.
   */

  @XmlAttribute(name = "scope")
  public MultiTenancyScope getScope() {
    return m_scope;
  }

  /**
   * Sets the multi-tenancy scope of the engine to delete.
   *
   * @param m_scope The scope.
   */
  public void setScope(MultiTenancyScope m_scope) {
    this.m_scope = m_scope;
  }

}
