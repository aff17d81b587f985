/*
 * Two multi-tenancy scopes, written in XML as "global" and "silo".
 */
package com.belbeno.nexpose.nsc.api.legacy.v1_2;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

/**
 * Enumerates the multi-tenancy scope types.
 */
@XmlType
@XmlEnum
public enum MultiTenancyScope {

  @XmlEnumValue("global")
  GLOBAL("global"),
  @XmlEnumValue("silo")
  SILO("silo");

  private final String m_scope;

  /**
   * Matches the exact lower-case name, so "global" gives GLOBAL while "Global", an unknown word or
   * null gives null.
   */
  public static MultiTenancyScope getMultiTenancyScope(String scope) {

    if (GLOBAL.toString().equals(scope)) {
      return GLOBAL;
    }
    if (SILO.toString().equals(scope)) {
      return SILO;
    }

    return null;
  }

  public String toString() {
    return m_scope;
  }

  private MultiTenancyScope(String scope) {
    m_scope = scope;
  }
}
