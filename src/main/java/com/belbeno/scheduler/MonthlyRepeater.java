package com.belbeno.scheduler;

import java.util.Calendar;

/**
 * Repeats every interval months, either on the date of the start time (the last day of shorter
 * months), or on its day of the week in the same week of the month. When it iterates on the last,
 * it runs on the last day, or the last such day of the week, of each month.
 */
public class MonthlyRepeater extends Repeater
{
   private static final long serialVersionUID = 1L;

   private final boolean m_byDate;
   private boolean m_iterateOnLast;

   public MonthlyRepeater(Calendar startTime, int interval, boolean byDate)
   {
      this(startTime, null, interval, byDate);
   }

   public MonthlyRepeater(Calendar startTime, Calendar notValidAfter, int interval, boolean byDate)
   {
      super(startTime, notValidAfter, interval);
      m_byDate = byDate;
   }

   /**
    * @return whether it repeats on the date, rather than on the day of the week.
    */
   public boolean isByDate()
   {
      return m_byDate;
   }

   public boolean isIterateOnLast()
   {
      return m_iterateOnLast;
   }

   public void setIterateOnLast(boolean iterateOnLast)
   {
      m_iterateOnLast = iterateOnLast;
   }

   @Override
   public String getScheduleType()
   {
      return m_byDate ? ScheduleType.MONTHLY_DATE.getCode() : ScheduleType.MONTHLY_DAY.getCode();
   }

   @Override
   protected Calendar advance(Calendar run, int count)
   {
      Calendar next = (Calendar) run.clone();
      if (m_byDate)
      {
         next.add(Calendar.MONTH, count * getInterval());
         if (m_iterateOnLast)
            next.set(Calendar.DAY_OF_MONTH, next.getActualMaximum(Calendar.DAY_OF_MONTH));
         return next;
      }
      int dayOfWeek = run.get(Calendar.DAY_OF_WEEK);
      int week = run.get(Calendar.DAY_OF_WEEK_IN_MONTH);
      next.set(Calendar.DAY_OF_MONTH, 1);
      next.add(Calendar.MONTH, count * getInterval());
      next.set(Calendar.DAY_OF_WEEK, dayOfWeek);
      next.set(Calendar.DAY_OF_WEEK_IN_MONTH, m_iterateOnLast ? -1 : week);
      next.getTimeInMillis();
      return next;
   }

   @Override
   public boolean equals(Object obj)
   {
      return super.equals(obj) && m_byDate == ((MonthlyRepeater) obj).m_byDate && m_iterateOnLast == ((MonthlyRepeater) obj).m_iterateOnLast;
   }
}
