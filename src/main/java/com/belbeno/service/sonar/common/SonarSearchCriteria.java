package com.belbeno.service.sonar.common;

import com.belbeno.service.sonar.api.ISonarSearchCriteria;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Criteria of a Sonar search: source domains, IP address ranges (from, to) and the number of days
 * within which records must have been seen.
 */
public class SonarSearchCriteria implements ISonarSearchCriteria
{
   /** Builds criteria. */
   public static class SonarSearchCriteriaBuilder
   {
      private final SonarSearchCriteria m_criteria;

      private SonarSearchCriteriaBuilder(JOIN_TYPE joinType)
      {
         m_criteria = new SonarSearchCriteria(joinType);
      }

      public SonarSearchCriteriaBuilder addSourceDomainCriteria(String domain)
      {
         m_criteria.m_domains.add(domain);
         return this;
      }

      public SonarSearchCriteriaBuilder addIPCriteria(String from, String to)
      {
         m_criteria.m_ipRanges.add(new String[] { from, to });
         return this;
      }

      public SonarSearchCriteriaBuilder addWithinTheLastDays(int days)
      {
         m_criteria.m_withinTheLastDays = days;
         return this;
      }

      public SonarSearchCriteria build()
      {
         return m_criteria;
      }
   }

   private final JOIN_TYPE m_joinType;
   private final List<String> m_domains = new ArrayList<>();
   private final List<String[]> m_ipRanges = new ArrayList<>();
   private Integer m_withinTheLastDays;

   private SonarSearchCriteria(JOIN_TYPE joinType)
   {
      m_joinType = joinType;
   }

   public static SonarSearchCriteriaBuilder builder(JOIN_TYPE joinType)
   {
      return new SonarSearchCriteriaBuilder(joinType);
   }

   @Override
   public JOIN_TYPE getJoinType()
   {
      return m_joinType;
   }

   public List<String> getSourceDomains()
   {
      return Collections.unmodifiableList(m_domains);
   }

   public List<String[]> getIPRanges()
   {
      return Collections.unmodifiableList(m_ipRanges);
   }

   /**
    * @return the number of days, or null for any age.
    */
   public Integer getWithinTheLastDays()
   {
      return m_withinTheLastDays;
   }
}
