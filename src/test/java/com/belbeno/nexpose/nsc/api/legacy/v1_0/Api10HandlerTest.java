package com.belbeno.nexpose.nsc.api.legacy.v1_0;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.belbeno.nexpose.editions.FeatureSet;
import com.belbeno.nexpose.legacy.SpringApplicationContextLocator;
import com.belbeno.nexpose.license.LicenseManager;
import com.belbeno.nexpose.nsc.license.NSCLicenseManager;
import com.belbeno.nexpose.nsc.web.config.LocalizationConfig;

import java.io.ByteArrayInputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.ReadListener;
import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.context.support.GenericApplicationContext;

/**
 * Requests of the XML API 1.1 posted to a console that holds no valid licence: bad requests are
 * answered with a failure element named after the request, and none reaches its handler's work.
 */
class Api10HandlerTest
{
    private static GenericApplicationContext ms_context;

    /** The methods of the request that the handler called, beyond reading the body. */
    private final List<String> m_requestCalls = new ArrayList<>();

    @BeforeAll
    static void startUnlicensed(@TempDir Path licenseDir) throws Exception
    {
        // the console's own message source
        ms_context = new GenericApplicationContext();
        ms_context.getBeanFactory().registerSingleton("messageSource", new LocalizationConfig().messageSource());
        ms_context.refresh();
        SpringApplicationContextLocator.setApplicationContext(ms_context);
        // the console's feature set, worked out from a licence directory that holds no licence
        FeatureSet.getFeatureSet(new NSCLicenseManager(new LicenseManager("SN-1", licenseDir.toFile())));
    }

    @AfterAll
    static void stop()
    {
        SpringApplicationContextLocator.setApplicationContext(null);
        ms_context.close();
    }

    private String post(String body) throws Exception
    {
        ByteArrayInputStream in = new ByteArrayInputStream(body.getBytes(StandardCharsets.UTF_8));
        ServletInputStream stream = new ServletInputStream()
        {
            public int read() { return in.read(); }
            public boolean isFinished() { return in.available() == 0; }
            public boolean isReady() { return true; }
            public void setReadListener(ReadListener listener) { }
        };
        HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class<?>[] { HttpServletRequest.class }, (proxy, method, args) -> {
                if (method.getName().equals("getInputStream"))
                    return stream;
                m_requestCalls.add(method.getName());
                return null;
            });
        StringWriter out = new StringWriter();
        PrintWriter writer = new PrintWriter(out);
        HttpServletResponse response = (HttpServletResponse) Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class<?>[] { HttpServletResponse.class }, (proxy, method, args) -> {
                switch (method.getName())
                {
                    case "getWriter":
                        return writer;
                    case "isCommitted":
                        return false;
                    case "resetBuffer":
                        out.getBuffer().setLength(0);
                        return null;
                    default:
                        throw new UnsupportedOperationException(method.getName());
                }
            });
        new Api10Handler().handle_xml(request, response);
        writer.flush();
        return out.toString();
    }

    @Test
    void refusesASessionRequestWithoutLicence() throws Exception
    {
        List<String> responseCalls = new ArrayList<>();
        HttpServletResponse response = (HttpServletResponse) Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class<?>[] { HttpServletResponse.class }, (proxy, method, args) -> responseCalls.add(method.getName()));
        HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class<?>[] { HttpServletRequest.class }, (proxy, method, args) -> m_requestCalls.add(method.getName()));

        // the handler that a parsed SiteListingRequest runs: it stops before listing any site
        assertThrows(Exception.class, () -> new com.belbeno.nexpose.nsc.api.legacy.v1_1.SiteListingRequestHandler().handle(request, response));
        assertTrue(responseCalls.isEmpty(), responseCalls.toString());
        assertTrue(m_requestCalls.isEmpty(), m_requestCalls.toString());
    }

    @Test
    void refusesRequestsWithoutSessionUnknownTypesAndDoctypes() throws Exception
    {
        assertEquals("<SiteListingResponse success=\"0\">\n<Failure>\n<Exception>\n"
            + "<message>com.belbeno.net.http.HTTPException: Session identifier must be specified.</message>\n"
            + "<stacktrace></stacktrace>\n</Exception>\n</Failure>\n</SiteListingResponse>\n",
            post("<SiteListingRequest sync-id=\"1\"/>"));

        String unknown = post("<Fish&amp;ChipsRequest/>");
        assertTrue(unknown.startsWith("<XMLResponse success=\"0\">"), unknown);

        unknown = post("<NoSuchRequest session-id=\"ABC\"/>");
        assertTrue(unknown.startsWith("<XMLResponse success=\"0\">"), unknown);
        assertTrue(unknown.contains("Could not initialize handler for NoSuchRequest."), unknown);

        String doctype = post("<!DOCTYPE LoginRequest [<!ENTITY x SYSTEM \"file:///etc/passwd\">]>"
            + "<LoginRequest user-id=\"&x;\" password=\"p\"/>");
        assertTrue(doctype.startsWith("<XMLResponse success=\"0\">"), doctype);
        assertTrue(doctype.contains("DOCTYPE"), doctype);
        assertTrue(m_requestCalls.isEmpty(), m_requestCalls.toString());
    }
}
