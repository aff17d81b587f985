package com.belbeno.updater;

import java.security.cert.Certificate;

/**
 * What happened while updates were processed. The flags tell it: {@link #STARTED},
 * {@link #COMPLETED}, {@link #FAILED}, {@link #CONTENT_CHANGED}, {@link #APPLYING},
 * {@link #APPLIED} and {@link #APPLY_FAILED}.
 */
public class UpdateEvent
{
   public static final int STARTED = 1;
   public static final int COMPLETED = 2;
   public static final int FAILED = 4;
   public static final int CONTENT_CHANGED = 1 << 3;
   public static final int APPLYING = 0x100;
   public static final int APPLIED = 0x200;
   public static final int APPLY_FAILED = 0x400;

   private final int m_flags;
   private final String m_message;
   private final int m_processedCount;
   private final UpdateDescriptor m_descriptor;
   private final Certificate[] m_signerCertificateChain;

   public UpdateEvent(int flags, String message, int processedCount, UpdateDescriptor descriptor, Certificate[] signerCertificateChain)
   {
      m_flags = flags;
      m_message = message;
      m_processedCount = processedCount;
      m_descriptor = descriptor;
      m_signerCertificateChain = signerCertificateChain;
   }

   public int getFlags()
   {
      return m_flags;
   }

   public String getMessage()
   {
      return m_message;
   }

   /**
    * @return how many updates were processed so far.
    */
   public int getProcessedCount()
   {
      return m_processedCount;
   }

   /**
    * @return the update the event is about, or null.
    */
   public UpdateDescriptor getDescriptor()
   {
      return m_descriptor;
   }

   /**
    * @return the certificates that signed the update, or null.
    */
   public Certificate[] getSignerCertificateChain()
   {
      return m_signerCertificateChain;
   }
}
