package com.belbeno.nexpose.nsc.license;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.belbeno.license.LicenseException;
import com.belbeno.multitenant.silo.StaticSiloIDProvider;
import com.belbeno.nexpose.editions.FeatureSet;
import com.belbeno.nexpose.license.LicenseManager;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.servlet.ModelAndView;

/**
 * The licence page of a console without a valid licence: the features it reports to the pages are
 * all off, and an upload without a licence file is refused with its reason.
 */
class LicenseControllerTest
{
    @TempDir
    Path m_dir;

    @Test
    void reportsNoFeaturesAndRefusesAnUploadWithoutFile() throws Exception
    {
        FeatureSet.getFeatureSet(new NSCLicenseManager(new LicenseManager("SN-1", Files.createDirectories(m_dir.resolve("licenses")).toFile())));
        LicenseController controller = new LicenseController();
        controller.setSiloIDProvider(new StaticSiloIDProvider(null));

        Map<String, Object> features = controller.featureSet();
        for (String feature : List.of("supportsAPI", "supportsScanEngines", "supportsMultiTenant", "supportsAlerting", "supportsCustomRoles"))
            assertEquals(Boolean.FALSE, features.get(feature), feature);
        assertTrue(((Collection<?>) features.get("licensedOptions")).isEmpty());
        assertFalse(features.containsKey("supportsEarlyAccess"));

        MultipartFile upload = (MultipartFile) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { MultipartFile.class },
            (proxy, method, args) -> method.getName().equals("getOriginalFilename") ? "" : null);
        LicenseException refused = assertThrows(LicenseException.class, () -> controller.uploadPolicy(upload));

        List<Integer> status = new ArrayList<>();
        StringWriter body = new StringWriter();
        HttpServletResponse response = (HttpServletResponse) Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class<?>[] { HttpServletResponse.class }, (proxy, method, args) -> {
                if (method.getName().equals("setStatus"))
                    status.add((Integer) args[0]);
                return method.getName().equals("getWriter") ? new PrintWriter(body, true) : null;
            });
        assertNull(controller.handleLicenseError(refused, request(null), response));
        assertEquals(List.of(400), status);
        assertEquals("A valid license file must be provided.", body.toString());

        // the upload form posts into a frame, which gets the reason in its page
        ModelAndView frame = controller.handleLicenseError(refused, request("IFrame"), response);
        assertEquals(List.of(400, 200), status);
        assertEquals("A valid license file must be provided.", frame.getModel().get("response"));
    }

    private HttpServletRequest request(String requestedWith)
    {
        return (HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { HttpServletRequest.class },
            (proxy, method, args) -> method.getName().equals("getParameter") && "X-Requested-With".equals(args[0]) ? requestedWith : null);
    }
}
