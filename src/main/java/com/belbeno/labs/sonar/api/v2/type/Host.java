package com.belbeno.labs.sonar.api.v2.type;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * A host of the Sonar data: its DNS records, ports and certificates.
 */
public class Host
{
   /** Builds hosts. */
   public static class HostBuilder
   {
      private final Host m_host = new Host();

      public HostBuilder addDns(DnsRecord record)
      {
         m_host.m_dnsRecords.add(record);
         return this;
      }

      public Host build()
      {
         return m_host;
      }
   }

   @SerializedName("dns")
   private List<DnsRecord> m_dnsRecords = new ArrayList<>();

   @SerializedName("ports")
   private List<Port> m_ports = new ArrayList<>();

   @SerializedName("processed_ports")
   private List<ProcessedPort> m_processedPorts = new ArrayList<>();

   @SerializedName("raw_ports")
   private List<RawPort> m_rawPorts = new ArrayList<>();

   @SerializedName("basic_certificates")
   private List<BasicCertificate> m_basicCertificates = new ArrayList<>();

   @SerializedName("certificates")
   private List<Certificate> m_certificates = new ArrayList<>();

   public List<DnsRecord> getDnsRecords()
   {
      return m_dnsRecords;
   }

   public List<Port> getPorts()
   {
      return m_ports;
   }

   public List<ProcessedPort> getProcessedPorts()
   {
      return m_processedPorts;
   }

   public List<RawPort> getRawPorts()
   {
      return m_rawPorts;
   }

   public List<BasicCertificate> getBasicCertificates()
   {
      return m_basicCertificates;
   }

   public List<Certificate> getCertificates()
   {
      return m_certificates;
   }
}
