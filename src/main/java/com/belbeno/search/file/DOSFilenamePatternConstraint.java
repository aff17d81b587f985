package com.belbeno.search.file;

import java.util.regex.Pattern;

/**
 * Finds the files whose names match a DOS wildcard pattern, in which * stands for any characters
 * and ? for one.
 */
public class DOSFilenamePatternConstraint extends FilenamePatternConstraint
{
   public DOSFilenamePatternConstraint(String pattern, boolean caseSensitive)
   {
      super(pattern, caseSensitive);
   }

   @Override
   protected String toRegex(String stringPattern)
   {
      StringBuilder regex = new StringBuilder();
      for (String part : stringPattern.split("(?=[*?])|(?<=[*?])"))
         regex.append("*".equals(part) ? ".*" : "?".equals(part) ? "." : Pattern.quote(part));
      return regex.toString();
   }
}
