package com.belbeno.framework.plugin.oval.result;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.xml.namespace.QName;

/**
 * An item that OVAL collected on an asset for an object: its type (a name in the namespace of the
 * OVAL component that collects it), whether it was found, and its entities. Items are compared by
 * identity.
 */
public class OvalItem
{
   private final QName m_type;
   private final OvalStatusEnumeration m_status;
   private final List<OvalItemEntity> m_entities;

   /**
    * @param type the item type, such as file in the namespace of the prefix unix-sc
    */
   public OvalItem(QName type, OvalStatusEnumeration status, List<OvalItemEntity> entities)
   {
      m_type = type;
      m_status = status;
      m_entities = Collections.unmodifiableList(new ArrayList<>(entities));
   }

   /**
    * @return the namespace of the item type, with its prefix and its local name.
    */
   public QName getNamespace()
   {
      return m_type;
   }

   /**
    * @return the name of the item type.
    */
   public String getName()
   {
      return m_type.getLocalPart();
   }

   public OvalStatusEnumeration getStatus()
   {
      return m_status;
   }

   /**
    * @return the entities of the item, in order.
    */
   public List<OvalItemEntity> toItem()
   {
      return m_entities;
   }
}
