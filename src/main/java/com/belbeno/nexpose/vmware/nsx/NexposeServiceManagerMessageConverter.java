/*
 * Converts NexposeServiceManager objects to and from text/xml HTTP bodies. Writing builds a fixed
 * serviceManager document by string concatenation, escaping the user, password, thumbprint and
 * hostname, and logs the settings without the password. Reading parses the body into a DOM, then
 * readFromSource pulls objectId, thumbprint, login and restUrl by XPath and splits the URL into
 * host and port. A manager read back carries an empty password and the objectId as its ID.
 */
package com.belbeno.nexpose.vmware.nsx;

import com.belbeno.log.LoggerConstants;
import com.belbeno.util.StringUtils;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.Charset;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Source;
import javax.xml.transform.dom.DOMSource;

import org.springframework.http.HttpInputMessage;
import org.springframework.http.HttpOutputMessage;
import org.springframework.http.MediaType;
import org.springframework.http.converter.AbstractHttpMessageConverter;
import org.springframework.http.converter.HttpMessageNotReadableException;
import org.springframework.http.converter.HttpMessageNotWritableException;
import org.springframework.xml.xpath.Jaxp13XPathTemplate;
import org.springframework.xml.xpath.XPathOperations;
import org.w3c.dom.Document;
import org.xml.sax.SAXException;

public class NexposeServiceManagerMessageConverter extends AbstractHttpMessageConverter<NexposeServiceManager> {

    public final static Charset DEFAULT_CHARSET = Charset.forName("UTF-8");

    /**
     * Registers text/xml in UTF-8 as the one media type, the same charset used to encode the
     * written bytes.
     */
    public NexposeServiceManagerMessageConverter() {
        super(new MediaType("text", "xml", DEFAULT_CHARSET));
    }

    @Override
    protected boolean supports(Class<?> clazz) {
        return NexposeServiceManager.class.isAssignableFrom(clazz);
    }

    @Override
    protected void writeInternal(NexposeServiceManager mgr, HttpOutputMessage outputMessage) throws IOException, HttpMessageNotWritableException {
        String xml = "<serviceManager>\n"
                + "<objectTypeName>ServiceManager</objectTypeName>\n"
                + "<type><typeName>ServiceManager</typeName></type>\n"
                + "<name>" + NexposeServiceManager.SERVICE_MANAGER_NAME + "</name>\n"
                + "<description>Service manager for Nexpose</description>\n"
                + "<login>" + StringUtils.xmlEscape(mgr.getUser()) + "</login>\n"
                + "<password>" + StringUtils.xmlEscape(mgr.getPassword()) + "</password>\n"
                + "<verifyPassword>" + StringUtils.xmlEscape(mgr.getPassword()) + "</verifyPassword>\n"
                + "<thumbprint>" + StringUtils.xmlEscape(mgr.getSSLThumbprint()) + "</thumbprint>\n"
                + "<restUrl>https://" + StringUtils.xmlEscape(mgr.getHostname()) + ":" + Long.toString(mgr.getPort()) + "/data</restUrl>\n"
                + "<extendedAttributes/>\n"
                + "</serviceManager>\n";
        Object[] arguments = {NexposeServiceManager.SERVICE_MANAGER_NAME, mgr.getUser(), mgr.getSSLThumbprint(), mgr.getHostname() + ":" + mgr.getPort()};
        LoggerConstants.DEFAULT_LOGGER.info("Writing out Nexpose Service Manager. Service name {}, Login {}, Thumbprint {}, url {}", arguments);

        outputMessage.getBody().write(xml.getBytes(DEFAULT_CHARSET));
    }

    @Override
    protected NexposeServiceManager readInternal(Class<? extends NexposeServiceManager> clazz, HttpInputMessage message) throws IOException, HttpMessageNotReadableException {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            // refuse DOCTYPE declarations so the body cannot pull in external entities
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            factory.setExpandEntityReferences(false);
            Document document = factory.newDocumentBuilder().parse(message.getBody());
            // XPath runs relative to the root element, so paths like ./objectId look at its direct
            // children.
            return readFromSource(new DOMSource(document.getDocumentElement()));
        } catch (ParserConfigurationException | SAXException e) {
            throw new HttpMessageNotReadableException("Could not read service manager: " + e.getMessage(), e);
        }
    }

    /**
     * Takes any XML Source whose node has objectId, thumbprint, login and restUrl children; a
     * missing element gives an empty string from evaluateAsString.
     */
    static NexposeServiceManager readFromSource(final Source src) {
        XPathOperations xpath = new Jaxp13XPathTemplate();
        String id = xpath.evaluateAsString("./objectId/text()", src);
        String thumbprint = xpath.evaluateAsString("./thumbprint/text()", src);
        String user = xpath.evaluateAsString("./login/text()", src);
        String url = xpath.evaluateAsString("./restUrl/text()", src);
        String hostname = null;
        int port = -1;
        try {
            URI uri = new URI(url);
            hostname = uri.getHost();
            port = uri.getPort();
            if (port == -1) {
                port = 443;
            }
        } catch (URISyntaxException e) {
            // A malformed URL is rethrown unchecked, so it leaves readInternal as is rather than
            // as HttpMessageNotReadableException.
            throw new RuntimeException("Invalid restUrl: " + url, e);
        }

        // The XML carries no password, so an empty one is passed; setID then throws
        // IllegalArgumentException if objectId was absent or empty.
        NexposeServiceManager mgr = new NexposeServiceManager(hostname, port, user, "", thumbprint);
        mgr.setID(id);
        return mgr;
    }
}
