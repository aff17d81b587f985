package com.belbeno.search.file;

import com.belbeno.search.ISearchConstraint;

import java.util.regex.Pattern;

/**
 * Finds the files whose names match a pattern.
 */
public abstract class FilenamePatternConstraint implements ISearchConstraint
{
   private final String m_stringPattern;
   private final Pattern m_pattern;

   /**
    * @throws java.util.regex.PatternSyntaxException if the pattern is not valid.
    */
   protected FilenamePatternConstraint(String stringPattern, boolean caseSensitive)
   {
      m_stringPattern = stringPattern;
      m_pattern = Pattern.compile(toRegex(stringPattern), caseSensitive ? 0 : Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
   }

   /**
    * @return the pattern as a regular expression.
    */
   protected abstract String toRegex(String stringPattern);

   /**
    * @return the pattern as it was given.
    */
   public String getStringPattern()
   {
      return m_stringPattern;
   }

   /**
    * @return whether the file name matches the pattern.
    */
   public boolean matches(String filename)
   {
      return m_pattern.matcher(filename).matches();
   }

   @Override
   public String toString()
   {
      return getClass().getSimpleName() + " " + m_stringPattern;
   }
}
