package com.belbeno.service.dhcp;

import java.util.Objects;
import java.util.UUID;

/**
 * A configuration of DHCP discovery: it listens for DHCP traffic on a port and protocol from a
 * kind of source, or watches a directory at an address with a user name and password.
 */
public class DHCPConfiguration
{
   /** The states of a configuration on the DHCP service. */
   public enum Status
   {
      AVAILABLE,
      RUNNING,
      STOPPED,
      RETRY,
      FATAL_ERROR_NO_RETRY
   }

   /** The protocols that DHCP traffic is taken over. */
   public enum Protocol
   {
      TCP,
      UDP
   }

   /** The kinds of sources of DHCP traffic. */
   public enum Source
   {
      INFOBLOX_TRINZIC,
      MICROSOFT_DHCP
   }

   private final UUID m_id;
   private final String m_name;
   private final int m_port;
   private final Protocol m_protocol;
   private final Source m_source;
   private final String m_address;
   private final String m_userName;
   private final String m_password;

   public DHCPConfiguration(String name, int port, Protocol protocol, Source source, UUID id)
   {
      this(name, port, protocol, source, null, null, null, id);
   }

   /**
    * A configuration that watches a directory.
    */
   public DHCPConfiguration(String name, String address, String userName, String password, UUID id)
   {
      this(name, 0, null, null, address, userName, password, id);
   }

   private DHCPConfiguration(String name, int port, Protocol protocol, Source source, String address, String userName, String password, UUID id)
   {
      m_id = Objects.requireNonNull(id, "ID");
      m_name = name;
      m_port = port;
      m_protocol = protocol;
      m_source = source;
      m_address = address;
      m_userName = userName;
      m_password = password;
   }

   public UUID getID()
   {
      return m_id;
   }

   public String getName()
   {
      return m_name;
   }

   public int getPort()
   {
      return m_port;
   }

   public Protocol getProtocol()
   {
      return m_protocol;
   }

   public Source getSource()
   {
      return m_source;
   }

   public String getAddress()
   {
      return m_address;
   }

   public String getUserName()
   {
      return m_userName;
   }

   public String getPassword()
   {
      return m_password;
   }

   @Override
   public String toString()
   {
      return m_name + " (" + m_id + ")";
   }
}
