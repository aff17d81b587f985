package com.belbeno.updater;

import java.io.Serializable;

/**
 * Describes an update package: its ID, the product it updates, when it was published and what it
 * does.
 */
public class UpdateDescriptor implements Serializable
{
   private static final long serialVersionUID = 1L;

   private final long m_id;
   private final long m_productID;
   private final long m_timestamp;
   private final String m_description;
   private final boolean m_autoApplied;

   public UpdateDescriptor(long id, long productID, long timestamp, String description, boolean autoApplied)
   {
      m_id = id;
      m_productID = productID;
      m_timestamp = timestamp;
      m_description = description;
      m_autoApplied = autoApplied;
   }

   public long getID()
   {
      return m_id;
   }

   public long getProductID()
   {
      return m_productID;
   }

   /**
    * @return when the update was published, in milliseconds since the epoch.
    */
   public long getTimestamp()
   {
      return m_timestamp;
   }

   public String getDescription()
   {
      return m_description;
   }

   /**
    * @return whether the update was already applied by an automatic content update.
    */
   public boolean isAutoApplied()
   {
      return m_autoApplied;
   }

   @Override
   public String toString()
   {
      return "Update " + m_id + " (product " + m_productID + ")";
   }
}
