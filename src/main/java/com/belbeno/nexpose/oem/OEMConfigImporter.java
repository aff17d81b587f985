/*
 * Builds an OEMConfig from a SAX-parsed XML branding file, with one handler per element that
 * either reads the element's attributes (start_ methods) or its text (data_ methods). start_OEM
 * creates the config object, and every other handler writes into it, so an OEM element must come
 * first or they fail with a NullPointerException. Required values that are missing or malformed
 * raise SAXParseException carrying the parser location, and optional values are ignored when
 * absent. Two pairs of handlers share state: a reportMessage or pgpKeyId start handler records a
 * type or strength that the matching text handler needs.
 */
package com.belbeno.nexpose.oem;

import com.belbeno.mail.RFC822Recipient;
import com.belbeno.net.IAddress;
import com.belbeno.net.InvalidAddressException;
import com.belbeno.net.MalformedURLException;
import com.belbeno.net.NetUtils;
import com.belbeno.net.NetworkNode;
import com.belbeno.net.ParsedURL;
import com.belbeno.net.SessionEndpoint;
import com.belbeno.util.StringUtils;
import com.belbeno.xml.SAXReflectImporter;

import java.math.BigInteger;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

public final class OEMConfigImporter extends SAXReflectImporter
{
    /**
     * Created fresh by start_OEM and returned by getConfig; null until then and again after reset.
     */
    private OEMConfig m_config;
    /**
     * Report message type (link, file or zip) remembered from start_reportMessage for use by
     * data_reportMessage.
     */
    private String    m_messageType;
    /**
     * Key strength text from start_pgpKeyId, parsed as an int only when a key id arrives.
     */
    private String    m_pgpKeyStrength;
    /**
     * Edition passed to every OEMConfig this importer creates.
     */
    private String    m_edition;

    public OEMConfigImporter(String edition)
    {
        m_edition = edition;
    }

    @Override
    public void reset()
    {
        // Clears only the built config; the remembered message type and key strength keep their
        // values.
        super.reset();
        m_config = null;
    }

    public OEMConfig getConfig()
    {
        return m_config;
    }

    public final void start_OEM(Attributes a)
    {
        // Replaces any config built earlier, so a second OEM element discards everything read
        // before it.
        m_config = new OEMConfig(m_edition);
        // Both support values start as empty strings, so they are non-null even when no element
        // sets them.
        m_config.setSupportWebsite("");
        m_config.setSupportHelpURL("");
    }

    public final void start_vendor(Attributes a) throws SAXException
    {
        String val = a.getValue("id");
        if (val == null || val.length() == 0)
            throw new SAXParseException("id configuration is missing for vendor", m_locator);
        // The vendor id must be alphanumeric, while name, address and phone only need to be
        // non-empty.
        if (!StringUtils.isAlphaNumbericString(val))
            throw new SAXParseException("id configuration contains unauthorized characters for vendor", m_locator);
        m_config.setVendorID(val);

        val = a.getValue("name");
        if (val == null || val.length() == 0)
            throw new SAXParseException("name configuration is missing for vendor", m_locator);
        m_config.setVendorName(val);

        val = a.getValue("address");
        if (val == null || val.length() == 0)
            throw new SAXParseException("address configuration is missing for vendor", m_locator);
        m_config.setVendorAddress(val);

        val = a.getValue("phone");
        if (val == null || val.length() == 0)
            throw new SAXParseException("phone configuration is missing for vendor", m_locator);
        m_config.setVendorPhoneNum(val);

        val = a.getValue("site");
        if (val == null || val.length() == 0)
            throw new SAXParseException("site configuration is missing for vendor", m_locator);
        // The site must parse as a URL; a parse failure becomes a parse error whose message
        // includes the cause.
        try {
            m_config.setVendorSite(new ParsedURL(val));
        } catch (MalformedURLException ex) {
            throw new SAXParseException("site configuration has malformed URL for vendor: " + ex.toString(), m_locator);
        }

        val = a.getValue("domain");
        // The domain is optional; when given it is trimmed and must be either an IP address or a
        // host name, so " example.com " is stored as "example.com".
        if (null != val) {
            val = val.trim();
            if (!NetUtils.isValidIPAddress(val) && !NetUtils.isValidHostName(val)) {
                throw new SAXParseException("Invalid domain value : " + val, m_locator);
            }
            m_config.setDomain(val.trim());
        }
    }

    public final void start_licensingInfo(Attributes a) throws SAXException
    {
        String val = a.getValue("relayMailServer");
        if (null != val) {
            // A whitespace-only value is rejected, but a value with surrounding spaces is passed
            // to parseAddress untrimmed.
            if (val.trim().isEmpty()) {
                throw new SAXParseException("relayMailServer is optional but if specified, it should not be empty", m_locator);
            }
            try {
                m_config.getLicenseRequestContact().setRelayMailServer(NetUtils.parseAddress(val));
            } catch (InvalidAddressException e) {
                throw new SAXParseException("The relay server does not have a proper format." + e.toString(), m_locator);
            }
        }

        val = a.getValue("recipient");
        if (null != val) {
            // Only a truly empty recipient is rejected; whitespace-only text goes on to
            // RFC822Recipient, whose IllegalArgumentException is turned into a parse error.
            if (val.isEmpty()) {
                throw new SAXParseException("recipient is optional but if specified, it should not be empty", m_locator);
            }
            try {
                m_config.getLicenseRequestContact().setRecipient(new RFC822Recipient(val));
            } catch (IllegalArgumentException e) {
                throw new SAXParseException("The recipient is invalid:" + e.toString(), m_locator);
            }
        }
    }

    public final void start_product(Attributes a) throws SAXException
    {
        // The product id is the only required product attribute; the rest are optional but
        // rejected if present and empty.
        String val = a.getValue("id");
        if (val == null || val.length() == 0)
            throw new SAXParseException("id configuration is missing for product", m_locator);
        m_config.setProductID(val);

        val = a.getValue("versionTag");
        if (null != val) {
            if (val.isEmpty()) {
                throw new SAXParseException("versionTag is optional but if specified, it should not be empty", m_locator);
            }
            m_config.setVersionTag(val);
        }

        val = a.getValue("consoleAcronym");
        if (null != val) {
            // Unlike versionTag and engineAcronym, consoleAcronym is checked after trimming, so "
            // " fails here but would pass those checks.
            if (val.trim().isEmpty()) {
                throw new SAXParseException("consoleAcronym is optional but if specified, it should not be empty", m_locator);
            }
            m_config.setConsoleAcronym(val);
        }
        
        val = a.getValue("engineAcronym");
        if (null != val) {
            if (val.isEmpty()) {
                throw new SAXParseException("engineAcronym is optional but if specified, it should not be empty", m_locator);
            }
            m_config.setEngineAcronym(val);
        }

        val = a.getValue("enableContextHelp");
        if (null != val) {
            // Accepts true, false, 1 or 0 in any letter case; anything else, including "yes",
            // fails.
            if (val.isEmpty() || (!(val.equalsIgnoreCase("false") || val.equalsIgnoreCase("true")
                                || val.equalsIgnoreCase("0") || val.equalsIgnoreCase("1")))) {
                throw new SAXParseException("enableContextHelp is optional but if specified, it must be either 1, 0, true or false", m_locator);
            }
            // "1" and any case of "true" give true; "0" and "false" give false, because
            // parseBoolean returns false for everything but true.
            m_config.setContextHelpEnabled("1".equals(val) || Boolean.parseBoolean(val));
        }
    }

    public final void data_product(String name)
    {
        if (name != null && !name.isEmpty())
            m_config.setProductName(name);
    }

    public final void data_helpURL(String text)
    {
        if (text != null && !text.isEmpty())
            m_config.setHelpURL(text);
    }

    public final void data_supportHelpURL(String text)
    {
        if (text != null && !text.isEmpty())
            m_config.setSupportHelpURL(text);
    }

    public final void start_reportLinkURL(Attributes a) throws SAXException
    {
        String val = a.getValue("host");
        // The host is stored as given, even when empty.
        if (null != val)
            m_config.setNSCHostname(val);

        val = a.getValue("altURL");
        if (null != val && !val.isEmpty())
            m_config.setAltReportURL(val);

        val = a.getValue("port");
        // The port must be an integer in 1 to 65535: "8443" is stored, "0" or "70000" fail the
        // range check and "abc" fails parsing; these errors are plain SAXException without a
        // location.
        if (null != val) {
            try {
                int port = Integer.parseInt(val);
                if (port <= 0 || port > 65535)
                    throw new SAXException("NSC port number out of range: " + port);
                else
                    m_config.setNSCPort(port);
            } catch (NumberFormatException e) {
                throw new SAXException("Illegal NSC port number: " + val);
            }
        }
    }

    public final void start_news(Attributes a) throws SAXException
    {
        String val = a.getValue("enabled");
        // The enabled attribute is required, but only the exact text "1" turns news on; "true" or
        // "0" both turn it off.
        if (val == null)
            throw new SAXParseException("enabled configuration is missing for news", m_locator);
        boolean enabled = "1".equals(val);
        m_config.setNewsEnabled(enabled);

        // Redirect defaults to on when the attribute is absent, and like enabled only "1" means on
        // when present.
        boolean redirect = true;
        val = a.getValue("redirect");
        if (val != null)
            redirect = "1".equals(val);
        m_config.setNewsRedirectEnabled(redirect);
    }

    public final void start_releaseNotes(Attributes a) throws SAXException
    {
        String val = a.getValue("text");
        if (null != val)
            m_config.setReleaseNotesLinkText(val);

        val = a.getValue("url");
        if (null != val)
            m_config.setReleaseNotesURL(val);
    }

    public final void start_tickets(Attributes a) throws SAXException
    {
        String val = a.getValue("enabled");
        if (val == null)
            throw new SAXParseException("enabled configuration is missing for tickets", m_locator);
        // As with news, only "1" enables ticketing.
        boolean enabled = "1".equals(val);
        m_config.setTicketingEnabled(enabled);
    }

    public final void data_supportRecipient(String email) throws SAXException
    {
        // An empty or absent address leaves the support email unchanged; a non-empty one must pass
        // RFC822 validation.
        if (email == null || email.isEmpty())
            return;

        IllegalArgumentException ex = RFC822Recipient.validateAddress(email);
        if (ex != null)
            throw new SAXParseException("Invalid support email: " + ex.toString(), m_locator);

        m_config.setSupportEmail(email);
    }

    public final void data_supportWebsite(String site) throws SAXException
    {
        // An empty site is accepted and overwrites the default; only a null value is treated as an
        // error.
        if (site != null) {
            m_config.setSupportWebsite(site);
        } else {
            throw new SAXParseException("Invalid customer support website.", m_locator);
        }
    }

    public final void data_salesRecipient(String email) throws SAXException
    {
        if (email == null || email.isEmpty())
            return;

        IllegalArgumentException ex = RFC822Recipient.validateAddress(email);
        if (ex != null) {
            // The validation error is attached as the cause rather than copied into the message as
            // the support email check does.
            SAXParseException saxException = new SAXParseException("Invalid sales email", m_locator);
            saxException.initCause(ex);
            throw saxException;
        }

        m_config.setSalesEmail(email);
    }

    public final void data_supportLogURL(String url) throws SAXException
    {
        if (url == null || url.isEmpty())
            return;

        try {
            ParsedURL purl = new ParsedURL(url);
            // Only a URL whose protocol is exactly https is stored; the thrown SAXParseException
            // is not caught by the MalformedURLException handler below.
            if (!"https".equals(purl.getProtocol()))
                throw new SAXParseException("support log URL configuration is not using https protocol: ", m_locator);
            m_config.setSupportLogURL(purl);
        } catch (MalformedURLException ex) {
            throw new SAXParseException("support log URL configuration has malformed URL: " + ex.toString(), m_locator);
        }
    }

    public final void data_reportSender(String name)
    {
        if (name != null && !name.isEmpty())
            m_config.setReportSenderEmailName(name);
    }

    public final void data_reportSubject(String subject)
    {
        if (subject != null && !subject.isEmpty())
            m_config.setReportSubject(subject);
    }

    public final void start_reportMessage(Attributes a) throws SAXException
    {
        String val = a.getValue("type");
        if (val == null || val.length() == 0)
            throw new SAXParseException("type configuration is missing for report message", m_locator);
        // Type names are matched case-sensitively, so "Link" is rejected.
        if (!("link".equals(val) ||
                    "file".equals(val) ||
                    "zip".equals(val)))
            throw new SAXParseException("incorrect type configuration " + val + " for report message", m_locator);

        m_messageType = val;
    }

    public final void data_reportMessage(String message)
    {
        // Text is dropped without error when no reportMessage start handler has recorded a type
        // yet.
        if (message != null && !message.isEmpty() && m_messageType != null)
            m_config.setReportMessage(m_messageType, message);
    }

    public final void data_reportPreviewPath(String path)
    {
        // Unlike the other text handlers, an empty path is stored.
        if (path != null)
            m_config.setPreviewReportsPath(path);
    }

    public final void start_pgpKeyId(Attributes a) throws SAXException
    {
        String val = a.getValue("strength");
        if (val == null || val.length() == 0)
            throw new SAXParseException("strength configuration is missing for pgp key id setting", m_locator);
        m_pgpKeyStrength = val;
    }

    public final void data_pgpKeyId(String keyId)
    {
        // Text is ignored until a strength has been recorded by start_pgpKeyId.
        if (keyId == null || keyId.isEmpty() || m_pgpKeyStrength == null)
            return;

        // An optional 0x prefix is stripped and the rest read as hex: "0x1A2B" becomes 6699;
        // longValue keeps only the low 64 bits of longer ids, and invalid hex or a non-numeric
        // strength throws NumberFormatException.
        if (keyId.startsWith("0x") || keyId.startsWith("0X"))
            keyId = keyId.substring(2);
        BigInteger tmpKey = new BigInteger(keyId, 16);
        long key = tmpKey.longValue();
        m_config.addPubPGPKeyID(Integer.parseInt(m_pgpKeyStrength), key);
    }

    public final void data_ASVName(String asvName)
    {
        String tmp = m_config.getPCIASVName();
        // Text fills the ASV name only when start_ASV left it null or empty, so an attribute value
        // wins over element text.
        if (asvName != null && !asvName.isEmpty() && (tmp == null || tmp.isEmpty()))
            m_config.setPCIASVName(asvName);
    }

    public final void data_ASVNumber(String asvNumber)
    {
        String tmp = m_config.getPCIASVNumber();
        if (asvNumber != null && !asvNumber.isEmpty() && (tmp == null || tmp.isEmpty()))
            m_config.setPCIASVNumber(asvNumber);
    }

    public final void start_ASV(Attributes a)
    {
        // Every ASV field is overwritten from its attribute, and a missing attribute stores null.
        m_config.setPCIASVName(a.getValue("name"));
        m_config.setPCIASVNumber(a.getValue("number"));
        m_config.setPCIASVCompany(a.getValue("company"));
        m_config.setPCIASVContact(a.getValue("contact"));
        m_config.setPCIASVTitle(a.getValue("title"));
        m_config.setPCIASVAddress(a.getValue("address"));
        m_config.setPCIASVPhone(a.getValue("phone"));
        m_config.setPCIASVEmail(a.getValue("email"));
        m_config.setPCIASVCity(a.getValue("city"));
        m_config.setPCIASVState(a.getValue("state"));
        m_config.setPCIASVCountry(a.getValue("country"));
        m_config.setPCIASVZip(a.getValue("zip"));
        m_config.setPCIASVUrl(a.getValue("url"));
    }

    public final void data_logFileAction(String action) throws SAXParseException
    {
        if (action == null || action.length() == 0) {
            OEMConfig.LogFileAction.SEND.getAction();
        } else if ("Send".equals(action)) {
            m_config.setLogFileAction(OEMConfig.LogFileAction.SEND);
        } else if ("Save".equals(action)) {
            m_config.setLogFileAction(OEMConfig.LogFileAction.SAVE);
        } else {
            throw new SAXParseException("incorrect log file action configuration " + action + " for report message", m_locator);
        }
    }
    
    public final void data_scanDisclaimer(String disclaimer)
    {
        if (disclaimer != null && !disclaimer.isEmpty())
            m_config.setScanDisclaimer(disclaimer);
    }

    public final void data_registrationMessage(String registrationText)
    {
        // Set unconditionally, so empty or null text replaces any earlier message.
        m_config.setRegistrationMessage(registrationText);
    }

    /**
     * Parses the relay server address and uses the standard SMTP port 25.
     */
    public final void data_defaultSMTPRelayServer(String smtprelay) throws SAXParseException
    {
        // Null or empty text leaves any existing relay setting unchanged; an address that fails to
        // parse becomes a parse error naming the bad value.
        if (smtprelay != null && !smtprelay.isEmpty()) {
            try {
                IAddress address = NetUtils.parseAddress(smtprelay);
                SessionEndpoint endpoint = new SessionEndpoint(new NetworkNode(address), 25);
                m_config.setDefaultSMTPRelayServer(endpoint);
            } catch (InvalidAddressException e) {
                throw new SAXParseException("Invalid value for defaultSMTPRelayServer: " + smtprelay, m_locator);
            }
        }
    }

    public final void data_salesMessage(String salesText)
    {
        // Like the registration message, stored as given without any check.
        m_config.setSalesMessage(salesText);
    }
}
