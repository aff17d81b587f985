package com.belbeno.labs.sonar.api.v2.type;

import com.google.gson.annotations.SerializedName;

/**
 * A DNS record of the Sonar data: a domain name, the IP address it resolved to, and when.
 */
public class DnsRecord
{
   @SerializedName("ip_address")
   private String m_ipAddress;

   @SerializedName("domain_name")
   private String m_domainName;

   @SerializedName("source_date")
   private SimpleDate m_sourceDate;

   public String getIpAddress()
   {
      return m_ipAddress;
   }

   public String getDomainName()
   {
      return m_domainName;
   }

   public SimpleDate getSourceDate()
   {
      return m_sourceDate;
   }
}
