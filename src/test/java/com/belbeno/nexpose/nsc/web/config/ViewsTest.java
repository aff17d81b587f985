package com.belbeno.nexpose.nsc.web.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.belbeno.nexpose.nsc.web.exception.DefaultExceptionHandler;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Locale;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.catalina.core.StandardContext;
import org.apache.catalina.startup.Tomcat;
import org.apache.jasper.servlet.JasperInitializer;
import org.apache.jasper.servlet.JspServlet;
import org.junit.jupiter.api.Test;
import org.springframework.web.context.support.StaticWebApplicationContext;
import org.springframework.web.servlet.DispatcherServlet;
import org.springframework.web.servlet.ViewResolver;
import org.springframework.web.servlet.i18n.SessionLocaleResolver;
import org.springframework.web.servlet.view.JstlView;

/**
 * The console's views, as its view resolver finds them in the console's web root and its JSP
 * servlet renders them: a page shows the model that its controller sets, whether the controller
 * names the view with a leading "/" or not; the error page shows the status and the message, also to a
 * refused PUT or DELETE, where the console's handler of failures includes it.
 */
class ViewsTest
{
    /** Renders the view named in the request with the request's parameters as its model. */
    private static class ViewServlet extends HttpServlet
    {
        private static final long serialVersionUID = 1L;

        @Override
        protected void service(HttpServletRequest request, HttpServletResponse response)
        {
            try
            {
                StaticWebApplicationContext context = new StaticWebApplicationContext();
                context.setServletContext(request.getServletContext());
                request.setAttribute(DispatcherServlet.WEB_APPLICATION_CONTEXT_ATTRIBUTE, context);
                viewResolver(context).resolveViewName(request.getParameter("view"), Locale.US)
                        .render(Collections.singletonMap(request.getParameter("name"), request.getParameter("value")), request, response);
            }
            catch (Exception e)
            {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Fails with the message of the request's "error" parameter, as a data controller refuses a change. */
    private static class RefusingServlet extends HttpServlet
    {
        private static final long serialVersionUID = 1L;

        @Override
        protected void service(HttpServletRequest request, HttpServletResponse response)
        {
            new DefaultExceptionHandler(new SessionLocaleResolver(), new LocalizationConfig().messageSource())
                    .resolveException(request, response, null, new IllegalArgumentException(request.getParameter("error")));
        }
    }

    /** The console's view resolver in the context. */
    private static ViewResolver viewResolver(StaticWebApplicationContext context)
    {
        context.refresh();
        ViewResolver resolver = new MVCConfig().viewResolver();
        context.getAutowireCapableBeanFactory().initializeBean(resolver, "viewResolver");
        return resolver;
    }

    private static String get(int port, String query) throws Exception
    {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/view?" + query).openConnection();
        assertEquals(200, connection.getResponseCode());
        try (InputStream in = connection.getInputStream())
        {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    void pagesShowTheirModelAndTheErrorPageItsStatusAndMessage() throws Exception
    {
        // A "//" in the path of the forward would be refused by the security firewall.
        assertEquals("/WEB-INF/jsp/admin/users.jsp",
                ((JstlView) viewResolver(new StaticWebApplicationContext()).resolveViewName("/admin/users", Locale.US)).getUrl());

        Tomcat tomcat = new Tomcat();
        tomcat.setBaseDir(Files.createTempDirectory("views").toString());
        tomcat.setPort(0);
        StandardContext context = (StandardContext) tomcat.addContext("", new File("install/nsc/webapps/console").getAbsolutePath());
        // The console's start opens java.io to the web application's loader; this test does not.
        context.setClearReferencesObjectStreamClassCaches(false);
        context.addServletContainerInitializer(new JasperInitializer(), null);
        Tomcat.addServlet(context, "jsp", new JspServlet());
        context.addServletMapping("/WEB-INF/jsp/*", "jsp");
        Tomcat.addServlet(context, "view", new ViewServlet());
        context.addServletMapping("/view", "view");
        // As the error controller does, the included error page resolves to the view that the request names.
        context.addServletMapping("/exceptionHandler.jsp", "view");
        Tomcat.addServlet(context, "refuse", new RefusingServlet());
        context.addServletMapping("/refuse", "refuse");
        tomcat.start();
        try
        {
            int port = tomcat.getConnector().getLocalPort();

            String users = get(port, "view=/admin/users&name=userCount&value=3");
            assertTrue(users.contains("<title>Users</title>"), users);
            assertTrue(users.contains("<dt>userCount</dt><dd>3</dd>"), users);

            String reports = get(port, "view=report/reports&name=reportName&value=%3Cb%3E");
            assertTrue(reports.contains("&lt;b&gt;"), reports);

            String error = get(port, "view=exceptionHandler&name=errorText&value=Unknown+command");
            assertTrue(error.contains("<p>Unknown command</p>"), error);

            for (String method : new String[] { "PUT", "DELETE" })
            {
                HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + port
                        + "/refuse?view=exceptionHandler&name=tag&value=&error=A+tag+needs+a+name.").openConnection();
                connection.setRequestMethod(method);
                assertEquals(500, connection.getResponseCode(), method);
                try (InputStream in = connection.getErrorStream())
                {
                    String refused = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                    assertTrue(refused.contains("<p>A tag needs a name.</p>"), method + ": " + refused);
                }
            }
        }
        finally
        {
            tomcat.stop();
            tomcat.destroy();
        }
    }
}
