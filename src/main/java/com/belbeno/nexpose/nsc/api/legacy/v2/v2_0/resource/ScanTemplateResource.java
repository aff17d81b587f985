/*
 * Carries a scan template's identifier and display name for the API.
 */
package com.belbeno.nexpose.nsc.api.legacy.v2.v2_0.resource;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.belbeno.nexpose.nsc.api.legacy.v2.Resource;

public class ScanTemplateResource extends Resource
{
  private String m_scanTemplateID;
  private String m_name;

  public void setScanTemplateID(String pkId)
  {
    m_scanTemplateID = pkId;
  }

  /**
   * Serialized as "id", so JSON clients never see the scanTemplateID name.
   */
  @JsonProperty("id")
  public String getScanTemplateID()
  {
    return m_scanTemplateID;
  }

  public String getName()
  {
    return m_name;
  }

  public void setName(String name)
  {
    m_name = name;
  }
}
