package com.belbeno.handlers.plugin.oval.collector;

import com.belbeno.framework.plugin.oval.IOvalObject;
import com.belbeno.framework.plugin.oval.result.OvalItem;
import com.belbeno.framework.plugin.oval.result.OvalItemVariableHistory;
import com.belbeno.framework.plugin.oval.result.OvalResultEnumeration;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/**
 * The result of an OVAL test on an asset: the result as a whole, that of each item checked, the
 * objects whose items were checked and the variable values the states were checked with.
 */
public class OvalResult
{
   private final OvalResultEnumeration m_result;
   private final Map<OvalItem, OvalResultEnumeration> m_itemResults;
   private final List<IOvalObject> m_objects;
   private final List<OvalItemVariableHistory> m_stateVariableHistory;

   public OvalResult(OvalResultEnumeration result, Map<OvalItem, OvalResultEnumeration> itemResults, List<IOvalObject> objects,
      List<OvalItemVariableHistory> stateVariableHistory)
   {
      m_result = result;
      m_itemResults = Collections.unmodifiableMap(new IdentityHashMap<>(itemResults));
      m_objects = Collections.unmodifiableList(new ArrayList<>(objects));
      m_stateVariableHistory = Collections.unmodifiableList(new ArrayList<>(stateVariableHistory));
   }

   public OvalResultEnumeration getObjectResultEnumeration()
   {
      return m_result;
   }

   public Map<OvalItem, OvalResultEnumeration> getItemResultMap()
   {
      return m_itemResults;
   }

   public List<IOvalObject> getObjects()
   {
      return m_objects;
   }

   public List<OvalItemVariableHistory> getStateVariableHistory()
   {
      return m_stateVariableHistory;
   }
}
