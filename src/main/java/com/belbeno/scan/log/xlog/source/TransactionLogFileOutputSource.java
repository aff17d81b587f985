package com.belbeno.scan.log.xlog.source;

import java.io.Closeable;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

/**
 * Appends records to a transaction log in the two files that {@link TransactionLogFileInputSource}
 * reads: each record to the log, then its end offset to the control file, which commits it.
 */
public class TransactionLogFileOutputSource implements Closeable
{
   private final OutputStream m_log;
   private final DataOutputStream m_control;
   private long m_length;

   public TransactionLogFileOutputSource(Path logFile, Path controlFile) throws IOException
   {
      Files.createDirectories(logFile.toAbsolutePath().getParent());
      m_length = Files.exists(logFile) ? Files.size(logFile) : 0;
      m_log = Files.newOutputStream(logFile, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
      m_control = new DataOutputStream(Files.newOutputStream(controlFile, StandardOpenOption.CREATE, StandardOpenOption.APPEND));
   }

   /**
    * Appends and commits a record.
    */
   public synchronized void append(byte[] record) throws IOException
   {
      m_log.write(record);
      m_log.flush();
      m_length += record.length;
      m_control.writeLong(m_length);
      m_control.flush();
   }

   @Override
   public synchronized void close() throws IOException
   {
      try
      {
         m_log.close();
      }
      finally
      {
         m_control.close();
      }
   }
}
