package com.belbeno.usermanage;

/**
 * A role known only by its name, as an authentication source grants it.
 */
public class BaseRole implements IRole
{
   private final String m_name;

   public BaseRole(String name)
   {
      m_name = name;
   }

   @Override
   public String getName()
   {
      return m_name;
   }

   @Override
   public boolean equals(Object obj)
   {
      return obj instanceof BaseRole && m_name.equals(((BaseRole) obj).m_name);
   }

   @Override
   public int hashCode()
   {
      return m_name.hashCode();
   }

   @Override
   public String toString()
   {
      return m_name;
   }
}
