package com.belbeno.nexpose.nsc.spi.impl;

import com.belbeno.eso.api.ISPIUserService;
import com.belbeno.eso.api.SPIServiceException;
import com.belbeno.nex.system.user.IRequestUserProvider;
import com.belbeno.nex.system.user.User;
import com.belbeno.nexpose.user.UserService;

import java.util.Locale;
import java.util.Objects;

/**
 * Implementation class for the user service
 */
public class SPIUserService implements ISPIUserService
{

   /**
    * A user request provider that can pull the user from the request
    */
   private IRequestUserProvider m_requestUserProvider;

   /**
    * Service that performs user operations
    */
   private UserService m_userService;

   /**
    * set the user service provider
    * @param in_requestUserProvider
    */
   public void setRequestUserProvider(IRequestUserProvider in_requestUserProvider)
   {
      m_requestUserProvider = Objects.requireNonNull(in_requestUserProvider, "The request user provider cannot be null");
   }

   /**
    * set the user service to process requests
    * @param in_userService
    */
   public void setUserService(UserService in_userService)
   {
      m_userService = Objects.requireNonNull(in_userService, "The user service cannot be null");
   }

   /**
    * The two failures differ: a missing request user raises an unchecked IllegalArgumentException,
    * while a non-admin user raises the checked SPIServiceException.
    */
   @Override
   public void validateRequestUserIsAdmin() throws SPIServiceException
   {
      // first check if there is a request user
      User requestUser = m_requestUserProvider.getUser();
      if (requestUser == null)
      {
         throw new IllegalArgumentException("The request user cannot be found");
      }
      if (!requestUser.isAdmin())
      {
         throw new SPIServiceException("The request is not an administrator");
      }
   }

   @Override
   public Locale getSystemLocale()
   {
      // Delegates to UserService.getUserLocale; the request user is not consulted.
      return m_userService.getUserLocale();
   }
}
