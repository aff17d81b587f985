package com.belbeno.scheduler;

import java.util.Calendar;
import java.util.Locale;

/**
 * Works out the first start of a schedule given in parts: the day of the week, the date (a number
 * or LAST), the month to start in, the occurrence of the day in the month (FIRST to FOURTH, 1 to 4
 * or LAST), and the hour and minute. Parts that do not apply to the type are ignored. The start is
 * the first such time from now on.
 */
public class StartTimeCalculator
{
   private static final String[] OCCURRENCES = { "FIRST", "SECOND", "THIRD", "FOURTH" };

   public Calendar calculate(ScheduleType type, String day, String date, String startMonth, String occurrence, Integer hour, Integer minute)
   {
      Calendar now = Calendar.getInstance();
      Calendar start = (Calendar) now.clone();
      start.set(Calendar.HOUR_OF_DAY, hour == null ? 0 : hour);
      start.set(Calendar.MINUTE, minute == null ? 0 : minute);
      start.set(Calendar.SECOND, 0);
      start.set(Calendar.MILLISECOND, 0);
      Integer weekday = weekday(day) != null ? weekday(day) : weekday(occurrence);
      if (type == ScheduleType.MONTHLY_DATE || type == ScheduleType.MONTHLY_DAY)
      {
         Integer month = month(startMonth);
         for (int step = 0; step < 24; step++)
         {
            Calendar candidate = (Calendar) start.clone();
            candidate.set(Calendar.DAY_OF_MONTH, 1);
            candidate.add(Calendar.MONTH, step);
            if (month != null && candidate.get(Calendar.MONTH) != month)
               continue;
            if (type == ScheduleType.MONTHLY_DATE)
               candidate.set(Calendar.DAY_OF_MONTH, "LAST".equalsIgnoreCase(date) || date == null ? candidate.getActualMaximum(Calendar.DAY_OF_MONTH)
                  : Math.min(Integer.parseInt(date.trim()), candidate.getActualMaximum(Calendar.DAY_OF_MONTH)));
            else
            {
               candidate.set(Calendar.DAY_OF_WEEK, weekday == null ? start.get(Calendar.DAY_OF_WEEK) : weekday);
               candidate.set(Calendar.DAY_OF_WEEK_IN_MONTH, position(weekday(day) != null ? occurrence : day));
            }
            if (!candidate.before(now))
               return candidate;
         }
         return start;
      }
      if (weekday != null && type == ScheduleType.WEEKLY)
      {
         while (start.get(Calendar.DAY_OF_WEEK) != weekday || start.before(now))
            start.add(Calendar.DAY_OF_YEAR, 1);
      }
      else while (start.before(now))
         start.add(type == ScheduleType.HOURLY ? Calendar.HOUR_OF_DAY : Calendar.DAY_OF_YEAR, 1);
      return start;
   }

   private static Integer weekday(String name)
   {
      if (name == null)
         return null;
      String[] names = { "SUNDAY", "MONDAY", "TUESDAY", "WEDNESDAY", "THURSDAY", "FRIDAY", "SATURDAY" };
      for (int index = 0; index < names.length; index++)
         if (names[index].startsWith(name.trim().toUpperCase(Locale.ENGLISH)) && name.trim().length() >= 2)
            return Calendar.SUNDAY + index;
      return null;
   }

   private static Integer month(String name)
   {
      if (name == null || name.trim().isEmpty())
         return null;
      String value = name.trim().toUpperCase(Locale.ENGLISH);
      if (value.matches("\\d+"))
         return Integer.parseInt(value) - 1;
      String[] names = { "JANUARY", "FEBRUARY", "MARCH", "APRIL", "MAY", "JUNE", "JULY", "AUGUST", "SEPTEMBER", "OCTOBER", "NOVEMBER", "DECEMBER" };
      for (int index = 0; index < names.length; index++)
         if (names[index].startsWith(value) && value.length() >= 3)
            return index;
      return null;
   }

   private static int position(String occurrence)
   {
      if (occurrence == null || "LAST".equalsIgnoreCase(occurrence.trim()))
         return -1;
      String value = occurrence.trim().toUpperCase(Locale.ENGLISH);
      if (value.matches("\\d+"))
         return Integer.parseInt(value);
      for (int index = 0; index < OCCURRENCES.length; index++)
         if (OCCURRENCES[index].equals(value))
            return index + 1;
      return -1;
   }
}
