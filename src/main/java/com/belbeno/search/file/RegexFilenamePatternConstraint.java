package com.belbeno.search.file;

/**
 * Finds the files whose names match a regular expression.
 */
public class RegexFilenamePatternConstraint extends FilenamePatternConstraint
{
   public RegexFilenamePatternConstraint(String pattern, boolean caseSensitive)
   {
      super(pattern, caseSensitive);
   }

   @Override
   protected String toRegex(String stringPattern)
   {
      return stringPattern;
   }
}
