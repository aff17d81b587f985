package com.belbeno.handlers.plugin.oval;

import com.belbeno.assessment.policy.plugin.oval.entity.OvalEntityBaseType;
import com.belbeno.framework.plugin.oval.IOvalObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An OVAL object of the content: its ID, version and the entities that select the items to
 * collect.
 */
public class OvalObject implements IOvalObject
{
   private final String m_id;
   private final String m_version;
   private final List<OvalEntityBaseType> m_entities;

   public OvalObject(String id, String version, List<OvalEntityBaseType> entities)
   {
      m_id = id;
      m_version = version;
      m_entities = Collections.unmodifiableList(new ArrayList<>(entities));
   }

   @Override
   public String getID()
   {
      return m_id;
   }

   @Override
   public String getVersion()
   {
      return m_version;
   }

   public List<OvalEntityBaseType> getEntities()
   {
      return m_entities;
   }

   @Override
   public String toString()
   {
      return m_id + ":" + m_version;
   }
}
