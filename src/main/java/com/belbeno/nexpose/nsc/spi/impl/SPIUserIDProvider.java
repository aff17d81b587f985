/*
 * Supplies the current user's ID by asking SecurityContextHolderFacade for the user and returning
 * that user's ID.
 */
package com.belbeno.nexpose.nsc.spi.impl;

import com.belbeno.multitenant.user.IUserIDProvider;
import com.belbeno.multitenant.user.UserID;
import com.belbeno.nex.system.auth.SecurityContextHolderFacade;

/**
 * Returns the current user ID from the SecurityContextHolder
 */
public class SPIUserIDProvider implements IUserIDProvider
{ 
   @Override
   public UserID getID()
   {
      return SecurityContextHolderFacade.getUser().getID();
   }

}
