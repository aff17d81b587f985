/*
 * Parses a legacy XML API request with SAX and dispatches it to a per-message handler chosen by
 * the name of the outermost element, then writes an XML failure document if anything goes wrong.
 * handle_xml builds an XmlRequestHandler, parses the body into it, and only after the whole
 * document has been parsed calls its handle method. On the first element the XmlRequestHandler
 * loads the matching handler class, resolves the session named by the session-id attribute for
 * every message type except login, and forwards every later SAX event to that handler. The session
 * it finds is bound to the thread's security and request contexts both during parsing and again
 * just before dispatch.
 */
package com.belbeno.nexpose.nsc.api.legacy.v1_0;

import com.belbeno.log.LoggerConstants;
import com.belbeno.net.http.HTTPException;
import com.belbeno.nexpose.nsc.api.legacy.InjectedSessionHttpServletRequest;
import com.belbeno.nexpose.nsc.api.legacy.v1_1.LoginRequestHandler;
import com.belbeno.nexpose.nsc.legacy.MVCAvoidUsingMeBeanProvider;
import com.belbeno.nexpose.nsc.web.filter.access.AccessLogContextHolder;
import com.belbeno.xml.XmlTreeWalker;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.catalina.session.StandardSession;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.web.context.HttpRequestResponseHolder;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class Api10Handler
{
    public void handle_xml(HttpServletRequest request, HttpServletResponse response) throws IOException
    {
        try
        {
            // The handler is created outside the inner try so that the inner catch can ask it for
            // the request type; before any element has been seen that type is "XML", giving an
            // XMLResponse element.
            XmlRequestHandler rh = new XmlRequestHandler(request, response);

            try
            {
                // Validation and external general and parameter entities are turned off and any
                // DOCTYPE declaration is rejected, so the parser never resolves entities or
                // document types named in the request body.
                SAXParserFactory spf = SAXParserFactory.newInstance();
                // Disable External Entities
                spf.setFeature("http://xml.org/sax/features/validation", false);
                spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
                spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                spf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
                SAXParser sp = spf.newSAXParser();
                // The body is decoded as UTF-8 whatever character encoding the request declares.
                BufferedReader buffered_reader = new BufferedReader(new InputStreamReader(request.getInputStream(), StandardCharsets.UTF_8));
                InputSource source = new InputSource(buffered_reader);
                sp.parse(source, rh);
                // Dispatch happens only after parsing completes, so the handler has received all
                // of its SAX events before it acts.
                rh.handle();
            }
            catch (Throwable e)
            {
                // Covers parse failures and anything the dispatched handler throws; a request type
                // "X" gives a response element named "XResponse".
                reportException(response, rh.getRequestType() + "Response", e);
            }
        }
        catch (Throwable e)
        {
            // Reached when reporting in the inner catch itself throws, for example an IOException
            // from getting the writer, and retries with the generic element name.
            reportException(response, "XMLResponse", e);
        }
    }

    /**
     * Writes an XML-formatted exception response.
     *
     * @param e           The exception thrown back to the calling side.
     * @param response    The response to write the exception to.
     * @param elementName The initial element in the response message body.
     */
    private void reportException(HttpServletResponse response, String elementName, Throwable e) throws IOException
    {
        // Logging happens even when the response can no longer be written; without a message the
        // element name identifies which request failed.
        if (e.getMessage() == null)
        {
            LoggerConstants.DEFAULT_LOGGER.debug("Exception occured while handling {}.", elementName, e);
        }
        else
        {
            LoggerConstants.DEFAULT_LOGGER.debug(e.getMessage(), e);
        }

        // Once the response is committed, headers and part of the body have already been sent and
        // resetBuffer would throw IllegalStateException, so only a warning is logged.
        if (!response.isCommitted())
        {
            response.resetBuffer();

            // ensure that element name is sanitized
            if (!elementName.equals(XmlTreeWalker.convertToXmlEntities(elementName)))
            {
                elementName = "XMLResponse";
            }

            // write out the non-success response for the given element name
            Writer w = response.getWriter();
            w.write("<");
            w.write(elementName);
            w.write(" success=\"0\">\n");

            // write the failure response
            w.write("<Failure>\n");
            w.write("<Exception>\n");
            w.write("<message>");

            // use the message from the exception. If there isn't one, use the
            // exceptions class name
            String message = e.getMessage();
            if (message == null)
            {
                // For a Throwable with no message, toString gives just its class name.
                message = e.toString();
            }

            // sanitize the message
            XmlTreeWalker.convertToXmlEntities(message, w);

            w.write("</message>\n");
            // no detailed stack trace is supplied in the response
            w.write("<stacktrace></stacktrace>\n");

            w.write("</Exception>\n");
            w.write("</Failure>\n");
            w.write("</");

            w.write(elementName);
            w.write(">\n");
        }
        else
        {
            LoggerConstants.DEFAULT_LOGGER.warn("Response was already committed. Unable to handle API exception for {}.", elementName, e);
        }
    }

    /**
     * SAX handler that selects the real APIRequestHandler from the root element and forwards parse
     * events to it. m_handler is set once, on the first element; m_session and m_injectedRequest
     * exist only for requests that name a valid session; m_throwable holds a session failure found
     * while reading the root element.
     */
    private class XmlRequestHandler extends DefaultHandler
    {
        private APIRequestHandler m_handler = null;
        private HttpServletRequest m_originalRequest;
        private HttpServletResponse m_originalResponse;
        private InjectedSessionHttpServletRequest m_injectedRequest;
        private Exception m_throwable;
        private HttpSession m_session;

        /**
         * With no handler yet, or if loading its class failed, the generic type "XML" is reported.
         */
        public String getRequestType()
        {
            if (m_handler != null)
            {
                return m_handler.getRequestType();
            }
            else
            {
                return "XML";
            }
        }

        public void handle() throws Throwable
        {
            // A session error recorded while reading the root element is raised here before
            // anything is dispatched.
            if (m_throwable != null)
            {
                throw m_throwable;
            }

            // Rebinding right before dispatch makes the handler run with the security and request
            // contexts of this session; for a login request there is no session and nothing is
            // bound.
            setThreadLocalContext();
            // Without a session no injected request exists, so the original request is passed.
            m_handler.handle(m_injectedRequest == null ? m_originalRequest : m_injectedRequest, m_originalResponse);
        }

        @Override
        public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException
        {
            // Only the outermost element selects the handler; nested elements go straight to the
            // one already chosen.
            if (m_handler == null)
            {

                try
                {
                    // load up the currently active handler for the message type specified in the outer most element qName.
                    m_handler = (APIRequestHandler) Class.forName("com.belbeno.nexpose.nsc.api.legacy.v1_1." + qName + "Handler").newInstance();
                    AccessLogContextHolder.getContext().handledBy(qName);

                    // special handling for a LoginRequestHandler

                    // make sure that only the LoginRequst can happen without a session
                    if (!(m_handler instanceof LoginRequestHandler))
                    {
                        // A missing session-id or an id unknown to the session registry produces a
                        // 403 HTTPException. It is stored rather than thrown because a throw
                        // inside this try would be rewrapped as a handler initialisation failure.
                        String sessionId = attributes.getValue("session-id");
                        if (sessionId == null)
                        {
                            m_throwable = new HTTPException(HttpServletResponse.SC_FORBIDDEN, "Session identifier must be specified.");
                        }
                        else
                        {
                            StandardSession session = MVCAvoidUsingMeBeanProvider.getSessionRegistry().access(sessionId);
                            if (session == null)
                            {
                                m_throwable = new HTTPException(HttpServletResponse.SC_FORBIDDEN, "Session not found.");
                            }
                            else
                            {
                                // set the session on the request
                                m_session = session;
                                m_handler.setSession(session);
                                // Binding the contexts as soon as the session is known means the
                                // handler's own startElement calls already run with it.
                                setThreadLocalContext();
                            }
                        }
                    }
                }
                catch (Exception e)
                {
                    throw new SAXException("Could not initialize handler for " + qName + ".", e);
                }
            }

            // Once a session error is recorded, events are no longer forwarded and parsing is
            // aborted with that error as the cause.
            if (m_throwable == null)
            {
                m_handler.startElement(uri, localName, qName, attributes);
            }
            else
            {
                throw new SAXException(m_throwable);
            }
        }

        @Override
        public void endElement(String uri, String localName, String qName) throws SAXException
        {
            if (m_handler != null)
            {
                m_handler.endElement(uri, localName, qName);
            }
        }

        @Override
        public void characters(char[] ch, int start, int length) throws SAXException
        {
            if (m_handler != null)
            {
                m_handler.characters(ch, start, length);
            }
        }

        XmlRequestHandler(HttpServletRequest request, HttpServletResponse response)
        {
            m_originalRequest = request;
            m_originalResponse = response;

        }

        /**
         * Binds the security and request contexts of the injected request to the current thread.
         */
        private void setThreadLocalContext()
        {
            // Builds a fresh injected request from the original request and the looked-up session
            // on each call. It loads the security context through the security context repository
            // using that request, and exposes the same request to request-scoped lookups.
            if (m_session != null)
            {
                m_injectedRequest = new InjectedSessionHttpServletRequest(m_originalRequest, m_session);
                SecurityContextHolder.setContext(MVCAvoidUsingMeBeanProvider.getSecurityContextRepository().loadContext(
                        new HttpRequestResponseHolder(m_injectedRequest, m_originalResponse)));

                RequestContextHolder.setRequestAttributes(new ServletRequestAttributes(m_injectedRequest));
            }
        }
    }
}
