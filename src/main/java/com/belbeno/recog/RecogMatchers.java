package com.belbeno.recog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A list of fingerprints, tried in order.
 */
public class RecogMatchers extends ArrayList<RecogMatcher>
{
   private static final long serialVersionUID = 1L;

   /**
    * @return the parameters of each fingerprint that the text matches, in the order of the list.
    */
   public List<Map<String, String>> getMatches(String text)
   {
      List<Map<String, String>> matches = new ArrayList<>();
      for (RecogMatcher matcher : this)
      {
         Map<String, String> match = matcher.match(text);
         if (match != null)
            matches.add(match);
      }
      return matches;
   }
}
