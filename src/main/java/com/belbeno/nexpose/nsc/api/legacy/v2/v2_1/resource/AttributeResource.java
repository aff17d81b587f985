/*
 * Key/value pair whose setters return the same instance so calls can be chained, e.g. new
 * AttributeResource().setKey(k).setValue(v).
 */
package com.belbeno.nexpose.nsc.api.legacy.v2.v2_1.resource;

public class AttributeResource {
  private String m_key;
  private String m_value;

  public String getKey() {
    return m_key;
  }

  public AttributeResource setKey(String m_key) {
    this.m_key = m_key;
    return this;
  }

  public String getValue() {
    return m_value;
  }

  public AttributeResource setValue(String m_value) {
    this.m_value = m_value;
    return this;
  }
}
