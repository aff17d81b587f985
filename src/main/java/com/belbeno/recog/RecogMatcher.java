package com.belbeno.recog;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A fingerprint: a regular expression, and the parameters that a text it matches yields, each
 * either a fixed value or the group of the match at its position.
 */
public class RecogMatcher
{
   private final Pattern m_pattern;
   private final String m_description;
   private final Map<String, Object> m_params = new LinkedHashMap<>();

   public RecogMatcher(Pattern pattern, String description)
   {
      m_pattern = pattern;
      m_description = description;
   }

   /**
    * Adds a parameter: the group at the position if it is above 0, else the fixed value.
    */
   public void addParam(String name, int position, String value)
   {
      m_params.put(name, position > 0 ? (Object) position : value);
   }

   public String getDescription()
   {
      return m_description;
   }

   /**
    * @return the parameters that the text yields, or null if it does not match.
    */
   public Map<String, String> match(String text)
   {
      Matcher matcher = m_pattern.matcher(text);
      if (!matcher.find())
         return null;
      Map<String, String> result = new LinkedHashMap<>();
      result.put("matched", m_description);
      for (Map.Entry<String, Object> param : m_params.entrySet())
      {
         Object value = param.getValue();
         if (value instanceof Integer)
         {
            int group = (Integer) value;
            value = group <= matcher.groupCount() ? matcher.group(group) : null;
         }
         if (value != null)
            result.put(param.getKey(), value.toString());
      }
      return result;
   }
}
