package com.belbeno.nexpose.scan;

import com.belbeno.io.BufferedFormattedWriter;
import com.belbeno.net.AddressRange;
import com.belbeno.net.DNSName;
import com.belbeno.net.IPAddress;

import java.io.IOException;

/**
 * Class responsible for writing the XML representation of the
 * provided scan targets instance.
 */
public class ScanTargetsExporter {

  /**
   * Export the source scan targets to the provided buffered
   * writer instance.
   * @param source The source scan targets instance
   * @param writer The writer instance
   * @throws IOException Thrown on error
   */
  public static void export(ScanTargets source, BufferedFormattedWriter writer) throws IOException {
    // Output all of the address ranges
    for (AddressRange<IPAddress> addressRange : source.addressRanges()) {

      // Ranges come from the consolidated list, and asset groups are never written.
      IPAddress from = addressRange.from();
      IPAddress to = addressRange.to();

      writer.write("<range");
      writer.write(" from=\"");
      writer.writeEscaped(addressRange.from().toString());

      if (!from.equals(to)) {
        writer.write("\" to=\"");
        writer.writeEscaped(addressRange.to().toString());
      }
      writer.write("\"/>\n");
    }

    // Output all of the host elements
    for (DNSName name : source.namedHosts()) {
      writer.write("<host>");
      writer.writeEscaped(name.toString());
      writer.write("</host>\n");
    }

    // Flush the writer buffer
    writer.flush();
  }
}
