package com.belbeno.scan.config;

import java.io.Serializable;

/**
 * The title and description of a scan template in one language.
 */
public class ScanTemplateDescriptor implements Serializable
{
   private static final long serialVersionUID = 1L;

   private final String m_languageID;
   private final String m_title;
   private String m_description;

   public ScanTemplateDescriptor(String languageID, String title, String description)
   {
      m_languageID = languageID;
      m_title = title;
      m_description = description;
   }

   public String getLanguageID()
   {
      return m_languageID;
   }

   public String getTitle()
   {
      return m_title;
   }

   public String getDescription()
   {
      return m_description;
   }

   public void setDescription(String description)
   {
      m_description = description;
   }
}
