package com.belbeno.scheduler;

import java.util.Calendar;
import java.util.Comparator;

/**
 * Compares repeaters by their schedule (type, interval, local start time and end), whatever time
 * zone their times are in: two repeaters that start at 9:00 on the same date compare equal even
 * if one is in another zone. Repeaters that are equal compare as 0; others are ordered by start.
 */
public class TimezoneAgnosticRepeaterComparator implements Comparator<Repeater>
{
   @Override
   public int compare(Repeater first, Repeater second)
   {
      int result = Long.compare(localTime(first.getStartTime()), localTime(second.getStartTime()));
      if (result == 0)
         result = String.valueOf(first.getScheduleType()).compareTo(String.valueOf(second.getScheduleType()));
      if (result == 0)
         result = Integer.compare(first.getInterval(), second.getInterval());
      if (result == 0)
         result = Long.compare(localTime(first.getNotValidAfter()), localTime(second.getNotValidAfter()));
      if (result == 0)
         result = Long.compare(first.getMaxExecutionMS(), second.getMaxExecutionMS());
      if (result == 0)
         result = Boolean.compare(first.isEnabled(), second.isEnabled());
      return result;
   }

   /**
    * @return the time with its zone's offset added, so that equal wall clock times are equal.
    */
   private static long localTime(Calendar time)
   {
      return time == null ? Long.MIN_VALUE : time.getTimeInMillis() + time.getTimeZone().getOffset(time.getTimeInMillis());
   }
}
