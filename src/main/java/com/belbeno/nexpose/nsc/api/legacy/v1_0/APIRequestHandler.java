package com.belbeno.nexpose.nsc.api.legacy.v1_0;

import com.belbeno.multitenant.silo.SiloID;
import com.belbeno.net.http.HTTPException;
import com.belbeno.nexpose.editions.FeatureSet;
import com.belbeno.nexpose.legacy.NexsharedAvoidUsingMeBeanProvider;
import com.belbeno.nexpose.nsc.api.legacy.v1_2.Api12Exception;
import com.belbeno.xml.XmlTreeWalker;

import java.io.IOException;
import java.io.Writer;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.springframework.context.MessageSource;
import org.springframework.context.i18n.LocaleContextHolder;
import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Base class for legacy XML API handlers. It extends the SAX DefaultHandler so the dispatcher can
 * forward parse events to it, and handle() runs only after the whole document has been parsed.
 */
public abstract class APIRequestHandler extends DefaultHandler
{
    private HttpSession m_session;
    private MessageSource m_messageSource;


    /**
     * Handles initial message processing common to all webservice messages.
     *
     * @param request  The HttpServletRequest object of the message
     * @param response the HttpServletResponse object to use to respond to the message to
     * @throws Throwable
     */
    public void handle(HttpServletRequest request, HttpServletResponse response) throws Throwable
    {
        // The license check comes first, so on an edition without API support the request fails
        // with code 105 and handleRequest never runs.
        checkLicense();
        handleRequest(request, response);
    }

    protected abstract void handleRequest(HttpServletRequest request, HttpServletResponse response) throws Throwable;

    /**
     * Obtain the XML message type
     *
     * @return the message type name.
     */
    protected abstract String getRequestType();

    /**
     * @return the currently active session for the executing thread.
     */
    public HttpSession getSession()
    {
        // This stays null until setSession runs. The dispatcher never calls setSession for a
        // LoginRequestHandler.
        return m_session;
    }

    /**
     * Set-up the session for this handler.
     *
     * @param session An HttpSession object pertinent to this handler.
     */
    void setSession(HttpSession session)
    {
        m_session = session;
    }

    /**
     * Checks that the client has the appropriate licensing to access the functionality related to the message.
     *
     * @throws com.belbeno.nexpose.nsc.api.legacy.v1_2.Api12Exception if there is no support.
     */
    protected void checkLicense() throws Api12Exception
    {
        if (!FeatureSet.getFeatureSet().isAPISupported())
        {
            throw new Api12Exception(getMessage("RequestHandler.UNSUPPORTED", null), null, 105);
        }
    }

    /**
     * Retrieve the session's silo ID from the session attributes.
     *
     * @return A SiloID object that should be bound to the session.
     */
    protected SiloID getSessionSiloID() throws HTTPException
    {
        // A missing silo attribute becomes a 403 rather than a null return. An attribute of
        // another type throws ClassCastException.
        SiloID siloID = (SiloID) getSession().getAttribute("nexpose.silo.id");
        if (siloID == null)
        {
            throw new HTTPException(HttpServletResponse.SC_FORBIDDEN, "Session not bound to a silo.");
        }
        return siloID;
    }

    /**
     * Parses the passed boolean string.  When the value is "1" the method returns true, otherwise it returns false.
     *
     * @param attributes A list of attributes to parse to look for the "enabled" attribute.
     * @return A boolean value based on the input string.
     */
    protected static boolean isEnabled(Attributes attributes)
    {
        // Only the exact string "1" counts as enabled. "true", " 1" and a missing attribute all
        // give false.
        String value = attributes.getValue("enabled");
        if (value == null || !value.equals("1"))
            return false;

        return true;
    }

    /**
     * Writes an XML-formatted exception response.
     *
     * @param response    The response to write the exception to.
     * @param elementName The initial element in the response message body.
     * @param exception   The exception thrown back to the calling side.
     * @throws java.io.IOException Throw if the writer cannot be obtained from the {@link javax.servlet.http.HttpServletResponse}.
     */
    protected void reportException(HttpServletResponse response, String elementName, Throwable exception)
            throws IOException
    {

        // clearing the buffer ensures that only the API produced response is received
        response.resetBuffer();

        // ensure that element name is sanitized
        if (!elementName.equals(XmlTreeWalker.convertToXmlEntities(elementName)))
        {
            // A name that entity conversion would alter is replaced whole rather than escaped, so
            // the opening and closing tags always match.
            elementName = "XMLResponse";
        }

        // write out the non-success response for the given element name
        Writer writer = response.getWriter();
        writer.write("<");
        writeEscaped(writer, elementName);
        // success="0" marks the response as a failure for the client.
        writer.write(" success=\"0\">\n");

        // write the failure response
        writer.write("<Failure>\n");
        writer.write("<Exception>\n");
        writer.write("<message>");
        // use the message from the exception. If there isn't one, use the
        // exceptions class name
        String message = exception.getMessage();
        if (message == null)
        {
            // With no message, toString() still yields at least the exception's class name.
            message = exception.toString();

        }
        // sanitize the message
        writeEscaped(writer, message);

        writer.write("</message>\n");
        writer.write("<stacktrace>");
        // The stacktrace element is always written empty, so no stack detail reaches the client.
        writer.write("</stacktrace>\n");
        writer.write("</Exception>\n");
        writer.write("</Failure>\n");
        writer.write("</");

        // sanitize the element name
        writeEscaped(writer, elementName);
        writer.write(">\n");
    }

    /**
     * Helper function for writing error responses.
     *
     * @param response    This method will use the HttpServletResponse to write a message to the caller.
     * @param elementName The name of the element to identify the response data.
     * @param messages    An array of error message responses to write out to the response.
     * @throws IOException if there is trouble writing to the output stream.
     */
    protected void reportErrors(HttpServletResponse response, String elementName, String[] messages) throws IOException
    {
        // resetBuffer discards whatever the handler already buffered. The Servlet API throws
        // IllegalStateException here if the response is already committed.
        response.resetBuffer();

        // ensure that element name is sanitized
        if (!elementName.equals(XmlTreeWalker.convertToXmlEntities(elementName)))
        {
            elementName = "XMLResponse";
        }

        // write out the non-success response for the given element name
        Writer writer = response.getWriter();
        writer.write('<');
        writeEscaped(writer, elementName);
        // Unlike reportException, this writes no newlines between elements.
        writer.write(" success=\"0\">");

        // write out messages that are not null
        writer.write("<Failure>");
        // Null entries are skipped, so an all-null or empty array gives "<Failure></Failure>". A
        // null array throws NullPointerException.
        for (String message : messages)
        {
            if (message != null)
            {
                writer.write("<message>");
                writeEscaped(writer, message);
                writer.write("</message>");
            }
        }

        // close out the element
        writer.write("</Failure></");
        writeEscaped(writer, elementName);
        writer.write(">");
    }

    /**
     * Helper function for writing an error response from a single errors.
     *
     * @param response    This method will use the HttpServletResponse to write a message to the caller.
     * @param elementName The name of the element to identify the response data.
     * @param message     An error message response to write out.
     * @throws IOException if there is trouble writing to the output stream.
     */
    protected void reportError(HttpServletResponse response, String elementName, String message) throws IOException
    {
        // A null message produces an empty Failure element.
        reportErrors(response, elementName, new String[]{message});
    }

    /**
     * Gets a localized message for a key and a set of arguments using the current requests user's locale and
     * the currently active message source.
     *
     * @param key  The key used to extract the message text.
     * @param args The arguments indicated on the message text.
     * @return The localized message.
     */
    protected String getMessage(String key, Object[] args)
    {
        // The message source is fetched on first use and cached per handler instance.
        if (m_messageSource == null)
        {
            m_messageSource = NexsharedAvoidUsingMeBeanProvider.getMessageSource();
        }

        // The locale comes from LocaleContextHolder, which is bound to the current thread.
        return m_messageSource.getMessage(key, args, LocaleContextHolder.getLocale());
    }

    /**
     * Null data writes nothing, leaving the element or attribute empty.
     */
    protected void writeEscaped(Writer writer, String data) throws IOException
    {
        if (data != null)
        {
            XmlTreeWalker.convertToXmlEntities(data, writer);
        }
    }

    /**
     * Writes a leading space, the name, and the escaped value in double quotes. Only the value is
     * escaped; the name is written as given.
     */
    protected void writeAttrEscaped(Writer writer, String attrName, String data) throws IOException
    {
        String quote = "\"";
        writer.write(' ' + attrName + '=' + quote);
        writeEscaped(writer, data);
        writer.write(quote);
    }

    /**
     * Produces the same output as writeAttrEscaped.
     */
    protected void writeAttribute(Writer writer, String name, String value) throws IOException
    {
        writer.write(' ' + name + "=\"");
        writeEscaped(writer, value);
        writer.write('"');
    }
}
