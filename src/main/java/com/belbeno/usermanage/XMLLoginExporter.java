package com.belbeno.usermanage;

import com.belbeno.io.BufferedFormattedWriter;

import java.io.IOException;
import java.util.HexFormat;
import java.util.Iterator;

/**
 * Writes users of the built-in user store as the XML that {@link XMLLoginModule} reads.
 */
public class XMLLoginExporter
{
   /**
    * Writes the users and flushes the writer.
    */
   public void export(Iterator<XMLLoginEntry> entries, BufferedFormattedWriter out) throws IOException
   {
      out.writeln("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
      out.writeln("<UserDB>");
      while (entries.hasNext())
      {
         XMLLoginEntry entry = entries.next();
         out.write(" <User login=\"");
         out.writeEscaped(entry.getLoginName());
         out.write("\" fullName=\"");
         out.writeEscaped(entry.getFullName() == null ? "" : entry.getFullName());
         out.write("\" email=\"");
         out.writeEscaped(entry.getEmail() == null ? "" : entry.getEmail());
         out.write("\" salt=\"");
         out.write(Long.toString(entry.getSalt()));
         out.write("\" hash=\"");
         out.write(HexFormat.of().formatHex(entry.getHash()));
         out.write("\" locked=\"");
         out.write(entry.isLocked() ? "1" : "0");
         out.write("\" enabled=\"");
         out.write(entry.isEnabled() ? "1" : "0");
         out.writeln("\">");
         for (String role : entry.getRoles())
         {
            out.write("  <Role name=\"");
            out.writeEscaped(role);
            out.writeln("\"/>");
         }
         out.writeln(" </User>");
      }
      out.writeln("</UserDB>");
      out.flush();
   }
}
