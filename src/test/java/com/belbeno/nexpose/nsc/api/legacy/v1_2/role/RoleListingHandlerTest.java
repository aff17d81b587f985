package com.belbeno.nexpose.nsc.api.legacy.v1_2.role;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.belbeno.nex.system.rbac.role.Role;
import com.belbeno.nexpose.legacy.SpringApplicationContextLocator;
import com.belbeno.nexpose.roles.RoleService;

import java.util.Collections;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.springframework.context.support.GenericApplicationContext;

/**
 * The role listing of the XML API 1.2.
 */
class RoleListingHandlerTest
{
    /**
     * The response carries the sync ID of its request, as the client matches the two by it.
     */
    @Test
    void answersWithTheRequestsSyncID() throws Exception
    {
        GenericApplicationContext context = new GenericApplicationContext();
        context.getBeanFactory().registerSingleton("roleService", new RoleService()
        {
            @Override
            public Set<Role> getRoles()
            {
                return Collections.emptySet();
            }
        });
        context.refresh();
        SpringApplicationContextLocator.setApplicationContext(context);
        try
        {
            RoleListingRequest request = new RoleListingRequest();
            request.setSyncID("sync-7");

            assertEquals("sync-7", new RoleListingHandler().handle(request, null).getSyncID());
        }
        finally
        {
            SpringApplicationContextLocator.setApplicationContext(null);
            context.close();
        }
    }
}
