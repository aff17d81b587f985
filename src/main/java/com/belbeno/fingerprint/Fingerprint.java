package com.belbeno.fingerprint;

import java.util.Objects;

/**
 * The parts that all fingerprints have.
 */
public abstract class Fingerprint implements IFingerprint
{
   private final double m_certainty;
   private final String m_vendor;
   private final String m_family;
   private final String m_product;
   private final IVersion<?> m_version;

   protected Fingerprint(double certainty, String vendor, String family, String product, IVersion<?> version)
   {
      m_certainty = certainty;
      m_vendor = vendor;
      m_family = family;
      m_product = product;
      m_version = version;
   }

   @Override
   public double getCertainty()
   {
      return m_certainty;
   }

   @Override
   public String getVendor()
   {
      return m_vendor;
   }

   @Override
   public String getFamily()
   {
      return m_family;
   }

   @Override
   public String getProduct()
   {
      return m_product;
   }

   @Override
   public IVersion<?> getVersion()
   {
      return m_version;
   }

   @Override
   public String getDescription()
   {
      StringBuilder description = new StringBuilder();
      for (Object part : new Object[] { m_vendor, m_product == null ? m_family : m_product, m_version == null ? null : m_version.getVersionString() })
         if (part != null && !part.toString().isEmpty())
            description.append(description.length() == 0 ? "" : " ").append(part);
      return description.toString();
   }

   @Override
   public boolean equals(Object obj)
   {
      if (obj == null || obj.getClass() != getClass())
         return false;
      Fingerprint other = (Fingerprint) obj;
      return m_certainty == other.m_certainty && Objects.equals(m_vendor, other.m_vendor) && Objects.equals(m_family, other.m_family)
         && Objects.equals(m_product, other.m_product) && Objects.equals(m_version, other.m_version);
   }

   @Override
   public int hashCode()
   {
      return Objects.hash(m_vendor, m_family, m_product, m_version);
   }

   @Override
   public String toString()
   {
      return getDescription();
   }
}
