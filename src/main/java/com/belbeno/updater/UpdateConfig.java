package com.belbeno.updater;

import com.belbeno.scheduler.DailyRepeater;
import com.belbeno.scheduler.Schedule;

import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * How the product updates itself: whether it does, when (on its schedule and at startup), how
 * the updates are fetched (the transport, by its type), and which products' updates wait for an
 * administrator to approve them.
 */
public class UpdateConfig implements Cloneable
{
   /** The transport type of updates fetched through an HTTP proxy. */
   public static final byte PROXY_TRANSPORT = 4;

   /** The transport type of updates taken from a directory. */
   public static final byte OFFLINE_TRANSPORT = 8;

   private boolean m_disabled;
   private boolean m_globalManualApproval;
   private boolean m_contentAutoUpdateEnabled;
   private boolean m_startup = true;
   private byte m_transport = PROXY_TRANSPORT;
   private Set<Long> m_manualApprovalIDs = new LinkedHashSet<>();
   private Map<Byte, IUpdateTransportConfig> m_transportConfigs = new HashMap<>();
   private Schedule m_schedule;

   /**
    * Builds a configuration that checks for updates once a day, from now on.
    */
   public UpdateConfig()
   {
      m_schedule = new Schedule(new DailyRepeater(Calendar.getInstance(), 1));
   }

   public boolean isDisabled()
   {
      return m_disabled;
   }

   public void setDisabled()
   {
      m_disabled = true;
   }

   public boolean isGlobalManualApproval()
   {
      return m_globalManualApproval;
   }

   public void setGlobalManualApproval(boolean manualApproval)
   {
      m_globalManualApproval = manualApproval;
   }

   public boolean isContentAutoUpdateEnabled()
   {
      return m_contentAutoUpdateEnabled;
   }

   public void setContentAutoUpdateEnabled(boolean enabled)
   {
      m_contentAutoUpdateEnabled = enabled;
   }

   /**
    * @return whether updates are checked for at startup.
    */
   public boolean isStartup()
   {
      return m_startup;
   }

   public void setStartup(boolean startup)
   {
      m_startup = startup;
   }

   /**
    * @return the IDs of the products whose updates wait for approval.
    */
   public Set<Long> getManualApprovalIDs()
   {
      return m_manualApprovalIDs;
   }

   public void setManualApproval(long productID)
   {
      m_manualApprovalIDs.add(productID);
   }

   public void resetManualApprovalIDs()
   {
      m_manualApprovalIDs.clear();
   }

   public void setOfflineTransport()
   {
      m_transport = OFFLINE_TRANSPORT;
   }

   public void setProxyTransport()
   {
      m_transport = PROXY_TRANSPORT;
   }

   /**
    * @return the type of the transport in use.
    */
   public byte getTransport()
   {
      return m_transport;
   }

   /**
    * @return the configuration of the transport of the type, or null.
    */
   public IUpdateTransportConfig getTransportConfig(byte type)
   {
      return m_transportConfigs.get(type);
   }

   public void setTransportConfig(byte type, IUpdateTransportConfig config)
   {
      m_transportConfigs.put(type, config);
   }

   public Schedule getSchedule()
   {
      return m_schedule;
   }

   public void setSchedule(Schedule schedule)
   {
      m_schedule = schedule;
   }

   @Override
   public Object clone() throws CloneNotSupportedException
   {
      UpdateConfig copy = (UpdateConfig) super.clone();
      copy.m_manualApprovalIDs = new LinkedHashSet<>(m_manualApprovalIDs);
      copy.m_transportConfigs = new HashMap<>(m_transportConfigs);
      copy.m_schedule = m_schedule == null ? null : (Schedule) m_schedule.clone();
      return copy;
   }
}
