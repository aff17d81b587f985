package com.belbeno.labs.sonar.api.v2.type;

import com.google.gson.annotations.SerializedName;

/**
 * What the fingerprint of a server of the Sonar data matched: its operating system and service.
 */
public class Recog
{
   /** An operating system. */
   public static class Os
   {
      @SerializedName("vendor")
      private String m_vendor;

      @SerializedName("family")
      private String m_family;

      @SerializedName("product")
      private String m_product;

      public String getVendor()
      {
         return m_vendor;
      }

      public String getFamily()
      {
         return m_family;
      }

      public String getProduct()
      {
         return m_product;
      }
   }

   /** A service (software). */
   public static class Service
   {
      @SerializedName("vendor")
      private String m_vendor;

      @SerializedName("family")
      private String m_family;

      @SerializedName("product")
      private String m_product;

      @SerializedName("version")
      private String m_version;

      public String getVendor()
      {
         return m_vendor;
      }

      public String getFamily()
      {
         return m_family;
      }

      public String getProduct()
      {
         return m_product;
      }

      public String getVersion()
      {
         return m_version;
      }
   }

   @SerializedName("os")
   private Os m_os;

   @SerializedName("service")
   private Service m_service;

   public Os getOs()
   {
      return m_os;
   }

   public Service getService()
   {
      return m_service;
   }
}
