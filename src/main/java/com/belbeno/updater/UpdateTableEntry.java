package com.belbeno.updater;

import java.io.Serializable;

/**
 * An update known to the update table, with whether it was approved and applied.
 */
public class UpdateTableEntry implements Serializable
{
   private static final long serialVersionUID = 1L;

   private final UpdateDescriptor m_descriptor;
   private boolean m_approved;
   private boolean m_applied;

   public UpdateTableEntry(UpdateDescriptor descriptor, boolean approved, boolean applied)
   {
      m_descriptor = descriptor;
      m_approved = approved;
      m_applied = applied;
   }

   public UpdateDescriptor getDescriptor()
   {
      return m_descriptor;
   }

   public boolean isApproved()
   {
      return m_approved;
   }

   public boolean isApplied()
   {
      return m_applied;
   }

   void setApplied()
   {
      m_approved = true;
      m_applied = true;
   }
}
