package com.belbeno.nexpose.nsc.http;

import com.belbeno.log.LoggerConstants;
import com.belbeno.nexpose.nsc.http.tags.BasicTagLibrary;
import com.belbeno.nexpose.nsc.http.tags.BasicTagLibraryContainer;
import com.belbeno.nexpose.nsc.http.tags.ITagLibraryContainer;
import com.belbeno.nexpose.nsc.http.tags.TagException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * this class will parse the xml configuration file for tomcat.
 *
 */
public final class WebServerManagerXMLConfigurer {
	/**
	 * This will configure the manager using the supplied config file.
	 *
	 * @param   configFile  config file for manager.
	 * @param manager Object to be configured
	 * @throws java.io.FileNotFoundException if config file is not found.
	 * @throws ParserConfigurationException  if the xml is configured incorrectly
	 * @throws SAXException on any sax parsing errors
	 * @throws IOException  if we can't read the config file
	 * @see DocumentBuilderFactory#newInstance
	 */
	public void configure(File configFile, WebServerManager manager) throws FileNotFoundException, ParserConfigurationException, SAXException, IOException, TagException {
		// The server XML is loaded first. It configures the manager and yields the taglib list
		// path, so tag libraries are only loaded if that step succeeds.
		loadTagLibs(loadServerXML(manager, configFile));
	}

	/**
	 * Corrects the File path and name to reflect the correct separator
	 * character for the specific operating system.  This is only included
	 * to allow unix style path names to be used with windows boxes.
	 *
	 * @param   fileName    The name of the file whose path will be corrected.
	 * @return  The correct path name to the file.
	 */
	public String validateFileName(String fileName) {
		// This only swaps one separator style for the other. For example, on Unix
		// "conf\taglibs.xml" becomes "conf/taglibs.xml".
		if ('/' == File.separatorChar) {
			fileName = fileName.replace('\\', '/');
		}
		else if ('\\' == File.separatorChar) {
			fileName = fileName.replace('/', '\\');
		}

		return fileName;
	}

	/**
	 * Creates a document builder factory that does not resolve external entities or DTDs.
	 */
	private static DocumentBuilderFactory newDocumentBuilderFactory() throws ParserConfigurationException {
		// The parser will not fetch external general or parameter entities, external DTDs, or
		// XInclude content when reading config files.
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		factory.setXIncludeAware(false);
		factory.setExpandEntityReferences(false);
		return factory;
	}

	/**
	 * This method will load the tag libraries that this web
	 * server will be using.
	 *
	 * @param   taglibListPath File containing the list of tag libraries to load.
	 * @throws ParserConfigurationException     If the XML is configured incorrectly
	 * @throws SAXException If a parsing error occurs.
	 * @throws IOException If the file cannot be parsed.
	 * @throws TagException if we have a problem with the tag library setup
	 */
	private void loadTagLibs(String taglibListPath) throws ParserConfigurationException, FileNotFoundException, SAXException, IOException, TagException {
		File tagFile = new File(taglibListPath);
		// These conditions are checked up front so the caller gets one clear message instead of a
		// parser error.
		if (!tagFile.exists() || tagFile.isDirectory() || !tagFile.canRead()) {
			throw new IllegalArgumentException("config file doesn't exist, server does not have permissions to read it, or " + "it is a directory.");
		}

		DocumentBuilderFactory xmlFactory = null;
		DocumentBuilder xmlBuilder = null;
		Document xmlDoc = null;
		xmlFactory = newDocumentBuilderFactory();
		xmlBuilder = xmlFactory.newDocumentBuilder();
		xmlDoc = xmlBuilder.parse(tagFile);
		Element docElement = xmlDoc.getDocumentElement();
		if (null == docElement) {
			throw new RuntimeException("root node in taglib list file is null");
		}
		String rootName = docElement.getTagName();
		if (rootName == null || !rootName.equals("taglibs")) {
			throw new RuntimeException("root name in taglib config is not right");
		}
		// All taglib elements are matched at any depth, in document order. An empty list adds no
		// libraries.
		configTagLibrary(xmlDoc.getElementsByTagName("taglib"));
	}

	/**
	 * This method will configure the tag libraries.
	 *
	 * @param   tagLibs NodeList containing the list of tag libraries that will be used by this web server
	 * @throws TagException     If the tags are not properly configured.
	 */
	private void configTagLibrary(NodeList tagLibs) throws TagException {
		String tmpPrefix = "";
		String tmpHandler = "";
		if (tagLibs == null) {
			throw new IllegalArgumentException("No taglibs defined!");
		}
		ITagLibraryContainer tlContainer = BasicTagLibraryContainer.getInstance();
		for (int i = 0; i < tagLibs.getLength(); i++) {
			final Element handler = (Element) tagLibs.item(i);
			// Tag name prefix, i.e. tiles for tiles:d
			tmpPrefix = handler.getAttribute("prefix");
			tmpHandler = handler.getAttribute("handler");
			// Each library is added to the shared container singleton. Calling configure again
			// adds the libraries again.
			tlContainer.addLibrary(new BasicTagLibrary(tmpPrefix, tmpHandler));
		}

	}

	/**
	 * This method will load the contents of a web xml config file.
	 *
	 * @param   manager The manager to configure.
	 * @param	configFile the xml config file
	 * @return  a string containing the path to the taglib list file.
	 * @throws  ParserConfigurationException    If the XML is configured incorrectly.
	 * @throws SAXException If a parsing error occurs.
	 * @throws IOException If the file cannot be read or a configured directory cannot be resolved.
	 */
	private String loadServerXML(WebServerManager manager, File configFile) throws ParserConfigurationException, SAXException, IOException {
		Document xmlDoc;
		String rootName = "";
		Element server;
		String taglibListPath = "";

		final DocumentBuilderFactory xmlFactory = newDocumentBuilderFactory();
		final DocumentBuilder xmlBuilder = xmlFactory.newDocumentBuilder();
		xmlDoc = xmlBuilder.parse(configFile);
		server = xmlDoc.getDocumentElement();
		if (null == server) {
			throw new RuntimeException("root node in server config is null");
		}

		rootName = server.getTagName();
		if (rootName == null || !rootName.equals("server")) {
			throw new RuntimeException("root name in server config is not right");
		}

		// Depending on what machine we check for the root and doc root dirs on windows the file system is reversed.
		// so validate the name to ensure that it is correct for the local file system.
		String serverRoot = parseServerRoot(server);
		File docRoot = parseDocRoot(server);
		manager.setDefaultStartPage(server.getAttribute("default-start-page"));
		manager.setDefaultLoginPage(server.getAttribute("default-login-page"));
		manager.setDefaultHomePage(server.getAttribute("default-home-page"));
		manager.setDefaultErrorPage(server.getAttribute("default-error-page"));
		manager.setMaintenanceModePage(server.getAttribute("maintenance-mode-page"));
		// The lockout must be set before configUserManager runs, because createUserManager copies
		// the value into the keystore limit.
		final int badLogins = parseBadLoginLockoutCount(server);
		manager.setBadLoginLockout(badLogins);
		if (server.hasAttribute("server-id-string")) {
			manager.setServerName(server.getAttribute("server-id-string"));
		}
		// setServerRoot also creates the temp directory under the server root.
		manager.setServerRoot(serverRoot);
		manager.setDocRoot(docRoot);

		final String tmpDir = server.getAttribute("tmp-dir");

		// the validated temp dir is not used
		validateFileName(docRoot + tmpDir);

		// Timeout
		int socketTimeout = parseSocketTimeout(server);
		manager.setSocketTimeout(socketTimeout);
		int webServerPort = parseWebServerPort(server);
		manager.setWebServerPort(webServerPort);

		int minThreads = parseMinimumServerThreads(server);
		int maxThreads = parseMaximumServerThreads(server);
		// A maximum below the minimum is raised past it by twice the gap. For example, min 20 and
		// max 15 give 20 + 2 × 5 = 30.
		if (maxThreads < 0) {
			maxThreads = WebServerManager.DEFAULT_MAX_THREADS;
		}
		if (maxThreads < minThreads) {
			maxThreads = minThreads + 2 * (minThreads - maxThreads);
		}
		// The minimum must be set first, because setMaxServerThreads compares against the stored
		// minimum.
		manager.setMinServerThreads(minThreads);
		manager.setMaxServerThreads(maxThreads);

		// this will be file name only
		final String errorStringsFile = validateFileName(server.getAttribute("httpd-error-strings"));

		// the full path name for the strings file
		final String fullErrorStringsFile = serverRoot + File.separatorChar + errorStringsFile;
		manager.setErrorStringsFile(fullErrorStringsFile);

		// the taglib list file, relative to the server root
		final String tagList = validateFileName(server.getAttribute("taglib-list"));
		taglibListPath = serverRoot + File.separatorChar + tagList;
		// The user manager and virtual host are read only after all server attributes have been
		// applied.
		configUserManager(manager, xmlDoc.getElementsByTagName("user-manager"), serverRoot);
		configVirtualHosts(manager, xmlDoc.getElementsByTagName("virtual-host"));
		return taglibListPath;
	}

	/**
	 * This method will return the doc root from the server element.
	 *
	 * @param   server  xml node of server.
	 * @return  File obj representing the doc root.
	 */
	private File parseDocRoot(Element server) {
		File docRoot = new File(validateFileName(server.getAttribute("docRoot")));
		if (!docRoot.isDirectory()) {
			throw new IllegalArgumentException("Doc root not a directory.");
		}
		return docRoot;
	}

	/**
	 * This method will return the server root from the server element.
	 *
	 * @param   server  xml node of server.
	 * @return  the path of the server root.
	 */
	private String parseServerRoot( final Element server) {
		String serverRoot = validateFileName(server.getAttribute("serverRoot"));
		if (!new File(serverRoot).isDirectory()){
			throw new IllegalArgumentException("Server root not a directory.");
		}
		return serverRoot;
	}

	/**
	 * Parse number of bad login before a lockout occurs.
	 *
	 * @param   server  xml node of server
	 * @return int  the number of bad logins before lockout.
	 */
	private int parseBadLoginLockoutCount(Element server) {
		int i;
		try {
			i = Integer.parseInt(server.getAttribute("bad-login-logout"));
		} catch (NumberFormatException e) {
			// Any unparsable value gives 4. A parsed value is not range-checked, so zero or
			// negative counts pass through.
			i = 4;
		}
		return i;
	}

	/**
	 * This method will retrieve the web server port from the xml node.
	 *
	 * @param   server  xml node of server.
	 *
	 * @return  the web server port number.
	 */
	private int parseWebServerPort(Element server) {
		Integer intgr;
		try {
			intgr = Integer.parseInt(server.getAttribute("port"));
			// An out-of-range port is replaced by the default 3780 instead of being rejected.
			if (intgr < 0 || intgr > 65535) {
				intgr = WebServerManager.DEFAULT_PORT;
			}
		} catch (NumberFormatException e) {
			intgr = WebServerManager.DEFAULT_PORT;
		}

		// This is only a warning. The port is still returned and used.
		if (intgr <= 1024) {
	        LoggerConstants.DEFAULT_LOGGER.warn("On Unix, you must be root to bind ports less than 1024.");
		}

		return intgr;
	}

	/**
	 * This method will parse an xml element and return the maximum
     * number of server threads defined in the server.xml.
	 *
	 * @param   server  xml node of server.
	 *
	 * @return the maximum number of server threads defined in the server.xml.  If a
     * valid value cannot be obtained, the default is returned.
	 */
	private int parseMaximumServerThreads(Element server) {
		int maxServerThreads;
		try {
            // A negative value is passed through here. loadServerXML replaces it with the default.
            maxServerThreads = Integer.parseInt(server.getAttribute("max-server-threads"));
		} catch (NumberFormatException e) {
			maxServerThreads = WebServerManager.DEFAULT_MAX_THREADS;
		}
		return maxServerThreads;
	}

	/**
	 * This method will parse an xml element and return the minimum
     * number of server threads defined in the server.xml.
	 *
	 * @param   server  xml node of server.
	 *
	 * @return the minimum number of server threads defined in the server.xml.  If a
     * valid value cannot be obtained, the default is returned.
	 */
	private int parseMinimumServerThreads(Element server) {
		int minServerThreads;
		try {
            minServerThreads = Integer.parseInt(server.getAttribute("min-server-threads"));
		} catch (NumberFormatException e) {
			minServerThreads = WebServerManager.DEFAULT_MIN_THREADS;
		}

		// A negative minimum falls back to the default of 10.
		if (minServerThreads < 0) {
			minServerThreads = WebServerManager.DEFAULT_MIN_THREADS;
		}

		return minServerThreads;
	}

	/**
	 * This method will get the socket timeout from the server element.
	 *
	 * @param   server  xml node of server.
	 * @return int  socket timeout in milliseconds.
	 */
	private int parseSocketTimeout(Element server) {
		int socketTimeout;
		try {
			socketTimeout = Integer.parseInt(server.getAttribute("socket-timeout"));
		} catch (NumberFormatException e) {
			socketTimeout = WebServerManager.DEFAULT_SOCKET_TIMEOUT;
		}

		if (socketTimeout <= 0) {
			socketTimeout = WebServerManager.DEFAULT_SOCKET_TIMEOUT;
		}

		return socketTimeout;
	}

	/**
	 * This method will configure the user manager for the web server.
	 *
	 * @param   manager The manager to configure.
	 * @param   keyStoreNodeList    A list of nodes.
	 * @param   serverRoot  the server root (not used).
	 *
	 */
	private void configUserManager(WebServerManager manager, NodeList keyStoreNodeList, String serverRoot) {
		NamedNodeMap keyStoreAttrs = null;
		Properties properties = new Properties();
		String keyStoreName = "";

		if (null == keyStoreNodeList) {
			throw new IllegalArgumentException("No key store config info");
		}
		// Only the first user-manager element is read. Its name attribute becomes the keystore
		// name.
		keyStoreAttrs = keyStoreNodeList.item(0).getAttributes();
		if (keyStoreAttrs != null) {
			keyStoreName = keyStoreAttrs.getNamedItem("name").getNodeValue();
		}
		properties.setProperty("com.belbeno.nexpose.keystore.name", keyStoreName);

		manager.createUserManager(properties);
	}

	/**
	 * This method configures the virtual hosts for the web server.
	 *
	 * @param   manager The manager to configure.
	 * @param   virtualHostsNodeList  The list of virtual hosts in the web server.
	 */
	private void configVirtualHosts(WebServerManager manager, NodeList virtualHostsNodeList) {
		NamedNodeMap virtualHostsAttrs = null;
		if (null == virtualHostsNodeList) {
			throw new IllegalArgumentException("No virtual hosts defined.");
		}

		// Only the first virtual-host element is read, and its name becomes the host name.
		virtualHostsAttrs = virtualHostsNodeList.item(0).getAttributes();
		if (virtualHostsAttrs != null) {
			manager.setHostName(virtualHostsAttrs.getNamedItem("name").getNodeValue());
		}
	}
}
