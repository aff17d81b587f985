package com.belbeno.nexpose.nsc.api.discoverability;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.belbeno.nexpose.nsc.web.config.MVCConfig;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;

import javax.servlet.http.HttpServletRequest;

import org.junit.jupiter.api.Test;
import org.springframework.core.io.DefaultResourceLoader;
import org.springframework.util.StreamUtils;

/**
 * The documentation of each API version opens at /api/<version>/documentation and lists its resources.
 */
class APIVersionRootControllerTest
{
    private static void set(Object target, String field, Object value) throws Exception
    {
        Field f = target.getClass().getDeclaredField(field);
        f.setAccessible(true);
        f.set(target, value);
    }

    private static String page(String url) throws Exception
    {
        APIVersionRootController controller = new APIVersionRootController();
        set(controller, "m_resourceLoader", new DefaultResourceLoader());
        set(controller, "m_versionRequestProcessor", new MVCConfig().versionRequestProcessor());
        HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(APIVersionRootControllerTest.class.getClassLoader(),
            new Class<?>[] { HttpServletRequest.class }, (proxy, method, args) ->
                method.getName().equals("getRequestURL") ? new StringBuffer(url) : null);

        return StreamUtils.copyToString(controller.getDocumentation(request).getInputStream(), StandardCharsets.UTF_8);
    }

    @Test
    void theDocumentationListsTheResources() throws Exception
    {
        String page = page("https://127.0.0.1:3780/api/3/documentation");
        assertTrue(page.contains("<td>/api/3/administration/commands</td><td>OPTIONS, POST</td>"), page);

        page = page("https://127.0.0.1:3780/api/experimental/documentation");
        assertTrue(page.contains("<td>/api/experimental/sites</td><td>OPTIONS, GET, POST</td>"), page);
    }
}
