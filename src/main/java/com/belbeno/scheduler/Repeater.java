package com.belbeno.scheduler;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Objects;

/**
 * When a job runs: first at the start time, then every interval (in the unit of the subclass), and
 * never after the time it is not valid after, if one is set. An interval of 0 runs once. A run
 * may take at most the maximum execution time, if one is set (0 means none).
 */
public abstract class Repeater implements Serializable, Cloneable
{
   private static final long serialVersionUID = 1L;

   private Calendar m_startTime;
   private Calendar m_notValidAfter;
   private int m_interval;
   private boolean m_enabled = true;
   private long m_maxExecutionMS;
   private boolean m_adHoc;

   protected Repeater()
   {
   }

   protected Repeater(Calendar startTime, Calendar notValidAfter, int interval)
   {
      if (startTime == null)
         throw new IllegalArgumentException("The start time cannot be null.");
      if (interval < 0)
         throw new IllegalArgumentException("The interval cannot be negative.");
      m_startTime = (Calendar) startTime.clone();
      m_notValidAfter = notValidAfter == null ? null : (Calendar) notValidAfter.clone();
      m_interval = interval;
   }

   /**
    * @return the code of the {@link ScheduleType} of this repeater.
    */
   public abstract String getScheduleType();

   /**
    * @return the run that follows the given one, {@code count} intervals on.
    */
   protected abstract Calendar advance(Calendar run, int count);

   public Calendar getStartTime()
   {
      return m_startTime;
   }

   public void setStartTime(Calendar startTime)
   {
      m_startTime = startTime;
   }

   public Calendar getNotValidAfter()
   {
      return m_notValidAfter;
   }

   public int getInterval()
   {
      return m_interval;
   }

   public boolean isEnabled()
   {
      return m_enabled;
   }

   public void setEnabled(boolean enabled)
   {
      m_enabled = enabled;
   }

   public long getMaxExecutionMS()
   {
      return m_maxExecutionMS;
   }

   public void setMaxExecutionMS(long maxExecutionMS)
   {
      m_maxExecutionMS = maxExecutionMS;
   }

   /**
    * @return whether the repeater was made for a single run that a user asked for.
    */
   public boolean isAdHoc()
   {
      return m_adHoc;
   }

   public void setAdHoc(boolean adHoc)
   {
      m_adHoc = adHoc;
   }

   /**
    * @return the next run after now, or null if there is none.
    */
   public Calendar getNextRunTime()
   {
      return getNextRunTime(Calendar.getInstance());
   }

   /**
    * @return the first run after the given time, or null if there is none.
    */
   public Calendar getNextRunTime(Calendar after)
   {
      Calendar run = (Calendar) m_startTime.clone();
      if (run.after(after))
         return valid(run);
      if (m_interval == 0)
         return null;
      int count = 1;
      Calendar next = advance(m_startTime, count);
      while (!next.after(after))
      {
         count++;
         next = advance(m_startTime, count);
      }
      return valid(next);
   }

   private Calendar valid(Calendar run)
   {
      return m_notValidAfter != null && run.after(m_notValidAfter) ? null : run;
   }

   @Override
   public Object clone() throws CloneNotSupportedException
   {
      Repeater copy = (Repeater) super.clone();
      copy.m_startTime = m_startTime == null ? null : (Calendar) m_startTime.clone();
      copy.m_notValidAfter = m_notValidAfter == null ? null : (Calendar) m_notValidAfter.clone();
      return copy;
   }

   @Override
   public boolean equals(Object obj)
   {
      if (obj == null || obj.getClass() != getClass())
         return false;
      Repeater other = (Repeater) obj;
      return m_interval == other.m_interval && m_enabled == other.m_enabled && m_maxExecutionMS == other.m_maxExecutionMS
         && Objects.equals(m_startTime, other.m_startTime) && Objects.equals(m_notValidAfter, other.m_notValidAfter);
   }

   @Override
   public int hashCode()
   {
      return Objects.hash(m_startTime == null ? null : m_startTime.getTimeInMillis(), m_interval);
   }

   @Override
   public String toString()
   {
      return getClass().getSimpleName() + " [start " + (m_startTime == null ? null : m_startTime.getTime()) + ", interval " + m_interval
         + (m_notValidAfter == null ? "" : ", until " + m_notValidAfter.getTime()) + (m_enabled ? "" : ", disabled") + "]";
   }
}
