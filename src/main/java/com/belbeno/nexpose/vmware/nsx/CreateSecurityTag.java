/*
 * Creates a security tag by POSTing a securityTag XML document that holds a fixed object type plus
 * the escaped name and description. It then wraps the name, description and raw response body into
 * a SecurityTag. The name must be non-empty, and a missing description is stored as an empty
 * string.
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
 * This request creates a security tag on NSX.
 */
@Immutable
public class CreateSecurityTag extends NSXRestAPIRequest<SecurityTag> {
  // The tag's name
  @NotNull
  private String m_name;
  // The tag's description
  @NotNull
  private String m_description;


  /**
   * Constructor
   *
   * @param name The tag's name
   * @param description The tag's description
   */
  public CreateSecurityTag(@NotNull String name, String description) {
    setName(name);
    setDescription(description);
  }


  @Override
  public SecurityTag doRequest(NSXRestAPIClient client) {

    HttpHeaders headers = new HttpHeaders();
    headers.setContentType(MediaType.valueOf("text/xml"));

    StringBuilder sb = new StringBuilder(512);
    sb.append("<securityTag>\n");
    // The object type name and the type name are the constant SecurityTag; only the name and
    // description vary between requests.
    sb.append("<objectTypeName>SecurityTag</objectTypeName>\n");
    sb.append("<type><typeName>SecurityTag</typeName></type>\n");
    sb.append("<name>" + StringUtils.xmlEscape(m_name) + "</name>\n");
    sb.append("<description>" + StringUtils.xmlEscape(m_description) + "</description>\n");
    sb.append("</securityTag>\n");

    HttpEntity<String> entity = new HttpEntity(sb.toString(), headers);
    final String url = "{uriPrefix}/api/2.0/services/securitytags/tag";

    ResponseEntity<String> res = client.getRestOperations().exchange(
        url, HttpMethod.POST, entity, String.class, client.getURIPrefix());

    // The SecurityTag is built from the values this request sent, not from fields parsed out of
    // the response; the response body is passed through whole as the third argument.
    return new SecurityTag(m_name, m_description, res.getBody());

  }


  private void setName(@NotNull String name) {
    if (name == null || name.isEmpty()) {
      throw new IllegalArgumentException("invalid tag name: " + name);
    }
    m_name = name;
  }

  private void setDescription(@NotNull String description) {
    if (description == null) { description = ""; }
    m_description = description;
  }
}
