package com.belbeno.content;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;
import java.util.Base64;

/**
 * Helpers for MIME content.
 */
public final class MimeUtils
{
   private MimeUtils()
   {
   }

   /**
    * @return the MIME type that the file name suggests, or the default.
    */
   public static String guessMimeType(String fileName, String defaultType)
   {
      String type = fileName == null ? null : URLConnection.guessContentTypeFromName(fileName);
      return type == null ? defaultType : type;
   }

   /**
    * @return the MIME type that the file's name suggests, or the default.
    */
   public static String guessMimeType(File file, String defaultType)
   {
      return guessMimeType(file == null ? null : file.getName(), defaultType);
   }

   /**
    * @return a new temporary file with the base 64 encoding of the file, in lines of 76 characters.
    */
   public static File makeTempBase64File(File file) throws IOException
   {
      File encoded = File.createTempFile("mime", ".b64");
      try (InputStream in = new BufferedInputStream(new FileInputStream(file));
         OutputStream out = Base64.getMimeEncoder().wrap(new FileOutputStream(encoded)))
      {
         byte[] buffer = new byte[8192];
         for (int read = in.read(buffer); read >= 0; read = in.read(buffer))
            out.write(buffer, 0, read);
      }
      return encoded;
   }
}
