package com.belbeno.nexpose.nsc.api.legacy.v2.v2_1.assembler;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.belbeno.model.asset.Asset;
import com.belbeno.model.asset.types.IPAddress;
import com.belbeno.nexpose.nsc.api.legacy.v2.v2_1.resource.AssetResource;

import java.lang.reflect.Proxy;
import java.util.Collections;

import javax.servlet.http.HttpServletRequest;

import org.junit.jupiter.api.Test;

/**
 * The 2.1 API's asset resource links to the asset's vulnerabilities and vulnerability instances,
 * whose controllers serve them.
 */
class AssetResourceAssemblerTest {

    @Test
    void linksTheVulnerabilitiesOfTheAsset() {
        HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class<?>[] {HttpServletRequest.class}, (proxy, method, args) -> {
                switch (method.getName()) {
                    case "getScheme": return "https";
                    case "getServerName": return "console";
                    case "getServerPort": return 3780;
                    case "getContextPath": return "";
                    case "getRequestURI": return "/api/2.1/assets/7";
                    case "getRequestURL": return new StringBuffer("https://console:3780/api/2.1/assets/7");
                    case "getHeaderNames": case "getHeaders": return Collections.emptyEnumeration();
                    default: return method.getReturnType() == int.class ? 0 : method.getReturnType() == boolean.class ? false : null;
                }
            });

        AssetResource resource = new AssetResourceAssembler().toResource(new Asset(new IPAddress("10.0.0.7")), 7, request);

        assertEquals("https://console:3780/api/2.1/assets/7/vulnerabilities", resource.getVulnerabilities().getUrl());
        assertEquals("https://console:3780/api/2.1/assets/7/vulnerability_instances", resource.getVulnerabilityInstances().getUrl());
    }
}
