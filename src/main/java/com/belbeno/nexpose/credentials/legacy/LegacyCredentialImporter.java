/*
 * Parses a legacy Credentials XML document into the scan config held in m_scanConfig, using SAX
 * handler methods named after the elements. addAdminCredentials builds admin credentials from one
 * of three sources: the adminCredentials attributes, its text as an already-encrypted blob, or a
 * nested PEMKey text. HTTP header and HTML form settings accumulate in the fields below across
 * their start handlers. When endElement sees Headers or HTMLForms close, each becomes one web
 * configuration, and reset then clears them. Subclasses decide how encrypted credentials become
 * scan credentials and web configurations.
 */
package com.belbeno.nexpose.credentials.legacy;

import com.belbeno.auth.ChainableCredentials;
import com.belbeno.auth.Credential;
import com.belbeno.auth.CredentialValidationException;
import com.belbeno.auth.CredentialValue;
import com.belbeno.auth.EncryptedCredentials;
import com.belbeno.auth.ICredentials;
import com.belbeno.auth.KeyCredentialsConverter;
import com.belbeno.auth.UserCredentials;
import com.belbeno.net.DNSName;
import com.belbeno.net.IAddress;
import com.belbeno.net.InvalidAddressException;
import com.belbeno.net.NetUtils;
import com.belbeno.net.http.HTMLField;
import com.belbeno.net.http.HTMLForm;
import com.belbeno.net.http.HTMLFormCredentials;
import com.belbeno.net.http.HTTPHeaderCredentials;
import com.belbeno.net.http.WebApplicationCredentials;
import com.belbeno.net.snmp.SNMPv3AuthenticationType;
import com.belbeno.net.snmp.SNMPv3PrivacyType;
import com.belbeno.net.snmp.SNMPv3UserCredentials;
import com.belbeno.nexpose.credentials.ScanCredential;
import com.belbeno.nexpose.scan.RunnableScanConfig;
import com.belbeno.nexpose.scan.RunnableScanConfigCredentialImporter;
import com.belbeno.nexpose.scan.ScanDecryptor;
import com.belbeno.nexpose.scan.ScanEncryptor;
import com.belbeno.nexpose.webapp.WebAppAuthInfo;
import com.belbeno.nexpose.webapp.WebAppAuthType;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.xml.xpath.XPathExpressionException;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

public abstract class LegacyCredentialImporter<T extends ScanCredential, K extends RunnableScanConfig<T>>
        extends RunnableScanConfigCredentialImporter<K> {
  public static final String SERVICE_IS_NOT_RECOGNIZED = "service is not recognized";
  public static final String SERVICE_NOT_RECOGNIZED = "service not recognized";
  protected final ScanEncryptor m_encryptor;
  protected final ScanDecryptor m_decryptor;
  protected final KeyCredentialsConverter m_keyCredConverter;

  /**
   * Set only while data_PEMKey runs and cleared afterwards, so addAdminCredentials sees a key only
   * on the call that data_PEMKey makes.
   */
  protected String m_pemKey;
  protected String m_blob;

  /**
   * State accumulated across Headers and HTMLForms child elements until endElement saves it and
   * reset clears it.
   */
  protected Set<HTMLField> m_htmlFields;
  protected Map<String, String> m_httpHeaders;
  protected String m_webAppRoot;
  protected String m_parentPage;
  protected String m_soft403;
  protected String m_action;
  protected String m_encType;
  protected String m_formName;
  protected String m_method;

  public LegacyCredentialImporter(ScanEncryptor encryptor, ScanDecryptor decryptor,
      KeyCredentialsConverter keyCredConverter) {
    m_encryptor = Objects.requireNonNull(encryptor, "The encryptor must not be null");
    m_decryptor = Objects.requireNonNull(decryptor, "The decryptor must not be null");
    m_keyCredConverter = Objects.requireNonNull(keyCredConverter,
        "The key credentials converter must not be null");

    // Created once and cleared in reset rather than replaced.
    m_htmlFields = new HashSet<>();
    m_httpHeaders = new HashMap<>();
  }

  @Override
  public void reset() {
    super.reset();

    m_pemKey = null;
    m_blob = null;

    m_htmlFields.clear();
    m_httpHeaders.clear();
    m_webAppRoot = null;
    m_parentPage = null;
    m_soft403 = null;
    m_action = null;
    m_encType = null;
    m_formName = null;
    m_method = null;
  }

  public final void start_Credentials(Attributes attrs) throws SAXException {
    // no-op
  }

  public final void start_adminCredentials(Attributes attrs)
      throws XPathExpressionException, IOException, SAXException {
    // Clears any leftover key so this attribute-only call cannot build an SSH key credential. For
    // ssh-key it returns early, and the credential is added from the PEMKey text instead.
    m_pemKey = null;
    addAdminCredentials(attrs, null);
  }

  public final void data_adminCredentials(String data)
      throws SAXException, XPathExpressionException, IOException {
    // Whitespace-only text, such as indentation around child elements, is ignored; otherwise the
    // text is treated as the encrypted blob. The attribute-only call at the element start has
    // already returned without adding anything when userid and password were both absent. So a
    // blob element with neither attribute yields exactly one credential.
    if (data == null || data.trim().length() == 0)
      return;

    addAdminCredentials(getParentAttrs(), data);
  }

  protected final void addAdminCredentials(Attributes attrs, String blob)
      throws XPathExpressionException, IOException, SAXException {
    // parse the service for the admin credentials
    String key = "service";
    // The service attribute is required, is trimmed, must be non-blank and must be a name
    // LegacyCredentialHelper accepts. Each failure is a SAXParseException carrying the locator.
    String service = attrs.getValue(key);
    if (service == null) {
      throw new SAXParseException("adminCredentials:" + key + " is a required attribute.",
          m_locator);
    }

    // the service should not be blank
    service = service.trim();
    if (service.length() == 0)
      throw new SAXParseException("adminCredentials:" + key + " attribute cannot be blank.",
          m_locator);

    if (!LegacyCredentialHelper.checkService(service))
      throw new SAXParseException(
          "adminCredentials:" + key + " is not recognized [" + service + "].", m_locator);

    IAddress address = null;
    key = "host";
    String host = attrs.getValue(key);
    if (host != null) {
      host = host.trim();
      if (host.length() != 0) {
        try {
          // A valid IP address is parsed and a valid host name becomes a DNSName; anything else is
          // rejected. An absent or blank host leaves address null.
          if (NetUtils.isValidIPAddress(host))
            address = NetUtils.parseAddress(1, host);
          else if (NetUtils.isValidHostName(host))
            address = new DNSName(host);
          else
            throw new SAXParseException("Invalid host: " + host, m_locator);
        } catch (InvalidAddressException e) {
          // Only InvalidAddressException is caught here, so the "Invalid host" exception above
          // propagates unchanged.
          throw new SAXParseException("Invalid address: " + host, m_locator);
        }
      }
    }

    // -1 stands for no port given, and an absent or empty attribute keeps it. A whitespace-only
    // value is not empty, so it reaches parseInt as an empty string and is rejected.
    int port = -1;
    key = "port";
    String strPort = attrs.getValue(key);
    if (strPort != null) {
      if (strPort.length() != 0) {
        try {
          port = Integer.parseInt(strPort.trim());
        } catch (Throwable t) {
          throw new SAXParseException("Invalid port: " + strPort, m_locator);
        }
      }
    }

    // Any parsed value outside -1 through 65536 is rejected, so "-2" fails while "0" and "443"
    // pass.
    if (port < -1 || port > 65536)
      throw new SAXParseException("Invalid port: " + port, m_locator);

    EncryptedCredentials adminCred = null;

    // With a blob, the credential comes entirely from it, and the userid, password and related
    // attributes are not read.
    if (blob != null) // Fully bake creds
    {
      try {
        adminCred = new EncryptedCredentials(blob);
      } catch (Exception e) {
        throw new SAXParseException(
            "There was an error generating scan credentials from the security blob.", m_locator, e);
      }
    } else {
      ICredentials creds = null;
      String username = attrs.getValue("userid");
      if (username != null)
        username = username.trim();

      String password = attrs.getValue("password");
      if (password != null)
        password = password.trim();

      String domain = attrs.getValue("realm");
      if (domain != null)
        domain = domain.trim();

      // Consider creds to be invalid if neither username nor password exists
      if ((username == null || username.isEmpty()) && (password == null || password.isEmpty()))
        return;

      // ssh-key needs a non-blank PEM key, which exists only during the data_PEMKey call; an empty
      // password becomes null before conversion. snmpv3 builds SNMPv3 credentials. Every other
      // service gets plain user credentials, with the realm attribute as the domain.
      if (service.equals("ssh-key")) {
        if (m_pemKey != null)
          m_pemKey = m_pemKey.trim();
        if (m_pemKey == null || m_pemKey.isEmpty())
          return;
        if (password != null && password.isEmpty())
          password = null;

        try {
          creds = m_keyCredConverter.convert(Arrays.asList(new CredentialValue[] {
              new CredentialValue(Credential.PEMKEY, m_pemKey),
              new CredentialValue(Credential.PASSWORD, password) }));
        } catch (CredentialValidationException e) {
          throw new SAXParseException("Could not parse PEM Key from SSH credential", m_locator, e);
        }
      } else if (service.equals("snmpv3")) {
        // The auth and privacy type attributes are upper-cased and resolved with valueOf, so both
        // are required. A missing one throws NullPointerException and an unknown name throws
        // IllegalArgumentException, and neither is wrapped as a parse error.
        creds = new SNMPv3UserCredentials(username, password,
            attrs.getValue("snmpv3privpassword"),
            SNMPv3AuthenticationType.valueOf(attrs.getValue("snmpv3authtype").toUpperCase()),
            SNMPv3PrivacyType.valueOf(attrs.getValue("snmpv3privtype").toUpperCase()));
      } else
        creds = new UserCredentials(username, password, domain);

      String privilegeType = attrs.getValue("privilegeelevationtype");
      // Elevation is chained unless the type is absent or NONE in any case, and the type is stored
      // upper-cased. The cast requires the credentials built above to be ChainableCredentials.
      if (privilegeType != null && !privilegeType.toUpperCase().equals("NONE")) {
        String elevationUsername = attrs.getValue("privilegeelevationusername");
        String elevationPassword = attrs.getValue("privilegeelevationpassword");

        ((ChainableCredentials) creds).chainCredential(
            new ChainableCredentials(elevationUsername, elevationPassword,
                privilegeType.toUpperCase()));
      }
      try {
        // Encryption failures of any kind are reported as parse errors with the cause attached.
        adminCred = m_encryptor.encrypt(creds);
      } catch (Exception e) {
        throw new SAXParseException(
            "There was an error creating administrative credentials", m_locator, e);
      }
    }
    if (adminCred != null) {
      // Services matching the HTML form or HTTP header auth type names become web configurations
      // with no home page, failure strings or URL. Every other service becomes a scan credential
      // scoped by address and port. A null from either builder adds nothing.
      if (WebAppAuthType.HTML_FORM.getName().equals(service)) {
        WebAppAuthInfo config = buildWebConfig(WebAppAuthType.HTML_FORM, adminCred, null, null,
            null);
        if (config != null)
          m_scanConfig.addWebConfig(config);
      } else if (WebAppAuthType.HTTP_HEADER.getName().equals(service)) {
        WebAppAuthInfo config = buildWebConfig(WebAppAuthType.HTTP_HEADER, adminCred, null, null,
            null);
        if (config != null)
          m_scanConfig.addWebConfig(config);
      } else {
        T adminCreds = buildScanCredential(adminCred, service, address, port);
        if (adminCreds != null)
          m_scanConfig.addAdminCreds(adminCreds);
      }
    }
  }

  public final void data_PEMKey(String pemKey)
      throws SAXException, XPathExpressionException, IOException {
    if (pemKey == null || pemKey.trim().length() == 0)
      return;

    m_pemKey = pemKey;
    // Uses the attributes of the ancestor two levels up. The key is set for just this call and
    // cleared straight after.
    addAdminCredentials(getAncestorAttrs(2), null);
    m_pemKey = null;
  }

  /**
   * Each attribute read here is required, since trim on an absent one throws NullPointerException.
   * The values stay in the fields until endElement saves them.
   */
  public final void start_Headers(Attributes attrs) {
    m_webAppRoot = attrs.getValue("webapproot").trim();
    m_soft403 = attrs.getValue("soft403").trim();
  }

  public final void start_Header(Attributes attrs) {
    String name = attrs.getValue("name").trim();
    String value = attrs.getValue("value").trim();
    // A repeated header name replaces the earlier value.
    m_httpHeaders.put(name, value);
  }

  public final void start_HTMLForms(Attributes attrs) {
    m_parentPage = attrs.getValue("parentpage").trim();
    m_soft403 = attrs.getValue("soft403").trim();
    m_webAppRoot = attrs.getValue("webapproot").trim();
  }

  public final void start_HTMLForm(Attributes attrs) {
    m_formName = attrs.getValue("name").trim();
    m_action = attrs.getValue("action").trim();
    m_method = attrs.getValue("method").trim();
    m_encType = attrs.getValue("enctype").trim();
  }

  public void start_Field(Attributes attrs) {
    String name = attrs.getValue("name").trim();
    String value = attrs.getValue("value").trim();
    String type = attrs.getValue("type").trim();
    // Boolean.parseBoolean treats only "true", in any case, as true, so any other text gives
    // false.
    boolean dynamic = Boolean.parseBoolean(attrs.getValue("dynamic").trim());
    boolean checked = Boolean.parseBoolean(attrs.getValue("checked").trim());

    m_htmlFields.add(new HTMLField(name, value, type, checked, dynamic));
  }

  public final void saveFields() throws org.xml.sax.SAXParseException {
    // One credential is built from all fields gathered inside the current HTMLForms element. The
    // parent page, soft 403 value and web app root are passed to buildWebConfig as home page,
    // failure strings and URL.
    HTMLFormCredentials credential = new HTMLFormCredentials(m_webAppRoot, m_parentPage, m_soft403,
        new HTMLForm(m_parentPage, m_formName, m_action, m_method, m_encType, m_htmlFields));
    try {
      EncryptedCredentials encCreds = m_encryptor.encrypt(credential);
      if (encCreds != null) {
        WebAppAuthInfo config = buildWebConfig(WebAppAuthType.HTML_FORM, encCreds, m_parentPage,
            m_soft403, m_webAppRoot);
        if (config != null)
          m_scanConfig.addWebConfig(config);
      }
    } catch (Exception e) {
      throw new SAXParseException("There was an error creating HTTP Header credentials", m_locator,
          e);
    }
  }

  public final void saveHeaders() throws org.xml.sax.SAXParseException {
    // Header credentials pass no home page; the soft 403 value and web app root go in as failure
    // strings and URL.
    HTTPHeaderCredentials credential = new HTTPHeaderCredentials(m_webAppRoot, m_soft403,
        m_httpHeaders);
    try {
      EncryptedCredentials encCreds = m_encryptor.encrypt(credential);
      if (encCreds != null) {
        WebAppAuthInfo config = buildWebConfig(WebAppAuthType.HTTP_HEADER, encCreds, null, m_soft403,
            m_webAppRoot);
        if (config != null)
          m_scanConfig.addWebConfig(config);
      }
    } catch (Exception e) {
      throw new SAXParseException("There was an error creating HTTP Header credentials", m_locator,
          e);
    }
  }

  @Override
  public void endElement(String namespaceURI, String localName, String qName) throws SAXException {
    // Saving must come before reset, because reset clears the state that saveHeaders and
    // saveFields read. The superclass handler runs for every element either way.
    if ("Headers".equals(qName)) {
      saveHeaders();
      reset();
    } else if ("HTMLForms".equals(qName)) {
      saveFields();
      reset();
    }

    super.endElement(namespaceURI, localName, qName);
  }

  /**
   * A null result means the credential is left out of the config.
   */
  protected abstract T buildScanCredential(EncryptedCredentials<?> adminCred, String service,
      IAddress<?> address, int port);

  /**
   * A null result means no web configuration is added.
   */
  protected abstract WebAppAuthInfo buildWebConfig(WebAppAuthType authType,
      EncryptedCredentials<WebApplicationCredentials> adminCredentials, String homePage,
      String failureStrings, String url);
}
