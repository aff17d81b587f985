package com.belbeno.license;

import java.io.File;

/**
 * Activates the product with a licence.
 */
public interface IProductActivator
{
   /**
    * Fetches the licence of the product key and activates it.
    *
    * @throws ProductKeyException if the key is not valid.
    */
   void activate(String productKey) throws ProductKeyException, LicenseException;

   /**
    * Activates the licence in the file.
    */
   void activateFile(File licenseFile) throws LicenseException;
}
