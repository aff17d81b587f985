package com.belbeno.net.winrm;

import com.belbeno.net.winrm.exception.WinRMException;

import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.NTCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Runs commands on a Windows host through WinRM (WS-Management): it opens a remote shell, runs
 * the command, reads its output until it is done, and closes the shell. The client logs in with
 * NTLM, and keeps its connections open until it is closed.
 */
public class WinRMClient implements Closeable {

    private static final String SHELL_URI = "http://schemas.microsoft.com/wbem/wsman/1/windows/shell";
    private static final String CMD_RESOURCE = SHELL_URI + "/cmd";
    private static final String TRANSFER = "http://schemas.xmlsoap.org/ws/2004/09/transfer";
    private static final String STATE_DONE = SHELL_URI + "/CommandState/Done";
    private static final String SIGNAL_TERMINATE = SHELL_URI + "/signal/terminate";

    private final URI m_uri;
    private final CloseableHttpClient m_client;

    /**
     * @param uri the WinRM endpoint, such as https://host:5986/wsman
     * @param workstation the name that this host gives itself in the NTLM login
     * @param domain the user's domain, null for a local account
     * @throws WinRMException if the endpoint is no absolute HTTP or HTTPS URI
     */
    public WinRMClient(URI uri, String username, String password, String workstation, String domain) throws WinRMException {
        if (uri == null || uri.getHost() == null || !("http".equalsIgnoreCase(uri.getScheme()) || "https".equalsIgnoreCase(uri.getScheme()))) {
            throw new WinRMException("Invalid WinRM endpoint: " + uri);
        }
        m_uri = uri;
        CredentialsProvider credentials = new BasicCredentialsProvider();
        credentials.setCredentials(AuthScope.ANY, new NTCredentials(username, password, workstation, domain));
        m_client = HttpClients.custom().setDefaultCredentialsProvider(credentials).build();
    }

    /**
     * Runs the command and hands its output to the handler.
     *
     * @param timeout how long the command may run
     * @return the exit code of the command
     * @throws WinRMException if a request fails or the command runs out of time
     */
    public int execute(String command, int timeout, TimeUnit unit, WinRMRemoteExecutionResultHandler handler) throws WinRMException {
        long deadline = System.currentTimeMillis() + unit.toMillis(timeout);
        Document created = send(TRANSFER + "/Create", null,
            "<rsp:Shell><rsp:InputStreams>stdin</rsp:InputStreams><rsp:OutputStreams>stdout stderr</rsp:OutputStreams></rsp:Shell>");
        String shellId = text(created, "ShellId");
        try {
            Document started = send(SHELL_URI + "/Command", shellId,
                "<rsp:CommandLine><rsp:Command>" + escape(command) + "</rsp:Command></rsp:CommandLine>");
            String commandId = text(started, "CommandId");
            while (true) {
                if (System.currentTimeMillis() > deadline) {
                    send(SHELL_URI + "/Signal", shellId,
                        "<rsp:Signal CommandId=\"" + commandId + "\"><rsp:Code>" + SIGNAL_TERMINATE + "</rsp:Code></rsp:Signal>");
                    throw new WinRMException("The command did not finish within " + timeout + " " + unit.toString().toLowerCase());
                }
                Document received = send(SHELL_URI + "/Receive", shellId,
                    "<rsp:Receive><rsp:DesiredStream CommandId=\"" + commandId + "\">stdout stderr</rsp:DesiredStream></rsp:Receive>");
                NodeList streams = received.getElementsByTagNameNS(SHELL_URI, "Stream");
                for (int i = 0; i < streams.getLength(); i++) {
                    Element stream = (Element) streams.item(i);
                    String content = stream.getTextContent();
                    if (content == null || content.isEmpty()) {
                        continue;
                    }
                    String text = new String(Base64.getDecoder().decode(content.trim()), StandardCharsets.UTF_8);
                    if ("stderr".equals(stream.getAttribute("Name"))) {
                        handler.handleStdErr(text);
                    } else {
                        handler.handleStdOut(text);
                    }
                }
                NodeList states = received.getElementsByTagNameNS(SHELL_URI, "CommandState");
                if (states.getLength() > 0 && STATE_DONE.equals(((Element) states.item(0)).getAttribute("State"))) {
                    return Integer.parseInt(text(received, "ExitCode").trim());
                }
            }
        } finally {
            send(TRANSFER + "/Delete", shellId, "");
        }
    }

    /**
     * Closes the HTTP client and the connections that it keeps open.
     */
    @Override
    public void close() throws IOException {
        m_client.close();
    }

    /**
     * Sends one WS-Management request and reads its reply.
     */
    private Document send(String action, String shellId, String body) throws WinRMException {
        String envelope = "<s:Envelope xmlns:s=\"http://www.w3.org/2003/05/soap-envelope\""
            + " xmlns:wsa=\"http://schemas.xmlsoap.org/ws/2004/08/addressing\""
            + " xmlns:wsman=\"http://schemas.dmtf.org/wbem/wsman/1/wsman.xsd\""
            + " xmlns:rsp=\"" + SHELL_URI + "\"><s:Header>"
            + "<wsa:To>" + escape(m_uri.toString()) + "</wsa:To>"
            + "<wsman:ResourceURI s:mustUnderstand=\"true\">" + CMD_RESOURCE + "</wsman:ResourceURI>"
            + "<wsa:ReplyTo><wsa:Address s:mustUnderstand=\"true\">http://schemas.xmlsoap.org/ws/2004/08/addressing/role/anonymous</wsa:Address></wsa:ReplyTo>"
            + "<wsa:Action s:mustUnderstand=\"true\">" + action + "</wsa:Action>"
            + "<wsa:MessageID>uuid:" + UUID.randomUUID() + "</wsa:MessageID>"
            + "<wsman:MaxEnvelopeSize s:mustUnderstand=\"true\">153600</wsman:MaxEnvelopeSize>"
            + "<wsman:OperationTimeout>PT60S</wsman:OperationTimeout>"
            + (shellId == null ? "" : "<wsman:SelectorSet><wsman:Selector Name=\"ShellId\">" + escape(shellId) + "</wsman:Selector></wsman:SelectorSet>")
            + "</s:Header><s:Body>" + body + "</s:Body></s:Envelope>";
        HttpPost post = new HttpPost(m_uri);
        post.setEntity(new StringEntity(envelope, ContentType.create("application/soap+xml", StandardCharsets.UTF_8)));
        try {
            HttpResponse response = m_client.execute(post);
            byte[] reply = response.getEntity() == null ? new byte[0] : EntityUtils.toByteArray(response.getEntity());
            int status = response.getStatusLine().getStatusCode();
            if (status != HttpStatus.SC_OK) {
                throw new WinRMException("WinRM request " + action + " failed with HTTP status " + status + ": "
                    + new String(reply, StandardCharsets.UTF_8));
            }
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            return factory.newDocumentBuilder().parse(new ByteArrayInputStream(reply));
        } catch (IOException | SAXException | ParserConfigurationException e) {
            throw new WinRMException("WinRM request " + action + " failed: " + e.getMessage(), e);
        } finally {
            post.releaseConnection();
        }
    }

    /**
     * @return the text of the first element of the name in any namespace, or of the selector of
     *         the name
     * @throws WinRMException if the reply holds neither
     */
    private static String text(Document document, String name) throws WinRMException {
        NodeList elements = document.getElementsByTagNameNS("*", name);
        if (elements.getLength() > 0) {
            return elements.item(0).getTextContent();
        }
        NodeList selectors = document.getElementsByTagNameNS("*", "Selector");
        for (int i = 0; i < selectors.getLength(); i++) {
            if (name.equals(((Element) selectors.item(i)).getAttribute("Name"))) {
                return selectors.item(i).getTextContent();
            }
        }
        throw new WinRMException("The WinRM reply holds no " + name + ".");
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
