package com.belbeno.handlers.plugin.oval;

import com.belbeno.framework.plugin.oval.IOvalObject;
import com.belbeno.framework.plugin.oval.IOvalState;
import com.belbeno.framework.plugin.oval.common.OvalCheckEnumeration;
import com.belbeno.framework.plugin.oval.common.OvalExistenceEnumeration;
import com.belbeno.framework.plugin.oval.common.OvalOperatorEnumeration;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An OVAL test of the content: the objects whose items it collects, the states they are checked
 * against, and how many items must exist (existence), satisfy the states (check) and how the
 * states combine (operator).
 */
public class OvalTest
{
   private final String m_id;
   private final String m_version;
   private final String m_comment;
   private final OvalCheckEnumeration m_check;
   private final OvalExistenceEnumeration m_existence;
   private final OvalOperatorEnumeration m_operator;
   private final List<IOvalObject> m_objects;
   private final List<IOvalState> m_states;

   public OvalTest(String id, String version, String comment, OvalCheckEnumeration check, OvalExistenceEnumeration existence,
      OvalOperatorEnumeration operator, List<IOvalObject> objects, List<IOvalState> states)
   {
      m_id = id;
      m_version = version;
      m_comment = comment;
      m_check = check;
      m_existence = existence;
      m_operator = operator;
      m_objects = Collections.unmodifiableList(new ArrayList<>(objects));
      m_states = Collections.unmodifiableList(new ArrayList<>(states));
   }

   public String getID()
   {
      return m_id;
   }

   public String getVersion()
   {
      return m_version;
   }

   public String getComment()
   {
      return m_comment;
   }

   public OvalCheckEnumeration getCheck()
   {
      return m_check;
   }

   public OvalExistenceEnumeration getExistence()
   {
      return m_existence;
   }

   public OvalOperatorEnumeration getOperator()
   {
      return m_operator;
   }

   public List<IOvalObject> getObjects()
   {
      return m_objects;
   }

   public List<IOvalState> getStates()
   {
      return m_states;
   }

   @Override
   public String toString()
   {
      return m_id + ":" + m_version;
   }
}
