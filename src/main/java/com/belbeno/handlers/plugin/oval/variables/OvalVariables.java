package com.belbeno.handlers.plugin.oval.variables;

import com.belbeno.framework.plugin.vulnck.ITest;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The external variables of an OVAL definition, as a test of a check: the values of each, by its
 * ID. They are not reported as tests.
 */
public class OvalVariables implements ITest
{
   private final Map<String, List<String>> m_values;

   public OvalVariables(Map<String, List<String>> values)
   {
      m_values = Collections.unmodifiableMap(new LinkedHashMap<>(values));
   }

   /**
    * @return the values of the variable; none if it is unknown.
    */
   public List<String> getValues(String variableID)
   {
      return m_values.getOrDefault(variableID, Collections.<String>emptyList());
   }
}
