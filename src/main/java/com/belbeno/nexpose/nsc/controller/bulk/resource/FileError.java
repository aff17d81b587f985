/*
 * Records one rejected line of an uploaded file; AddressList fills it with the 1-based line
 * number, which counts blank lines, and the trimmed text.
 */
package com.belbeno.nexpose.nsc.controller.bulk.resource;

public class FileError {
   private int m_lineNumber;
   private String m_line;

   public FileError(final int lineNumber, final String line) {
      m_lineNumber = lineNumber;
      m_line = line;
   }

   public int getLineNumber() {
      return m_lineNumber;
   }

   public String getLine() {
      return m_line;
   }
}
