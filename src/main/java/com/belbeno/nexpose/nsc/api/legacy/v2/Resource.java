package com.belbeno.nexpose.nsc.api.legacy.v2;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Base of the 2.x API resources: every resource carries the URL it can be read back from. A bare
 * Resource is a link to another resource.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class Resource
{
  private String m_url;

  public Resource()
  {
  }

  public Resource(String url)
  {
    m_url = url;
  }

  @JsonProperty("url")
  public String getUrl()
  {
    return m_url;
  }

  public void setUrl(String url)
  {
    m_url = url;
  }
}
