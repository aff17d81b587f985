/*
 * Typed integer key for global distribution records, wrapping a boxed Integer. A null ID makes
 * toString throw NullPointerException.
 */
package com.belbeno.nexpose.admin;

import com.belbeno.model.identity.typesafe.TypeSafeIntegerID;

public class GlobalDistributionID extends TypeSafeIntegerID {
  private Integer m_globalDistributionID;

  public GlobalDistributionID(final Integer id) {
    m_globalDistributionID = id;
  }

  @Override
  public Integer getID() {
    return m_globalDistributionID;
  }

  @Override
  public String toString() {
    return getID().toString();
  }
}
