package com.belbeno.framework.plugin.oval.result;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * What OVAL collected on an asset for an object: its items, how completely they were collected and
 * the variable values each was collected with.
 */
public class OvalCollectedObject
{
   private final OvalFlagEnumeration m_flag;
   private final Set<OvalItem> m_items;
   private final OvalItemVariableHistory m_itemVariableHistory;

   public OvalCollectedObject(OvalFlagEnumeration flag, Set<OvalItem> items, OvalItemVariableHistory itemVariableHistory)
   {
      m_flag = flag;
      m_items = Collections.unmodifiableSet(new LinkedHashSet<>(items));
      m_itemVariableHistory = itemVariableHistory;
   }

   public OvalFlagEnumeration getFlag()
   {
      return m_flag;
   }

   public Set<OvalItem> getItems()
   {
      return m_items;
   }

   public OvalItemVariableHistory getItemVariableHistory()
   {
      return m_itemVariableHistory;
   }
}
