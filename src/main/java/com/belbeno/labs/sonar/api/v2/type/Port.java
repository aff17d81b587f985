package com.belbeno.labs.sonar.api.v2.type;

import com.google.gson.annotations.SerializedName;

/**
 * An open port of a host in the Sonar data.
 */
public class Port
{
   @SerializedName("port")
   private Integer m_port;

   @SerializedName("protocol")
   private String m_protocol;

   @SerializedName("source_date")
   private SimpleDate m_sourceDate;

   public Integer getPort()
   {
      return m_port;
   }

   public String getProtocol()
   {
      return m_protocol;
   }

   public SimpleDate getSourceDate()
   {
      return m_sourceDate;
   }
}
