/*
 * Stand-in (stubs/) for the NSX Manager, the network virtualization manager that the console's NSX
 * client (com.belbeno.nexpose.vmware.nsx.NSXRestAPIClient) talks to; a server that commands other
 * machines, which can't be had here. It answers only the REST calls that the client's program makes,
 * and the one that registers a service manager, over HTTPS on 127.0.0.1 with Basic authentication.
 */
package nsxmanager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.Base64;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * Serves GET /api/versions (the API modules that it serves), POST /api/2.0/si/servicemanager (stores
 * the posted service manager, without its passwords, under a new object ID, which it answers) and
 * GET /api/2.0/si/servicemanagers (the stored service managers). Any other request gets 404, a request
 * without the user's credentials 401, a body that is not a service manager 400. It keeps nothing on disk.
 */
public final class NsxManagerStandIn
{
    private static final String VERSIONS = "<versions>"
        + "<module name=\"versions\" baseUri=\"/api/versions\" version=\"1.0\"/>"
        + "<module name=\"service insertion\" baseUri=\"/api/2.0/si\" version=\"2.0\"/>"
        + "</versions>";

    private final HttpsServer m_server;
    private final String m_authorization;
    private final DocumentBuilder m_parser;
    private final Document m_serviceManagers;

    /**
     * @param port        the port on 127.0.0.1 (the client calls 443)
     * @param keyStore    the server's key and certificate
     * @param keyPassword the password of the key
     */
    public NsxManagerStandIn(int port, KeyStore keyStore, char[] keyPassword, String user, String password)
        throws IOException, GeneralSecurityException, ParserConfigurationException
    {
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, keyPassword);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);

        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        m_parser = factory.newDocumentBuilder();
        m_serviceManagers = m_parser.newDocument();
        m_serviceManagers.appendChild(m_serviceManagers.createElement("serviceManagers"));

        m_authorization = "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
        m_server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        m_server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        m_server.createContext("/", this::handle);
    }

    public void start()
    {
        m_server.start();
    }

    public void stop()
    {
        m_server.stop(0);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException
    {
        try
        {
            String call = exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath();
            if (!m_authorization.equals(exchange.getRequestHeaders().getFirst("Authorization")))
            {
                exchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"NSX Manager\"");
                reply(exchange, 401, "text/plain", "The user name or password is wrong.");
            }
            else if (call.equals("GET /api/versions"))
                reply(exchange, 200, "text/xml", VERSIONS);
            else if (call.equals("GET /api/2.0/si/servicemanagers"))
                reply(exchange, 200, "text/xml", write(m_serviceManagers));
            else if (call.equals("POST /api/2.0/si/servicemanager"))
                register(exchange);
            else
                reply(exchange, 404, "text/plain", "No such call: " + call);
        }
        catch (TransformerException exception)
        {
            reply(exchange, 500, "text/plain", exception.toString());
        }
        finally
        {
            exchange.close();
        }
    }

    private void register(HttpExchange exchange) throws IOException
    {
        Element posted;
        try (InputStream in = exchange.getRequestBody())
        {
            posted = m_parser.parse(in).getDocumentElement();
        }
        catch (SAXException exception)
        {
            reply(exchange, 400, "text/plain", "Not XML: " + exception.getMessage());
            return;
        }
        if (!posted.getTagName().equals("serviceManager") || posted.getElementsByTagName("restUrl").getLength() == 0)
        {
            reply(exchange, 400, "text/plain", "A serviceManager with its restUrl is required.");
            return;
        }

        Element manager = (Element) m_serviceManagers.importNode(posted, true);
        for (String secret : new String[] { "password", "verifyPassword" })
        {
            Node node;
            while ((node = manager.getElementsByTagName(secret).item(0)) != null)
                node.getParentNode().removeChild(node);
        }
        String id = "servicemanager-" + (m_serviceManagers.getDocumentElement().getChildNodes().getLength() + 1);
        Element objectId = m_serviceManagers.createElement("objectId");
        objectId.setTextContent(id);
        manager.insertBefore(objectId, manager.getFirstChild());
        m_serviceManagers.getDocumentElement().appendChild(manager);
        reply(exchange, 201, "text/plain", id);
    }

    private static String write(Document document) throws TransformerException
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        TransformerFactory.newInstance().newTransformer().transform(new DOMSource(document), new StreamResult(out));
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    private static void reply(HttpExchange exchange, int status, String type, String body) throws IOException
    {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type + ";charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody())
        {
            out.write(bytes);
        }
    }

    /**
     * Arguments: the PKCS #12 key store of the server's key and certificate, its password, the user, the
     * user's password, and the port (443 when left out). Runs until it is stopped.
     */
    public static void main(String[] args) throws Exception
    {
        if (args.length < 4)
        {
            System.err.println("Usage: NsxManagerStandIn <keystore.p12> <keystore password> <user> <password> [<port>]");
            System.exit(1);
        }
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(args[0]))
        {
            keyStore.load(in, args[1].toCharArray());
        }
        int port = args.length > 4 ? Integer.parseInt(args[4]) : 443;
        new NsxManagerStandIn(port, keyStore, args[1].toCharArray(), args[2], args[3]).start();
        System.out.println("NSX Manager stand-in on https://127.0.0.1:" + port + "/");
    }
}
