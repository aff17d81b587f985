package com.belbeno.search;

/**
 * Stops a search once it has found a number of results.
 */
public class MaxResultsConstraint implements ISearchConstraint
{
   private final int m_maxResults;

   public MaxResultsConstraint(int maxResults)
   {
      if (maxResults < 0)
         throw new IllegalArgumentException("The maximum number of results cannot be negative.");
      m_maxResults = maxResults;
   }

   public int getMaxResults()
   {
      return m_maxResults;
   }

   @Override
   public String toString()
   {
      return "at most " + m_maxResults + " results";
   }
}
