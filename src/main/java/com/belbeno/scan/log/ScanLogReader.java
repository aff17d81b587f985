package com.belbeno.scan.log;

import com.belbeno.logging.ILogHandler;
import com.belbeno.scan.log.handler.IScanLogEventHandler;
import com.belbeno.scan.log.xlog.source.ITransactionLogInputSource;

import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads the committed records of a scan log, as {@link ScanLogWriter} writes them, and hands each
 * event to a handler. Reading starts at record 1, or where {@link #seek(long)} puts it.
 */
public class ScanLogReader implements Closeable
{
   private static final Logger LOGGER = LoggerFactory.getLogger(ScanLogReader.class);

   /** The handler's methods, by event name. */
   private static final Map<String, Method> EVENTS = new HashMap<>();

   static
   {
      for (Method method : IScanLogEventHandler.class.getMethods())
         if (!method.getName().equals("close"))
            EVENTS.put(method.getName(), method);
   }

   private final ITransactionLogInputSource m_source;
   private final IScanLogEventHandler m_handler;
   private ILogHandler m_logHandler;

   /** The next record to read. */
   private long m_next = 1;

   private boolean m_closed;

   public ScanLogReader(ITransactionLogInputSource source, IScanLogEventHandler handler) throws IOException
   {
      if (source == null || handler == null)
         throw new IOException("A scan log reader needs a scan log and a handler.");
      m_source = source;
      m_handler = handler;
   }

   public void setLogHandler(ILogHandler logHandler)
   {
      m_logHandler = logHandler;
   }

   /**
    * Makes the record the next one to read.
    */
   public void seek(long record)
   {
      m_next = Math.max(1, record);
   }

   /**
    * @return the last record read, 0 if none.
    */
   public long getCurrentRecord()
   {
      return m_next - 1;
   }

   /**
    * Reads the committed records from the next one on.
    *
    * @return the last record read, as {@link #getCurrentRecord()}
    * @throws IOException when a record cannot be read or its event is not handled; the records
    *         before it stay read
    */
   public long readAll() throws IOException
   {
      if (m_closed)
         throw new IOException("The reader of the scan log " + m_source + " is closed.");
      long count = m_source.getRecordCount();
      if (m_next > count)
         return getCurrentRecord();
      long start = System.currentTimeMillis();
      try (DataInputStream commitPoints = new DataInputStream(m_source.openCommitPoints(m_next > 1 ? m_next - 1 : 1)))
      {
         long offset = m_next > 1 ? commitPoints.readLong() : 0;
         try (InputStream log = m_source.openLog(offset))
         {
            DataInputStream in = new DataInputStream(log);
            for (; m_next <= count; m_next++)
            {
               long end = commitPoints.readLong();
               byte[] record = new byte[(int) (end - offset)];
               in.readFully(record);
               handle(record);
               offset = end;
            }
         }
      }
      if (m_logHandler != null)
         m_logHandler.debug(LOGGER, "Read the scan log {} up to record {} in {} ms.", m_source, getCurrentRecord(), System.currentTimeMillis() - start);
      return getCurrentRecord();
   }

   private void handle(byte[] record) throws IOException
   {
      Object[] event;
      try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(record)))
      {
         event = (Object[]) in.readObject();
      }
      catch (ClassNotFoundException | ClassCastException e)
      {
         throw new IOException("Record " + m_next + " of the scan log " + m_source + " is not an event.", e);
      }
      Method method = EVENTS.get(event[0]);
      if (method == null || method.getParameterCount() != event.length - 1)
         throw new IOException("Record " + m_next + " of the scan log " + m_source + " holds the unknown event " + event[0] + ".");
      Object[] arguments = new Object[event.length - 1];
      System.arraycopy(event, 1, arguments, 0, arguments.length);
      try
      {
         method.invoke(m_handler, arguments);
      }
      catch (InvocationTargetException e)
      {
         throw new IOException("Failed to handle record " + m_next + " of the scan log " + m_source + ".", e.getCause());
      }
      catch (IllegalAccessException | IllegalArgumentException e)
      {
         throw new IOException("Failed to handle record " + m_next + " of the scan log " + m_source + ".", e);
      }
   }

   /**
    * Ends the reading; the reader reads no more.
    */
   @Override
   public void close()
   {
      m_closed = true;
   }
}
