package com.belbeno.labs.sonar.api.v2.type;

import com.google.gson.annotations.SerializedName;

/**
 * A certificate that a host of the Sonar data presented, by its SHA-1 fingerprint.
 */
public class BasicCertificate
{
   @SerializedName("sha1_fingerprint")
   private String m_sha1Fingerprint;

   @SerializedName("source_date")
   private SimpleDate m_sourceDate;

   public String getSha1Fingerprint()
   {
      return m_sha1Fingerprint;
   }

   public SimpleDate getSourceDate()
   {
      return m_sourceDate;
   }
}
