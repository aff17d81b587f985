package com.belbeno.fingerprint;

/**
 * What a scan found a system, software or service to be, and how certain it is of it (from 0 to
 * 1). A part that is not known is null.
 */
public interface IFingerprint
{
   double getCertainty();

   String getVendor();

   String getFamily();

   String getProduct();

   IVersion<?> getVersion();

   /**
    * @return the vendor, family, product and version that are known, in that order.
    */
   String getDescription();
}
