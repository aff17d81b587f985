package com.belbeno.credential.cert;

import java.util.Map;

/**
 * Helpers for the parts of distinguished names.
 */
public final class X509NameTokenizer
{
   private static final char[] SEPARATORS = { ',', ';', '/' };

   private X509NameTokenizer()
   {
   }

   /**
    * @return the first of the separators ',', ';' and '/' that no value of the name holds.
    * @throws IllegalArgumentException if the values hold all three.
    */
   public static char getBestNameToken(Map<?, ?> nameParts)
   {
      StringBuilder values = new StringBuilder();
      for (Object value : nameParts.values())
         values.append(value).append(' ');
      for (char separator : SEPARATORS)
         if (values.indexOf(String.valueOf(separator)) < 0)
            return separator;
      throw new IllegalArgumentException("Invalid DN component: " + values);
   }
}
