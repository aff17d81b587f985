package com.belbeno.content;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * MIME multipart content: parts separated by a boundary of its own.
 */
public class MimeMultipartContent
{
   private final String m_boundary = "----=_Part_" + UUID.randomUUID().toString().replace("-", "");
   private final List<MimeContentAdapter> m_parts = new ArrayList<>();

   public String getBoundary()
   {
      return m_boundary;
   }

   public void add(MimeContentAdapter part)
   {
      m_parts.add(part);
   }

   /**
    * Writes the parts, each after the boundary, then the closing boundary.
    */
   public void writeContent(OutputStream out) throws IOException
   {
      for (MimeContentAdapter part : m_parts)
      {
         out.write(("--" + m_boundary + "\r\n").getBytes(StandardCharsets.US_ASCII));
         part.writeTo(out);
         out.write("\r\n".getBytes(StandardCharsets.US_ASCII));
      }
      out.write(("--" + m_boundary + "--\r\n").getBytes(StandardCharsets.US_ASCII));
      out.flush();
   }
}
