package com.belbeno.nexpose.nsc.api.legacy.v2.v2_0.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.belbeno.multitenant.user.UserID;
import com.belbeno.nex.system.silo.SiloAccessConfig;
import com.belbeno.nex.system.user.AppUser;
import com.belbeno.nexpose.nsc.api.legacy.v2.v2_0.assembler.MultitenantUserResourceAssembler;
import com.belbeno.nexpose.nsc.api.legacy.v2.v2_0.resource.MultitenantUserResource;
import com.belbeno.nexpose.user.UserService;

import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.junit.jupiter.api.Test;

/**
 * Multi-tenant users created through the 2.0 API.
 */
class MultitenantUserResourceControllerTest
{
    /**
     * The location of a created user is the URL at which getUser reads it, by the ID it was stored under.
     */
    @Test
    void givesTheCreatedUsersLocationByItsID() throws Exception
    {
        MultitenantUserResourceController controller = new MultitenantUserResourceController();
        controller.setMultitenantUserResourceAssembler(new MultitenantUserResourceAssembler());
        controller.setUserService(new UserService()
        {
            @Override
            public UserID createUser(AppUser user, String password, List<SiloAccessConfig> siloAccessConfigs)
            {
                return new UserID(42);
            }
        });
        MultitenantUserResource resource = new MultitenantUserResource();
        resource.setUserName("alice");
        resource.setSiloAccesses(Collections.emptyList());
        HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class<?>[] {HttpServletRequest.class}, (proxy, method, arguments) -> {
                switch (method.getName())
                {
                    case "getScheme": return "https";
                    case "getServerName": return "console";
                    case "getServerPort": return 3780;
                    case "getRequestURI": return "/api/2.0/silos/users";
                    case "getRequestURL": return new StringBuffer("https://console:3780/api/2.0/silos/users");
                    case "getContextPath": return "";
                    case "getHeaders":
                    case "getHeaderNames": return Collections.emptyEnumeration();
                    default: return method.getReturnType() == int.class ? 0 : method.getReturnType() == boolean.class ? false : null;
                }
            });

        assertEquals("https://console:3780/api/2.0/silos/users/42", controller.createMultitenantUser(resource, request));
    }
}
