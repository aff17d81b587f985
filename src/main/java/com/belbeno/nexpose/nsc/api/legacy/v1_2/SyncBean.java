/*
 * Holds the optional sync-id attribute that requests and responses share, so a response can echo
 * the ID of its request.
 */
package com.belbeno.nexpose.nsc.api.legacy.v1_2;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

@XmlType
@XmlAccessorType(XmlAccessType.NONE)
public class SyncBean {

  protected String m_syncID;

  /**
   * No-argument constructor, used when requests are built from XML.
   */
  public SyncBean() {

  }

  public SyncBean(String syncID) {
    setSyncID(syncID);
  }

  @XmlAttribute(name = "sync-id")
  public String getSyncID() {
    return m_syncID;
  }

  public void setSyncID(String syncID) {
    m_syncID = syncID;
  }

}
