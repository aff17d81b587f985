package com.belbeno.scheduler;

import java.util.Calendar;
import java.util.Objects;

/**
 * A repeater that runs when the repeater it wraps runs, and adds settings of its own in
 * subclasses.
 */
public class RepeaterWrapper extends Repeater
{
   private static final long serialVersionUID = 1L;

   private Repeater m_repeater;

   public RepeaterWrapper(Repeater repeater)
   {
      if (repeater == null)
         throw new IllegalArgumentException("The repeater cannot be null.");
      m_repeater = repeater;
   }

   public Repeater getRepeater()
   {
      return m_repeater;
   }

   @Override
   public String getScheduleType()
   {
      return m_repeater.getScheduleType();
   }

   @Override
   protected Calendar advance(Calendar run, int count)
   {
      return m_repeater.advance(run, count);
   }

   @Override
   public Calendar getStartTime()
   {
      return m_repeater.getStartTime();
   }

   @Override
   public void setStartTime(Calendar startTime)
   {
      m_repeater.setStartTime(startTime);
   }

   @Override
   public Calendar getNotValidAfter()
   {
      return m_repeater.getNotValidAfter();
   }

   @Override
   public int getInterval()
   {
      return m_repeater.getInterval();
   }

   @Override
   public boolean isEnabled()
   {
      return m_repeater.isEnabled();
   }

   @Override
   public void setEnabled(boolean enabled)
   {
      m_repeater.setEnabled(enabled);
   }

   @Override
   public long getMaxExecutionMS()
   {
      return m_repeater.getMaxExecutionMS();
   }

   @Override
   public void setMaxExecutionMS(long maxExecutionMS)
   {
      m_repeater.setMaxExecutionMS(maxExecutionMS);
   }

   @Override
   public Calendar getNextRunTime(Calendar after)
   {
      return m_repeater.getNextRunTime(after);
   }

   @Override
   public Object clone() throws CloneNotSupportedException
   {
      RepeaterWrapper copy = (RepeaterWrapper) super.clone();
      copy.m_repeater = (Repeater) m_repeater.clone();
      return copy;
   }

   @Override
   public boolean equals(Object obj)
   {
      return obj instanceof RepeaterWrapper && Objects.equals(m_repeater, ((RepeaterWrapper) obj).m_repeater);
   }

   @Override
   public int hashCode()
   {
      return m_repeater.hashCode();
   }

   @Override
   public String toString()
   {
      return m_repeater.toString();
   }
}
