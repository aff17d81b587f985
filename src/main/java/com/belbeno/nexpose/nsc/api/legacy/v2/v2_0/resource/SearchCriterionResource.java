/*
 * Holds one search condition: a field name, an operator and a list of values. Equality and hashing
 * use all three fields, so instances can serve as elements of the criteria set in
 * SearchCriteriaResource.
 */
package com.belbeno.nexpose.nsc.api.legacy.v2.v2_0.resource;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;
import java.util.Objects;

import org.apache.commons.lang.builder.HashCodeBuilder;

public class SearchCriterionResource
{
  private String m_fieldName;
  private String m_operator;
  /**
   * Held as a List, so the order of values matters when two criteria are compared.
   */
  private List<String> m_values;

  @JsonProperty("field_name")
  public String getFieldName()
  {
    return m_fieldName;
  }

  public void setFieldName(String fieldName)
  {
    m_fieldName = fieldName;
  }

  public String getOperator()
  {
    return m_operator;
  }

  public void setOperator(String operator)
  {
    m_operator = operator;
  }

  public List<String> getValues()
  {
    return m_values;
  }

  /**
   * Stores the caller's list itself, so later edits to that list change this criterion's equality
   * and hash.
   */
  public void setValues(List<String> values)
  {
    m_values = values;
  }

  @Override
  public boolean equals(Object obj)
  {
    if (obj == this)
    {
      return true;
    }
    else if (obj instanceof SearchCriterionResource)
    {
      SearchCriterionResource other = (SearchCriterionResource) obj;

      // Values ["a","b"] and ["b","a"] make two criteria unequal, because List.equals compares by
      // position.
      return Objects.equals(m_fieldName, other.m_fieldName) &&
             Objects.equals(m_operator, other.m_operator) &&
             Objects.equals(m_values, other.m_values);
    }
    return false;
  }

  @Override
  public int hashCode()
  {
    // Uses the same three fields as equals. Changing any of them after adding the object to a set
    // changes its hash, so the set can no longer find it.
    HashCodeBuilder toRet = new HashCodeBuilder();
    toRet.append(m_fieldName);
    toRet.append(m_operator);
    toRet.append(m_values);

    return toRet.hashCode();
  }
}
