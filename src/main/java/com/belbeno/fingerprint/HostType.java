package com.belbeno.fingerprint;

/**
 * The kinds of hosts an asset can be, with the ID under which they are stored.
 */
public enum HostType
{
   UNKNOWN(0, "unknown"),
   GUEST(1, "guest"),
   HYPERVISOR(2, "hypervisor"),
   PHYSICAL(3, "physical"),
   MOBILE(4, "mobile");

   private final int m_id;
   private final String m_name;

   HostType(int id, String name)
   {
      m_id = id;
      m_name = name;
   }

   public int getId()
   {
      return m_id;
   }

   public String getName()
   {
      return m_name;
   }

   /**
    * @return the key of the message that names this host type to users.
    */
   public String getResourceKey()
   {
      return "hostType." + m_name;
   }

   /**
    * @return the host type with the ID, or UNKNOWN.
    */
   public static HostType fromId(int id)
   {
      for (HostType type : values())
         if (type.m_id == id)
            return type;
      return UNKNOWN;
   }
}
