package com.belbeno.scheduler;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

/**
 * A set of repeaters, identified by an ID: a job on this schedule runs whenever one of its
 * enabled repeaters runs.
 */
public class Schedule implements Serializable, Cloneable
{
   private static final long serialVersionUID = 1L;

   private String m_id;
   private List<Repeater> m_repeaters = new ArrayList<>();

   /**
    * Builds an empty schedule with a new ID.
    */
   public Schedule()
   {
      this(UUID.randomUUID().toString());
   }

   public Schedule(Repeater repeater)
   {
      this();
      addRepeater(repeater);
   }

   private Schedule(String id)
   {
      m_id = id;
   }

   /**
    * @return an empty schedule with the given ID.
    */
   public static Schedule newSchedule(String id)
   {
      return new Schedule(id);
   }

   public String getID()
   {
      return m_id;
   }

   public void addRepeater(Repeater repeater)
   {
      if (repeater == null)
         throw new IllegalArgumentException("The repeater cannot be null.");
      m_repeaters.add(repeater);
   }

   public Iterator<Repeater> getRepeaters()
   {
      return m_repeaters.iterator();
   }

   /**
    * @return the first repeater, or null if there is none.
    */
   public Repeater firstRepeater()
   {
      return m_repeaters.isEmpty() ? null : m_repeaters.get(0);
   }

   /**
    * @return the earliest next run of the enabled repeaters, or null if none runs again.
    */
   public ScheduleTime nextRunTime()
   {
      ScheduleTime next = null;
      for (Repeater repeater : m_repeaters)
      {
         if (!repeater.isEnabled())
            continue;
         Calendar time = repeater.getNextRunTime();
         if (time != null && (next == null || time.before(next.getNextRunTime())))
            next = new ScheduleTime(repeater, time);
      }
      return next;
   }

   /**
    * @return whether the other schedule has equal repeaters in the same order, whatever its ID.
    */
   public boolean isEqualTo(Schedule other)
   {
      return other != null && m_repeaters.equals(other.m_repeaters);
   }

   @Override
   public Object clone() throws CloneNotSupportedException
   {
      Schedule copy = (Schedule) super.clone();
      copy.m_repeaters = new ArrayList<>();
      for (Repeater repeater : m_repeaters)
         copy.m_repeaters.add((Repeater) repeater.clone());
      return copy;
   }

   @Override
   public boolean equals(Object obj)
   {
      return obj != null && obj.getClass() == getClass() && Objects.equals(m_id, ((Schedule) obj).m_id) && isEqualTo((Schedule) obj);
   }

   @Override
   public int hashCode()
   {
      return Objects.hash(m_id, m_repeaters);
   }

   /**
    * The schedule as the schedule listings show it: its repeaters.
    */
   @Override
   public String toString()
   {
      StringBuilder text = new StringBuilder();
      for (Repeater repeater : m_repeaters)
         text.append(text.length() == 0 ? "" : ", ").append(repeater);
      return text.toString();
   }
}
