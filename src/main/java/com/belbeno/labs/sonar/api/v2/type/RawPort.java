package com.belbeno.labs.sonar.api.v2.type;

import com.google.gson.annotations.SerializedName;

/**
 * A port of a host in the Sonar data, as scanned, which may have no number.
 */
public class RawPort
{
   @SerializedName("port")
   private Integer m_port;

   @SerializedName("source_date")
   private SimpleDate m_sourceDate;

   public Integer getPort()
   {
      return m_port;
   }

   public SimpleDate getSourceDate()
   {
      return m_sourceDate;
   }
}
