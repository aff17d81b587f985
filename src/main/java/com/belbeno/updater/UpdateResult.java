package com.belbeno.updater;

import java.util.ArrayList;
import java.util.List;

/**
 * The outcome of a round of updates: its status, how many content and product updates were new,
 * downloaded, approved and applied, and the errors met.
 */
public class UpdateResult
{
   /** The status of a round of updates. */
   public enum UpdateStatus
   {
      /** There were no updates. */
      NONE,
      SUCCESS,
      /** Updates were not processed, for instance because processing is disabled. */
      SKIPPED,
      FAIL
   }

   private UpdateStatus m_status = UpdateStatus.NONE;
   private final List<String> m_errors = new ArrayList<>();
   private int m_totalNew;
   private int m_contentDownloaded;
   private int m_productDownloaded;
   private int m_contentApproved;
   private int m_productApproved;
   private int m_contentApplied;
   private int m_productApplied;

   public UpdateStatus getStatus()
   {
      return m_status;
   }

   public void setStatus(UpdateStatus status)
   {
      m_status = status;
   }

   public List<String> getErrors()
   {
      return m_errors;
   }

   public void addError(String error)
   {
      m_errors.add(error);
   }

   public int getTotalNew()
   {
      return m_totalNew;
   }

   public int getContentDownloaded()
   {
      return m_contentDownloaded;
   }

   public int getProductDownloaded()
   {
      return m_productDownloaded;
   }

   public int getContentApproved()
   {
      return m_contentApproved;
   }

   public int getProductApproved()
   {
      return m_productApproved;
   }

   public int getContentApplied()
   {
      return m_contentApplied;
   }

   public int getProductApplied()
   {
      return m_productApplied;
   }

   /**
    * Counts an update seen in this round, as content or product, by how far it got.
    */
   public void count(boolean product, boolean downloaded, boolean approved, boolean applied)
   {
      m_totalNew++;
      if (downloaded)
      {
         if (product)
            m_productDownloaded++;
         else
            m_contentDownloaded++;
      }
      if (approved)
      {
         if (product)
            m_productApproved++;
         else
            m_contentApproved++;
      }
      if (applied)
      {
         if (product)
            m_productApplied++;
         else
            m_contentApplied++;
      }
   }
}
