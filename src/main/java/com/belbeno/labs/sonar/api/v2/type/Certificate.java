package com.belbeno.labs.sonar.api.v2.type;

import com.google.gson.annotations.SerializedName;
import java.util.Map;

/**
 * The details of a certificate of the Sonar data.
 */
public class Certificate
{
   @SerializedName("details")
   private Map<String, Object> m_details;

   public Map<String, Object> getDetails()
   {
      return m_details;
   }
}
