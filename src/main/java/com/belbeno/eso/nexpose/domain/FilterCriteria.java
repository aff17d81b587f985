package com.belbeno.eso.nexpose.domain;

import java.util.List;

/**
 * A filter on a field of assets: the field's name and the operation with its values.
 */
public class FilterCriteria
{
   /** An operation, such as IS or CONTAINS, with its values. */
   public static class FilterOperation
   {
      private final String m_operation;
      private final List<String> m_values;

      public FilterOperation(String operation, List<String> values)
      {
         m_operation = operation;
         m_values = values;
      }

      public String getOperation()
      {
         return m_operation;
      }

      public List<String> getValues()
      {
         return m_values;
      }
   }

   private final String m_fieldName;
   private final FilterOperation m_filterOperation;

   public FilterCriteria(String fieldName, FilterOperation filterOperation)
   {
      m_fieldName = fieldName;
      m_filterOperation = filterOperation;
   }

   public String getFieldName()
   {
      return m_fieldName;
   }

   public FilterOperation getFilterOperation()
   {
      return m_filterOperation;
   }
}
