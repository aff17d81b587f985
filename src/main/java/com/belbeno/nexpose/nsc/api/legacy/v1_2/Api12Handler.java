/*
 * Receives XML API v1.2 calls over HTTP, turns the body into a request object, runs it, and writes
 * back an XML response. A static block builds a map from request class to one handler instance,
 * loads the request schema and gets the JAXB context, and every instance shares these. handle_xml
 * checks the license, then parses and validates the body. It sends login requests to
 * evaluateLoginRequest and all others to evaluateRequest, which finds the named session and the
 * handler for the request class. Each error it catches is written back as a Failure element in
 * place of the normal response.
 */
package com.belbeno.nexpose.nsc.api.legacy.v1_2;

import com.belbeno.contracts.Contracts;
import com.belbeno.log.LoggerConstants;
import com.belbeno.net.http.HTTPException;
import com.belbeno.nex.container.GrantedAuthorities;
import com.belbeno.nex.system.auth.UserManagerAuthenticationToken;
import com.belbeno.nexpose.editions.FeatureSet;
import com.belbeno.nexpose.nsc.NSC;
import com.belbeno.nexpose.nsc.api.legacy.InjectedSessionHttpServletRequest;
import com.belbeno.nexpose.nsc.api.legacy.v1_2.session.LoginRequest;
import com.belbeno.nexpose.nsc.api.legacy.v1_2.session.LoginResponse;
import com.belbeno.nexpose.nsc.legacy.MVCAvoidUsingMeBeanProvider;
import com.belbeno.nexpose.nsc.web.filter.access.AccessLogContextHolder;
import com.belbeno.nexpose.nsc.web.security.PasswordExpirationException;
import com.belbeno.nexpose.usermanage.AmbiguousLoginException;
import com.belbeno.nexpose.usermanage.AuthenticationDetails;
import com.belbeno.spring.validation.ValidationErrorMessageBuilder;
import com.belbeno.validation.ValidationException;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.UnmarshalException;
import javax.xml.bind.Unmarshaller;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;

import org.apache.catalina.session.StandardSession;
import org.springframework.security.authentication.AuthenticationProvider;
import org.springframework.security.authentication.AuthenticationServiceException;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.core.context.SecurityContextImpl;
import org.springframework.security.web.context.HttpRequestResponseHolder;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;
import org.xml.sax.SAXParseException;

/**
 * API v1.2 handler class: handles XML API requests.
 */
public class Api12Handler {

  /**
   * Keyed by the concrete request class; each value is the single handler instance that serves it,
   * shared by all requests and threads.
   */
  private static Map<Class<? extends Request>, Handler<?, ?>> ms_requestToHandler;
  /**
   * Shared JAXB context used both to parse requests and to write responses.
   */
  private static JAXBContext ms_context;
  /**
   * Schema compiled from the API's XSD; it is set on each unmarshaller so requests that do not
   * conform fail to parse.
   */
  private static Schema ms_schemas;

  /**
   * Turns a ValidationException into the messages that go into a Failure.
   */
  private ValidationErrorMessageBuilder m_validationErrorMessageBuilder;

  static {
    // Any exception here is only logged, so the class still loads; fields not reached stay null.
    try {
      //
      // Create the Request to Handler map
      //

      ms_requestToHandler = new HashMap<Class<? extends Request>, Handler<?, ?>>();

      // Each handler class is created through its no-argument constructor and registered under the
      // request type it reports.
      for (Class<?> cls : Api12ContextManager.getHandlerClasses()) {
        Handler<?, ?> handler = (Handler<?, ?>) cls.newInstance();
        // Two handlers for one request type are refused; the exception ends the loop and is logged
        // by the catch below, so handlers after it, the schema and the context are not set.
        if (ms_requestToHandler.containsKey(handler.getRequestType()))
          throw new RuntimeException("Multiple handlers found that handle the request type: " + handler.getRequestType());

        ms_requestToHandler.put(handler.getRequestType(), handler);
      }

      //
      // Load the XSD schema file to validate the requests
      //

      SchemaFactory factory = SchemaFactory.newInstance("http://www.w3.org/2001/XMLSchema");
      // The XSD path is resolved against the product root directory.
      ms_schemas = factory.newSchema(new File(NSC.getRootDir(), "resources/api/v12/xsd/AllSchemas.xsd"));

      //
      // Create the marshalling context
      //

      ms_context = Api12ContextManager.getJAXBContext();
    } catch (Exception e) {
      LoggerConstants.DEFAULT_LOGGER.error("Failed to initialize API v1.2 handler.", e);
    }
  }

  /**
   * Create a new Api12Handler
   *
   * @param validationErrorMessageBuilder an injected validation error message builder
   */
  public Api12Handler(ValidationErrorMessageBuilder validationErrorMessageBuilder) {
    m_validationErrorMessageBuilder = Contracts.nonNullValue(validationErrorMessageBuilder, "validation error message builder");
  }

  /**
   * Handles all XML API requests for v1.2.
   *
   * @param req The HTTP request.
   * @param rsp The HTTP response.
   * @throws IOException If an error occurs propagating data to the underlying HTTP response.
   * @throws Api12Exception If an unrecoverable error is encountered in the API.
   */
  public void handle_xml(HttpServletRequest req, HttpServletResponse rsp) throws IOException, Api12Exception {
    // Stops at once if the static block did not create the handler map.
    if (ms_requestToHandler == null) {
      throw new Api12Exception("API v1.2 handler failed to initialize properly.");
    }
    // Status and content type are set before any work, so the caught failures below are also sent
    // with status 200.
    rsp.setStatus(HttpServletResponse.SC_OK);
    rsp.setCharacterEncoding("UTF-8");
    rsp.setContentType("application/xml");

    Response rspObj = null;
    SyncBean bean = null;
    try {
      // The license is checked before the body is read, so on an unsupported edition nothing is
      // parsed and the Failure carries no sync ID.
      checkLicense();
      // Schema validation happens during this call; bean stays null if it throws, which is why
      // each catch below tests it before reading the sync ID.
      bean = (SyncBean) unmarshalRawRequestData(req);
      // Login is the only request handled without an existing session; every other type must name
      // one.
      if (bean instanceof LoginRequest) {
        rspObj = evaluateLoginRequest(req, rsp, (LoginRequest) bean);
      } else {
        rspObj = evaluateRequest(req, rsp, (Request) bean);
      }
    } catch (UnmarshalException e) {
      Throwable ex = e.getLinkedException();
      if (ex != null && ex instanceof SAXParseException) {
        SAXParseException saxe = (SAXParseException) ex;
        rspObj = new Failure(null, new Text(
            "The format of the request is invalid. Error located at line " + saxe.getLineNumber() + ", col " + saxe.getColumnNumber()),
            new ExceptionSummary(saxe));
      } else {
        rspObj = new Failure(null, new Text("Unable to determine the request type."), new ExceptionSummary(e));
      }
    } catch (Api12Exception e) {
      // Api12Exception keeps its error code, which becomes the error-code attribute of the
      // Failure.
      rspObj = new Failure(bean != null ? bean.getSyncID() : null, new Text("Error encountered, unable to fulfill request."),
          new ExceptionSummary(e), e.getErrorCode());
    } catch (ValidationException e) {
      // All validation messages are joined with single spaces into one message, so "a" and "b"
      // give "a b".
      rspObj = new Failure(bean != null ? bean.getSyncID() : null, new Text("Error encountered, unable to fulfill request."),
          new ExceptionSummary(m_validationErrorMessageBuilder.getErrorMessages(e).stream().collect(Collectors.joining(" "))));
    } catch (Throwable e) {
      rspObj = new Failure(bean != null ? bean.getSyncID() : null, new Text("Error encountered, unable to fulfill request."),
          new ExceptionSummary(e));
    } finally {
      try {
        // rspObj stays null when a handler returns null; then the body is left empty.
        if (rspObj != null) {
          // A new marshaller is created per call because JAXB marshallers are not thread-safe,
          // while the shared context is.
          Marshaller marshaller = ms_context.createMarshaller();
          marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);
          marshaller.marshal(rspObj, rsp.getWriter());
        }
      } catch (JAXBException e) {
        // A failure to write the response can't be reported in the body, so it surfaces as an HTTP
        // 500 exception.
        throw new HTTPException(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e);
      }
    }
  }

  /**
   * Authenticates the name, password, silo and token from the login request, requires the security
   * console authority, then binds the result to the current session and returns that session's ID
   * for use as session-id in later requests. Failures are thrown as HTTPException, which
   * handle_xml turns into a Failure.
   */
  private static LoginResponse evaluateLoginRequest(HttpServletRequest req, HttpServletResponse rsp, LoginRequest request) throws HTTPException {
    try {
      AuthenticationProvider authenticationProvider = MVCAvoidUsingMeBeanProvider.getAuthenticationProvider();

      UsernamePasswordAuthenticationToken authToken = new UsernamePasswordAuthenticationToken(request.getName(), request.getPassword());
      authToken.setDetails(new AuthenticationDetails(request.getSiloID(), request.getToken()));

      Authentication auth = authenticationProvider.authenticate(authToken);

      // A Spring provider returns null when it cannot handle the token; that is treated as a
      // refusal.
      if (auth == null) {
        throw new HTTPException(HttpServletResponse.SC_FORBIDDEN, "Authorization required for API access");
      }

      if (!hasAuthority(auth)) {
        throw new HTTPException(HttpServletResponse.SC_FORBIDDEN, "Authorization required for API access");
      }

      // The session strategy runs before anything is stored in the session, so the attributes and
      // the returned ID belong to whichever session it leaves on the request.
      MVCAvoidUsingMeBeanProvider.getSessionAuthenticationStrategy().onAuthentication(auth, req, rsp);

      SecurityContextHolder.getContext().setAuthentication(auth);

      // Any authentication type other than UserManagerAuthenticationToken throws
      // ClassCastException here, which handle_xml reports as a Failure.
      UserManagerAuthenticationToken userMgrAuth = (UserManagerAuthenticationToken) auth;
      req.getSession().setAttribute("nexpose.user", userMgrAuth.getUser());
      req.getSession().setAttribute("nexpose.user.id", userMgrAuth.getUserID());
      req.getSession().setAttribute("nexpose.silo.id", userMgrAuth.getSiloID());

      // Saving the context in the repository is what lets evaluateRequest load this login on later
      // calls that carry only the session ID.
      SecurityContextImpl context = new SecurityContextImpl();
      context.setAuthentication(auth);
      MVCAvoidUsingMeBeanProvider.getSecurityContextRepository().saveContext(context, req, rsp);

      return new LoginResponse(request.getSyncID(), req.getSession().getId());
    } catch (AmbiguousLoginException e) {
      throw new HTTPException(HttpServletResponse.SC_FORBIDDEN, "Login silo must be specified.");
    } catch (PasswordExpirationException e) {
      throw new HTTPException(HttpServletResponse.SC_FORBIDDEN, "Users password has expired.");
    } catch (AuthenticationServiceException e) {
      throw new HTTPException(HttpServletResponse.SC_SERVICE_UNAVAILABLE, "Authentication service is not available.", e);
    } catch (AuthenticationException e) {
      throw new HTTPException(HttpServletResponse.SC_FORBIDDEN, "Authorization required for API access", e);
    }
  }

  /**
   * Looks up the session named in the request, then runs the request as if it arrived inside that
   * session: the servlet request is wrapped with the session, the security context saved at login
   * is loaded from it, and both are bound to the current thread before the handler is called.
   */
  private Response evaluateRequest(HttpServletRequest req, HttpServletResponse rsp, Request request) throws Throwable {
    HttpSession session = getSession(request);
    // The handler is chosen by the exact runtime class of the request, matching the key its
    // getRequestType gave at startup.
    Handler handler = ms_requestToHandler.get(request.getClass());
    // The handler's class name is recorded in the access log for this request.
    AccessLogContextHolder.getContext().handledBy(handler.getClass().getSimpleName());
    InjectedSessionHttpServletRequest requestWithSession = new InjectedSessionHttpServletRequest(req, session);
    SecurityContextHolder.setContext(MVCAvoidUsingMeBeanProvider.getSecurityContextRepository().
        loadContext(new HttpRequestResponseHolder(requestWithSession, rsp)));
    RequestContextHolder.setRequestAttributes(new ServletRequestAttributes(requestWithSession));
    return handler.handle(request, session);
  }

  // Parses the request body without DTDs or external entities and validates it against the API schema.
  private static Object unmarshalRawRequestData(HttpServletRequest req) throws JAXBException, IllegalStateException, XMLStreamException, IOException {
    XMLInputFactory xif = XMLInputFactory.newInstance();
    xif.setProperty(XMLInputFactory.SUPPORT_DTD, false);
    xif.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);

    // The body is always decoded as UTF-8, whatever charset the request declares.
    XMLStreamReader xsr = xif.createXMLStreamReader(new InputStreamReader(req.getInputStream(), StandardCharsets.UTF_8));

    Unmarshaller unmarshaller = ms_context.createUnmarshaller();
    // With a schema set, input that does not conform fails with an UnmarshalException linking the
    // SAXParseException that handle_xml reports.
    unmarshaller.setSchema(ms_schemas);

    // The result is whatever class the root element maps to; handle_xml casts it to SyncBean.
    return unmarshaller.unmarshal(xsr);
  }

  /**
   * Returns true at the first granted authority whose string equals the security console
   * authority; an empty list gives false.
   */
  private static boolean hasAuthority(Authentication auth) {
    for (GrantedAuthority authority : auth.getAuthorities()) {
      if (authority.getAuthority().equals(GrantedAuthorities.SECURITY_CONSOLE_AUTHORITY.getAuthority())) {
        return true;
      }
    }
    return false;
  }

  private static void checkLicense() throws Api12Exception {
    // Runs before parsing, so an unlicensed product refuses every request, login included.
    if (!FeatureSet.getFeatureSet().isAPISupported()) {
      throw new Api12Exception("This API call is not supported by this product edition, or the license has expired", null, 105);
    }
  }

  /**
   * Resolves a request's session-id to a live container session: a missing ID gives 400, and an ID
   * the session registry does not return gives 403.
   */
  protected static HttpSession getSession(Request request) throws HTTPException {
    String sid = request.getSessionID();
    if (sid == null)
      throw new HTTPException(HttpServletResponse.SC_BAD_REQUEST, "Session identifier not provided.");

    StandardSession session = MVCAvoidUsingMeBeanProvider.getSessionRegistry().access(sid);
    if (session == null)
      throw new HTTPException(HttpServletResponse.SC_FORBIDDEN, "Session with session ID '" + sid + "' not found.");

    return session;
  }

  /**
   * Exposes the shared schema compiled by the static block; it is null if that block failed before
   * loading it.
   */
  public static synchronized Schema getSchema() {
    return ms_schemas;
  }

}
