package com.belbeno.service.dhcp.common;

/**
 * An asset seen in DHCP traffic: its IP address, host name, MAC address and when it was seen.
 */
public class DiscoveredAssetDTO
{
   private final String m_ip;
   private final String m_hostName;
   private final String m_macAddress;
   private final long m_timeDiscovered;

   public DiscoveredAssetDTO(String ip, String hostName, String macAddress, long timeDiscovered)
   {
      m_ip = ip;
      m_hostName = hostName;
      m_macAddress = macAddress;
      m_timeDiscovered = timeDiscovered;
   }

   public String getIp()
   {
      return m_ip;
   }

   public String getHostName()
   {
      return m_hostName;
   }

   public String getMacAddress()
   {
      return m_macAddress;
   }

   public long getTimeDiscovered()
   {
      return m_timeDiscovered;
   }
}
