package com.belbeno.eso.api;

import java.util.Locale;

/**
 * The user of the current request, as the service provider interface offers it.
 */
public interface ISPIUserService
{
   /**
    * @throws SPIServiceException if the user of the request is not an administrator.
    */
   void validateRequestUserIsAdmin() throws SPIServiceException;

   Locale getSystemLocale();
}
