package com.belbeno.service.sonar.api;

/**
 * What to search the Sonar data for: domains, IP address ranges and how recent the records
 * must be, joined by AND or OR.
 */
public interface ISonarSearchCriteria
{
   /** How the criteria join. */
   enum JOIN_TYPE
   {
      AND,
      OR
   }

   JOIN_TYPE getJoinType();
}
