/*
 * Registers a vendor policy template under an existing service by POSTing an XML vendorTemplate
 * document holding the name, description and vendor ID, and returns the raw response body. The
 * constructor validates and stores every field once and doRequest only reads them, so one instance
 * can be sent more than once.
 */
package com.belbeno.nexpose.vmware.nsx;

import com.belbeno.util.StringUtils;

import javax.annotation.concurrent.Immutable;
import javax.validation.constraints.NotNull;

import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;

/**
 * This is a request which adds a vendor policy template definition to an NSX Service.
 */
@Immutable
public class AddVendorPolicyTemplate extends NSXRestAPIRequest<String> {
  // Name of the vendor policy template
  @NotNull
  private String m_name;
  // Description of the vendor policy template
  @NotNull
  private String m_desc;
  // The vendor-defined ID of the vendor policy template
  @NotNull
  private String m_vendorID;
  // The service ID of the service
  @NotNull
  private String m_svcID;

  /**
   * Constructor
   *
   * @param serviceID The service ID of the vendor policy template
   * @param name the name of the vendor policy template
   * @param description The description of the vendor policy template
   * @param vendorID The vendor-defined ID of the vendor policy template
   */
  public AddVendorPolicyTemplate(@NotNull String serviceID, @NotNull String name,
      String description, @NotNull String vendorID) {
    // Service ID, name and vendor ID must be non-empty; only the description may be null or empty.
    setServiceID(serviceID);
    setName(name);
    setDescription(description);
    setVendorID(vendorID);
  }

  @Override
  public String doRequest(NSXRestAPIClient client) {
    HttpHeaders headers = new HttpHeaders();
    headers.setContentType(MediaType.valueOf("text/xml"));

    StringBuilder sb = new StringBuilder(512);
    sb.append("<vendorTemplate>\n");
    // Every value is XML-escaped before it is placed in its element, so markup characters in a
    // name or ID cannot break the document structure.
    sb.append("<name>" + StringUtils.xmlEscape(m_name) + "</name>\n");
    sb.append("<description>" + StringUtils.xmlEscape(m_desc) + "</description>\n");
    sb.append("<idFromVendor>" + StringUtils.xmlEscape(m_vendorID) + "</idFromVendor>\n");
    sb.append("</vendorTemplate>\n");

    HttpEntity<String> request = new HttpEntity<>(sb.toString(), headers);
    String url = "{uriPrefix}/api/2.0/si/service/{serviceID}/vendortemplate";

    // URI variables are filled in order: the client's URI prefix replaces {uriPrefix}, then
    // m_svcID replaces {serviceID}.
    ResponseEntity<String> resp = client.getRestOperations().exchange(
        url, HttpMethod.POST, request, String.class, client.getURIPrefix(), m_svcID);
    return resp.getBody();
  }


  private void setServiceID(@NotNull String serviceID) {
    if (serviceID == null || serviceID.isEmpty()) {
      throw new IllegalArgumentException("invalid service ID: " + serviceID);
    }
    m_svcID = serviceID;
  }


  private void setName(@NotNull String name) {
    if (name == null || name.isEmpty()) {
      throw new IllegalArgumentException("invalid vendor policy template name: " + name);
    }
    m_name = name;
  }

  private void setDescription(@NotNull String description) {
    // A null description becomes an empty string, so doRequest never passes null to xmlEscape.
    if (description == null) { description = ""; }
    m_desc = description;
  }

  private void setVendorID(@NotNull String vendorID) {
    if (vendorID == null || vendorID.isEmpty()) {
      throw new IllegalArgumentException("invalid vendor ID: " + vendorID);
    }
    m_vendorID = vendorID;
  }
}
