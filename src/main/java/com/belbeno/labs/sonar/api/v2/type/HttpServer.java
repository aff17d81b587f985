package com.belbeno.labs.sonar.api.v2.type;

import com.google.gson.annotations.SerializedName;

/**
 * An HTTP server in the Sonar data, with what its fingerprint matched.
 */
public class HttpServer
{
   @SerializedName("recog")
   private Recog m_recog;

   public Recog getRecog()
   {
      return m_recog;
   }
}
