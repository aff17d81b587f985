/*
 * An IOException that also carries the line number at which a line-length limit was hit, so
 * callers can report where an uploaded file failed.
 */
package com.belbeno.nexpose.nsc.controller.bulk.resource;

import java.io.IOException;

public class FileLineLengthException extends IOException {
   private int m_lineNumber;

   public FileLineLengthException(String message, int lineNumber) {
      super(message);
      m_lineNumber = lineNumber;
   }

   public FileLineLengthException(String message, int lineNumber, Throwable cause) {
      super(message, cause);
      m_lineNumber = lineNumber;
   }

   /**
    * This constructor leaves the line number at its default of 0.
    */
   public FileLineLengthException(Throwable cause) {
      super(cause);
   }

   public int getLineNumber() {
      return m_lineNumber;
   }
}
