/*
 * Combines a set of search criteria with a single operator. Equality and hashing both use the
 * criteria set and the operator, and both handle null fields.
 */
package com.belbeno.nexpose.nsc.api.legacy.v2.v2_0.resource;

import java.util.Objects;
import java.util.Set;

import org.apache.commons.lang.builder.HashCodeBuilder;

public class SearchCriteriaResource
{
  private Set<SearchCriterionResource> m_criteria;
  private String m_operator;

  public Set<SearchCriterionResource> getCriteria()
  {
    return m_criteria;
  }

  public void setCriteria(Set<SearchCriterionResource> criteria)
  {
    m_criteria = criteria;
  }

  public String getOperator()
  {
    return m_operator;
  }

  public void setOperator(String operator)
  {
    m_operator = operator;
  }

  @Override
  public boolean equals(Object obj)
  {
    if (obj == this)
    {
      return true;
    }
    else if (obj instanceof SearchCriteriaResource)
    {
      SearchCriteriaResource other = (SearchCriteriaResource) obj;

      // The criteria are compared with Set.equals, so two instances with the same criteria in any
      // order are equal.
      return Objects.equals(m_criteria, other.m_criteria) &&
             Objects.equals(m_operator, other.m_operator);
    }
    return false;
  }

  @Override
  public int hashCode()
  {
    // Uses the same two fields as equals, so equal objects always hash alike; the set contributes
    // its own hashCode.
    HashCodeBuilder toRet = new HashCodeBuilder();
    toRet.append(m_operator);
    toRet.append(m_criteria);

    return toRet.hashCode();
  }
}
