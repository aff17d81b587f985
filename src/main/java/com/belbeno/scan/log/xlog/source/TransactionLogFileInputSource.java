package com.belbeno.scan.log.xlog.source;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

/**
 * A transaction log in two files: the log (scan.xlog) holds the records, the control file
 * (scan.xlog.ctl) the end offset of each committed record in the log, as an 8-byte big-endian
 * number. Both only grow, so either can be fetched by appending what is new. Missing files hold no
 * record yet.
 */
public class TransactionLogFileInputSource implements ITransactionLogInputSource
{
   private static final int COMMIT_POINT_SIZE = 8;

   private final Path m_logFile;
   private final Path m_controlFile;

   public TransactionLogFileInputSource(Path logFile, Path controlFile)
   {
      m_logFile = logFile;
      m_controlFile = controlFile;
   }

   public Path getLogFile()
   {
      return m_logFile;
   }

   public Path getControlFile()
   {
      return m_controlFile;
   }

   @Override
   public long getRecordCount() throws IOException
   {
      return Files.exists(m_controlFile) ? Files.size(m_controlFile) / COMMIT_POINT_SIZE : 0;
   }

   @Override
   public InputStream openCommitPoints(long record) throws IOException
   {
      return open(m_controlFile, (record - 1) * COMMIT_POINT_SIZE);
   }

   @Override
   public InputStream openLog(long offset) throws IOException
   {
      return open(m_logFile, offset);
   }

   private static InputStream open(Path file, long offset) throws IOException
   {
      FileChannel channel = FileChannel.open(file, StandardOpenOption.READ);
      channel.position(offset);
      return new BufferedInputStream(Channels.newInputStream(channel));
   }

   @Override
   public String toString()
   {
      return m_logFile.toString();
   }
}
