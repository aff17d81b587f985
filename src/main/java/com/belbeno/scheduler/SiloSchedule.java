package com.belbeno.scheduler;

/**
 * What is scheduled in a silo: its scans, the blackouts of its sites and its own blackouts.
 */
public class SiloSchedule
{
   private final Schedule m_scanSchedule;
   private final Blackout m_blackout;
   private final Blackout m_siloBlackout;

   public SiloSchedule(Schedule scanSchedule, Blackout blackout, Blackout siloBlackout)
   {
      m_scanSchedule = scanSchedule;
      m_blackout = blackout;
      m_siloBlackout = siloBlackout;
   }

   public Schedule getScanSchedule()
   {
      return m_scanSchedule;
   }

   /**
    * @return the blackouts of the silo's sites.
    */
   public Blackout getBlackout()
   {
      return m_blackout;
   }

   /**
    * @return the blackouts of the whole silo.
    */
   public Blackout getSiloBlackout()
   {
      return m_siloBlackout;
   }
}
