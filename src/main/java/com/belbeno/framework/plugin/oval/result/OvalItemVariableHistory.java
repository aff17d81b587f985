package com.belbeno.framework.plugin.oval.result;

import java.util.Collections;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;

/**
 * The values that OVAL variables had when each item was collected.
 */
public class OvalItemVariableHistory
{
   private final Map<OvalItem, Set<OvalItemVariable>> m_history = new IdentityHashMap<>();

   /**
    * Records a value that a variable had when the item was collected.
    */
   public void addItemVariable(OvalItem item, OvalItemVariable variable)
   {
      m_history.computeIfAbsent(item, i -> new HashSet<>()).add(variable);
   }

   /**
    * @return the variable values of the item; none if it has no history.
    */
   public Set<OvalItemVariable> getItemVariableHistory(OvalItem item)
   {
      Set<OvalItemVariable> variables = m_history.get(item);
      return variables == null ? Collections.<OvalItemVariable>emptySet() : Collections.unmodifiableSet(variables);
   }
}
