package com.belbeno.scan.log;

import com.belbeno.scan.log.xlog.source.ITransactionLogInputSource;
import com.belbeno.scan.log.xlog.source.TransactionLogFileInputSource;
import com.belbeno.scan.log.xlog.source.TransactionLogFileOutputSource;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * The scan logs of a directory: each is a transaction log NAME.xlog with its control file
 * NAME.xlog.ctl, such as scan.xlog or, for the part of a scan that one engine ran,
 * PREFIX.scan.xlog.
 */
public class ScanLog
{
   private static final String LOG_SUFFIX = ".xlog";
   private static final String CONTROL_SUFFIX = ".ctl";

   private final Path m_directory;

   public ScanLog(Path directory)
   {
      m_directory = directory;
   }

   /**
    * @param recursive whether the logs of subdirectories count too
    * @return the logs, oldest first (by the time they were last written, then by path); none if the
    *         directory cannot be read
    */
   public List<TransactionLogFileInputSource> getOrderedInputFileSources(boolean recursive)
   {
      List<TransactionLogFileInputSource> sources = new ArrayList<>();
      if (!Files.isDirectory(m_directory))
         return sources;
      try (Stream<Path> files = recursive ? Files.walk(m_directory) : Files.list(m_directory))
      {
         List<Path> logs = files.filter(file -> file.getFileName().toString().endsWith(LOG_SUFFIX) && Files.isRegularFile(file))
            .collect(Collectors.toList());
         logs.sort(Comparator.comparingLong(ScanLog::lastModified).thenComparing(Comparator.naturalOrder()));
         for (Path log : logs)
            sources.add(new TransactionLogFileInputSource(log, log.resolveSibling(log.getFileName() + CONTROL_SUFFIX)));
      }
      catch (IOException e)
      {
         return sources;
      }
      return sources;
   }

   /**
    * @see #getOrderedInputFileSources(boolean)
    */
   public List<? extends ITransactionLogInputSource> getOrderedInputSources(boolean recursive)
   {
      return getOrderedInputFileSources(recursive);
   }

   /**
    * @return the log NAME.xlog of the directory to write, appended to if it exists.
    */
   public TransactionLogFileOutputSource getOutputSource(String name) throws IOException
   {
      Path log = m_directory.resolve(name + LOG_SUFFIX);
      return new TransactionLogFileOutputSource(log, log.resolveSibling(log.getFileName() + CONTROL_SUFFIX));
   }

   private static long lastModified(Path file)
   {
      try
      {
         return Files.getLastModifiedTime(file).toMillis();
      }
      catch (IOException e)
      {
         return 0;
      }
   }
}
