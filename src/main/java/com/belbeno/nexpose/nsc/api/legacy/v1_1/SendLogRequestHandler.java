/*
 * Handles a SendLog API call that builds a diagnostic support package, encrypts it and uploads it
 * over HTTPS to a URL given in the request. startElement reads the optional hex key ID from the
 * SendLogRequest root and the protocol from Transport. Every other element, end tag and text event
 * goes to a SendLogImporter, which captures the URL. handleRequest then requires an administrator
 * and validates the protocol and port. It encrypts with the given key or with the OEM
 * configuration, sends the package through HTTPTransport, and collects failures from a listener.
 */
package com.belbeno.nexpose.nsc.api.legacy.v1_1;

import com.belbeno.log.LoggerConstants;
import com.belbeno.multitenant.silo.SiloID;
import com.belbeno.net.NetUtils;
import com.belbeno.net.ParsedURL;
import com.belbeno.nexpose.console.SendSupportCommand;
import com.belbeno.nexpose.legacy.NexsharedAvoidUsingMeBeanProvider;
import com.belbeno.nexpose.nsc.NSC;
import com.belbeno.nexpose.nsc.NSCSupport;
import com.belbeno.nexpose.nsc.api.legacy.v1_0.APIRequestHandler;
import com.belbeno.support.HTTPTransport;
import com.belbeno.support.ISupportPackage;
import com.belbeno.support.ISupportTransportListener;
import com.belbeno.support.Support;
import com.belbeno.support.SupportProxyConfig;

import java.io.IOException;
import java.io.Writer;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.util.LinkedHashSet;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.bouncycastle.openpgp.PGPException;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class SendLogRequestHandler extends APIRequestHandler {

	public static final String SEND_LOG_RESPONSE = "SendLogResponse";

	/**
	 * Read by SendLogImporter to check that a URL element sits under Transport.
	 */
	public static final int URL_ANCESTOR_LEVEL = 2;

	private SendLogImporter m_sendLogImporter = null;

	/**
	 * -1 means no key ID was supplied, which selects the OEM configuration for encryption.
	 */
	private long m_publicKeyID = -1;

	private String m_protocol = null;

	public SendLogRequestHandler() {
		m_sendLogImporter = new SendLogImporter();
	}

	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
		if ("SendLogRequest".equals(qName)) {
			m_sendLogImporter.reset();
			String pubKey = attributes.getValue("keyid");
			if (pubKey != null && pubKey.length() != 0) {
				if (pubKey.length() > 16) {
					throw new SAXException("Key ID has a max length of 16 Hex digits. ID(" + pubKey + ") has " + pubKey.length() + " digits.");
				} else {
					// Up to 16 hex digits fit in 64 bits, and values with the top bit set become
					// negative. For example, FFFFFFFFFFFFFFFF parses to -1 and then matches the
					// no-key value.
					m_publicKeyID = new BigInteger(pubKey, 16).longValue();
				}
			}
		} else {
			if ("Transport".equals(qName)) {
				m_protocol = attributes.getValue("protocol");
			}
			m_sendLogImporter.startElement(uri, localName, qName, attributes);
		}
	}

	public void endElement(String uri, String localName, String qName) throws SAXException {
		m_sendLogImporter.endElement(uri, localName, qName);
	}

	public void characters(char[] ch, int start, int length) throws SAXException {
		m_sendLogImporter.characters(ch, start, length);
	}

	@Override
	protected String getRequestType() {
		return "SendLog";
	}

	@Override
	protected void handleRequest(HttpServletRequest request, HttpServletResponse response) throws IOException {
		Writer writer = response.getWriter();

		try {
			if (!NexsharedAvoidUsingMeBeanProvider.getRequestUserProvider().getUser().isAdmin()) {
				reportError(response, SEND_LOG_RESPONSE, "Must be an administrator to send logs.");
				return;
			}
			ISupportPackage supPack = null;
			ISupportPackage supPackSent = null;
			// Both the Transport protocol attribute and the URL's own scheme must be https; a
			// mismatch in either ends with an error response.
			if ("https".equals(m_protocol)) {
				final String url = m_sendLogImporter.getURL();
				if (url != null && !url.isEmpty()) {
					ParsedURL parsedURL = new ParsedURL(url);

					if (!"https".equals(parsedURL.getProtocol())) {
						reportError(response, SEND_LOG_RESPONSE, "Protocol " + parsedURL.getProtocol() + " is an invalid protocol.");
						return;
					}
					// A URL without an explicit port is accepted only if NetUtils knows a default
					// port for its protocol.
					if (parsedURL.getPort() == -1 && NetUtils.getDefaultPort(parsedURL.getProtocol()) == -1) {
						reportError(response, SEND_LOG_RESPONSE, "Cannot obtain a valid port number from " + url);
						return;
					}

					final SupportProxyConfig config = NSC.getConfig().getSupportConfig();
					HTTPTransport httptransport = new HTTPTransport(config, new ParsedURL(parsedURL.hostAndPath()),
							NexsharedAvoidUsingMeBeanProvider.getSecretDecryptor());

					// The silo for the package is read from the session attribute nexpose.silo.id
					// rather than from a provider.
					SiloID siloID = (SiloID) request.getSession().getAttribute("nexpose.silo.id");
					NSCSupport support = new NSCSupport(siloID);

					try {
						supPack = support.createSupportPackage();
						if (m_publicKeyID != -1L) {
							supPackSent = SendSupportCommand.encryptSupportPackage(supPack, m_publicKeyID);
						} else {
							supPackSent = SendSupportCommand.encryptSupportPackage(supPack, NSC.getOEMConfig());
						}

						// A null result from encryption is reported as an error, which names the
						// key ID when one was given.
						if (supPackSent == null) {
							String errMsg = "";
							if (m_publicKeyID != -1L) {
								errMsg = " with public key id " + m_publicKeyID;
							}
							reportError(response, SEND_LOG_RESPONSE, "Could not encrypt support package" + errMsg);
							return;
						}

						SupportTransportListener listener = new SupportTransportListener();
						httptransport.send(supPackSent, listener);

						Set<String> errMsgs = listener.getErrorMessages();
						// Any failure reported by the listener turns the whole send into an error.
						// The generic message is added last and appears last, because the set
						// keeps insertion order.
						if (errMsgs != null && errMsgs.size() > 0) {
							errMsgs.add("Failed to send logs.");

							reportErrors(response, SEND_LOG_RESPONSE, errMsgs.toArray(new String[0]));
							// On failure the package files are restored to the legacy form; on
							// success they are cleaned up instead.
							Support.restoreToLegacySupportPackageFiles(supPack, supPackSent);
							return;
						}
						Support.cleanUpSupportPackageFiles(supPack, supPackSent);
					} catch (PGPException | GeneralSecurityException | IOException e) {
						LoggerConstants.DEFAULT_LOGGER.error("Error sending scan log package.", e);
						Support.restoreToLegacySupportPackageFiles(supPack, supPackSent);
						reportError(response, SEND_LOG_RESPONSE, "Failed to send logs.");
						return;
					}
				} else {
					reportError(response, SEND_LOG_RESPONSE, "URL provided is null or empty");
					return;
				}
			} else {
				reportError(response, SEND_LOG_RESPONSE, "The only valid protocol for sending support logs is HTTPS.");
				return;
			}
			writer.write("<SendLogResponse success=\"1\"/>\n");
		} catch (Throwable t) {
			final String message = t.getMessage() == null ? t.toString() : t.getMessage();
			try {
				reportError(response, SEND_LOG_RESPONSE, "The diagnostic logs cannot be sent at this time: " + message);
			} catch (IOException e) {
				LoggerConstants.DEFAULT_LOGGER.warn("Unable to send support logs.", e);
			}
		}
	}

	private class SupportTransportListener implements ISupportTransportListener {

		/**
		 * Created on the first failed finish, so getErrorMessages returns null when nothing
		 * failed; handleRequest checks for that.
		 */
		private LinkedHashSet<String> m_errorMsgs = null;

		public Set<String> getErrorMessages() {
			return m_errorMsgs;
		}

		public void log(String string) {
			LoggerConstants.DEFAULT_LOGGER.info(string);
		}

		public void onStart() {
			log("Started sending support package.");
		}

		public void sendProgress(int percentComplete) {
			log("Sending support message: " + percentComplete + "% finished.");
		}

		public void onFinish(boolean success, String errorMsg) {
			// The message is logged even on success, but it is kept only when success is false.
			log(errorMsg);
			if (!success) {
				if (m_errorMsgs == null) {
					m_errorMsgs = new LinkedHashSet<String>();
				}
				m_errorMsgs.add(errorMsg);
			}
		}
	}
}
