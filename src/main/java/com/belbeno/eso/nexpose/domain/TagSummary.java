package com.belbeno.eso.nexpose.domain;

/**
 * A tag: its ID, name, source and type (source and type kept by their names).
 */
public class TagSummary
{
   private final Integer m_id;
   private final String m_name;
   private final String m_source;
   private final String m_type;

   public TagSummary(Integer id, String name, Object source, Object type)
   {
      m_id = id;
      m_name = name;
      m_source = source == null ? null : source.toString();
      m_type = type == null ? null : type.toString();
   }

   public Integer getId()
   {
      return m_id;
   }

   public String getName()
   {
      return m_name;
   }

   public String getSource()
   {
      return m_source;
   }

   public String getType()
   {
      return m_type;
   }
}
