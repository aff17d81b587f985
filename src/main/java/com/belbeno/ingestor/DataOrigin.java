package com.belbeno.ingestor;

import java.util.Date;

/**
 * Where ingested data came from: the event (such as a scan) that produced it, the type of that
 * event, the path it was read from, if any, and when it was produced.
 */
public class DataOrigin
{
   private final Long m_eventID;
   private final String m_type;
   private final String m_path;
   private final Date m_time;

   public DataOrigin(Long eventID, String type, String path, Date time)
   {
      m_eventID = eventID;
      m_type = type;
      m_path = path;
      m_time = time;
   }

   public Long getEventID()
   {
      return m_eventID;
   }

   public String getType()
   {
      return m_type;
   }

   public String getPath()
   {
      return m_path;
   }

   public Date getTime()
   {
      return m_time;
   }

   @Override
   public String toString()
   {
      return m_type + " " + m_eventID + (m_path == null ? "" : " (" + m_path + ")");
   }
}
