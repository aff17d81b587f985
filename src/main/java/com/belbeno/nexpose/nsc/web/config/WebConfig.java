/*
 * Bootstraps Spring MVC in a Servlet 3.0 container. Startup first sets a context-wide
 * HTML-escaping parameter. It then lets the Spring initializer build one root application context
 * from ApplicationConfig and MVCConfig and register the dispatcher servlet under several mappings.
 * Finally it adds a separate Jasper JSP servlet for pages under /WEB-INF/jsp. The root context is
 * handed to SpringApplicationContextLocator as soon as it is created, and none of this setup
 * happens unless the application sits at the root context path.
 */
package com.belbeno.nexpose.nsc.web.config;

import com.belbeno.nexpose.legacy.SpringApplicationContextLocator;
import com.belbeno.nexpose.nsc.EnvironmentConfig;
import com.belbeno.nexpose.nsc.NSC;

import javax.servlet.MultipartConfigElement;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRegistration;

import org.apache.jasper.servlet.JspServlet;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.servlet.support.AbstractAnnotationConfigDispatcherServletInitializer;

/**
 * Configures the application web components in a servlet 3.0 container.
 */
public class WebConfig extends AbstractAnnotationConfigDispatcherServletInitializer {
  private static final Logger LOGGER = LoggerFactory.getLogger(WebConfig.class);
  /**
   * Name under which the dispatcher servlet is registered; returned by getServletName.
   */
  private static final String DISPATCHER_SERVLET_NAME = "MVC Dispatcher Servlet";
  
  @Override
  public void onStartup(final ServletContext servletContext) throws ServletException {
    // Only a deployment at the root context path (empty string) is configured; under any other
    // context path neither servlet nor the Spring context is registered.
    if (servletContext.getContextPath().equals("")) {
      LOGGER.info("Initializing web configuration on servlet context initialization.");
      servletContext.setInitParameter("defaultHtmlEscape", "true"); // Escape EL content to prevent
                                                                    // XSS.
      super.onStartup(servletContext);
      // Runs after super.onStartup, so the JSP servlet is added once the dispatcher servlet and
      // context listener are in place.
      registerJSPServlet(servletContext);
    }
  }
  
  @Override
  protected WebApplicationContext createRootApplicationContext() {
    WebApplicationContext context = super.createRootApplicationContext();
    // Stored in the static locator before returning, so code that is not wired by Spring can look
    // up beans from this same root context.
    SpringApplicationContextLocator.setApplicationContext(context);
    return context;
  }
  
  @Override
  protected Class<?>[] getRootConfigClasses() {
    return new Class<?>[] { ApplicationConfig.class, MVCConfig.class };
  }
  
  @Override
  protected Class<?>[] getServletConfigClasses() {
    // No servlet-specific configuration; the dispatcher's own context stays empty and resolves its
    // beans, including those from MVCConfig, through the root context as its parent.
    return null;
  }
  
  /**
   * Uploads are buffered under the web temp root; Integer.MAX_VALUE for both file and request size
   * leaves sizes effectively unbounded, and a threshold of 0 writes every part to disk rather than
   * memory.
   */
  @Override
  protected void customizeRegistration(ServletRegistration.Dynamic dynamic) {
    // Makes an unmatched URL raise NoHandlerFoundException for the exception resolver to answer,
    // instead of the default 404 from the dispatcher.
    dynamic.setInitParameter("throwExceptionIfNoHandlerFound", "true");
    // Passes HTTP OPTIONS requests on to handlers instead of letting the framework answer them
    // itself.
    dynamic.setInitParameter("dispatchOptionsRequest", "true");
    dynamic.setInitParameter("detectAllHandlerMappings", "false"); // Use only the conventionally
                                                                   // named handler mapping bean.
    dynamic.setInitParameter("detectAllHandlerExceptionResolvers", "false"); // Use only the
                                                                             // conventionally
                                                                             // named exception
                                                                             // resolver bean.
    dynamic.setMultipartConfig(new MultipartConfigElement(NSC.getWebManager().getWebTempRoot()
        .getAbsolutePath(), Integer.MAX_VALUE, Integer.MAX_VALUE, 0));
  }
  
  @Override
  protected String[] getServletMappings() {
    // Besides the default "/" mapping, the *.jsp and *.jspx extension mappings send direct
    // requests for JSP URLs through the dispatcher rather than to a JSP engine.
    return new String[] { "/", "/docs/*", "/home.html", "*.jspx", "*.jsp" };
  }
  
  @Override
  protected String getServletName() {
    return DISPATCHER_SERVLET_NAME;
  }
  
  private void registerJSPServlet(final ServletContext servletContext) {
    ServletRegistration.Dynamic dynamic = servletContext.addServlet("JSP Servlet", JspServlet.class);
    // Jasper's development flag follows EnvironmentConfig, so JSP modification checks apply only
    // in development mode.
    dynamic.setInitParameter("development", EnvironmentConfig.developmentMode() ? "true" : "false");
    dynamic.setInitParameter("genStringAsCharArray", "true"); // Improve performance by generating
                                                              // strings as character arrays.
    dynamic.setInitParameter("trimSpaces", "true"); // Remove white space.
    // Only pages under /WEB-INF/jsp are compiled by this servlet; clients cannot request WEB-INF
    // paths directly, so these pages are reached only through server-side dispatch.
    dynamic.addMapping("/WEB-INF/jsp/*");
  }
}
