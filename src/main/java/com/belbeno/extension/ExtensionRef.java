package com.belbeno.extension;

import java.util.Objects;

/**
 * Names an extension (a plug-in) of the product.
 */
public class ExtensionRef
{
   private final String m_extensionName;

   public ExtensionRef(String extensionName)
   {
      m_extensionName = Objects.requireNonNull(extensionName, "extension name");
   }

   public String getExtensionName()
   {
      return m_extensionName;
   }

   @Override
   public boolean equals(Object obj)
   {
      return obj instanceof ExtensionRef && m_extensionName.equals(((ExtensionRef) obj).m_extensionName);
   }

   @Override
   public int hashCode()
   {
      return m_extensionName.hashCode();
   }

   @Override
   public String toString()
   {
      return m_extensionName;
   }
}
