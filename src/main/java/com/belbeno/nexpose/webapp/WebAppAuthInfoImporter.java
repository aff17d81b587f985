package com.belbeno.nexpose.webapp;

import com.belbeno.auth.EncryptedCredentials;
import com.belbeno.net.http.HTMLField;
import com.belbeno.net.http.HTMLForm;
import com.belbeno.net.http.HTMLFormCredentials;
import com.belbeno.net.http.HTTPHeaderCredentials;
import com.belbeno.net.http.WebApplicationCredentials;
import com.belbeno.nexpose.scan.ScanDecryptor;
import com.belbeno.nexpose.scan.ScanEncryptor;
import com.belbeno.xml.SAXReflectImporter;

import java.security.GeneralSecurityException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * The WebAppAuthInfoImporter is used to import web application authentication configurations from XML.
 */
public class WebAppAuthInfoImporter extends SAXReflectImporter
{

    /**
     * The web configuration name.
     */
    protected String                m_webConfigName;

    /**
     * The ID of the web config.
     */
    protected WebAppAuthInfoID      m_webID;

    /**
     * The type of web configuration.
     */
    protected WebAppAuthType        m_webConfigType;

    /**
     * If true, the web configuration is enabled.
     */
    protected boolean               m_webConfigEnabled;

    /**
     * HTML fields parsed from the configuration.
     */
    protected Set<HTMLField>        m_htmlFields;

    /**
     * HTTP headers parsed from the configuration.
     */
    protected Map<String, String>   m_httpHeaders;

    /**
     * Application root.
     */
    protected String                m_webAppRoot;

    /**
     * Last parent page visited.
     */
    protected String                m_parentPage;

    /**
     * 403 string to determine if a 403 is an error or success.
     */
    protected String                m_soft403;

    /**
     * Action of the HTML form.
     */
    protected String                m_action;

    /**
     * The encoding type of the HTML form.
     */
    protected String                m_encType;

    /**
     * The name of the HTML form.
     */
    protected String                m_formName;

    /**
     * The HTTP method used to submit the HTML form.
     */
    protected String                m_method;

    /**
     * The encryptor for encrypting the credentials.
     */
    protected ScanEncryptor         m_encryptor;

    /**
     * The decryptor for decrypting the imported credentials.
     */
    protected ScanDecryptor         m_decryptor;

    /**
     * Web app credentials
     */
    protected WebApplicationCredentials m_webAppCredential;

    /**
     * Constructor for WebAppAuthInfoImporter.
     *
     * @param encryptor the scan encryptor.
     * @param decryptor the scan decryptor.
     */
    public WebAppAuthInfoImporter(ScanEncryptor encryptor, ScanDecryptor decryptor)
    {
        // Both are required: the decryptor reads the WebAppConfig blob and the encryptor seals the
        // credentials in buildWebAppConfig.
        m_encryptor = Objects.requireNonNull(encryptor, "The encryptor must not be null");
        m_decryptor = Objects.requireNonNull(decryptor, "The decryptor must not be null");

        // The collections are created once and only cleared by reset, so they must exist before
        // reset() runs.
        m_htmlFields = new HashSet<>();
        m_httpHeaders = new HashMap<>();
        reset();
    }

    /**
     * Decrypts the encrypted credentials held in the WebAppConfig element and sets the web app root, type and, for HTML forms, the login page
     * from them.
     */
    public final void data_WebAppConfig(String blob) throws SAXException
    {
        try
        {
            // A null result is rejected below, so later steps can rely on having a credential
            // object.
            m_webAppCredential = (WebApplicationCredentials) m_decryptor.decrypt(new EncryptedCredentials<>(blob));
        }
        catch (GeneralSecurityException e)
        {
            // Decryption failures surface as parse errors carrying the current document position.
            throw new SAXParseException("Could not parse web app config", m_locator, e);
        }

        if(m_webAppCredential == null)
        {
            throw new SAXParseException("Could not parse web credential", m_locator);
        }
        m_webAppRoot = m_webAppCredential.getWebAppRoot();
        // The type follows the credential's class; any other class leaves the type unchanged.
        if (m_webAppCredential instanceof HTTPHeaderCredentials)
        {
            m_webConfigType = WebAppAuthType.HTTP_HEADER;
        }
        else if (m_webAppCredential instanceof HTMLFormCredentials)
        {
            m_webConfigType = WebAppAuthType.HTML_FORM;
            // For form credentials the login page becomes the parent page, which buildWebAppConfig
            // stores as the logon URL.
            m_parentPage = ((HTMLFormCredentials)m_webAppCredential).getLoginPage();
        }
    }

    /**
     * Reads the name, enabled flag and ID of the web configuration being parsed.
     *
     * @param attributes a {@link Attributes} object.
     */
    public final void start_WebAppConfig(Attributes attributes)
    {
        // A missing id attribute makes Integer.valueOf throw NumberFormatException; the name is
        // stored as given, even if absent.
        m_webConfigName = attributes.getValue("name");
        // Enabled unless the attribute is exactly "0"; a missing attribute or any other value
        // counts as enabled.
        m_webConfigEnabled = !"0".equals(attributes.getValue("enabled"));
        m_webID = new WebAppAuthInfoID(Integer.valueOf(attributes.getValue("id")));
    }

    /**
     * This method is invoked at the beginning of the parsing of an http headers element and reads its web app root and soft 403 string.
     *
     * @param attributes a {@link Attributes} object.
     */
    public final void start_Headers(Attributes attributes)
    {
        // Every attribute read with trim() here and in the other start_ handlers must be present,
        // or getValue returns null and trim throws.
        m_webAppRoot = attributes.getValue("webapproot").trim();
        m_soft403 = attributes.getValue("soft403").trim();
    }

    /**
     * This method is invoked at the beginning of the parsing of an http header element and stores its name and value.
     *
     * @param attributes a {@link Attributes} object.
     */
    public final void start_Header(Attributes attributes)
    {
        String name = attributes.getValue("name").trim();
        String value = attributes.getValue("value").trim();
        // A repeated header name keeps only the last value.
        m_httpHeaders.put(name, value);
    }

    /**
     * This method is invoked at the beginning of the parsing of an HTML forms element and reads its parent page, soft 403 string and web app root.
     *
     * @param attributes a {@link Attributes} object.
     */
    public final void start_HTMLForms(Attributes attributes)
    {
        m_parentPage = attributes.getValue("parentpage").trim();
        m_soft403 = attributes.getValue("soft403").trim();
        m_webAppRoot = attributes.getValue("webapproot").trim();
    }

    /**
     * Processes an element associated with an HTML form.
     *
     * @param attributes a {@link Attributes} object.
     */
    public final void start_HTMLForm(Attributes attributes)
    {
        m_formName = attributes.getValue("name").trim();
        m_action = attributes.getValue("action").trim();
        m_method = attributes.getValue("method").trim();
        m_encType = attributes.getValue("enctype").trim();
    }

    /**
     * Processes an element associated with a field in an HTML form.
     *
     * @param attributes a {@link Attributes} object.
     */
    public void start_Field(Attributes attributes)
    {
        String name = attributes.getValue("name").trim();
        String value = attributes.getValue("value").trim();
        String type = attributes.getValue("type").trim();

        // Only "true", in any case, parses as true; "1" or "yes" give false.
        boolean dynamic = Boolean.parseBoolean(attributes.getValue("dynamic").trim());
        boolean checked = Boolean.parseBoolean(attributes.getValue("checked").trim());

        m_htmlFields.add(new HTMLField(name, value, type, checked, dynamic));
    }

    /**
     * This method is invoked as soon as the end of the HTML forms being parsed is found. It builds the HTML form credentials from the parsed
     * form and fields.
     *
     * @throws SAXParseException - if there is a parsing error, we throw an exception
     */
    public final void saveFields() throws SAXParseException
    {
        // Credentials built from the parsed form replace any decrypted from a WebAppConfig blob,
        // and the type follows them.
        m_webConfigType = WebAppAuthType.HTML_FORM;
        // The parent page serves as both the credential's login page and the form's page.
        m_webAppCredential = new HTMLFormCredentials(m_webAppRoot, m_parentPage, m_soft403,
                new HTMLForm(m_parentPage, m_formName, m_action, m_method, m_encType, m_htmlFields));
    }

    /**
     * This method is invoked as soon as the end of the headers being parsed is found. It builds the HTTP header credentials from the parsed
     * headers.
     *
     * @throws SAXParseException - if there is a parsing error, we throw an exception
     */
    public final void saveHeaders() throws SAXParseException
    {
        m_webConfigType = WebAppAuthType.HTTP_HEADER;
        m_webAppCredential = new HTTPHeaderCredentials(m_webAppRoot, m_soft403, m_httpHeaders);
    }

    /**
     * This is the exit point for the importer. It encrypts the parsed credentials and builds the web application authentication info.
     *
     * @return the web application authentication info.
     * @throws SAXParseException Thrown if the authentication info could not be build.
     */
    public final WebAppAuthInfo buildWebAppConfig() throws SAXParseException
    {
        EncryptedCredentials encryptedCreds;
        try
        {
            // Whichever credential was set last, from the blob or from the elements, is the one
            // encrypted.
            encryptedCreds = m_encryptor.encrypt(m_webAppCredential);
        }
        catch (GeneralSecurityException e)
        {
            throw new SAXParseException("There was an error generating scan credentials from the security blob.", m_locator, e);
        }
        // Soft 403 comes from the credential, not the parsed attribute. Name, ID, type and app
        // root must be set by now or the constructor throws.
        return new WebAppAuthInfo(m_webID, m_webConfigName, m_parentPage, m_webAppRoot, m_webAppCredential.getSoft403(), m_webConfigEnabled,
                                  m_webConfigType, encryptedCreds);
    }

    /**
     * This method is invoked at the end of every element and builds the web credentials once the headers or HTML forms element ends.
     */
    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException
    {
        // Matched on qName, so a prefixed element name would not trigger the save. The credentials
        // are built before the base class handles the end tag.
        if ("Headers".equals(qName))
        {
            saveHeaders();
        }
        else if ("HTMLForms".equals(qName))
        {
            saveFields();
        }
        super.endElement(uri, localName, qName);
    }

    /**
     * Resets the importer to prepare it for importing a new web configuration.
     */
    @Override
    public void reset()
    {
        // Clears every parsed value so nothing from one configuration carries into the next; the
        // encryptor and decryptor are kept.
        super.reset();

        m_htmlFields.clear();
        m_httpHeaders.clear();

        m_webConfigName = null;
        m_webConfigType = null;
        m_webConfigEnabled = false;
        m_webAppRoot = null;
        m_parentPage = null;
        m_soft403 = null;
        m_action = null;
        m_encType = null;
        m_formName = null;
        m_method = null;
        m_webAppCredential = null;
        m_webID = null;
    }
}
