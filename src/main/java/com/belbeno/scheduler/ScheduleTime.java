package com.belbeno.scheduler;

import java.util.Calendar;

/**
 * The next run of a schedule, with the repeater that runs it.
 */
public class ScheduleTime
{
   private final Repeater m_repeater;
   private final Calendar m_nextRunTime;

   public ScheduleTime(Repeater repeater, Calendar nextRunTime)
   {
      m_repeater = repeater;
      m_nextRunTime = nextRunTime;
   }

   public Repeater getRepeater()
   {
      return m_repeater;
   }

   public Calendar getNextRunTime()
   {
      return m_nextRunTime;
   }
}
