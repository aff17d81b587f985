package com.belbeno.editions;

/**
 * The optional modules that a licence can grant, named as in the licence.
 */
public enum LicensedOption
{
   ADAPTIVE_SECURITY(Category.FEATURE),
   AGENTS(Category.FEATURE),
   APECUSTOMPOL(Category.SCAN),
   CENTRICS(Category.SCAN),
   CIS(Category.SCAN),
   COSMO(Category.SCAN),
   CUSTOMREPORTING(Category.FEATURE),
   DISASTIGS(Category.SCAN),
   EARLY_ACCESS(Category.FEATURE),
   EDITOR(Category.FEATURE),
   ENGINEPOOL(Category.FEATURE),
   EXPOSURE_ANALYTICS(Category.FEATURE),
   FDCC(Category.SCAN),
   INSIGHT_VM(Category.FEATURE),
   MOBILE(Category.PRODUCT),
   MSSPDISCOVERY(Category.FEATURE),
   MULTITENANCY(Category.FEATURE),
   PCI(Category.FEATURE),
   POLICYENGINEV2(Category.SCAN),
   POLICYSCAN(Category.SCAN),
   REMEDIATION_ANALYTICS(Category.FEATURE),
   RICHDATAEXPORT(Category.FEATURE),
   SONAR(Category.FEATURE),
   USGCB(Category.SCAN),
   VIRTUALIZATION(Category.FEATURE),
   VIRTUALSCANNING(Category.SCAN),
   WEBSCAN(Category.SCAN);

   private final Category m_category;

   LicensedOption(Category category)
   {
      m_category = category;
   }

   public Category getCategory()
   {
      return m_category;
   }
}
