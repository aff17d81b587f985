/*
 * Answers whether the currently authenticated principal holds the "nexposeadmin" role, by looking
 * its name up through a new XMLLoginModule on each call.
 */
package com.belbeno.nexpose.admin;

import com.belbeno.nex.system.auth.SecurityContextHolderFacade;
import com.belbeno.usermanage.IPrincipal;
import com.belbeno.usermanage.XMLLoginEntry;
import com.belbeno.usermanage.XMLLoginModule;

import org.springframework.stereotype.Service;

@Service
public class MaintenanceService
{
    /**
     * Returns true if the current user has the "nexposeadmin" role
     * 
     */
    public boolean isNexposeAdmin()
    {
        Object currentUser = SecurityContextHolderFacade.getPrincipal(); 
        if (currentUser instanceof IPrincipal)
        {
            IPrincipal principal = (IPrincipal) currentUser;

            XMLLoginModule loginModule = new XMLLoginModule();
            XMLLoginEntry userEntry = loginModule.getUserEntry(principal.getName());

            if (userEntry != null && userEntry.hasRole("nexposeadmin"))
                return true;
        }

        // A principal that is not an IPrincipal, or whose name has no login entry, ends here as
        // false.
        return false;
    }
}
