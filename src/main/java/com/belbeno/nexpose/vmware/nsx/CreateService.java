/*
 * Registers a third-party service with an NSX service manager by POSTing a service document and
 * returning the raw response body. Almost all of the document is a fixed literal: the name,
 * version, description, implementation type, functionality and network attribute list never
 * change. Only the service manager ID and a thumbprint derived from the certificate are filled in,
 * and the thumbprint is recomputed on every doRequest call.
 */
package com.belbeno.nexpose.vmware.nsx;

import com.belbeno.credential.cert.X509Utils;
import com.belbeno.util.StringUtils;

import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;

import javax.annotation.concurrent.Immutable;
import javax.validation.constraints.NotNull;

import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;

/**
 * This creates a third-party service in NSX.
 */
@Immutable
public class CreateService extends NSXRestAPIRequest<String> {
  // The service manager ID of the NSX server
  private String m_svcMgrID;
  // The NSC certificate, which is used to generate the thumbprint
  // made available for the partner security agent
  private X509Certificate m_nscCertificate;

  /**
   * Constructor
   * 
   * @param serviceMgrID The NSX service manager ID to create the service on
   * @param nscCertificate The NSC certificate, which is used to generate the
   *        thumbprint made available for the partner security agent
   */
  public CreateService(@NotNull String serviceMgrID, 
      @NotNull X509Certificate nscCertificate) {
    // Only the service manager ID is validated. The certificate is stored as given, and doRequest
    // checks it for null before computing a thumbprint.
    if ((serviceMgrID == null) || (serviceMgrID.isEmpty())) {
      throw new IllegalArgumentException("Invalid service manager ID: " + serviceMgrID);
    }

    m_svcMgrID = serviceMgrID;
    m_nscCertificate = nscCertificate;
  } // ctor()


  /**
   * @return The NSX service manager ID
   */
  @NotNull
  public String getServiceManagerID() {
    return m_svcMgrID;
  } // getServiceManagerID()


  @Override
  public String doRequest(NSXRestAPIClient client) {
    HttpHeaders headers = new HttpHeaders();
    headers.setContentType(MediaType.valueOf("text/xml"));

    StringBuilder sb = new StringBuilder(512);
    String thumbprint;
    try {
      // Certificate-encoding and missing-algorithm failures are rethrown wrapped in an unchecked
      // RuntimeException, because doRequest declares no checked exceptions.
      thumbprint = (m_nscCertificate != null) ? X509Utils.getThumbprint(m_nscCertificate) : null;
    } catch (CertificateEncodingException | NoSuchAlgorithmException ex) {
      throw new RuntimeException(ex);
    }
    // The service manager ID is XML-escaped before it is inserted. Among the attributes, netmask1
    // and ip1 carry fixed values, netmask0, gateway, DNS and ip0 are sent empty, and
    // nsc_cert_thumbprint carries the thumbprint computed above.
    sb.append("<service>\n" + 
    "<name>Rapid7 Nexpose Scan Engine</name>\n" + 
    "<version>6.0</version>\n" + 
    "<description>A vulnerability management scan engine</description>\n" + 
    "<serviceManager>\n" + 
    "    <objectId>" + StringUtils.xmlEscape(m_svcMgrID) + "</objectId>\n" + 
    "</serviceManager>\n" + 
    "<implementations>\n" + 
    "    <implementation>\n" + 
    "        <type>HOST_BASED_ENDPONT</type>\n" + 
    "    </implementation>\n" + 
    "</implementations>\n" + 
    "<functionalities>\n" + 
    "    <functionality>\n" + 
    "        <type>VULNERABILITY_MGMT</type>\n" + 
    "    </functionality>\n" + 
    "</functionalities>\n" + 
    "<serviceAttributes>\n" + 
    "   <attribute>\n" + 
    "      <key>netmask0</key>\n" + 
    "      <name>netmask0</name>\n" + 
    "      <value></value>\n" +
    "   </attribute>\n" + 
    "   <attribute>\n" + 
    "      <key>netmask1</key>\n" + 
    "      <name>netmask1</name>\n" + 
    "      <value>255.255.255.0</value>\n" + 
    "   </attribute>\n" + 
    "   <attribute>\n" + 
    "      <key>gateway</key>\n" + 
    "      <name>gateway</name>\n" + 
    "      <value></value>\n" + 
    "   </attribute>\n" + 
    "   <attribute>\n" + 
    "      <key>DNS</key>\n" + 
    "      <name>DNS</name>\n" + 
    "      <value></value>\n" + 
    "   </attribute>\n" + 
    "   <attribute>\n" + 
    "      <key>ip0</key>\n" + 
    "      <name>ip0</name>\n" + 
    "      <value></value>\n" + 
    "   </attribute>\n" + 
    "   <attribute>\n" + 
    "      <key>ip1</key>\n" + 
    "      <name>ip1</name>\n" + 
    "      <value>169.254.1.100</value>\n" + 
    "   </attribute>\n" + 
    "   <attribute>\n" + 
    "      <key>nsc_cert_thumbprint</key>\n" + 
    "      <name>nsc_cert_thumbprint</name>\n" + 
    "      <value>" + thumbprint + "</value>\n" + 
    "   </attribute>\n" + 
    "</serviceAttributes>\n" + 
    "</service>\n");
    HttpEntity<String> request = new HttpEntity<>(sb.toString(), headers);
    String url = "{uriPrefix}/api/2.0/si/service";

    // The client's URI prefix is the only URI variable, and the response body is returned without
    // parsing.
    ResponseEntity<String> resp = client.getRestOperations().exchange(
        url, HttpMethod.POST, request, String.class, client.getURIPrefix());
    return resp.getBody();
  } // doRequest()
}
