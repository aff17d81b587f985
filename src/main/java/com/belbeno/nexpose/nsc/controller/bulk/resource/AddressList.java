/*
 * Parses an uploaded file with one address per line into IP addresses, DNS names and per-line
 * errors, all inside the constructor. Lines are read as UTF-8 and trimmed, and blank lines are
 * skipped but still counted, so error line numbers follow the file's own lines. The getters return
 * the internal collections themselves.
 */
package com.belbeno.nexpose.nsc.controller.bulk.resource;

import com.google.common.net.InternetDomainName;
import com.belbeno.io.LineInputStream;
import com.belbeno.net.IPAddress;
import com.belbeno.net.NetUtils;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.springframework.web.multipart.MultipartFile;

public class AddressList {

   private Set<IPAddress> m_ip = new HashSet<>();
   private final Set<String> m_dns = new HashSet<>();
   private List<FileError> m_errors = new ArrayList<>();

   private static final int DEFAULT_MAX_LINE_LENGTH = 1024;

   public AddressList(final MultipartFile file)
           throws IOException {
      this(file, DEFAULT_MAX_LINE_LENGTH);
   }

   public AddressList(final MultipartFile file, final int maxLineLength)
           throws IOException {
      int lineNumber = 0;
      final LineInputStream in = new LineInputStream(file.getInputStream());
      in.setMaxLineLength(maxLineLength);
      try {
         String line;
         // lineNumber counts only lines that were read successfully, so if readLine fails the
         // count excludes the line that caused the failure.
         while ((line = in.readLine(StandardCharsets.UTF_8.name())) != null) {
            lineNumber++;
            final String address = line.trim();
            if (address.isEmpty()) {
               continue;
            }
            // IPv4 and IPv6 syntax are tested before domain syntax. Repeated addresses collapse in
            // the sets, while each invalid line, repeats included, adds its own error.
            if (NetUtils.isValidIPAddress(address) || NetUtils.isValidIPv6Address(address)) {
               m_ip.add(new IPAddress(address));
            } else if (InternetDomainName.isValid(address)) {
               m_dns.add(address);
            } else {
               m_errors.add(new FileError(lineNumber, address));
            }
         }
      } catch (IOException e) {
         // An overlong line is reported through the exception message
         String message = e.getMessage();
         // The message text is the only signal used: an IOException that mentions "maximum line
         // length" becomes a FileLineLengthException carrying the current line count, any other
         // IOException is rethrown unchanged, and the finally block closes the stream in both
         // cases.
         if (null != message && message.contains("maximum line length")) {
            throw new FileLineLengthException(message, lineNumber);
         }
         throw e;
      } finally {
         in.close();
      }
   }

   public Set<IPAddress> getIPs() {
      return m_ip;
   }

   public Set<String> getDNSs() {
      return m_dns;
   }

   public List<FileError> getErrors() {
      return m_errors;
   }
}
