package com.belbeno.content;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * One part of MIME content, read from a stream: its type, its transfer encoding and character
 * set, if any, and its name.
 */
public class MimeContentAdapter
{
   private final InputStream m_content;
   private final String m_contentType;
   private final String m_transferEncoding;
   private final String m_charset;
   private final long m_length;
   private String m_name;

   /**
    * @param length the length of the content, or -1 if it is not known.
    */
   public MimeContentAdapter(InputStream content, String contentType, String transferEncoding, String charset, long length)
   {
      m_content = content;
      m_contentType = contentType;
      m_transferEncoding = transferEncoding;
      m_charset = charset;
      m_length = length;
   }

   public void setName(String name)
   {
      m_name = name;
   }

   public String getName()
   {
      return m_name;
   }

   /**
    * Writes the headers of the part, a blank line and its content, which is then closed.
    */
   public void writeTo(OutputStream out) throws IOException
   {
      StringBuilder headers = new StringBuilder("Content-Type: ").append(m_contentType);
      if (m_charset != null)
         headers.append("; charset=").append(m_charset);
      if (m_name != null)
         headers.append("; name=\"").append(m_name.replace("\"", "")).append('"');
      headers.append("\r\n");
      if (m_transferEncoding != null)
         headers.append("Content-Transfer-Encoding: ").append(m_transferEncoding).append("\r\n");
      if (m_name != null)
         headers.append("Content-Disposition: attachment; filename=\"").append(m_name.replace("\"", "")).append("\"\r\n");
      if (m_length >= 0)
         headers.append("Content-Length: ").append(m_length).append("\r\n");
      out.write(headers.append("\r\n").toString().getBytes(StandardCharsets.US_ASCII));
      try (InputStream in = m_content)
      {
         byte[] buffer = new byte[8192];
         for (int read = in.read(buffer); read >= 0; read = in.read(buffer))
            out.write(buffer, 0, read);
      }
   }
}
