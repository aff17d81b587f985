package com.belbeno.scan.log.xlog.source;

import java.io.IOException;
import java.io.InputStream;

/**
 * A transaction log to read: its records, one after the other, and the commit point of each, which
 * the writer records once the record is whole. Records are numbered from 1.
 */
public interface ITransactionLogInputSource
{
   /**
    * @return how many records are committed.
    */
   long getRecordCount() throws IOException;

   /**
    * @return the commit points from that of the record on: each the offset in the log just past
    *         its record, as an 8-byte big-endian number.
    */
   InputStream openCommitPoints(long record) throws IOException;

   /**
    * @return the log's bytes from the offset on.
    */
   InputStream openLog(long offset) throws IOException;
}
